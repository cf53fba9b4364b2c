package org.dorsavo.datasrc;

import org.dorsavo.datasrc.exception.DataSourceException;
import org.dorsavo.datasrc.types.DataTable;

/**
 * A database the wizards set up. A connection is handed around as an Object.
 */
public interface IDorsavoDataSource {

	public void init(Object config) throws DataSourceException;

	public void setUri(String uri);

	public void setUser(String user);

	public void setPass(String pass);

	public Object connect() throws DataSourceException;

	/**
	 * Closes the connection; a null connection is left alone.
	 */
	public void close(Object con);

	public void createTable(Object con, DataTable table) throws DataSourceException;

	/**
	 * Runs the SQL as given; with ignoreError, a failure of the statement is not thrown.
	 */
	public void executeUpdateSQL(Object con, String sql, boolean ignoreError) throws DataSourceException;
}
