package org.dorsavo.debug.command.client;

import java.util.Map;

/**
 * A debug command, handed in by the debugger that calls DorsavoRunner.sendCommand.
 */
public interface IClientRequest {

	/**
	 * The parameters posted to the debug server, by name.
	 */
	public Map<String, String> getParams();
}
