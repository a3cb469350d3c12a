/*
 * Static helpers for detecting the host platform, joining and splitting strings, concatenating
 * files, unpacking .tar.gz archives and restoring their permissions and timestamps, MD5 checks,
 * INI parsing, version comparison and running external processes. Most file helpers first pass
 * their paths through parseFilePath, so the path they open is reduced to the characters in
 * pathAndCommandWhiteMap. Failures are mostly reported by printing a stack trace and returning
 * false or null rather than by throwing. executeCmd combines the nested StreamReader and
 * StreamWriter threads: the reader drains the merged stdout and stderr while the writer feeds
 * stdin, and both are joined after the process exits.
 */
package com.sap.hxe.dm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class Util {
	/**
	 * getOSPlatform only ever returns UNKNOWN_PLATFORM, WINDOWS_X86_64, LINUX_X86_64, LINUX_POWER
	 * or MAC_OS; UNIX and WINDOWS are family codes that only isOSPlatform understands.
	 */
	public static final int UNKNOWN_PLATFORM = -1;
	public static final int UNIX = 0;
	public static final int WINDOWS = 1;
	public static final int WINDOWS_X86_64 = 2;
	public static final int LINUX_X86_64 = 4;
	public static final int LINUX_POWER = 5;
	public static final int MAC_OS = 6;
	/**
	 * Maps each allowed one-character string to itself. parseFilePath and parseShellCommand keep a
	 * character only when its lookup is non-null and append the looked-up value, which equals the
	 * key.
	 */
	public static final HashMap<String, String> pathAndCommandWhiteMap = new HashMap<String, String>();
	/**
	 * Both are assigned once in the second static block; FILE_SEP is used by extractTGZ to rebuild
	 * an entry's path for setFileAttribute.
	 */
	public static final String NEWLINE;
	public static final String FILE_SEP;

	// Characters allowed to remain in sanitized paths and command arguments
	static {
		// Only letters, digits and : / \ . _ - are entered. Anything else, including spaces and
		// non-ASCII letters, is dropped, so "/opt/my dir/a+b.txt" becomes "/opt/mydir/ab.txt".
		pathAndCommandWhiteMap.put("a", "a");
		pathAndCommandWhiteMap.put("b", "b");
		pathAndCommandWhiteMap.put("c", "c");
		pathAndCommandWhiteMap.put("d", "d");
		pathAndCommandWhiteMap.put("e", "e");
		pathAndCommandWhiteMap.put("f", "f");
		pathAndCommandWhiteMap.put("g", "g");
		pathAndCommandWhiteMap.put("h", "h");
		pathAndCommandWhiteMap.put("i", "i");
		pathAndCommandWhiteMap.put("j", "j");
		pathAndCommandWhiteMap.put("k", "k");
		pathAndCommandWhiteMap.put("l", "l");
		pathAndCommandWhiteMap.put("m", "m");
		pathAndCommandWhiteMap.put("n", "n");
		pathAndCommandWhiteMap.put("o", "o");
		pathAndCommandWhiteMap.put("p", "p");
		pathAndCommandWhiteMap.put("q", "q");
		pathAndCommandWhiteMap.put("r", "r");
		pathAndCommandWhiteMap.put("s", "s");
		pathAndCommandWhiteMap.put("t", "t");
		pathAndCommandWhiteMap.put("u", "u");
		pathAndCommandWhiteMap.put("v", "v");
		pathAndCommandWhiteMap.put("w", "w");
		pathAndCommandWhiteMap.put("x", "x");
		pathAndCommandWhiteMap.put("y", "y");
		pathAndCommandWhiteMap.put("z", "z");
		pathAndCommandWhiteMap.put("A", "A");
		pathAndCommandWhiteMap.put("B", "B");
		pathAndCommandWhiteMap.put("C", "C");
		pathAndCommandWhiteMap.put("D", "D");
		pathAndCommandWhiteMap.put("E", "E");
		pathAndCommandWhiteMap.put("F", "F");
		pathAndCommandWhiteMap.put("G", "G");
		pathAndCommandWhiteMap.put("H", "H");
		pathAndCommandWhiteMap.put("I", "I");
		pathAndCommandWhiteMap.put("J", "J");
		pathAndCommandWhiteMap.put("K", "K");
		pathAndCommandWhiteMap.put("L", "L");
		pathAndCommandWhiteMap.put("M", "M");
		pathAndCommandWhiteMap.put("N", "N");
		pathAndCommandWhiteMap.put("O", "O");
		pathAndCommandWhiteMap.put("P", "P");
		pathAndCommandWhiteMap.put("Q", "Q");
		pathAndCommandWhiteMap.put("R", "R");
		pathAndCommandWhiteMap.put("S", "S");
		pathAndCommandWhiteMap.put("T", "T");
		pathAndCommandWhiteMap.put("U", "U");
		pathAndCommandWhiteMap.put("V", "V");
		pathAndCommandWhiteMap.put("W", "W");
		pathAndCommandWhiteMap.put("X", "X");
		pathAndCommandWhiteMap.put("Y", "Y");
		pathAndCommandWhiteMap.put("Z", "Z");
		pathAndCommandWhiteMap.put("1", "1");
		pathAndCommandWhiteMap.put("2", "2");
		pathAndCommandWhiteMap.put("3", "3");
		pathAndCommandWhiteMap.put("4", "4");
		pathAndCommandWhiteMap.put("5", "5");
		pathAndCommandWhiteMap.put("6", "6");
		pathAndCommandWhiteMap.put("7", "7");
		pathAndCommandWhiteMap.put("8", "8");
		pathAndCommandWhiteMap.put("9", "9");
		pathAndCommandWhiteMap.put("0", "0");
		pathAndCommandWhiteMap.put(":", ":");
		pathAndCommandWhiteMap.put("/", "/");
		pathAndCommandWhiteMap.put("\\", "\\");
		pathAndCommandWhiteMap.put(".", ".");
		pathAndCommandWhiteMap.put("_", "_");
		pathAndCommandWhiteMap.put("-", "-");
	}

	static {
		NEWLINE = System.getProperty("line.separator");
		FILE_SEP = File.separator;
	}

	/**
	 * Classifies the host from os.name and os.arch, lower-cased with the English locale so the
	 * prefix tests do not depend on the default locale. 32-bit "x86" and "i386" also map to the
	 * _X86_64 codes. Windows or Linux on any other arch, and any other OS name, fall through to
	 * UNKNOWN_PLATFORM, while Mac is matched on the OS name alone. Example: "Linux" with "amd64"
	 * gives LINUX_X86_64, and "Linux" with "ppc64le" gives LINUX_POWER.
	 */
	public static int getOSPlatform() {
		// The "" default keeps toLowerCase from being called on null when a property is missing.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
		if (os.startsWith("windows")) {
			if ((arch.startsWith("x64")) || (arch.startsWith("x86")) || (arch.startsWith("i386")) || (arch.startsWith("amd"))) {
				return WINDOWS_X86_64;
			}
		} else if (os.startsWith("linux")) {
			if ((arch.startsWith("x64")) || (arch.startsWith("x86")) || (arch.startsWith("i386")) || (arch.startsWith("amd"))) {
				return LINUX_X86_64;
			}
			if (arch.startsWith("ppc")) {
				return LINUX_POWER;
			}
		} else if (os.startsWith("mac")) {
			return MAC_OS;
		}

		return UNKNOWN_PLATFORM;
	}

	/**
	 * Accepts an exact code or a family code: WINDOWS matches WINDOWS_X86_64, and UNIX matches
	 * both Linux codes and MAC_OS. Passing UNKNOWN_PLATFORM returns true on an unrecognised host
	 * through the equality check. The platform is recomputed on every call.
	 */
	public static boolean isOSPlatform(int plat) {
		int osPlatform = getOSPlatform();
		if ((plat == WINDOWS) && (osPlatform == WINDOWS_X86_64)) {
			return true;
		}
		if ((plat == UNIX) && ((osPlatform == LINUX_X86_64) || (osPlatform == LINUX_POWER) || (osPlatform == MAC_OS))) {
			return true;
		}
		if (osPlatform == plat) {
			return true;
		}
		return false;
	}

	public static String getLocalHostName() {
		String hostName = "localhost";
		try {
			// Any failure during lookup leaves the "localhost" fallback as the result.
			hostName = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception ex) {
			hostName = "localhost";
		}
		return hostName;
	}

	/**
	 * Each item except the last is written as a space, then the item and the separator. The last
	 * item is written as a space and the item. Example: ["a","b","c"] with ',' gives " a, b, c". A
	 * single item is returned as is, with no leading space. A null last item adds nothing, so
	 * ["a", null] gives " a,".
	 */
	public static String stringListToString(String[] items, char separator) {
		if ((items == null) || (items.length == 0))
			return "";
		if (items.length == 1) {
			return items[0];
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length - 1; i++) {
			sb.append(" ");
			if (items[i] == null)
				sb.append(separator);
			else {
				sb.append(items[i] + separator);
			}
		}
		if (items[(items.length - 1)] != null) {
			sb.append(" " + items[(items.length - 1)]);
		}
		return sb.toString();
	}

	/**
	 * The list must be non-null; an empty list gives "" through stringListToString.
	 */
	public static String arrayToString(ArrayList<String> array, char separator) {
		String[] items = array.toArray(new String[0]);
		return stringListToString(items, separator);
	}

	/**
	 * StringTokenizer treats every character of separator as a delimiter and never yields empty
	 * tokens, and each token is trimmed. Example: "a, b,,c" with "," gives ["a","b","c"], while
	 * "a, ,b" gives ["a","","b"] because the blank token only becomes empty after trimming.
	 */
	public static String[] stringToArray(String s, String separator) {
		if ((s == null) || (s.length() == 0))
			return new String[0];
		ArrayList<String> array = new ArrayList<String>();
		StringTokenizer tk = new StringTokenizer(s, separator);
		while (tk.hasMoreTokens()) {
			array.add(tk.nextToken().trim());
		}
		return array.toArray(new String[0]);
	}

	/**
	 * Appends the source files in order into destFile and returns true, or prints the trace and
	 * returns false on any exception, including a null srcList. A single source is renamed instead
	 * of copied, so the result is renameTo's and deleteSrcFileOnSuccess does not apply. An empty
	 * srcList creates an empty destFile and returns true.
	 */
	public static boolean concatFile(String[] srcList, String destFile, boolean deleteSrcFileOnSuccess) {
		FileOutputStream fos = null;
		FileChannel outc = null;
		FileInputStream fis = null;
		FileChannel inc = null;

		Log log = new Log("Util");
		try {
			if (srcList.length == 1) {
				return new File(parseFilePath(srcList[0])).renameTo(new File(parseFilePath(destFile)));
			}

			File f = new File(parseFilePath(destFile));
			// The old destination is removed because the stream below opens in append mode. If the
			// delete fails, only an error is logged and the new bytes are appended after the old
			// content.
			if ((f.exists()) && (!f.delete())) {
				log.print(Log.ERROR, "failed to delete file!");
			}
			fos = new FileOutputStream(parseFilePath(destFile), true);
			outc = fos.getChannel();
			// One 4096-byte direct buffer is reused across all sources.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4096);
			for (int i = 0; i < srcList.length; i++) {
				fis = new FileInputStream(parseFilePath(srcList[i]));
				inc = fis.getChannel();
				// read fills the buffer, flip exposes the bytes read, write may drain only part of
				// them, and compact moves any unwritten bytes to the front so a later pass writes
				// them.
				while (inc.read(byteBuffer) != -1) {
					byteBuffer.flip();
					outc.write(byteBuffer);
					byteBuffer.compact();
				}
				// At end of file, bytes left over from partial writes are drained before clear
				// resets the buffer for the next source.
				byteBuffer.flip();
				while (byteBuffer.hasRemaining()) {
					outc.write(byteBuffer);
				}
				byteBuffer.clear();
				inc.close();
				inc = null;
				fis.close();
				fis = null;
			}
			outc.close();
			outc = null;
			fos.close();
			fos = null;

			// Delete failures are only logged, and the method still returns true.
			if (deleteSrcFileOnSuccess) {
				for (int i = 0; i < srcList.length; i++) {
					if (!new File(parseFilePath(srcList[i])).delete())
						log.print(Log.ERROR, "Failed to delete split file");
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Each close is guarded on its own so that one failure does not skip the rest. A
			// partly written destFile is left in place.
			try {
				if (inc != null)
					inc.close();
			} catch (Exception ignored) {
			}
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ignored) {
			}
			try {
				if (outc != null)
					outc.close();
			} catch (Exception ignored) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Unpacks a gzip-compressed tar into destDir by stacking file reading, buffering, gzip
	 * decoding and tar parsing, and copies each regular entry's bytes to destDir/name. Directory
	 * entries are skipped, and directories are instead created from each file's parent. After each
	 * file is written, setFileAttribute applies the entry's mode and modification time. On an
	 * IOException it prints the trace, closes whatever is open and returns false, leaving already
	 * extracted files in place. tgzFile and destDir are used as given, but setFileAttribute
	 * applies parseFilePath to the combined name.
	 */
	public static boolean extractTGZ(String tgzFile, String destDir) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		GzipCompressorInputStream gzIn = null;
		TarArchiveInputStream tarIn = null;

		Log log = new Log("Util");
		OutputStream out = null;
		try {
			fis = new FileInputStream(tgzFile);
			bis = new BufferedInputStream(fis);
			gzIn = new GzipCompressorInputStream(bis);
			tarIn = new TarArchiveInputStream(gzIn);

			TarArchiveEntry entry = tarIn.getNextTarEntry();
			while (entry != null) {
				if (entry.isDirectory()) {
					entry = tarIn.getNextTarEntry();
					continue;
				}

				// Path.startsWith compares whole name elements. Example: with destDir "/tmp/out",
				// an entry "../etc/x" normalizes to "/tmp/etc/x" and is rejected, and so is
				// "../outer/x" even though its text begins with "/tmp/out".
				File curfile = new File(destDir, entry.getName());
				// Reject entries that would escape the destination directory
				if (!curfile.toPath().normalize().startsWith(new File(destDir).toPath()))
					throw new IOException("Bad zip entry");
				File parent = curfile.getParentFile();
				// A failed mkdirs is only logged; the FileOutputStream below then throws, and the
				// method returns false.
				if ((!parent.exists()) && (!parent.mkdirs())) {
					log.print(Log.ERROR, "Failed to create " + parent);
				}

				out = new FileOutputStream(curfile);
				// TarArchiveInputStream ends reads at the current entry's size, so the copy takes
				// only this entry's bytes.
				IOUtils.copy(tarIn, out);
				out.close();
				out = null;

				setFileAttribute(destDir + FILE_SEP + entry.getName(), entry.getMode(), entry.getModTime().getTime());

				entry = tarIn.getNextTarEntry();
			}
			tarIn.close();
			tarIn = null;
			gzIn.close();
			gzIn = null;
			bis.close();
			bis = null;
			fis.close();
			fis = null;
			return true;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			if (tarIn != null)
				tarIn.close();
		} catch (Exception ignored) {
		}
		try {
			if (gzIn != null)
				gzIn.close();
		} catch (Exception ignored) {
		}
		try {
			if (bis != null)
				bis.close();
		} catch (Exception ignored) {
		}
		try {
			if (fis != null)
				fis.close();
		} catch (Exception ignored) {
		}
		try {
			if (out != null)
				out.close();
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Returns false when the file is missing or when setting an attribute throws. Permissions are
	 * set only on UNIX-family hosts, as isOSPlatform defines them, while the modification time is
	 * set on every platform when modTime is positive, so 0 leaves the time unchanged.
	 */
	public static boolean setFileAttribute(String fileName, int mode, long modTime) {
		try {
			if (!new File(parseFilePath(fileName)).exists())
				return false;
			Path path = Paths.get(parseFilePath(fileName));
			if (isOSPlatform(UNIX)) {
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
				// The bits are the octal permission bits, from 0400 (owner read) to 01 (others
				// execute). A tar mode of 0755 gives rwxr-xr-x. Higher bits such as setuid are
				// ignored.
				if ((mode & 0400) > 0)
					perms.add(PosixFilePermission.OWNER_READ);
				if ((mode & 0200) > 0)
					perms.add(PosixFilePermission.OWNER_WRITE);
				if ((mode & 0100) > 0)
					perms.add(PosixFilePermission.OWNER_EXECUTE);
				if ((mode & 040) > 0)
					perms.add(PosixFilePermission.GROUP_READ);
				if ((mode & 020) > 0)
					perms.add(PosixFilePermission.GROUP_WRITE);
				if ((mode & 010) > 0)
					perms.add(PosixFilePermission.GROUP_EXECUTE);
				if ((mode & 04) > 0)
					perms.add(PosixFilePermission.OTHERS_READ);
				if ((mode & 02) > 0)
					perms.add(PosixFilePermission.OTHERS_WRITE);
				if ((mode & 01) > 0)
					perms.add(PosixFilePermission.OTHERS_EXECUTE);
				// This replaces the whole permission set, so any bit absent from mode is cleared
				// on the file.
				Files.setPosixFilePermissions(path, perms);
			}

			if (modTime > 0L) {
				FileTime time = FileTime.fromMillis(modTime);
				Files.setLastModifiedTime(path, time);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes one host and port for both http and https into the JVM-wide system properties, so
	 * they affect URL connections made afterwards anywhere in the process.
	 */
	public static void setProxy(String proxyHost, int proxyPort) {
		Properties systemProperties = System.getProperties();
		systemProperties.put("http.proxySet", "true");
		systemProperties.put("http.proxyHost", proxyHost);
		systemProperties.put("http.proxyPort", String.valueOf(proxyPort));
		systemProperties.put("https.proxySet", "true");
		systemProperties.put("https.proxyHost", proxyHost);
		systemProperties.put("https.proxyPort", String.valueOf(proxyPort));
	}

	/**
	 * A port that does not parse, such as "80a", is ignored silently and no property changes.
	 */
	public static void setProxy(String proxyHost, String proxyPort) {
		try {
			int proxyPortInt = Integer.parseInt(proxyPort);
			setProxy(proxyHost, proxyPortInt);
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Streams the file through an MD5 digest in 4096-byte blocks and returns 32 lowercase hex
	 * characters. It returns null for an empty file, because hasData stays false, and for a
	 * missing file or a read error.
	 */
	public static String getMD5FileCheckSum(String file) {
		FileInputStream fis = null;
		byte[] buffer = new byte[4096];
		boolean hasData = false;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(parseFilePath(file));

			int byteRead = 0;
			if (fis != null) {
				while ((byteRead = fis.read(buffer)) != -1) {
					md.update(buffer, 0, byteRead);
					hasData = true;
				}
				fis.close();
				fis = null;
			}
			if (!hasData) {
				return null;
			}
			byte[] digestByte = md.digest();
			StringBuffer sb = new StringBuffer();
			// Two lowercase hex digits per byte
			for (int i = 0; i < digestByte.length; i++) {
				// Adding 256 forces three hex digits, so substring(1) keeps two with any leading
				// zero: byte 0x0A gives 266, which is "10a", which becomes "0a".
				sb.append(Integer.toString((digestByte[i] & 0xFF) + 256, 16).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	/**
	 * An empty file never matches, because its checksum is null; the comparison ignores case, so
	 * an upper-case expected sum still matches.
	 */
	public static boolean isFileMD5SumOK(String file, String md5sum) {
		if ((file == null) || (file.length() == 0))
			return false;
		if ((md5sum == null) || (md5sum.length() == 0))
			return false;

		String fileMD5SUM = getMD5FileCheckSum(file);
		if ((fileMD5SUM == null) || (fileMD5SUM.length() == 0))
			return false;
		if (fileMD5SUM.equalsIgnoreCase(md5sum)) {
			return true;
		}
		return false;
	}

	/**
	 * Reports true only if an HTTPS connection opens and its response stream can be obtained.
	 * getInputStream throws an IOException for HTTP error statuses, so a 4xx or 5xx response gives
	 * false.
	 */
	public static boolean isURLAccessible(String urlString) {
		try {
			URL url = new URL(urlString);
			HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
			httpsConn.setRequestProperty("Referer", "https://go.sap.com/");

			// The 5000 ms limit applies to opening the connection only.
			httpsConn.setConnectTimeout(5000);
			httpsConn.connect();
			httpsConn.getInputStream();
			httpsConn.disconnect();
			return true;
		} catch (SocketTimeoutException ste) {
		} catch (NoRouteToHostException nrthe) {
		} catch (MalformedURLException meu) {
		} catch (IOException ie) {
		}
		return false;
	}

	/**
	 * When one argument is null or empty, the other is returned itself, not copied, so two nulls
	 * give null.
	 */
	public static char[] concatCharArray(char[] a, char[] b) {
		if ((b == null) || (b.length == 0))
			return a;
		if ((a == null) || (a.length == 0)) {
			return b;
		}
		char[] retChar = new char[a.length + b.length];
		for (int i = 0; i < a.length; i++)
			retChar[i] = a[i];
		for (int i = 0; i < b.length; i++)
			retChar[(a.length + i)] = b[i];
		return retChar;
	}

	/**
	 * When at most one argument is non-empty, that argument is returned itself; when all three are
	 * empty, the first test returns c. Otherwise the non-empty parts are copied in order a, b, c.
	 * Example: "ab", null and "c" give a new 3-char array "abc".
	 */
	public static char[] concatCharArray(char[] a, char[] b, char[] c) {
		if (((a == null) || (a.length == 0)) && ((b == null) || (b.length == 0)))
			return c;
		if (((a == null) || (a.length == 0)) && ((c == null) || (c.length == 0)))
			return b;
		if (((b == null) || (b.length == 0)) && ((c == null) || (c.length == 0))) {
			return a;
		}
		int newCharLength = 0;
		if ((a != null) && (a.length > 0))
			newCharLength = a.length;
		if ((b != null) && (b.length > 0))
			newCharLength += b.length;
		if ((c != null) && (c.length > 0))
			newCharLength += c.length;
		char[] retChar = new char[newCharLength];
		int index = 0;
		if ((a != null) && (a.length > 0)) {
			for (int i = 0; i < a.length; i++)
				retChar[i] = a[i];
			index = a.length;
		}
		if ((b != null) && (b.length > 0)) {
			for (int i = 0; i < b.length; i++)
				retChar[(index + i)] = b[i];
			index += b.length;
		}
		if ((c != null) && (c.length > 0)) {
			for (int i = 0; i < c.length; i++)
				retChar[(index + i)] = c[i];
		}
		return retChar;
	}

	/**
	 * Maps each section name to its key/value Properties. Blank lines and lines starting with # or
	 * ; are skipped. A section is stored only when the next header or the end of file is reached,
	 * so a repeated name replaces the earlier section instead of merging with it. Returns null if
	 * the path is not a regular file. On a read error it returns the sections already stored,
	 * without the pending one.
	 */
	public static HashMap<String, Properties> readINI(String iniFile) {
		HashMap<String, Properties> result = new HashMap<String, Properties>();
		Properties headerProp = null;
		BufferedReader br = null;
		FileReader fr = null;
		String header = null;
		String line = null;
		String key = null;
		String value = null;
		try {
			if (!new File(parseFilePath(iniFile)).isFile()) {
				return null;
			}
			fr = new FileReader(parseFilePath(iniFile));
			br = new BufferedReader(fr);
			if (br != null) {
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if ((line.length() != 0) && (!line.startsWith("#")) && (!line.startsWith(";"))) {
						if ((line.startsWith("[")) && (line.endsWith("]"))) {
							if ((header != null) && (headerProp != null)) {
								result.put(header, headerProp);
							}

							// "[main]" gives "main", but inner spaces are kept, so "[ main ]"
							// gives " main ".
							header = line.substring(1, line.length() - 1);
							headerProp = new Properties();
						} else {
							int index = line.indexOf('=');
							// index > 0 skips lines with no '=' and lines like "=x" whose key
							// would be empty; the split is at the first '=', so "a=b=c" gives key
							// "a" and value "b=c".
							if (index > 0) {
								// Keys that appear before any header go into the section named "".
								if (header == null) {
									header = "";
									headerProp = new Properties();
								}
								key = line.substring(0, index).trim();

								value = line.substring(index + 1).trim();
								if (headerProp != null) {
									headerProp.put(key, value);
								}
							}
						}
					}
				}
			}
			if ((header != null) && (headerProp != null)) {
				result.put(header, headerProp);
			}
			if (br != null)
				br.close();
			if (fr != null)
				fr.close();
		} catch (Exception e) {
			try {
				if (br != null)
					br.close();
			} catch (Exception ignored) {
			}
			try {
				if (fr != null)
					fr.close();
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Returns -1, 0 or 1, with null ordered before any non-null value. Matching dot-separated
	 * parts are compared as integers, or as strings when either part fails to parse. Once the
	 * shorter version runs out, the rest of the longer counts only if some remaining part is
	 * positive or non-numeric. Examples: "2.10" vs "2.9" gives 1; "1.0.0" vs "1" gives 0; "1.0.a"
	 * vs "1" gives 1. Empty parts are skipped, so "1..2" equals "1.2".
	 */
	public static int compareVersion(String v1, String v2) {
		if ((v1 == null) && (v2 != null))
			return -1;
		if ((v1 == null) && (v2 == null))
			return 0;
		if ((v1 != null) && (v2 == null)) {
			return 1;
		}
		StringTokenizer tk1 = new StringTokenizer(v1, ".", false);
		StringTokenizer tk2 = new StringTokenizer(v2, ".", false);
		while ((tk1.hasMoreTokens()) && (tk2.hasMoreTokens())) {
			String token1 = tk1.nextToken();
			String token2 = tk2.nextToken();
			try {
				int intV1 = Integer.parseInt(token1);
				int intV2 = Integer.parseInt(token2);
				if (intV1 < intV2)
					return -1;
				if (intV1 > intV2)
					return 1;
			} catch (Exception e) {
				// The comparison is by character code, so "10a" sorts before "9a".
				if (token1.compareTo(token2) < 0)
					return -1;
				if (token1.compareTo(token2) > 0) {
					return 1;
				}
			}
		}
		if (tk1.countTokens() > 0) {
			while (tk1.hasMoreTokens()) {
				String token1 = tk1.nextToken();
				try {
					int intV1 = Integer.parseInt(token1);
					if (intV1 <= 0)
						continue;
					return 1;
				} catch (Exception e) {
					return 1;
				}
			}

		}

		if (tk2.countTokens() > 0) {
			while (tk2.hasMoreTokens()) {
				String token2 = tk2.nextToken();
				try {
					int intV2 = Integer.parseInt(token2);
					if (intV2 <= 0)
						continue;
					return -1;
				} catch (Exception e) {
					return -1;
				}
			}

		}

		return 0;
	}

	/**
	 * Returns the lines without their line terminators, decoded with the platform default charset.
	 * It returns null for a null or empty name or a path that is not a regular file, and the lines
	 * read so far on a read error. The name is not passed through parseFilePath.
	 */
	public static String[] readAsciiFile(String fileName) {
		if ((fileName == null) || (fileName.length() == 0))
			return null;
		if (!new File(fileName).isFile()) {
			return null;
		}
		ArrayList<String> array = new ArrayList<String>();

		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(fileName);
			br = new BufferedReader(fr);

			String line = null;
			while ((line = br.readLine()) != null) {
				array.add(line);
			}

			br.close();
			fr.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (br != null)
					br.close();
			} catch (Throwable ignored) {
			}
			try {
				if (fr != null)
					fr.close();
			} catch (Throwable ignored) {
			}
		}
		return array.toArray(new String[0]);
	}

	/**
	 * String.matches must match the whole line, so "ERROR" finds only a line that is exactly
	 * ERROR, while ".*ERROR.*" finds it anywhere. Elements must be non-null.
	 */
	public static boolean grep(String regex, String[] array) {
		if ((array == null) || (array.length == 0)) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (array[i].matches(regex)) {
				return true;
			}
		}
		return false;
	}

	public static boolean grep(String regex, String fileName) {
		// A missing or unreadable path gives null here and so false.
		String[] array = readAsciiFile(fileName);
		return grep(regex, array);
	}

	/**
	 * Falls back to the environment variable of the same name when the system property is missing,
	 * empty, or still the literal "%NAME%" or "$NAME" form. Example: property HOME set to "$HOME"
	 * returns System.getenv("HOME"). Returns null when neither is set.
	 */
	public static String getPropertyEnv(String prop) {
		String s = System.getProperty(prop);
		if ((s == null) || (s.length() == 0) || (s.equalsIgnoreCase("%" + prop + "%"))
				|| (s.equalsIgnoreCase("$" + prop)))
			s = System.getenv(prop);
		return s;
	}

	/**
	 * Starts the command with stderr merged into stdout and drains that output on a StreamReader
	 * thread so the child is not blocked by a full pipe. If pwd is non-empty, a StreamWriter
	 * thread writes it and a newline to stdin. Any exception, including a failed start or an
	 * interruption, becomes exit code 1 with the exception text as the only output line.
	 */
	public static ExecResult executeCmd(List<String> commandList, char[] pwd) {
		StreamReader reader = null;
		StreamWriter writer = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(commandList);
			pb.redirectErrorStream(true);
			Process process = pb.start();
			reader = new StreamReader(process.getInputStream());
			reader.start();
			if ((pwd != null) && (pwd.length > 0)) {
				writer = new StreamWriter(process.getOutputStream(), pwd);
				writer.start();
			}

			int exitCode = process.waitFor();
			if (writer != null)
				writer.join();
			// The reader finishes only at end of stream, so joining it before getOutput is what
			// makes the output complete.
			reader.join();
			return new ExecResult(exitCode, reader.getOutput());
		} catch (Exception e) {
			return new ExecResult(1, new String[] { e.toString() });
		}
	}

	/**
	 * Same flow as the password overload, but each string in inputs is written to stdin as its own
	 * line.
	 */
	public static ExecResult executeCmd(List<String> commandList, String[] inputs) {
		StreamReader reader = null;
		StreamWriter writer = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(commandList);
			pb.redirectErrorStream(true);
			Process process = pb.start();
			reader = new StreamReader(process.getInputStream());
			reader.start();
			if ((inputs != null) && (inputs.length > 0)) {
				writer = new StreamWriter(process.getOutputStream(), inputs);
				writer.start();
			}

			int exitCode = process.waitFor();
			if (writer != null)
				writer.join();
			reader.join();
			return new ExecResult(exitCode, reader.getOutput());
		} catch (Exception e) {
			return new ExecResult(1, new String[] { e.toString() });
		}
	}

	// Strips ".." sequences and keeps only whitelisted characters
	public static String parseFilePath(String filePath) {
		// Removing "../" first and then ".." works as in this example: "../data/a..b/x y.txt"
		// becomes "data/a..b/x y.txt", then "data/ab/x y.txt", and the whitelist turns it into
		// "data/ab/xy.txt". Three dots leave one. A null filePath throws, and the result may be
		// "".
		String safePath = filePath.replaceAll("\\.\\./", "").replaceAll("\\.\\.", "");
		String returnPath = "";
		for (int i = 0; i < safePath.length(); i++) {
			if (pathAndCommandWhiteMap.get(safePath.charAt(i) + "") != null) {
				returnPath = returnPath + pathAndCommandWhiteMap.get(safePath.charAt(i) + "");
			}
		}
		return returnPath;
	}

	/**
	 * Each argument is cleaned on its own: the listed shell characters are removed, then only
	 * whitelisted characters are kept. Example: "a;b | c" becomes "abc" and "-f=x" becomes "-fx".
	 * Because the backslash is removed in the first pass, backslashes do not survive here as they
	 * do in parseFilePath. An argument that empties out stays in the list as "", so positions are
	 * kept.
	 */
	public static ArrayList<String> parseShellCommand(ArrayList<String> cmd) {
		ArrayList<String> returnCmd = new ArrayList<String>();
		for (int i = 0; i < cmd.size(); i++) {
			String safeCmd = cmd.get(i).replaceAll("\\\\", "")
					.replaceAll("\\|", "")
					.replaceAll(";", "")
					.replaceAll("&", "")
					.replaceAll("\\$", "")
					.replaceAll(">", "")
					.replaceAll("<", "")
					.replaceAll("`", "")
					.replaceAll("!", "");
			String tmpCmd = "";
			for (int j = 0; j < safeCmd.length(); j++) {
				if (pathAndCommandWhiteMap.get(safeCmd.charAt(j) + "") != null) {
					tmpCmd = tmpCmd + pathAndCommandWhiteMap.get(safeCmd.charAt(j) + "");
				}
			}
			returnCmd.add(tmpCmd);
		}
		return returnCmd;
	}

	/**
	 * Does nothing on null, and prints an IOException instead of throwing it.
	 */
	public static void safeClose(InputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pairs an exit code with output lines. The package-private constructor means instances come
	 * from executeCmd, and getOutput returns the stored array itself.
	 */
	public static class ExecResult {
		private int exitCode;
		private String[] output;

		ExecResult(int exitCode, String[] output) {
			this.exitCode = exitCode;
			this.output = output;
		}

		public int getExitCode() {
			return this.exitCode;
		}

		public String[] getOutput() {
			return this.output;
		}
	}

	/**
	 * Collects lines, decoded with the platform default charset, until end of stream, and keeps
	 * the lines read so far if an exception occurs. array is created inside run, so getOutput
	 * throws NullPointerException if it is called before run starts; callers join first.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private BufferedReader br;
		private InputStreamReader isr;
		private ArrayList<String> array;

		StreamReader(InputStream is) {
			this.is = is;
		}

		public void run() {
			try {
				this.array = new ArrayList<String>();
				this.isr = new InputStreamReader(this.is);
				this.br = new BufferedReader(this.isr);
				if ((this.isr != null) && (this.br != null)) {
					String line = null;
					while ((line = this.br.readLine()) != null)
						this.array.add(line);
					this.br.close();
					this.isr.close();
				}
			} catch (Exception e) {
				try {
					if (this.br != null)
						this.br.close();
				} catch (Exception ignored) {
				}
				try {
					if (this.isr != null)
						this.isr.close();
				} catch (Exception ignored) {
				}
			}
		}

		String[] getOutput() {
			return this.array.toArray(new String[0]);
		}
	}

	/**
	 * Feeds a child's stdin from its own thread. Each constructor sets only one source, and run
	 * checks inputs before the password. Closing the writer closes the wrapped process stream,
	 * which ends the child's input after the data.
	 */
	static class StreamWriter extends Thread {
		private OutputStream os = null;
		private OutputStreamWriter osw = null;
		private BufferedWriter bw = null;
		private String[] inputs = null;
		private char[] pwdInput = null;

		StreamWriter(OutputStream os, String[] in) {
			this.os = os;
			this.inputs = in;
		}

		StreamWriter(OutputStream os, char[] pwd) {
			this.os = os;
			this.pwdInput = pwd;
		}

		public void run() {
			if ((this.inputs != null) && (this.inputs.length != 0)) {
				try {
					this.osw = new OutputStreamWriter(this.os);
					this.bw = new BufferedWriter(this.osw);
					if (this.bw != null) {
						for (int i = 0; i < this.inputs.length; i++) {
							this.bw.write(this.inputs[i]);
							this.bw.newLine();
							// Flushing after each line lets the child read it before the next line
							// is written.
							this.bw.flush();
						}
						this.bw.close();
					}
					this.osw.close();
				} catch (Exception e) {
					if (this.bw != null)
						try {
							this.bw.close();
						} catch (Exception ignored) {
						}
				}
			} else if ((this.pwdInput != null) && (this.pwdInput.length != 0)) {
				try {
					this.osw = new OutputStreamWriter(this.os);
					this.bw = new BufferedWriter(this.osw);
					if (this.bw != null) {
						// The char array is written directly, and no String is made from it here.
						this.bw.write(this.pwdInput);
						this.bw.newLine();
						this.bw.flush();
						this.bw.close();
					}

					this.osw.close();
				} catch (Exception e) {
					if (this.bw != null)
						try {
							this.bw.close();
						} catch (Exception ignored) {
						}
				}
			}
		}
	}
}
