/*
 * Runs HXEDownloadManager's main in a child JVM for each case, so that its System.exit ends only
 * that process, then checks the exit code and the combined output. One StubServer process is
 * started before all tests and destroyed after them. runThroughServer adds the proxy options that
 * point the program at that server. run starts the JVM with a temporary user.home and the server's
 * trust store. The download test compares the saved files with the bytes StubServer.served
 * returns.
 */
package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console jobs: main() in a child JVM (it ends in System.exit), through the stand-in.
 */
class ConsoleTest {
	/**
	 * Shared by every test in the class. It is started once in startServer and destroyed in
	 * stopServer, so no test may close it.
	 */
	static StubServer server;

	/**
	 * A new folder for each test, passed to the child as user.home, so nothing the program keeps
	 * under its home carries over between tests.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void startServer() throws IOException {
		server = new StubServer();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Exit code, then stdout and stderr together. */
	String[] run(String... args) throws Exception {
		// The child uses the test's own JRE and class path. It trusts the server's certificate
		// through the standard javax.net.ssl properties, because the program speaks HTTPS to it.
		List<String> cmd = new ArrayList<String>(Arrays.asList(StubServer.java(), "-Duser.home=" + home,
				"-Djavax.net.ssl.trustStore=" + StubServer.TRUST_STORE,
				"-Djavax.net.ssl.trustStorePassword=" + StubServer.TRUST_STORE_PASSWORD,
				"-cp", System.getProperty("java.class.path"), HXEDownloadManager.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout so that one stream holds all output. Reading that stream to
		// its end before waiting keeps the child from blocking on a full pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Set only in the child's environment, so the test JVM is not affected.
		pb.environment().put("PARALLEL_DOWNLOAD", "3");
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		// Fails the test if the child is still running after 120 seconds. exitValue would throw on
		// a process that has not ended.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		// Decoded as UTF-8 so that messages from HXEResourceBundle compare as text.
		return new String[] { String.valueOf(p.exitValue()), out.toString("UTF-8") };
	}

	String[] runThroughServer(String... args) throws Exception {
		// Prepends --ph localhost --pp <port>, so the program reaches the download host through
		// the server, which acts as its HTTPS proxy.
		List<String> all = new ArrayList<String>(Arrays.asList("--ph", "localhost", "--pp", String.valueOf(server.port)));
		all.addAll(Arrays.asList(args));
		return run(all.toArray(new String[0]));
	}

	@Test
	void downloadsFilesAndAssemblesTheTwoSourcePackage() throws Exception {
		// The save folder must exist beforehand; the last check in helpAndErrors shows that -d
		// with a missing folder exits with 1.
		Path saveDir = Files.createDirectory(home.resolve("dl"));
		String[] result = runThroughServer("-d", saveDir.toString(), "linuxx86_64", "installer", "hxe.tgz", "hxexsa.tgz");

		// The program's output is the assertion message, so a non-zero exit shows what it printed.
		assertEquals("0", result[0], result[1]);
		assertArrayEquals(StubServer.served("hxe.tgz"), Files.readAllBytes(saveDir.resolve("hxe.tgz")));
		assertArrayEquals(StubServer.served("hxexsa.tgz"), Files.readAllBytes(saveDir.resolve("hxexsa.tgz")));
		String[] left = saveDir.toFile().list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "hxe.tgz", "hxexsa.tgz" }, left); // no split or source files left
	}

	@Test
	void helpAndErrors() throws Exception {
		// Help needs no proxy options, so it runs without the server.
		String[] help = run("-h");
		assertEquals("0", help[0]);
		assertTrue(help[1].contains("--ph <proxy_host>"), help[1]);

		// -X lists platforms and package descriptions taken from the catalogue, which the program
		// fetches, so it runs through the server.
		String[] extended = runThroughServer("-X");
		assertEquals("0", extended[0]);
		assertTrue(extended[1].contains("Valid values are: linuxx86_64, linuxppc64le."), extended[1]);
		assertTrue(extended[1].contains("* hxexsa.tgz (Applications)"), extended[1]);
		assertTrue(extended[1].contains("* hxe.ova (Server virtual machine)"), extended[1]);

		// An unknown option is checked without proxy options and exits with 1.
		String[] unknown = run("--bogus", "linuxx86_64", "installer", "hxe.tgz");
		assertEquals("1", unknown[0]);
		assertTrue(unknown[1].contains(HXEResourceBundle.getMsg("unknown_option", "--bogus")), unknown[1]);

		String[] platform = runThroughServer("macos", "installer", "hxe.tgz");
		assertEquals("1", platform[0]);
		assertTrue(platform[1].contains(HXEResourceBundle.getMsg("invalid_platform_option", "macos")), platform[1]);

		// hxe.tgz exists in the catalogue, but not in the vm image, so the file name is refused
		// for that image.
		String[] file = runThroughServer("linuxx86_64", "vm", "hxe.tgz");
		assertEquals("1", file[0]);
		assertTrue(file[1].contains(HXEResourceBundle.getMsg("invalid_pkg_filename_option", "hxe.tgz")), file[1]);

		String missing = home.resolve("missing").toString();
		String[] dir = runThroughServer("-d", missing, "linuxx86_64", "installer", "hxe.tgz");
		assertEquals("1", dir[0]);
		assertTrue(dir[1].contains(HXEResourceBundle.getMsg("dir_not_exist", missing)), dir[1]);
	}
}
