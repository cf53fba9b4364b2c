/*
 * Unpacks a Tomcat distribution bundled in the plugin into the plugin's state location, swaps its
 * root web application for a war also taken from the bundle, and starts Tomcat in a separate JVM.
 * run drives the sequence: copyJar writes a bundle resource to disk, deleteDir clears an earlier
 * extraction, and extract unzips, with dirCheck making parent folders and copyInputStream writing
 * each entry. All paths hang off the Activator's state location.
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

import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.Activator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class TomcatRunner {
	/**
	 * With ".zip" replaced by "/", this gives "/tomcat/apache-tomcat-7.0.109/", the extracted
	 * folder relative to the state location.
	 */
	public static final String TOMCAT_ZIP = "/tomcat/apache-tomcat-7.0.109.zip";
	public static final String FILE_NAME = "apache-tomcat-7.0.109";

	public static final String ALINOUSWEB = "/dorsavo_web/ROOT.war";

	public static final String DORSAVO_HOME = "DORSAVO_HOME";
	public static final String DEBUG_PORT = "DEBUG_PORT";

	public Process run(IDorsavoServerEventListner listner, String dorsavoHome, int debugPort) throws IOException, DorsavoException{
		// With a null target the zip lands at the same relative path, e.g.
		// <state>/tomcat/apache-tomcat-7.0.109.zip, so dropping the last segment and appending
		// FILE_NAME gives <state>/tomcat/apache-tomcat-7.0.109 as the Catalina home.
		String copyPath = this.copyJar(TOMCAT_ZIP, null);
		IPath catalinaPath = new Path(copyPath);
		catalinaPath = catalinaPath.removeLastSegments(1).append(FILE_NAME);

		String catalinaHome = catalinaPath.toOSString();

		// Clears the previous extraction, the same folder as catalinaHome, so files not in the
		// archive don't linger.
		this.deleteDir(TOMCAT_ZIP.replace(".zip", "/"));
		this.extract(copyPath, catalinaPath.removeLastSegments(1).toOSString() + File.separator);

		// Runs after extraction so the archive's own ROOT folder is removed and the war copied
		// next serves as the root application.
		this.deleteDir(TOMCAT_ZIP.replace(".zip", "/") + "webapps/ROOT/");

		this.copyJar(ALINOUSWEB, TOMCAT_ZIP.replace(".zip", "/") + "webapps" + "/ROOT.war");

		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add("java");
		commandList.add("-Dprogram.name=TomcatDorsavoDebug");

		commandList.add("-Xms128m");
		commandList.add("-Xmx512m");

		commandList.add("-Dsun.rmi.dgc.client.gcInterval=3600000");
		commandList.add("-Dsun.rmi.dgc.server.gcInterval=3600000");

		// Base and home both point at the extracted folder, so Tomcat reads conf and webapps from
		// there.
		commandList.add("-Dcatalina.base=" + catalinaHome);
		commandList.add("-Dcatalina.home=" + catalinaHome);

		String sep = File.separator;
		String bootStrapJar = catalinaHome + sep + "bin" + sep + "bootstrap.jar";
		// Tomcat 7 keeps its logging apart from bootstrap.jar, which does not name it.
		String juliJar = catalinaHome + sep + "bin" + sep + "tomcat-juli.jar";

		commandList.add("-classpath");
		commandList.add(bootStrapJar + File.pathSeparator + juliJar);
		commandList.add("org.apache.catalina.startup.Bootstrap");

		ProcessBuilder builder = new ProcessBuilder(commandList);
		Map<String, String> env = builder.environment();
		// The child inherits this process's environment plus these variables.
		env.put(DORSAVO_HOME, dorsavoHome);
		env.put(DEBUG_PORT, Integer.toString(debugPort));
		env.put("CATALINA_HOME", catalinaHome);

		Process process = builder.start();
		// The listener receives the running process before it is returned.
		listner.installVm(process);

		return process;
	}

	private void deleteDir(String path){
		IPath statePath = Activator.getDefault().getStateLocation();
		statePath = statePath.append(path);
		File dir = statePath.toFile();

		doDeleteDir(dir);
	}

	/**
	 * Depth-first: files go at once, directories only after their children, since File.delete
	 * fails on a non-empty directory; a missing path does nothing.
	 */
	private void doDeleteDir(File dir){
		if(dir.exists() == false){
			return;
		}

		if(dir.isFile() == true){
			dir.delete();
			return;
		}

		File[] files = dir.listFiles();
		for(int i = 0; i < files.length; i++){
			doDeleteDir(files[i]);
		}

		dir.delete();
	}

	private String extract(String path, String dstPath) throws IOException {
		ZipFile zipFile = new ZipFile(path);

		try {
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {

				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Entry names are appended as they stand, so dstPath must end with a separator.
				String destEntryPath = dstPath + entry.getName();

				// Parent folders are made before any write; directory entries need nothing more.
				this.dirCheck(destEntryPath);

				if(entry.isDirectory() == true){
					continue;
				}

				this.copyInputStream(zipFile.getInputStream(entry),
						new BufferedOutputStream(new FileOutputStream(destEntryPath)));
			}
		} finally {
			zipFile.close();
		}

		// Always returns null.
		return null;
	}

	public void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];

		int len;
		// read gives -1 only at end of stream, so a zero-length read just loops again; both
		// streams are closed here, so callers must not reuse them.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * Rebuilds every "/"-separated segment but the last, e.g. "a/b/c.txt" gives "a/b/", which
	 * mkdirs creates; a name without "/" is left alone.
	 */
	private void dirCheck(String name){
		String[] segments = name.split("/");

		if(segments.length <= 1){
			return;
		}

		String dir = "";

		for(int i = 0; i < segments.length - 1; i++){
			dir += segments[i] + "/";
		}

		File file = new File(dir);
		if(file.exists() == false){
			file.mkdirs();
		}
	}

	public void stop(){

	}

	/**
	 * Buffers the whole resource in memory, then writes it under the state location at targetPath,
	 * or at path itself when targetPath is null, replacing any existing file; returns the written
	 * file's OS path.
	 */
	public String copyJar(String path, String targetPath) throws IOException {
		Bundle bundle = Activator.getDefault().getBundle();
		URL jarURL = bundle.getResource(path);

		InputStream stream = null;
		URLConnection con = jarURL.openConnection();
		stream = con.getInputStream();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[256];
		int n = 0;
		// Stops at the first read returning 0 or -1.
		do {
			n = stream.read(buffer, 0, 256);

			if (n > 0) {
				outStream.write(buffer, 0, n);
			}
		} while (n > 0);
		stream.close();

		// save
		IPath statePath = Activator.getDefault().getStateLocation();

		if(targetPath == null){
			statePath = statePath.append(path);
		}else{
			statePath = statePath.append(targetPath);
		}

		File file = statePath.toFile();
		if(file.exists() == true){
			file.delete();
		}

		// new File Path
		IPath dir = statePath.removeLastSegments(1);
		File dirPath = dir.toFile();
		// Missing parent folders are created so createNewFile can succeed.
		dirPath.mkdirs();

		// save
		file.createNewFile();

		FileOutputStream fileOutStream = new FileOutputStream(file);
		fileOutStream.write(outStream.toByteArray());

		outStream.close();
		fileOutStream.close();

		return statePath.toOSString();
	}
}
