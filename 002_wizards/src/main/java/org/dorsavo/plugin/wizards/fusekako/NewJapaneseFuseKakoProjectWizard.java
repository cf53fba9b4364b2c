/*
 * Reuses the standard project wizard but points it at the fusekako home and doc archives and seeds
 * the new database with a small name table. doInitDatabase first creates nametable, then inserts
 * its two rows.
 */
package org.dorsavo.plugin.wizards.fusekako;

import org.dorsavo.datasrc.IDorsavoDataSource;
import org.dorsavo.datasrc.exception.DataSourceException;
import org.dorsavo.plugin.wizards.standard.NewStandardProjectWizard;

public class NewJapaneseFuseKakoProjectWizard extends NewStandardProjectWizard {

	@Override
	public String getProjectFilePath() {
		return "projects/fusekako/DORSAVO_HOME.zip";
	}

	@Override
	public String getDocFilePath() {
		return "projects/fusekako/doc.zip";
	}

	@Override
	public void doInitDatabase(Object con, IDorsavoDataSource src)
			throws DataSourceException {
		src.executeUpdateSQL(con, "CREATE table nametable (famlyname text,firstname text);", false);
		// Both INSERT statements travel in one string and one call, separated by the semicolon.
		src.executeUpdateSQL(con, "INSERT INTO nametable (famlyname,firstname) values ('fuse','kako');"
				+ "INSERT INTO nametable (famlyname,firstname) values ('dorsavo','taro');", false);
	}
}
