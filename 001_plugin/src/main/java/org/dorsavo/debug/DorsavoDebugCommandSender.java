/*
 * Sends one debug command by handing the request's parameters and the fixed url to the access
 * method given at construction, and returns that method's parsed response as is; the sender holds
 * no other state.
 */
package org.dorsavo.debug;

import java.io.IOException;

import org.dorsavo.debug.command.client.IClientRequest;
import org.dorsavo.expections.DorsavoException;
import org.jdom.JDOMException;

/**
 * Posts each command's parameters to the debug server's url.
 */
public class DorsavoDebugCommandSender {
	private String url;
	private IHttpAccessMethod accessMethod;

	public DorsavoDebugCommandSender(String url, IHttpAccessMethod accessMethod) {
		this.url = url;
		this.accessMethod = accessMethod;
	}

	public DorsavoServerDebugHttpResponse sendCommand(IClientRequest request) throws IOException, JDOMException, DorsavoException {
		return this.accessMethod.httpPost(this.url, request.getParams());
	}
}
