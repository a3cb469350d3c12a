/*
 * Tests Util helpers directly: version comparison, INI parsing and tar.gz extraction. writeTgz
 * builds one-entry archives in the per-test temporary folder with Commons Compress.
 */
package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@TempDir
	Path dir;

	@Test
	void compareVersion() {
		// Missing parts count as zero, so 1.0.0 equals 1. Numeric parts compare as numbers, so
		// 2.00.10 is greater than 2.00.9 and 1.9 is less than 1.10.
		assertEquals(0, Util.compareVersion("1.0.0", "1"));
		assertEquals(1, Util.compareVersion("2.00.10", "2.00.9"));
		assertEquals(-1, Util.compareVersion("1.9", "1.10"));
		// A non-numeric part is greater than an absent one, and letter parts compare with each
		// other.
		assertEquals(1, Util.compareVersion("1.0.a", "1.0"));
		assertEquals(-1, Util.compareVersion("1.a", "1.b"));
		// null is less than any version, from either side.
		assertEquals(-1, Util.compareVersion(null, "1"));
		assertEquals(1, Util.compareVersion("1", null));
	}

	@Test
	void readINI() throws Exception {
		Path ini = dir.resolve("hxe_info.txt");
		// Keys and values are trimmed. Lines starting with # or ;, lines with an empty key and
		// lines without = are dropped. Keys before the first section go under the empty name.
		Files.write(ini, Arrays.asList("top=1", "# comment", "[hxe_version]", "  server version = 2.00.040  ",
				"=no key", "no equals", "; comment", "[other]", "a=1", "[other]", "b=2"));
		HashMap<String, Properties> ini2 = Util.readINI(ini.toString());

		assertEquals("1", ini2.get("").getProperty("top"));
		assertEquals("2.00.040", ini2.get("hxe_version").getProperty("server version"));
		assertEquals(1, ini2.get("hxe_version").size());
		assertEquals(null, ini2.get("other").getProperty("a")); // a repeated section replaces the first
		assertEquals("2", ini2.get("other").getProperty("b"));
		// A missing file gives null rather than an empty map.
		assertNull(Util.readINI(dir.resolve("missing.txt").toString()));
	}

	@Test
	void extractTGZKeepsEntriesInsideTheDestination() throws Exception {
		Path dest = Files.createDirectory(dir.resolve("dest"));
		Path good = dir.resolve("good.tgz"), evil = dir.resolve("evil.tgz");
		writeTgz(good, "server/hdblcm");
		writeTgz(evil, "../evil.txt");

		assertTrue(Util.extractTGZ(good.toString(), dest.toString()));
		assertEquals("server/hdblcm", new String(Files.readAllBytes(dest.resolve("server/hdblcm")), StandardCharsets.UTF_8));
		// An entry whose path leads out of the destination makes extraction fail, and nothing is
		// written outside it.
		assertFalse(Util.extractTGZ(evil.toString(), dest.toString()));
		assertFalse(Files.exists(dir.resolve("evil.txt")));
	}

	static void writeTgz(Path tgz, String entryName) throws Exception {
		// The entry holds its own name as data, so the extracted content can be checked against
		// its path.
		byte[] data = entryName.getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = Files.newOutputStream(tgz);
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
			TarArchiveEntry entry = new TarArchiveEntry(entryName, true);
			// The size must be set before putArchiveEntry, because Commons Compress refuses writes
			// beyond the declared size.
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
	}
}
