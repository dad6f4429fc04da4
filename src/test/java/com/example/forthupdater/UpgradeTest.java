/*
 * Tests the extractor, the MD5 verifier and the activity under Robolectric, building tar archives
 * on the fly with Commons Compress. tar writes name/content pairs and md5Line formats checksum
 * lines. list and startWith stage files under the fixed UPGRADE path, a real directory shared
 * across tests. shown launches MainActivity and reads back its single TextView, so the activity
 * test relies on startWith having written upgrade.tar first.
 */
package com.example.forthupdater;

import static org.junit.Assert.*;

import android.util.Pair;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private static final String UPGRADE = "/mnt/sdcard/upgrade/";
	private static final Pair<Boolean, String> CORRUPTED = Pair.create(false, "File upgrade.tar is corrupted.");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a tar of name, content pairs; a null content makes a directory entry. */
	private static File tar(File file, boolean gzip, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = Files.newOutputStream(file.toPath());
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(out) : out)) {
			// Entries alternate name and content, so an odd count throws on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1] == null ? new byte[0] : entries[i + 1].getBytes();
				// Passing true keeps leading slashes and dots in names such as "/b" and "../x", so
				// the extractor sees them as written.
				TarArchiveEntry entry = new TarArchiveEntry(entries[i], true);
				entry.setSize(data.length);
				tar.putArchiveEntry(entry);
				tar.write(data);
				tar.closeArchiveEntry();
			}
		}
		return file;
	}

	private static String md5Line(String content, String path) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes());
		// %032x pads with zeros because BigInteger drops leading zero digits; two spaces and then
		// the path follow the md5sum line layout.
		return String.format("%032x  %s\n", new BigInteger(1, digest), path);
	}

	private String list(String lines) throws Exception {
		// The apk and so files named by the checksum lines are written here; the list itself goes
		// to a fresh temporary file whose path is returned.
		Path dir = Files.createDirectories(Path.of(UPGRADE, "coffeevending"));
		Files.writeString(dir.resolve("app.apk"), "app");
		Files.writeString(dir.resolve("lib.so"), "lib");
		return Files.writeString(folder.newFile().toPath(), lines).toString();
	}

	private String startWith(String libContent) throws Exception {
		// The archive always stores lib.so as "lib" but hashes libContent for it in md5.txt, so
		// any other argument makes verification fail.
		tar(new File(UPGRADE + "upgrade.tar"), false, "./coffeevending/", null, "./coffeevending/app.apk", "app",
				"./coffeevending/lib.so", "lib", "./md5.txt", md5Line("app", "./app.apk") + md5Line(libContent, "./lib.so"));
		return shown();
	}

	private String shown() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return ((TextView) Shadows.shadowOf(activity).getContentView()).getText().toString();
	}

	@Test
	public void extractsPlainAndGzipArchives() throws Exception {
		for (boolean gzip : new boolean[] {false, true}) {
			String dest = folder.newFolder() + "/";
			// The absolute "/b" entry is expected to land directly under dest, as dest + "b".
			File archive = tar(folder.newFile(), gzip, "./", null, "./dir/", null, "./dir/a", "A", "/b", "B");
			assertEquals(Pair.create(true, ""), TarExtractor.extract(archive.getPath(), dest, gzip));
			assertEquals("A", Files.readString(new File(dest + "dir/a").toPath()));
			assertEquals("B", Files.readString(new File(dest + "b").toPath()));
		}
	}

	@Test
	public void rejectsEscapingAndCorruptArchives() throws Exception {
		String dest = folder.newFolder() + "/";
		File archive = tar(folder.newFile(), false, "../x", "X");
		assertEquals(CORRUPTED, TarExtractor.extract(archive.getPath(), dest, false));
		// A "../x" entry would resolve to x beside dest in the temporary root; it must not be
		// written.
		assertFalse(new File(folder.getRoot(), "x").exists());
		assertEquals(CORRUPTED, TarExtractor.extract(archive.getPath(), dest, true));
		byte[] noise = new byte[4096];
		// A fixed seed keeps the noise identical on every run.
		new Random(1).nextBytes(noise);
		Files.write(archive.toPath(), noise);
		assertEquals(CORRUPTED, TarExtractor.extract(archive.getPath(), dest, false));
	}

	@Test
	public void verifiesEveryListedFile() throws Exception {
		assertTrue(MD5Verifier.verify(list(md5Line("app", "./app.apk") + md5Line("lib", "./lib.so"))));
		assertFalse(MD5Verifier.verify(list(md5Line("app", "./app.apk") + md5Line("other", "./lib.so"))));
		assertFalse(MD5Verifier.verify(list(md5Line("", "./missing.bin"))));
		assertFalse(MD5Verifier.verify(folder.getRoot() + "/none.txt"));
	}

	@Test
	public void mainActivityExtractsAndVerifiesTheUpgrade() throws Exception {
		File lib = new File(UPGRADE + "coffeevending/lib.so");
		// Removing lib.so first means the later read proves the activity extracted it again.
		lib.delete();
		assertEquals("Upgrade files verified.", startWith("lib"));
		assertEquals("lib", Files.readString(lib.toPath()));
		assertEquals("File upgrade.tar failed the MD5 check.", startWith("wrong"));
		// With the archive gone, extraction fails and the activity shows the corrupted message.
		new File(UPGRADE + "upgrade.tar").delete();
		assertEquals(CORRUPTED.second, shown());
	}
}
