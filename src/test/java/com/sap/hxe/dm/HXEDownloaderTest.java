/*
 * Drives HXEDownloader threads inside the test JVM against StubServer, which this JVM trusts and
 * reaches as its proxy through Util.setProxy. loadCatalogue starts the server once, points
 * user.home at a shared temporary folder and loads the linuxx86_64 installer image that every
 * download draws its packages from. Each test seeds its own saveDir with partial, complete or
 * damaged files to exercise resume, checksum checks and assembly. Tests that change the proxy or
 * os.arch restore them in finally blocks, because later tests share that process-wide state.
 */
package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
	/**
	 * Shared by all tests. The process-wide proxy points at its port except while a test swaps in
	 * another proxy.
	 */
	static StubServer server;
	static Log log;
	/**
	 * The linuxx86_64 installer image, loaded once; download looks packages up in it by file name.
	 */
	static HXEImageInfo.Image image;

	@TempDir
	static Path home;
	/**
	 * A new folder per test, so files seeded by one test never reach another.
	 */
	@TempDir
	Path saveDir;

	@BeforeAll
	static void loadCatalogue() throws IOException {
		server = new StubServer();
		StubServer.trust();
		// The proxy is process-wide and must be set before the catalogue is loaded through it.
		Util.setProxy("localhost", server.port);
		// Set before the Log and the profiles are made, so the profile file goes into the
		// temporary home.
		System.setProperty("user.home", home.toString());
		log = new Log("hxedmtest");
		HXEImageInfo imageInfo = new HXEImageInfo(log);
		// The catalogue is read first, then the metadata of the installer image. A failure here
		// fails every test in the class.
		assertTrue(imageInfo.loadXML());
		assertTrue(imageInfo.getMetaData("linuxx86_64", "installer"));
		image = imageInfo.getImage("linuxx86_64", "installer");
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	static Profile newProfile() {
		// Loads whatever profile earlier tests saved in the shared home.
		Profile profile = new Profile(log, ".hxedm");
		profile.load();
		return profile;
	}

	/** Downloads a package in numConn connections, into texts its progress texts and output; fails if it hangs. */
	HXEDownloader download(String fileName, int numConn, Profile profile, List<String> texts) throws Exception {
		// Only the texts are recorded; percentages are ignored.
		DownloadProgressInterface progress = new DownloadProgressInterface() {
			public void setText(String s) {
				texts.add(s);
			}

			public void setPercentComplete(String fileName, int percent) {
			}
		};
		// Output lines are trimmed before being recorded, so the assertions can match messages
		// exactly.
		HXEDownloader downloader = new HXEDownloader(image.getPkgByFileName(fileName), numConn, saveDir.toString(),
				progress, s -> texts.add(s.trim()), profile, log);
		downloader.start();
		// join waits at most 60 s; isAlive then tells a hung download from a finished one.
		downloader.join(60000);
		assertFalse(downloader.isAlive(), "the download hangs");
		return downloader;
	}

	/** Downloads hxe.tgz in 3 connections; checks the result; returns the progress texts and output. */
	List<String> downloadServer(Profile profile) throws Exception {
		// Synchronized because the progress and output callbacks may come from the download's
		// threads.
		final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
		HXEDownloader downloader = download("hxe.tgz", 3, profile, texts);

		assertTrue(downloader.getDownloadStatus(), texts.toString());
		assertArrayEquals(StubServer.served("hxe.tgz"), Files.readAllBytes(saveDir.resolve("hxe.tgz")));
		// Exactly one file is left, so the numbered split parts are removed after joining.
		assertEquals(Arrays.asList("hxe.tgz"), Arrays.asList(saveDir.toFile().list()));
		return texts;
	}

	@Test
	void partialSplitFileIsContinuedFromItsEnd() throws Exception {
		// the first of three ranges is 1728 bytes; appending the whole range again would overrun it
		Files.write(saveDir.resolve("hxe.tgz.001"), Arrays.copyOf(StubServer.served("hxe.tgz"), 1000));

		// The checksum success message shows that the resumed parts were joined and verified.
		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("verify_checksum_succeed")), texts.toString());
	}

	@Test
	void completeSplitFilesAreJoinedAndVerified() throws Exception {
		byte[] served = StubServer.served("hxe.tgz"); // ranges of 1728, 1728 and 1722 bytes
		Files.write(saveDir.resolve("hxe.tgz.001"), Arrays.copyOfRange(served, 0, 1728));
		Files.write(saveDir.resolve("hxe.tgz.002"), Arrays.copyOfRange(served, 1728, 3456));
		Files.write(saveDir.resolve("hxe.tgz.003"), Arrays.copyOfRange(served, 3456, served.length));

		// With all three parts already at full size, the downloader still joins them and reports a
		// verified checksum.
		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("verify_checksum_succeed")), texts.toString());
	}

	@Test
	void failedSourceLeavesThePackageUnassembled() throws Exception {
		Files.write(saveDir.resolve("hxexsa.tgz.part1.001"), new byte[500]); // resumed: the joined source is damaged
		List<String> texts = Collections.synchronizedList(new ArrayList<String>());

		// The download fails with a checksum error. hxexsa.tgz is not assembled, and the second
		// source, downloaded whole, stays in the folder.
		assertFalse(download("hxexsa.tgz", 3, newProfile(), texts).getDownloadStatus());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("verify_checksum_fail")), texts.toString());
		assertFalse(Files.exists(saveDir.resolve("hxexsa.tgz")));
		assertArrayEquals(StubServer.served("hxexsa.tgz.part2"), Files.readAllBytes(saveDir.resolve("hxexsa.tgz.part2")));
	}

	@Test
	void connectionCutMidwayFailsTheDownload() throws Exception {
		try (ServerSocket proxy = cuttingProxy(4000)) { // past the handshake and headers, short of the 5178 bytes
			// Every download goes through the cutting proxy until the finally block restores the
			// server's port.
			Util.setProxy("localhost", proxy.getLocalPort());
			List<String> texts = Collections.synchronizedList(new ArrayList<String>());

			// One connection, so its single response is cut short, and the downloader reports the
			// file's unexpected size instead of succeeding.
			assertFalse(download("hxe.tgz", 1, newProfile(), texts).getDownloadStatus());
			assertTrue(texts.contains(HXEResourceBundle.getMsg("split_file_unexpected_size", saveDir + Util.FILE_SEP + "hxe.tgz")), texts.toString());
		} finally {
			Util.setProxy("localhost", server.port);
		}
	}

	/** A proxy in front of the stand-in that resets each connection once it has passed on the given bytes. */
	static ServerSocket cuttingProxy(int bytes) throws IOException {
		// Port 0 takes a free loopback port.
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// Each client gets its own upstream connection. Requests pass through without
					// a limit. Responses stop after the given count, which starts at the CONNECT
					// reply and includes TLS records. The loop ends when the proxy socket is
					// closed, because accept then throws.
					Socket client = proxy.accept(), upstream = new Socket("localhost", server.port);
					pipe(client, upstream, Long.MAX_VALUE);
					pipe(upstream, client, bytes);
				}
			} catch (IOException e) {
			}
		}).start();
		return proxy;
	}

	/**
	 * Copies from one socket to the other on a new thread until the end of the stream or until the
	 * byte limit is reached, then closes both.
	 */
	static void pipe(Socket from, Socket to, long bytes) {
		new Thread(() -> {
			try {
				byte[] buffer = new byte[4096];
				// Each read asks for at most what is left of the limit, so the limit is never
				// exceeded. With 4000 bytes left and a 4096-byte buffer, the first read is capped
				// at 4000.
				for (long left = bytes, n; left > 0 && (n = from.getInputStream().read(buffer, 0, (int) Math.min(buffer.length, left))) != -1; left -= n)
					to.getOutputStream().write(buffer, 0, (int) n);
				// A linger of zero makes close send a reset instead of a normal end, so the reader
				// sees a broken connection. This is reached both at the limit and at end of
				// stream.
				to.setSoLinger(true, 0);
			} catch (IOException e) {
			}
			try {
				// Closing both sockets also ends the pipe in the other direction, whose read or
				// write then throws and is ignored.
				to.close();
				from.close();
			} catch (IOException e) {
			}
		}).start();
	}

	@Test
	void catalogueRules() throws Exception {
		// isURLAccessible reports true for a served file and false for the server's 404.
		assertTrue(Util.isURLAccessible("https://downloads.vendor.example/latestdev/hxe.tgz"));
		assertFalse(Util.isURLAccessible("https://downloads.vendor.example/latestdev/missing.tgz")); // 404

		HXEImageInfo imageInfo = new HXEImageInfo(log);
		assertTrue(imageInfo.loadXML());
		assertTrue(imageInfo.getMetaData());
		assertTrue(imageInfo.getImage("linuxppc64le", "installer").isMetaDataLoaded()); // the name of an x86-64 image too

		// The single package is larger than Integer.MAX_VALUE (3000000000 > 2147483647), so the
		// check shows that the size is kept as a long.
		Files.write(saveDir.resolve("HXEImageInfo.xml"), Arrays.asList("<images><image name=\"vm\" platform=\"linuxx86_64\">",
				"<package file_name=\"hxe.ova\"><source url=\"https://downloads.vendor.example/hxe.ova\" size=\"3000000000\"/></package>",
				"</image></images>"));
		// A second server serves saveDir, where this catalogue is written, so loadXML reads this
		// catalogue instead of the default one.
		try (StubServer large = new StubServer(saveDir.toString())) {
			Util.setProxy("localhost", large.port);
			HXEImageInfo largeInfo = new HXEImageInfo(log);
			assertTrue(largeInfo.loadXML());
			assertEquals(3000000000L, largeInfo.getImage("linuxx86_64", "vm").getPkgByFileName("hxe.ova").getSize());
		} finally {
			Util.setProxy("localhost", server.port);
		}
	}

	@Test
	void completeFileWithTheRightChecksumIsKept() throws Exception {
		// An intact complete file: its checksum matches and no parts are joined.
		Files.write(saveDir.resolve("hxe.tgz"), StubServer.served("hxe.tgz"));

		List<String> texts = downloadServer(newProfile());
		assertTrue(texts.contains(HXEResourceBundle.getMsg("checksum_ok")), texts.toString());
		assertFalse(texts.contains(HXEResourceBundle.getMsg("concat_files")), texts.toString());
	}

	@Test
	void damagedCompleteFileIsFetchedAgain() throws Exception {
		byte[] damaged = StubServer.served("hxe.tgz");
		// Flipping one bit keeps the size but changes the checksum, so the file is found damaged
		// and downloaded again.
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
			// Records, under this folder and the file's full path, a checksum that differs from
			// the server's for hxe.tgz.
			profile.setProperty(saveDir.toString(), hxeTgz, "0123456789abcdef0123456789abcdef");
			Files.write(saveDir.resolve("hxe.tgz.001"), new byte[1000]); // resuming it would corrupt the file

			List<String> texts = downloadServer(profile);
			assertTrue(texts.contains(HXEResourceBundle.getMsg("checksum_change_redownload", "hxe.tgz")), texts.toString());
			// After the new download, the profile holds the MD5 of the new file.
			assertEquals(Util.getMD5FileCheckSum(hxeTgz), profile.getProperty(saveDir.toString(), hxeTgz));
		} finally {
			System.setProperty("os.arch", arch);
		}
	}
}
