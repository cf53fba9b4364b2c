/*
 * A checked exception with a message and the failure that caused it; note that the constructor
 * takes the cause first and the message second.
 */
package org.dorsavo.expections;

public class DorsavoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DorsavoException(Throwable cause, String message) {
		super(message, cause);
	}
}
