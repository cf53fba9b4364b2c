package org.dorsavo.debug;

import java.io.IOException;
import java.util.Map;

import org.dorsavo.expections.DorsavoException;
import org.jdom.JDOMException;

public interface IHttpAccessMethod {

	/**
	 * Posts the parameters to the debug server at httpHost and returns its parsed answer.
	 */
	public DorsavoServerDebugHttpResponse httpPost(String httpHost, Map<String, String> params) throws IOException, JDOMException, DorsavoException;
}
