/*
 * Points a project's Dorsavo configuration at a PostgreSQL database. The constructor locates
 * dorsavo-config.xml under the project folder and the given home folder. setup parses that file,
 * replaces the text of the driver, uri, user and password children of the root's datasource
 * element, and writes the whole document back over the same file.
 */
package org.dorsavo.plugin.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dorsavo.expections.DorsavoException;
import org.eclipse.core.resources.IProject;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Writes PostgreSQL settings into the datasource of the project's dorsavo-config.xml, on the file
 * system under the project's location.
 */
public class DorsavoPostgreSQLConfigSetupper {
	public static final String CONFIG_FILE = "dorsavo-config.xml";

	private File configFile;

	public DorsavoPostgreSQLConfigSetupper(IProject project, String dorsavoHome) {
		this.configFile = project.getLocation().append(dorsavoHome).append(CONFIG_FILE).toFile();
	}

	public void setup(String server, String port, String database, String user, String password) throws DorsavoException {
		try {
			Document document = new SAXBuilder().build(this.configFile);
			// The file must already hold a datasource element with driver, uri, user and password
			// children, because getChild returns null for a missing child.
			Element datasource = document.getRootElement().getChild("datasource");
			datasource.getChild("driver").setText("org.postgresql.Driver");
			datasource.getChild("uri").setText("jdbc:postgresql://" + server + ":" + port + "/" + database);
			datasource.getChild("user").setText(user);
			datasource.getChild("password").setText(password);

			// The file is fully parsed before it is opened for writing, since FileOutputStream
			// truncates it on opening.
			try (OutputStream out = new FileOutputStream(this.configFile)) {
				new XMLOutputter().output(document, out);
			}
		} catch (JDOMException e) {
			throw new DorsavoException(e, "Failed to read " + this.configFile);
		} catch (IOException e) {
			throw new DorsavoException(e, "Failed to write " + this.configFile);
		}
	}
}
