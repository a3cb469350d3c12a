/*
 * Checks that Profile keeps its entries through a file in a temporary user.home and starts empty
 * after loading a bad file. Each test sets os.arch to amd64 and user.home before making the Log
 * and the Profile. It restores os.arch afterwards but leaves user.home as set.
 */
package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profile save and load, with the Linux x86-64 behaviour (entries match on other platforms only
 * there), so os.arch is set for these tests and restored.
 */
class ProfileTest {
	@TempDir
	Path home;
	String arch;
	Log log;

	@BeforeEach
	void linuxX8664() {
		arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "amd64");
		System.setProperty("user.home", home.toString());
		log = new Log("hxedmtest");
	}

	@AfterEach
	void restore() {
		System.setProperty("os.arch", arch);
	}

	@Test
	void saveAndLoad() {
		Profile profile = new Profile(log, ".hxedm");
		assertTrue(profile.load()); // no file yet: an empty profile
		assertNull(profile.getLastSaveDir());
		profile.setProperty("", ProfileData.PROXY_HOST, "localhost");
		profile.setProperty("/tmp/a", "/tmp/a/hxe.tgz", "md5a");
		// A folder given with a null path and checksum still becomes the last save folder.
		profile.setProperty("/tmp/b", null, null);
		// A second value for the same folder and path replaces the first.
		profile.setProperty("/tmp/a", "/tmp/a/hxe.tgz", "md5a2");
		assertTrue(profile.save());

		Profile loaded = new Profile(log, ".hxedm");
		assertTrue(loaded.load());
		assertEquals("/tmp/b", loaded.getLastSaveDir());
		assertEquals("localhost", loaded.getProperty("", ProfileData.PROXY_HOST));
		assertEquals("md5a2", loaded.getProperty("/tmp/a", "/tmp/a/hxe.tgz"));
		// Entries are looked up per folder, so a path saved under /tmp/a is not found under
		// /tmp/b.
		assertNull(loaded.getProperty("/tmp/b", "/tmp/a/hxe.tgz"));
	}

	@Test
	void loadOfABadFileStartsEmpty() throws Exception {
		Path file = home.resolve(".hxedm");
		// A valid serialized object of the wrong type is read as an empty profile, and load still
		// reports success.
		try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject("not a list");
		}
		Profile profile = new Profile(log, ".hxedm");
		assertTrue(profile.load());
		assertNull(profile.getLastSaveDir());

		// Bytes that are not a serialized stream make load fail, and the profile is still empty.
		Files.write(file, new byte[] { 1, 2, 3 });
		assertFalse(profile.load());
		assertNull(profile.getLastSaveDir());
	}
}
