/*
 * Reuses the standard project wizard for a Java connector project: setupNature adds the Dorsavo
 * and Java natures, registers "src" as a source folder and puts the connector jar on the
 * classpath. Its archive paths also supply a source folder and a build.xml.
 */
package org.dorsavo.plugin.wizards.javaconnector;

import org.dorsavo.plugin.tools.NatureTool;
import org.dorsavo.plugin.wizards.standard.NewStandardProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class NewJavaConnectorWizard extends NewStandardProjectWizard {

	@Override
	public void setupNature(IProject project) throws CoreException {
		NatureTool.addDorsavoNature(project);
		NatureTool.addJavaNature(project);
		
		NatureTool.addSourceJavaFolder(project, "src");
		// The jar path is relative to the project, inside its DORSAVO_HOME folder.
		NatureTool.addClassPathJar(project, "DORSAVO_HOME/lib/alinousjc.jar");
	}

	@Override
	public String getProjectFilePath() {
		return "projects/javaconnector/DORSAVO_HOME.zip";
	}
	
	@Override
	public String getDocFilePath() {
		return "projects/javaconnector/doc.zip";
	}

	/**
	 * Overridden so this variant also supplies a source archive and a build.xml archive from its
	 * own directory.
	 */
	@Override
	public String getSourceFolderPath() {
		return "projects/javaconnector/src.zip";
	}
	
	@Override
	public String getBuildXmlPath() {
		return "projects/javaconnector/build.xml.zip";	
	}
	
	
}
