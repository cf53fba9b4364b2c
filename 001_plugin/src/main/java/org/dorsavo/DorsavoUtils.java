package org.dorsavo;

import java.io.File;

public class DorsavoUtils {

	/**
	 * The folder that holds the given path, ending with a separator so that a name can be
	 * appended to it.
	 */
	public static String getDirectory(String path) {
		return new File(path).getParent() + File.separator;
	}
}
