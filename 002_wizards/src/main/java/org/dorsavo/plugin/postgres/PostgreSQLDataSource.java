/*
 * Implements the data source for PostgreSQL over JDBC. init loads the driver class, and the
 * setters keep the uri and credentials that connect passes to DriverManager. Every later call
 * takes the Connection that connect returned, typed as Object. createTable builds a CREATE TABLE
 * statement from a DataTable and, like the database create and drop calls, runs it through
 * executeUpdateSQL. That method turns an SQLException into a DataSourceException unless it is told
 * to ignore errors.
 */
package org.dorsavo.plugin.postgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.dorsavo.datasrc.IDorsavoDataSource;
import org.dorsavo.datasrc.exception.DataSourceException;
import org.dorsavo.datasrc.types.DataTable;

public class PostgreSQLDataSource implements IDorsavoDataSource {
	private String uri;
	private String user;
	private String pass;

	public void init(Object config) throws DataSourceException {
		try {
			// Loading the driver class makes it known to DriverManager before connect asks it for
			// a connection.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			throw new DataSourceException("PostgreSQL JDBC driver is missing", e);
		}
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Object connect() throws DataSourceException {
		try {
			return DriverManager.getConnection(this.uri, this.user, this.pass);
		} catch (SQLException e) {
			throw new DataSourceException("Failed to connect to " + this.uri, e);
		}
	}

	/**
	 * An error while closing is dropped, so close never throws.
	 */
	public void close(Object con) {
		if(con == null){
			return;
		}
		try {
			((Connection)con).close();
		} catch (SQLException e) {
		}
	}

	/**
	 * A "String" field becomes a text column; other types are taken as PostgreSQL types.
	 */
	public void createTable(Object con, DataTable table) throws DataSourceException {
		// Example: table users with field id of type String, primary and not nullable, and field
		// age of type int, nullable, gives CREATE TABLE users (id text PRIMARY KEY NOT NULL, age
		// int).
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getName() + " (");
		for(int i = 0; i < table.getFields().size(); i++){
			DataTable.DataField field = table.getFields().get(i);
			sql.append(i == 0 ? "" : ", ").append(field.name).append(" ");
			// Only the exact type name String is mapped; any other type text is copied into the
			// SQL unchanged.
			sql.append(field.type.equals("String") ? "text" : field.type);
			sql.append(field.primary ? " PRIMARY KEY" : "").append(field.nullable ? "" : " NOT NULL");
		}
		executeUpdateSQL(con, sql.append(")").toString(), false);
	}

	public void executeUpdateSQL(Object con, String sql, boolean ignoreError) throws DataSourceException {
		// try-with-resources closes the statement even when executeUpdate fails.
		try (Statement stmt = ((Connection)con).createStatement()) {
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			// With ignoreError, the failure is dropped and the method returns as if it had
			// succeeded.
			if(!ignoreError){
				throw new DataSourceException("Failed to execute " + sql, e);
			}
		}
	}

	public void dropDatabase(Object con, String name) throws DataSourceException {
		executeUpdateSQL(con, "DROP DATABASE " + quote(name), false);
	}

	public void createDatabase(Object con, String name) throws DataSourceException {
		executeUpdateSQL(con, "CREATE DATABASE " + quote(name), false);
	}

	/**
	 * A database name is an identifier, not a value, so it is quoted rather than bound.
	 */
	private static String quote(String identifier) {
		// Embedded double quotes are doubled, so the name my"db becomes "my""db".
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
