package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resume and verification in HXEDownloader, in-process with the program's own Profile and Log,
 * through the stand-in.
 */
class HXEDownloaderTest {
	static StubServer server;
	static Log log;
	static HXEImageInfo.Image image;

	@TempDir
	static Path home;
	@TempDir
	Path saveDir;

	@BeforeAll
	static void loadCatalogue() throws IOException {
		server = new StubServer();
		StubServer.trust();
		Util.setProxy("localhost", server.port);
		System.setProperty("user.home", home.toString());
		log = new Log("hxedmtest");
		HXEImageInfo imageInfo = new HXEImageInfo(log);
		assertTrue(imageInfo.loadXML());
		assertTrue(imageInfo.getMetaData("linuxx86_64", "installer"));
		image = imageInfo.getImage("linuxx86_64", "installer");
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	static Profile newProfile() {
		Profile profile = new Profile(log, ".hxedm");
		profile.load();
		return profile;
	}

	/** Downloads hxe.tgz in 3 connections; checks the result; returns the progress texts and output. */
	List<String> downloadServer(Profile profile) throws Exception {
		final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
		DownloadProgressInterface progress = new DownloadProgressInterface() {
			public void setText(String s) {
				texts.add(s);
			}

			public void setPercentComplete(String fileName, int percent) {
			}
		};
		HXEDownloader downloader = new HXEDownloader(image.getPkgByFileName("hxe.tgz"), 3, saveDir.toString(),
				progress, s -> texts.add(s.trim()), profile, log);
		downloader.start();
		downloader.join();

		assertTrue(downloader.getDownloadStatus(), texts.toString());
		assertArrayEquals(StubServer.served("hxe.tgz"), Files.readAllBytes(saveDir.resolve("hxe.tgz")));
		assertEquals(Arrays.asList("hxe.tgz"), Arrays.asList(saveDir.toFile().list()));
		return texts;
	}

	@Test
	void partialSplitFileIsContinuedFromItsEnd() throws Exception {
		// the first of three ranges is 1728 bytes; appending the whole range again would overrun it
		Files.write(saveDir.resolve("hxe.tgz.001"), Arrays.copyOf(StubServer.served("hxe.tgz"), 1000));

		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("verify_checksum_succeed")), texts.toString());
	}

	@Test
	void completeFileWithTheRightChecksumIsKept() throws Exception {
		Files.write(saveDir.resolve("hxe.tgz"), StubServer.served("hxe.tgz"));

		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("checksum_ok")), texts.toString());
		assertFalse(texts.contains(HXEResourceBundle.getMsg("concat_files")), texts.toString());
	}

	@Test
	void damagedCompleteFileIsFetchedAgain() throws Exception {
		byte[] damaged = StubServer.served("hxe.tgz");
		damaged[100] ^= 1;
		Files.write(saveDir.resolve("hxe.tgz"), damaged);

		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("verify_previous_file_checksum_fail")), texts.toString());
	}

	@Test
	void changedServerChecksumDropsStaleSplitFiles() throws Exception {
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "amd64"); // profile entries match on Linux x86-64
		try {
			Profile profile = newProfile();
			String hxeTgz = saveDir + Util.FILE_SEP + "hxe.tgz";
			profile.setProperty(saveDir.toString(), hxeTgz, "0123456789abcdef0123456789abcdef");
			Files.write(saveDir.resolve("hxe.tgz.001"), new byte[1000]); // resuming it would corrupt the file

			List<String> texts = downloadServer(profile);
			assertTrue(texts.contains(HXEResourceBundle.getMsg("checksum_change_redownload", "hxe.tgz")), texts.toString());
			assertEquals(Util.getMD5FileCheckSum(hxeTgz), profile.getProperty(saveDir.toString(), hxeTgz));
		} finally {
			System.setProperty("os.arch", arch);
		}
	}
}
