/*
 * Extracts a zip archive by streaming its entries in order and writing each one under the output
 * folder; the zip stream is closed in finally even when an entry fails.
 */
package pelriRio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class unzip {

	/**
	 * Extract every entry of the zip file into the output folder.
	 */
	public void unZipIt(String zipFile, String outputFolder) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File newFile = new File(outputFolder, ze.getName());
				if (ze.isDirectory()) {
					newFile.mkdirs();
					continue;
				}
				// File entries can arrive without their directory entries, so the parent folders
				// are created first.
				newFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				zis.transferTo(fos);
				fos.close();
			}
		} finally {
			zis.close();
		}
	}
}
