/*
 * Holds one shared runner that ties a debug session together. It owns an event server on a free
 * local port and an HTTP client that sends debug commands to localhost:8080. It also starts and
 * stops Derby and launches the server process through TomcatRunner. Callers get the runner from
 * getInstance, set the project and home, then call run. After that they may call sendCommand and
 * finally stop. run starts Derby, launches the process with the event port, then starts the event
 * thread. stop undoes these and clears the running flag.
 */
package org.dorsavo.plugin.runtime.runner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.dorsavo.debug.DorsavoDebugCommandSender;
import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.command.client.IClientRequest;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.http.HttpAccess;
import org.dorsavo.plugin.http.HttpServer;
import org.dorsavo.plugin.runtime.Activator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.SocketUtil;
import org.jdom.JDOMException;
import org.osgi.framework.Bundle;

public class DorsavoRunner {
	public static final String WINSTONE_JAR = "/winstone/winstone-0.9.6.jar";
	public static final String WINSTONE_WRAP_JAR = "/winstone/winstone-0.9.6.jar";
	public static final String DORSAVO_WAR = "/dorsavo_web/dorsavo.war";
	
	public static final String ANT_JAR = "/winstone/lib/ant.jar";
	public static final String ANT_LAUNCHER_JAR = "/winstone/lib/ant-launcher.jar";
	public static final String COMMONS_EL_JAR = "/winstone/lib/commons-el.jar";
	public static final String COMMONS_LOGGING_JAR = "/winstone/lib/commons-logging-api-1.1.jar";
	public static final String JASPER_COMPILER_JAR = "/winstone/lib/jasper-compiler.jar";
	public static final String JASPER_RUNTIME_JAR = "/winstone/lib/jasper-runtime.jar";
	public static final String JSP_API_JAR = "/winstone/lib/jsp-api.jar";
	
	public static final String MAIN_CLASS = "org.dorsavo.winstone.WinstoneWrapManager";

	public static final String DORSAVO_HOME = "DORSAVO_HOME";
	public static final String DEBUG_PORT = "DEBUG_PORT";
	
	public static final String OPTION_WARFILE = "--warfile=";
	
	/**
	 * This is the base URL that DorsavoDebugCommandSender uses for every command sent through
	 * sendCommand.
	 */
	public static final String HTTP_URL_LOCALHOST = "http://localhost:8080/";
	
	private IDorsavoServerEventListner listner;
	
	private String dorsavoHome;
	private IProject project;
	
	private HttpServer server;
	private HttpAccess client;
	private DorsavoDebugCommandSender debugCommandSender;
	
	private int port;

	/**
	 * Only run sets this to true and only stop sets it to false. getInstance uses it to decide
	 * whether to reuse the instance.
	 */
	private boolean running = false;
	
	private Process process;
	
	private DerbyRunner derbyRunner = new DerbyRunner();
	private TomcatRunner tomcatRunner = new TomcatRunner();
	
	/**
	 * There is one runner per plugin class loader. It is replaced whenever getInstance is called
	 * while it is not running.
	 */
	private static DorsavoRunner instance;
	
	/**
	 * While the current instance is running, it is returned and the listener argument is ignored.
	 * Otherwise a null listener gives null. A non-null listener builds a new instance with a new
	 * free port and a new bound socket.
	 */
	public static DorsavoRunner getInstance(IDorsavoServerEventListner listner) throws IOException{
		if(instance != null && instance.isRunning()){
			return instance;
		}

		if(listner == null){
			return null;
		}
		instance = new DorsavoRunner(listner);
		return instance;
	}
	
	private DorsavoRunner(IDorsavoServerEventListner listner) throws IOException{
		// The same port is passed to tomcatRunner.run, so the launched process can report events
		// back to this HttpServer.
		port = SocketUtil.findFreePort();
	    
	    this.server = new HttpServer(port);
	    server.addListner(listner);
	    
	    this.client = new HttpAccess();
	    
	    this.debugCommandSender = new DorsavoDebugCommandSender(HTTP_URL_LOCALHOST, this.client);
	    this.listner = listner;
	}
	
