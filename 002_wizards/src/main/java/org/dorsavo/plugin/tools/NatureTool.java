/*
 * Static helpers that set up a new project as a Java and Dorsavo project by editing its
 * description and its raw classpath. Each nature is appended only if the project lacks it. The
 * source-folder helper replaces the whole classpath, while the jar helper appends to it, so the
 * source folder must be set before any jar is added.
 */
package org.dorsavo.plugin.tools;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

public class NatureTool {

	public static void addDorsavoNature(IProject project) throws CoreException {
		addNature(project, DorsavoNature.NATURE_ID);
	}

	public static void addJavaNature(IProject project) throws CoreException {
		addNature(project, JavaCore.NATURE_ID);
	}

	/**
	 * Makes the folder the project's only source folder, beside the default JRE, with output to bin.
	 */
	public static void addSourceJavaFolder(IProject project, String folder) throws CoreException {
		// The source entry uses the folder's workspace path, as classpath entries require; the
		// folder itself is not created here.
		IClasspathEntry[] entries = new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFolder(folder).getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() };
		JavaCore.create(project).setRawClasspath(entries, project.getFullPath().append("bin"), null);
	}

	public static void addClassPathJar(IProject project, String jarPath) throws CoreException {
		IJavaProject javaProject = JavaCore.create(project);
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		// The copy is one slot longer, so with three existing entries the jar is placed at index
		// 3.
		entries = Arrays.copyOf(entries, entries.length + 1);
		entries[entries.length - 1] = JavaCore.newLibraryEntry(project.getFile(jarPath).getFullPath(), null, null);
		javaProject.setRawClasspath(entries, null);
	}

	private static void addNature(IProject project, String natureId) throws CoreException {
		IProjectDescription description = project.getDescription();
		if(description.hasNature(natureId)){
			return;
		}
		// The same growth applies to natures: ids a and b become a, b and then the new id.
		String[] natures = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
		natures[natures.length - 1] = natureId;
		description.setNatureIds(natures);
		project.setDescription(description, null);
	}
}
