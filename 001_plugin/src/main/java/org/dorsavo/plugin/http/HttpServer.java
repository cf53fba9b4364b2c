/*
 * Runs a small listener on localhost, on its own thread, that takes one event string per
 * connection and passes it to each registered listener in order. The text "TERMINATE", or a call
 * to close from another thread, sets the stop flag. The loop sees that flag at the top of its next
 * pass, closes the socket and returns. Listeners should be added before start, since the server
 * thread iterates the same list.
 */
package org.dorsavo.plugin.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.runtime.Activator;
import org.dorsavo.plugin.runtime.runner.IDorsavoServerEventListner;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class HttpServer implements Runnable {
	private boolean stop;
	private int port;
	private ServerSocket serverSocket;
	private List<IDorsavoServerEventListner> listner = new LinkedList<IDorsavoServerEventListner>();
	
	private Thread serverThread;
	
	public HttpServer(int port) throws IOException{
		// The socket is bound here, so a port already in use fails at construction. A backlog of 0
		// lets ServerSocket pick its default queue length.
		this.serverSocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
		this.port = port;
	}
	
	public void addListner(IDorsavoServerEventListner listner){
		this.listner.add(listner);
	}
	
	public void removeListner(IDorsavoServerEventListner listner){
		this.listner.remove(listner);
	}
	
	public void run() {
		while(true){
			// The stop flag is checked only before each accept. After TERMINATE the loop frees the
			// port and returns at the start of the next pass, without waiting for another connection.
			if(this.stop){
				this.close();
				return;
			}
			
			Socket server = null;
			try {
				// After close shuts the socket, accept throws. The continue then returns to the
				// stop check, which ends the loop.
				server = this.serverSocket.accept();
			} catch (IOException e) {
				continue;
			}
			
			try{
				InputStream stream = server.getInputStream();
				
				// Only one read is made, so an event is whatever arrives first, up to 256 bytes.
				// Longer text is cut at that point.
				byte[] buff = new byte[256];
				int nRead = stream.read(buff);
				// A client that closes without sending anything brings no event.
				if(nRead < 0){
					continue;
				}
				// The bytes are decoded with the platform default charset, so "TERMINATE" must
				// arrive exactly, with no trailing newline.
				String eventType = new String(buff, 0, nRead);
				
				// TERMINATE is still passed to the listeners below. The loop ends only on the next
				// pass.
				if(eventType.equals("TERMINATE")){
					this.stop = true;
				}
				
				fireListners(eventType);
			}catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}finally {
				try {
					// Each connection carries one event and is closed here, including when nothing
					// was read.
					server.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void fireListners(String eventType){
		Iterator<IDorsavoServerEventListner> it = this.listner.iterator();
		while(it.hasNext()){
			IDorsavoServerEventListner ls = it.next();
			try {
				// A listener's DorsavoException is logged, and the remaining listeners still get
				// the event.
				ls.handleEvent(eventType);
			} catch (DorsavoException e) {
				Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.runtime", 1, "Failed on calling IDorsavoServerEventListner.handleEvent()", e);
				Activator.getDefault().getLog().log(status);
			}
		}
	}

	/**
	 * Ends the loop and frees the port, also when no TERMINATE arrives.
	 */
	public void close(){
		this.stop = true;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
		}
	}

	public void start(){
		// Each call creates a new thread over the same socket and listener list.
		this.serverThread = new Thread(this);
		this.serverThread.start();
	}

	public int getPort() {
		return port;
	}

	
}
