package org.dorsavo.plugin.tools;

import org.dorsavo.plugin.editor.Activator;
import org.dorsavo.plugin.wizards.standard.NewStandardProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Finishes a new project on Derby: the wizard's templates keep their Derby settings in
 * dorsavo-config.xml, and there is no database to make, as the debug session starts Derby in the
 * project's folder.
 */
public class DorsavoDerbyConfigSetupper {

	/**
	 * Returns whether the project was made; a failure is logged and shown on the shell.
	 */
	public static boolean performFinish(Shell shell, WizardNewProjectCreationPage creationPage, NewStandardProjectWizard wizard) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(creationPage.getProjectName());
		NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			project.create(monitor);
			wizard.setupProject(project);
			project.open(IResource.BACKGROUND_REFRESH, monitor);
			wizard.setupNature(project);
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			project.setDefaultCharset("UTF-8", monitor);
		} catch (CoreException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create project", e);
			Activator.getDefault().getLog().log(status);
			MessageDialog.openError(shell, "Project setup error", "Failed to create project: " + e.getMessage());
			return false;
		}
		return true;
	}
}
