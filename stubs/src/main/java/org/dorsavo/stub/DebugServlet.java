/*
 * Stand-in for the Dorsavo web runtime, which can't be had. It answers POST /dorsavo.debug with an
 * XML document built from the request's parameters and the DORSAVO_HOME it was given, and when it
 * is shut down it writes TERMINATE to localhost on DEBUG_PORT, both taken from its environment.
 */
package org.dorsavo.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<debug home=\"").append(escape(System.getenv("DORSAVO_HOME"))).append("\">");
		for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
			for (String value : param.getValue()) {
				xml.append("<param name=\"").append(escape(param.getKey())).append("\">");
				xml.append(escape(value)).append("</param>");
			}
		}
		xml.append("</debug>");

		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write(xml.toString());
	}

	@Override
	public void destroy() {
		String port = System.getenv("DEBUG_PORT");
		if (port == null) {
			return;
		}
		try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
			OutputStream out = socket.getOutputStream();
			out.write("TERMINATE".getBytes("US-ASCII"));
			out.flush();
		} catch (IOException e) {
			log("Could not send TERMINATE to the debugger", e);
		}
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
