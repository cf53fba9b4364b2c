/*
 * Starts an HttpServer on a free port in its own thread, registers two recording listeners, then
 * sends three messages, each on its own short connection. It checks that both listeners got the
 * non-empty messages in order, even though the first listener throws on every one, and that
 * TERMINATE stopped the thread and released the port.
 */
package org.dorsavo.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.http.HttpServer;
import org.dorsavo.plugin.runtime.runner.IDorsavoServerEventListner;
import org.junit.jupiter.api.Test;

/**
 * The event socket that the web runtime writes to.
 */
public class HttpServerTest {

	static class Recorder implements IDorsavoServerEventListner {
		/**
		 * Written from the server's thread and read by the test thread after the join, hence a
		 * thread-safe list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		final boolean failing;

		Recorder(boolean failing) {
			this.failing = failing;
		}

		public void handleEvent(String eventType) throws DorsavoException {
			events.add(eventType);
			if (failing) {
				// Throws only after recording, so its list still shows every message it was
				// handed.
				throw new DorsavoException(null, "listener fails");
			}
		}

		public void installVm(Process process) {
		}
	}

	@Test
	public void eachMessageReachesEveryListenerAndTerminateEndsTheLoop() throws Exception {
		int port;
		// Port 0 asks the system for a free port; the socket is closed again so HttpServer can
		// bind that same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HttpServer server = new HttpServer(port);
		// a listener that fails must not keep the message from the next one
		Recorder failing = new Recorder(true);
		Recorder second = new Recorder(false);
		server.addListner(failing);
		server.addListner(second);
		Thread loop = new Thread(server);
		loop.start();

		// a client that closes without a word must not end the loop
		send(port, "");
		send(port, "BREAKPOINT line 12");
		send(port, "TERMINATE");
		// The ten-second cap makes a loop that never ends fail the next assertion instead of
		// hanging the run.
		loop.join(10000);

		assertFalse(loop.isAlive(), "TERMINATE did not end the loop");
		assertFalse(DebugSessionTest.canConnect(port), "the event port is still bound");
		assertEquals(List.of("BREAKPOINT line 12", "TERMINATE"), failing.events);
		assertEquals(List.of("BREAKPOINT line 12", "TERMINATE"), second.events);
	}

	/**
	 * Opens a fresh connection, writes the message as ASCII and closes; an empty string closes
	 * without writing a byte.
	 */
	static void send(int port, String message) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream();
			out.write(message.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}
}
