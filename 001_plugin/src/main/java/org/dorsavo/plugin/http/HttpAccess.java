/*
 * Sends the given parameters as a form POST to a debug endpoint and builds a response object from
 * the reply. The response object gets the status code first, then the body as a stream. The
 * connection is released on every path, including when reading the body fails.
 */
package org.dorsavo.plugin.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.IHttpAccessMethod;
import org.dorsavo.expections.DorsavoException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.JDOMException;

public class HttpAccess implements IHttpAccessMethod {
	
	public DorsavoServerDebugHttpResponse httpPost(String httpHost, Map<String, String> params) throws IOException, JDOMException, DorsavoException {
		PostMethod post = new PostMethod(httpHost);
		// The path is always "/dorsavo.debug"; httpHost supplies only the scheme, host and port of
		// the request.
		post.setPath("/dorsavo.debug");
		
		// Each map entry becomes one form parameter, so an empty map sends a POST with no
		// parameters.
		Iterator<String> it = params.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			String value = params.get(key);
			post.addParameter(new NameValuePair(key, value));
		}
		
		HttpClient httpclient = new HttpClient();
		DorsavoServerDebugHttpResponse response = null;
	    try {
	      int result = httpclient.executeMethod(post);

	      // The response is built from the status code before the body is read, so a non-200 reply
	      // still has its body handed to importFromXmlString.
	      response = new DorsavoServerDebugHttpResponse(result);
	      InputStream inStream = post.getResponseBodyAsStream();
	      response.importFromXmlString(inStream);
	    } catch (IOException e) {
	    	throw e;
	    } catch (JDOMException e) {
	    	throw e;
		} finally {
				// This runs after success and after any exception, so the pooled connection is
				// never left held.
				post.releaseConnection();
		}
		return response;
	} 
}
