/*
 * Runs a launch of the Dorsavo type. It finds the project named by the configuration's project
 * attribute, gets the runner through a listener made for this launch, points the runner at the
 * project and at its DORSAVO_HOME folder, and then runs it. The listener adds the server process
 * to the launch so that the debug UI shows it. It also stops the runner when the server reports
 * TERMINATE, so the session ends when the server does.
 */
package org.dorsavo.plugin.runtime.launch;

import java.io.IOException;

import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.runner.DorsavoRunner;
import org.dorsavo.plugin.runtime.runner.IDorsavoServerEventListner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Runs the debug session of the project named in the launch configuration.
 */
public class DorsavoLaunchDelegate implements ILaunchConfigurationDelegate {
	public static final String TYPE_ID = "org.dorsavo.plugin.runtime.launchType";
	public static final String ATTR_PROJECT = "org.dorsavo.plugin.runtime.project";

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// A configuration without the attribute gives the empty name; the name is the one that
		// DorsavoLaunchShortcut and the tests save under ATTR_PROJECT.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(configuration.getAttribute(ATTR_PROJECT, ""));

		SessionListner listner = new SessionListner(launch);
		try {
			// The runner is stored on the listener before run, so that handleEvent can stop it; an
			// IOException from getInstance is rethrown as a CoreException for the launch framework
			// to report.
			listner.runner = DorsavoRunner.getInstance(listner);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed to open server socket in the debugger.", e));
		}

		listner.runner.setProject(project);
		// DORSAVO_HOME is resolved inside the project's folder and passed on as an OS path.
		listner.runner.setDorsavoHome(project.getLocation().append(DorsavoRunner.DORSAVO_HOME).toOSString());
		listner.runner.run(configuration, launch, mode, monitor);
	}

	/**
	 * Shows the server process in the launch, and ends the session when the server terminates.
	 */
	private static class SessionListner implements IDorsavoServerEventListner {
		private ILaunch launch;
		private DorsavoRunner runner;

		SessionListner(ILaunch launch) {
			this.launch = launch;
		}

		public void handleEvent(String eventType) throws DorsavoException {
			// Only TERMINATE is acted on; any other event type is ignored.
			if(eventType.equals("TERMINATE")){
				this.runner.stop();
			}
		}

		public void installVm(Process process) throws DorsavoException {
			DebugPlugin.newProcess(this.launch, process, "Dorsavo debug server");
		}
	}
}
