/*
 * Runs one debug session end to end as JUnit 5 tests in a fixed order. The tests share the
 * project, launch and runner through static fields, so each test depends on the ones before it.
 * They create a workspace project, launch it through the registered launch type and wait until
 * Derby and the web runtime answer. Then they post a command and check the parsed XML answer.
 * Finally they terminate the server process and wait for the runner to stop and Derby to shut
 * down.
 */
package org.dorsavo.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.command.client.IClientRequest;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.launch.DorsavoLaunchDelegate;
import org.dorsavo.plugin.runtime.runner.DorsavoRunner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.jdom.Element;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A debug session in the order it lives: the launch through the registered launch type, a debug
 * command to the running server, the end of the session. The no-server path of a debug command runs
 * first, while nothing answers on port 8080.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DebugSessionTest {
	/**
	 * Set by the launch test and read by the two tests after it.
	 */
	static IProject project;
	static ILaunch launch;
	static DorsavoRunner runner;

	/**
	 * Builds a request from name, value pairs kept in the order given; an odd count throws
	 * ArrayIndexOutOfBoundsException when the last name has no value.
	 */
	static IClientRequest request(String... nameValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		return () -> params;
	}

	@Test
	@Order(1)
	public void commandWithNoServerFailsAfterItsTries() throws Exception {
		// This runs before any launch, so the post finds nothing to connect to, and the test
		// expects a DorsavoException whose cause is the ConnectException.
		DorsavoRunner idle = DorsavoRunner.getInstance(new HttpServerTest.Recorder(false));
		DorsavoException e = assertThrows(DorsavoException.class, () -> idle.sendCommand(request("step", "over")));
		assertInstanceOf(ConnectException.class, e.getCause());
	}

	@Test
	@Order(2)
	public void launchStartsDerbyTomcatAndTheWebRuntime() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("sessionProject");
		project.create(null);
		project.open(null);
		// Run As shows on a project's context menu only while the project is launchable
		assertTrue(Platform.getAdapterManager().hasAdapter(project, "org.eclipse.debug.ui.actions.ILaunchable"));
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// The configuration is an unsaved working copy; launching it still runs
		// DorsavoLaunchDelegate through the registered type.
		ILaunchConfigurationWorkingCopy configuration = manager.getLaunchConfigurationType(DorsavoLaunchDelegate.TYPE_ID).newInstance(null, "sessionProject");
		configuration.setAttribute(DorsavoLaunchDelegate.ATTR_PROJECT, "sessionProject");

		launch = configuration.launch(ILaunchManager.RUN_MODE, null);

		// The test expects getInstance to hand back the runner that the launch created.
		runner = DorsavoRunner.getInstance(null);
		assertNotNull(runner, "no running session");
		// A single process means the listener's installVm added the server to this launch.
		assertEquals(1, launch.getProcesses().length, "the server is not a process of the launch");
		waitFor("Derby on port 1527", () -> canConnect(1527));
		// Derby writes derby.log in the folder where it runs, so finding the file in the project
		// folder shows where Derby was started.
		assertTrue(new File(project.getLocation().toFile(), "derby.log").exists(), "Derby does not run in the project folder");
		// A 200 answer to a POST on /dorsavo.debug shows that the web runtime is deployed, which
		// an open port alone would not.
		waitFor("the web runtime on port 8080", () -> {
			try {
				HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/dorsavo.debug").openConnection();
				http.setRequestMethod("POST");
				return http.getResponseCode() == 200;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	@Order(3)
	public void commandIsPostedAndItsAnswerParsed() throws Exception {
		// The parameters command=step and line=12 should come back as two param elements, in that
		// order.
		DorsavoServerDebugHttpResponse response = runner.sendCommand(request("command", "step", "line", "12"));

		assertEquals(200, response.getStatus());
		Element root = response.getDocument().getRootElement();
		// The expected home is the project location joined with the literal folder name
		// DORSAVO_HOME, which is the value the delegate gave the runner.
		assertEquals(project.getLocation().append("DORSAVO_HOME").toOSString(), root.getAttributeValue("home"));
		List<?> params = root.getChildren("param");
		assertEquals(2, params.size());
		assertEquals("step", ((Element) params.get(0)).getText());
		assertEquals("12", ((Element) params.get(1)).getText());
	}

	@Test
	@Order(4)
	public void terminatingTheServerEndsTheSession() throws Exception {
		// The last-modified time of the Derby network jar in the runtime bundle's state area is
		// read before termination and compared afterwards.
		Path derbyNet = Platform.getStateLocation(Platform.getBundle("org.dorsavo.plugin.runtime")).append("derby/derbynet.jar").toFile().toPath();
		FileTime copied = Files.getLastModifiedTime(derbyNet);
		// Terminating the launch's only process shuts the server down.
		launch.getProcesses()[0].terminate();

		// the web runtime's TERMINATE reaches the launch's listener, which stops the runner
		waitFor("the end of the session", () -> !runner.isRunning());
		assertTrue(launch.isTerminated());
		waitFor("Derby's shutdown", () -> !canConnect(1527));
		// An unchanged time means the end of the session did not write the jar again while Derby
		// was running.
		assertEquals(copied, Files.getLastModifiedTime(derbyNet), "a jar of the running Derby was written again");
	}

	/**
	 * Any failure to connect, refused or otherwise, counts as nothing listening on the port.
	 */
	static boolean canConnect(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Polls every 500 ms up to 240 times, about two minutes, then fails with a message naming what
	 * was awaited.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 240; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
