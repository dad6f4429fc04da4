/*
 * Unpacks a plain or gzip tar archive by streaming each entry to disk at the destination string
 * plus the entry name. Each entry must resolve inside a base directory derived from the
 * destination. Any IOException yields false with a fixed message, and success yields true with an
 * empty string.
 */
package com.example.forthupdater;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class TarExtractor {
	public static Pair<Boolean, String> extract(String target, String destination, boolean isGzip) {
		try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(target)))) {
			TarArchiveInputStream tar;
			if (isGzip) {
				tar = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream));
			} else {
				tar = new TarArchiveInputStream(inputStream);
			}

			// Entry names are appended to destination with no separator added, so without a
			// trailing slash the prefix is part of the file name: "/data/up" + "a.txt" gives
			// "/data/upa.txt", whose parent "/data" becomes the base.
			File baseDir;
			if (destination.isEmpty()) {
				baseDir = new File(".");
			} else if (destination.endsWith("/") || destination.endsWith(File.separator)) {
				baseDir = new File(destination);
			} else {
				baseDir = new File(destination).getAbsoluteFile().getParentFile();
			}

			ArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				String entryName = entry.getName();
				if (entryName.startsWith("/")) {
					entryName = entryName.substring(1);
				} else if (entry.getName().startsWith("./")) {
					entryName = entryName.substring(2);
				}
				File file = new File(destination + entryName);
				if (!isInside(baseDir, file)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Log.v("TAR-EXTRACTOR", "Create Dir at => " + destination + entryName);
					// mkdirs also returns false when the directory already exists, so a failure is
					// only logged.
					if (!file.mkdirs()) {
						Log.e("TAR_EXTRACTOR", "ERROR: Can't Create Directory at =>" + destination + entryName);
					}
				} else {
					Log.v("TAR-EXTRACTOR", "Copy File => " + destination + entryName);
					// Reading from tar yields only the current entry's bytes, so the copy stops at
					// the entry's end.
					Files.copy(tar, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			Log.v("TAR-EXTRACTOR", "Extract Error!!!", e);
			return new Pair<>(false, "File upgrade.tar is corrupted.");
		}
		return new Pair<>(true, "");
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths resolve ".." and links, and the added separator stops "/data/up2" from
		// matching base "/data/up".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
}
