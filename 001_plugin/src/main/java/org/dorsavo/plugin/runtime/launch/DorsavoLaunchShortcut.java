/*
 * Launches a project from Run As, starting from either a selection or an editor; both adapt their
 * input to a resource and go through the one private launch. That method reuses the first saved
 * configuration of the Dorsavo type whose project attribute matches the resource's project.
 * Otherwise it saves a new configuration named after the project, so later launches find it. A
 * CoreException is written to the runtime plug-in's log rather than shown.
 */
package org.dorsavo.plugin.runtime.launch;

import org.dorsavo.plugin.runtime.Activator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * Run As on a project: launches the project's Dorsavo configuration, made on first use.
 */
public class DorsavoLaunchShortcut implements ILaunchShortcut {

	public void launch(ISelection selection, String mode) {
		if(selection instanceof IStructuredSelection){
			// Only the first selected element counts; one that does not adapt to a resource gives
			// null, which the private launch ignores.
			launch(Adapters.adapt(((IStructuredSelection)selection).getFirstElement(), IResource.class), mode);
		}
	}

	public void launch(IEditorPart editor, String mode) {
		launch(Adapters.adapt(editor.getEditorInput(), IResource.class), mode);
	}

	private void launch(IResource resource, String mode) {
		if(resource == null){
			return;
		}
		IProject project = resource.getProject();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(DorsavoLaunchDelegate.TYPE_ID);
		try {
			// If two configurations name the same project, the one the launch manager lists first
			// is used.
			for(ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)){
				if(project.getName().equals(configuration.getAttribute(DorsavoLaunchDelegate.ATTR_PROJECT, ""))){
					DebugUITools.launch(configuration, mode);
					return;
				}
			}
			// generateLaunchConfigurationName makes a name unique among existing configurations,
			// so it can differ from the project name when that name is taken.
			ILaunchConfigurationWorkingCopy copy = type.newInstance(null, manager.generateLaunchConfigurationName(project.getName()));
			copy.setAttribute(DorsavoLaunchDelegate.ATTR_PROJECT, project.getName());
			DebugUITools.launch(copy.doSave(), mode);
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
		}
	}
}
