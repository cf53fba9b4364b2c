/*
 * Project nature that marks Dorsavo projects; configure and deconfigure do nothing, so adding or
 * removing it changes only the project's nature list, and the platform supplies the project
 * through setProject.
 */
package org.dorsavo.plugin.tools;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The Dorsavo project nature; it adds no builder.
 */
public class DorsavoNature implements IProjectNature {
	public static final String NATURE_ID = "org.dorsavo.plugin.editor.dorsavoNature";

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
