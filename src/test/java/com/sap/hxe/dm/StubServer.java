package com.sap.hxe.dm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Runs stubs/DownloadServer.java on a free port in a child JVM, serving stubs/files or a given
 * folder, until closed.
 */
final class StubServer implements AutoCloseable {
	static final String TRUST_STORE = "stubs/downloads.p12";
	static final String TRUST_STORE_PASSWORD = "changeit";

	final Process process;
	final int port;

	StubServer() throws IOException {
		this("stubs/files");
	}

	StubServer(String folder) throws IOException {
		// The server runs as a single-source-file program. "0" makes it take a free port.
		process = new ProcessBuilder(java(), "stubs/DownloadServer.java", folder, "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine(); // Listening on 127.0.0.1:<port>
		// The port is whatever follows the last colon of the first line.
		port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
		// This thread keeps reading the server's request log so its output pipe never fills and
		// blocks it. Being a daemon, it does not keep the test JVM alive.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null);
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	static String java() {
		// The child runs on the same Java as the tests.
		return System.getProperty("java.home") + "/bin/java";
	}

	/** This JVM trusts the stand-in's certificate, through the JVM's standard setting. */
	static void trust() {
		System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
	}

	/** The bytes that the stand-in serves for a file name; hxexsa.tgz is the two-source package. */
	static byte[] served(String fileName) throws IOException {
		// hxexsa.tgz is part1 followed by part2.
		if (!fileName.equals("hxexsa.tgz"))
			return Files.readAllBytes(Paths.get("stubs/files", fileName));
		byte[] part1 = served("hxexsa.tgz.part1"), part2 = served("hxexsa.tgz.part2");
		byte[] whole = Arrays.copyOf(part1, part1.length + part2.length);
		System.arraycopy(part2, 0, whole, part1.length, part2.length);
		return whole;
	}

	@Override
	public void close() {
		process.destroy();
	}
}
