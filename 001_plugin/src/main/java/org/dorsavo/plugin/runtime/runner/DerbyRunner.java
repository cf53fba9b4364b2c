/*
 * Starts and stops a Derby network server on localhost as a separate java process, run in the
 * project's directory. start copies four jars out of the plugin bundle into the plugin state area
 * and sets CLASSPATH and DERBY_HOME for the child. It then runs the network jar with "start". stop
 * finds the same copies and runs the jar with "shutdown". stop depends on start having been
 * called, both for the stored project and because the copies must already exist. Neither method
 * waits for the child, and a launch failure is only logged.
 */
package org.dorsavo.plugin.runtime.runner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.dorsavo.plugin.runtime.Activator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class DerbyRunner {
	/**
	 * These paths are bundle resource paths. They are also appended to the state location to name
	 * each copy, e.g. "/derby/derby.jar" becomes statelocation/derby/derby.jar.
	 */
	public static final String DERBY_JAR = "/derby/derby.jar";
	public static final String DERBY_NET_JAR = "/derby/derbynet.jar";
	public static final String DERBY_RUN_JAR = "/derby/derbyrun.jar";
	public static final String DERBY_RUN_TOOLS = "/derby/derbytools.jar";
	
	private IProject project;
	
	public void start(IProject project) throws CoreException {
		// Kept so that stop can use the same directory and DERBY_HOME.
		this.project = project;

		String derbyJar = null;
		String derbyNetJar = null;
		String derbyRunJar = null;
		String derbyToolsJar = null;
		try {
			// The first copy that fails aborts start with a CoreException, and no process is
			// launched.
			derbyJar = this.copyJar(DERBY_JAR);
			derbyNetJar = this.copyJar(DERBY_NET_JAR);
			derbyRunJar = this.copyJar(DERBY_RUN_JAR);
			derbyToolsJar = this.copyJar(DERBY_RUN_TOOLS);
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed in initializing derby jar files", e);
			throw new CoreException(status);
		}
		
		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add("java");
		commandList.add("-jar");
		commandList.add(derbyNetJar);
		commandList.add("start");
		commandList.add("-h");
		commandList.add("localhost");
		
		ProcessBuilder builder = new ProcessBuilder(commandList);
		
		Map<String, String> env = builder.environment();
		
		// The four copied paths are joined with ";" into one value, e.g.
		// "a.jar;b.jar;c.jar;d.jar".
		StringBuffer buff = new StringBuffer();
		buff.append(derbyJar);
		buff.append(";");
		buff.append(derbyNetJar);
		buff.append(";");
		buff.append(derbyRunJar);
		buff.append(";");
		buff.append(derbyToolsJar);
		
		env.put("CLASSPATH", buff.toString());
		// DERBY_HOME and the working directory are both the project location, so the server uses
		// the project folder as its home.
		env.put("DERBY_HOME", project.getLocation().toOSString());
		builder.directory(new File(project.getLocation().toOSString()));
		
		try {
			// The child is started and not waited on or read from. Its exit status is not checked
			// here, and an IOException is logged rather than thrown.
			builder.start();
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed in lunching winstone server", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	/**
	 * Uses the jars that start copied, which the running server holds open, to run "shutdown"
	 * against localhost. It relies on the project stored by start.
	 */
	public void stop() throws CoreException {
		String derbyJar = null;
		String derbyNetJar = null;
		String derbyRunJar = null;
		String derbyToolsJar = null;
		
		try {
			derbyJar = this.copiedJar(DERBY_JAR);
			derbyNetJar = this.copiedJar(DERBY_NET_JAR);
			derbyRunJar = this.copiedJar(DERBY_RUN_JAR);
			derbyToolsJar = this.copiedJar(DERBY_RUN_TOOLS);
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed in initializing derby jar files", e);
			throw new CoreException(status);
		}
		
		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add("java");
		commandList.add("-jar");
		commandList.add(derbyNetJar);
		commandList.add("shutdown");
		commandList.add("-h");
		commandList.add("localhost");
		
		ProcessBuilder builder = new ProcessBuilder(commandList);
		
		Map<String, String> env = builder.environment();
		
		StringBuffer buff = new StringBuffer();
		buff.append(derbyJar);
		buff.append(";");
		buff.append(derbyNetJar);
		buff.append(";");
		buff.append(derbyRunJar);
		buff.append(";");
		buff.append(derbyToolsJar);
		
		env.put("CLASSPATH", buff.toString());
		env.put("DERBY_HOME", project.getLocation().toOSString());
		builder.directory(new File(project.getLocation().toOSString()));
		
		try {
			builder.start();
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed in lunching winstone server", e);
			Activator.getDefault().getLog().log(status);
		}
		
	}

	/**
	 * Returns the OS path of the copy that start made, without writing it again.
	 */
	private String copiedJar(String path) throws IOException{
		// This resolves the same location that copyJar writes to. A missing copy, for example when
		// start never ran, raises FileNotFoundException.
		File file = Activator.getDefault().getStateLocation().append(path).toFile();
		if(!file.exists()){
			throw new FileNotFoundException(file.getPath());
		}
		return file.getPath();
	}

	/**
	 * Reads the bundle resource fully into memory, then replaces any existing copy under the state
	 * location. It returns the copy's OS-specific path.
	 */
	private String copyJar(String path) throws IOException{
		Bundle bundle = Activator.getDefault().getBundle();
		URL jarURL = bundle.getResource(path);
		InputStream stream = null;
		
		URLConnection con = jarURL.openConnection();
	    stream = con.getInputStream();
	   
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[256];
	    int n = 0;
	    // Chunks of up to 256 bytes are read until read returns 0 or -1.
	    do{
		    n = stream.read(buffer, 0, 256);
		    if(n > 0){
		    	outStream.write(buffer, 0, n);
		    }
	    }while(n > 0);
	    stream.close();
	    
	    IPath statePath = Activator.getDefault().getStateLocation();
	    statePath = statePath.append(path);
	    File file = statePath.toFile();
	    // An existing copy is deleted and recreated, so each start writes fresh contents.
	    if(file.exists()){
	    	file.delete();
	    }
	    // The parent folders are made first, e.g. statelocation/derby for "/derby/derby.jar", so
	    // that createNewFile can succeed.
	    IPath dir = statePath.removeLastSegments(1);
	    dir.toFile().mkdirs();
	    file.createNewFile();
	    
	    FileOutputStream fileOutStream = new FileOutputStream(file);
	    fileOutStream.write(outStream.toByteArray());
	    outStream.close();
	    fileOutStream.close();
	    
	    return statePath.toOSString();
	}
}
