/*
 * Receives each event string from the event server and the process of a launched server.
 */
package org.dorsavo.plugin.runtime.runner;

import org.dorsavo.expections.DorsavoException;

public interface IDorsavoServerEventListner {

	public abstract void handleEvent(String eventType) throws DorsavoException;

	public void installVm(Process process) throws DorsavoException;

}
