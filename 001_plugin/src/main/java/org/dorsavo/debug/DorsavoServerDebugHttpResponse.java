package org.dorsavo.debug;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The debug server's answer to one command: its HTTP status and its XML document.
 */
public class DorsavoServerDebugHttpResponse {
	private int status;
	private Document document;

	public DorsavoServerDebugHttpResponse(int status) {
		this.status = status;
	}

	public void importFromXmlString(InputStream stream) throws JDOMException, IOException {
		this.document = new SAXBuilder().build(stream);
	}

	public int getStatus() {
		return status;
	}

	public Document getDocument() {
		return document;
	}
}
