/*
 * Unpacks a bundled JBoss zip into the plugin state area and launches org.jboss.Main from it in a
 * separate JVM. DORSAVO_HOME and DEBUG_PORT are passed to that JVM through its environment. The
 * zip is copied and extracted again on every run. The started Process goes to the listener's
 * installVm before it is returned to the caller. stop has no effect, so ending the process is left
 * to whoever holds it.
 */
package org.dorsavo.plugin.runtime.runner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dorsavo.DorsavoUtils;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.Activator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

public class JBossRuuer {
	public static final String JBOSS_ZIP = "/jboss/jboss-4.2.0.GA.zip";
	public static final String FILE_NAME = "jboss-4.2.0.GA";
	public static final String DORSAVO_HOME = "DORSAVO_HOME";
	public static final String DEBUG_PORT = "DEBUG_PORT";

	public Process run(IDorsavoServerEventListner listner, String dorsavoHome, int port) throws IOException, DorsavoException {
		// The zip is copied out of the bundle, then extracted into the directory that
		// DorsavoUtils.getDirectory gives for the copy.
		String copyPath = this.copyJar(JBOSS_ZIP);
		this.extract(copyPath, DorsavoUtils.getDirectory(copyPath));
		
		// If getDirectory returns D, then jbossHome is D + "jboss-4.2.0.GA" + separator. The paths
		// below are all built from jbossHome.
		String jbossHome = DorsavoUtils.getDirectory(copyPath) + FILE_NAME + File.separator;
		
		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add("java");
		commandList.add("-Dprogram.name=JBossDorsavoDebug");
		commandList.add("-server");
		commandList.add("-Xms128m");
		commandList.add("-Xmx512m");
		commandList.add("-Dsun.rmi.dgc.client.gcInterval=3600000");
		commandList.add("-Dsun.rmi.dgc.server.gcInterval=3600000");
		commandList.add("-Djava.endorsed.dirs=" + jbossHome + "lib" + File.separator + "endorsed" + File.separator);
		commandList.add("-classpath");
		
		String runJar = jbossHome + File.separator + "bin" + File.separator + "run.jar";
		// run.jar is the only classpath entry, and org.jboss.Main is the main class.
		commandList.add(runJar);
		commandList.add("org.jboss.Main");
		
		ProcessBuilder builder = new ProcessBuilder(commandList);
		
		Map<String, String> env = builder.environment();
		// DORSAVO_HOME and DEBUG_PORT reach the server process only through its environment.
		env.put(DORSAVO_HOME, dorsavoHome);
		env.put(DEBUG_PORT, Integer.toString(port));
		env.put("JBOSS_HOME", jbossHome);
		// The JVM is started with this environment. A launch failure propagates as an IOException.
		Process process = builder.start();
		// installVm receives the process before run returns. If it throws, the process keeps
		// running, but run does not return it.
		listner.installVm(process);
		
		return process;
	}

	/**
	 * Always returns null. The parent directories of each entry are created before the entry's
	 * file is written; directory entries have no file to write. The zip is closed at the end.
	 */
	private String extract(String path, String dstPath) throws IOException{
		 ZipFile zipFile = new ZipFile(path);
		 
		 try{
			 Enumeration entries = zipFile.entries();
			 while(entries.hasMoreElements()){
				 ZipEntry entry = (ZipEntry)entries.nextElement();
				 
				 // Entry names use "/" as the zip format requires, so the destination is also
				 // joined with "/". For example, D and "x/y/z.txt" give "D/x/y/z.txt".
				 String destEntryPath = dstPath + "/" + entry.getName();
				 dirCheck(destEntryPath);
				 if(entry.isDirectory()){
					 continue;
				 }
				 // copyInputStream closes both streams, so each entry's file is closed before the
				 // next entry is read.
				 this.copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(destEntryPath)));
			 }
		 }finally{
			 zipFile.close();
		 }
		return null;
	}
	
	 public void copyInputStream(InputStream in, OutputStream out) throws IOException{
		 byte[] buffer = new byte[1024];
		 int len;

		  // read returns -1 only at end of stream. A read of 0 bytes writes nothing and the loop
		  // continues.
		  while((len = in.read(buffer)) >= 0){
			  out.write(buffer, 0, len);
		  }

		  in.close();
		  out.close();
	 }

	/**
	 * Creates the folders above a path by dropping its last "/" segment. For "D/x/y/z.txt" it
	 * makes "D/x/y/". A name with no "/" creates nothing.
	 */
	private void dirCheck(String name) {
		String[] segments = name.split("/");
		
		if(segments.length <= 1){
			return;
		}
		
		String dir = "";
		for(int i = 0; i < segments.length-1; i++){
			dir += segments[i] + "/";
		}
		
		File file = new File(dir);
		if(!file.exists()){
			file.mkdirs();
		}
	}

	/**
	 * The whole resource is held in memory before being written. For this zip, that means the full
	 * archive is held in memory.
	 */
	public String copyJar(String path) throws IOException{
		Bundle bundle = Activator.getDefault().getBundle();
		URL jarURL = bundle.getResource(path);
		InputStream stream = null;
		
		URLConnection con = jarURL.openConnection();
	    stream = con.getInputStream();
	   
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[256];
	    int n = 0;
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
	    if(file.exists()){
	    	file.delete();
	    }
	    IPath dir = statePath.removeLastSegments(1);
	    dir.toFile().mkdirs();
	    file.createNewFile();
	    
	    FileOutputStream fileOutStream = new FileOutputStream(file);
	    fileOutStream.write(outStream.toByteArray());
	    outStream.close();
	    fileOutStream.close();
	    
	    return statePath.toOSString();
	}

	/**
	 * This has no effect. The Process returned by run is the caller's to end.
	 */
	public void stop() {
		//do nothing
	}

}