	public void run(ILaunchConfiguration configuration, ILaunch launch, String mode, IProgressMonitor monitor) throws CoreException {
		// The flag is set before anything can fail, so getInstance keeps returning this instance
		// even if a later step throws.
		this.running = true;

		// The project must already be set through setProject. Derby is started before the server
		// process that is launched next.
		this.derbyRunner.start(this.project);
		
		try {
			// The process is kept so that stop can destroy it. Failures here become a
			// CoreException, and the event thread is not started.
			this.process = this.tomcatRunner.run(this.listner, this.dorsavoHome, this.port);
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed on copying jar libralies into status area", e);
			throw new CoreException(status);
		} catch (DorsavoException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed on copying jar libralies into status area", e);
			throw new CoreException(status);
		}
		
		try {
			// The event thread starts only after the process has been launched. A failure at this
			// step is logged, and run still returns normally.
			this.startServerTransport();
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed to open server socket in the debugger.", e);
			Activator.getDefault().getLog().log(status);
		}catch (JDOMException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "XML Format from debug server is broken or wrong", e);
			Activator.getDefault().getLog().log(status);
		}

	}

	/**
	 * Copies a bundle resource into the state location, replacing any earlier copy, and returns
	 * the copy's OS path. It follows the same steps as DerbyRunner.copyJar.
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
	 * Does nothing when not running. The server process is destroyed and the event server closed
	 * before the Derby shutdown command is sent.
	 */
	public void stop() {
		if(!this.running){
			return;
		}
		if(this.process != null){
			this.process.destroy();
		}
		
		// Clearing the flag lets the next getInstance call build a fresh runner.
		this.running = false;
		// Closing the event server frees its port and makes its loop return.
		this.server.close();
		
		try {
			// A failure to launch the Derby shutdown is logged, and stop still returns normally.
			this.derbyRunner.stop();
		} catch (CoreException e) {
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed to send Terminate Derby", e);
			Activator.getDefault().getLog().log(status);
		}
	}
	
	private void startServerTransport() throws IOException, JDOMException{
		this.server.start();
	}

	public String getDorsavoHome() {
		return dorsavoHome;
	}

	public void setDorsavoHome(String dorsavoHome) {
		this.dorsavoHome = dorsavoHome;
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
	
	/**
	 * Commands are serialized per runner. IOException and JDOMException are each retried, with a
	 * 30 ms pause after every failure, for up to five attempts in all. For example, if attempts
	 * one to five all throw IOException, retry reaches 5 after the fifth pause. A DorsavoException
	 * is then thrown, wrapping that last exception. A success on any attempt returns its response
	 * at once.
	 */
	public synchronized DorsavoServerDebugHttpResponse sendCommand(IClientRequest request) throws DorsavoException{
		JDOMException ex = null;
		IOException eio = null;

		int retry = 0;
		while(retry < 5){
			try {
				return this.debugCommandSender.sendCommand(request);
			} catch (IOException e) {
				retry++;
				eio = e;
				
				try {
					// An interrupt ends the retries, and the thread keeps its interrupt status.
					Thread.sleep(30);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
					throw new DorsavoException(e, "Failed to send Command to Server");
				}
				// Whichever failure type brings retry to 5 is the one wrapped, even if earlier
				// attempts failed the other way.
				if(retry >= 5){
					throw new DorsavoException(e, "Failed to send Command to Server");
				}
			} catch (JDOMException e) {
				// A reply that cannot be parsed as XML is retried the same way as a transport
				// failure.
				retry++;
				ex = e;
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
					throw new DorsavoException(e, "Failed to send Command to Server");
				}
				if(retry >= 5){
					throw new DorsavoException(e, "Failed to send Command to Server");
				}
			}
		}

		if(eio != null){
			throw new DorsavoException(eio, "Failed to send Command to Server");
		}else if(ex != null){
			throw new DorsavoException(ex, "Failed to send Command to Server");
		}
		
		return null;
	}

	public boolean isRunning() {
		return running;
	}

}
