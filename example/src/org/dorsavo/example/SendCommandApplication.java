package org.dorsavo.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.command.client.IClientRequest;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.runner.DorsavoRunner;
import org.dorsavo.plugin.runtime.runner.IDorsavoServerEventListner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The README's example: the part of the debugger that calls the runtime plug-in. Arguments: a
 * project of the workspace (made empty when missing), then name=value parameters of the command.
 * It starts the project's debug session, sends one command, prints the server's answer and stops
 * the session.
 */
public class SendCommandApplication implements IApplication, IClientRequest, IDorsavoServerEventListner {
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(args[0]);
		if(!project.exists()){
			project.create(null);
		}
		project.open(null);
		for(int i = 1; i < args.length; i++){
			String[] param = args[i].split("=", 2);
			this.params.put(param[0], param.length > 1 ? param[1] : "");
		}

		DorsavoRunner runner = DorsavoRunner.getInstance(this);
		runner.setProject(project);
		runner.setDorsavoHome(project.getLocation().append(DorsavoRunner.DORSAVO_HOME).toOSString());
		runner.run(null, null, "run", null);
		try {
			// the server takes a few seconds to deploy the web runtime
			for(int tries = 1; ; tries++){
				try {
					DorsavoServerDebugHttpResponse response = runner.sendCommand(this);
					System.out.println("HTTP " + response.getStatus());
					System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(response.getDocument()));
					return IApplication.EXIT_OK;
				} catch (DorsavoException e) {
					if(tries == 60){
						throw e;
					}
					Thread.sleep(1000);
				}
			}
		} finally {
			runner.stop();
		}
	}

	public void stop() {
	}

	public Map<String, String> getParams() {
		return this.params;
	}

	public void handleEvent(String eventType) {
		System.out.println("event: " + eventType);
	}

	/**
	 * Nothing shows the server's output here, so it is read and dropped.
	 */
	public void installVm(Process process) {
		drain(process.getInputStream());
		drain(process.getErrorStream());
	}

	private static void drain(InputStream stream) {
		Thread thread = new Thread(() -> {
			try {
				stream.transferTo(OutputStream.nullOutputStream());
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
