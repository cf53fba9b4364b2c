/*
 * Checked exception for data source failures, keeping the message and the underlying cause.
 */
package org.dorsavo.datasrc.exception;

public class DataSourceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
