package org.dorsavo.plugin.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a folder, keeping the entries' paths.
 */
public class ZipExtractor {
	private ZipFile zipFile;

	public ZipExtractor(File file) throws ZipException, IOException {
		this.zipFile = new ZipFile(file);
	}

	public void extract(String folder) throws IOException {
		Enumeration<? extends ZipEntry> entries = this.zipFile.entries();
		while(entries.hasMoreElements()){
			ZipEntry entry = entries.nextElement();
			File dest = new File(folder, entry.getName());
			if(entry.isDirectory()){
				dest.mkdirs();
				continue;
			}
			dest.getParentFile().mkdirs();
			try (InputStream in = this.zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
				copyInputStream(in, out);
			}
		}
	}

	public void dispose() {
		try {
			this.zipFile.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Copies to the end of the input; closing both streams is left to the caller.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while((len = in.read(buffer)) >= 0){
			out.write(buffer, 0, len);
		}
	}
}
