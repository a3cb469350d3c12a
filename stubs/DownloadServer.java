/*
 * Stand-in for the download server, which can't be had here. JDK only, started from the repository
 * root with: java stubs/DownloadServer.java <folder> <port>
 *
 * It listens on 127.0.0.1:<port> as an HTTPS proxy. A CONNECT is answered 200, then the tunnel
 * speaks TLS itself as downloads.vendor.example, with the certificate in stubs/downloads.p12
 * (password changeit; the same file serves the client as its trust store). It serves the file of
 * <folder> named by the last segment of the URL's path: GET and HEAD, "Range: bytes=a-b" answered
 * 206 with bytes a..b, Content-Length, x-amz-meta-md5sum (hex MD5 of the whole file) and
 * Last-Modified; 404 for a missing file. It prints each request line. Port 0 takes a free port;
 * the first line printed names the port.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class DownloadServer {
	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/downloads.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> tunnel(socket, ssl, folder)).start();
		}
	}

	static void tunnel(Socket socket, SSLContext ssl, File folder) {
		try (Socket plain = socket) {
			InputStream in = plain.getInputStream();
			String connect = readLine(in);
			if (connect == null)
				return;
			System.out.println(connect);
			skipHeaders(in);
			OutputStream out = plain.getOutputStream();
			String[] parts = connect.split(" ");
			if (!parts[0].equals("CONNECT") || parts.length < 2) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();

			String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
			try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(plain, host, 443, true)) {
				tls.setUseClientMode(false);
				serve(tls.getInputStream(), new BufferedOutputStream(tls.getOutputStream()), folder);
			}
		} catch (IOException e) {
			// a client that hangs up, after the headers or anywhere else, ends only its own tunnel
		}
	}

	/** Answers the requests of one tunnel, one after another, until the client closes it. */
	static void serve(InputStream in, OutputStream out, File folder) throws IOException {
		String request;
		while ((request = readLine(in)) != null && !request.isEmpty()) {
			System.out.println(request);
			String range = skipHeaders(in);
			String[] parts = request.split(" ");
			String path = parts[1].replaceFirst("[?#].*", "");
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (!file.isFile()) {
				write(out, "404 Not Found", "Content-Length: 0\r\n");
				continue;
			}
			long length = file.length(), from = 0, to = length - 1;
			String status = "200 OK";
			String headers = "x-amz-meta-md5sum: " + md5(file) + "\r\n"
					+ "Last-Modified: " + httpDate(file.lastModified()) + "\r\n";
			if (range != null && range.startsWith("bytes=")) {
				String[] fromTo = range.substring(6).split("-", 2);
				from = Long.parseLong(fromTo[0].trim());
				if (!fromTo[1].trim().isEmpty())
					to = Math.min(Long.parseLong(fromTo[1].trim()), length - 1);
				if (from > to) {
					write(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\nContent-Length: 0\r\n");
					continue;
				}
				status = "206 Partial Content";
				headers += "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
			}
			write(out, status, headers + "Content-Length: " + (to - from + 1) + "\r\n");
			if (parts[0].equals("GET")) {
				try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					raf.seek(from);
					byte[] buffer = new byte[16384];
					for (long left = to - from + 1; left > 0; ) {
						int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
						out.write(buffer, 0, n);
						left -= n;
					}
				}
			}
			out.flush();
		}
	}

	static void write(OutputStream out, String status, String headers) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** Reads header lines up to the blank line; returns the Range header's value, or null. */
	static String skipHeaders(InputStream in) throws IOException {
		String range = null;
		for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
			if (line.toLowerCase(Locale.ROOT).startsWith("range:"))
				range = line.substring(6).trim();
		}
		return range;
	}

	/** One line without its CR LF, read byte by byte so that nothing after it is consumed; null at the end. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString("ISO-8859-1").replaceFirst("\r$", "");
	}

	static String md5(File file) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}
}
