package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sudo command that asks for its password, as the install steps run them. The sudo found in PATH
 * is a script that asks as sudo -S does: the prompt on stderr with no newline of its own, then one
 * line read.
 */
class ExecProcessTest {
	@TempDir
	Path bin;

	/** Runs in a child JVM: ProcessBuilder looks a command up in the PATH that its JVM started with. */
	public static void main(String[] args) {
		// Text from ExecProcess is printed to stdout, which the test sends to the out file.
		ExecProcess ep = new ExecProcess(null, text -> System.out.print(text));
		// Of the two inputs, only the second may reach cat's output. The first has to be taken by
		// the prompt's single line read.
		ep.setCommand(new ArrayList<String>(Arrays.asList("sudo", "-S", "--", "cat")), null, null,
				new ArrayList<char[]>(Arrays.asList("secret".toCharArray(), "input".toCharArray())));
		System.exit(ep.execAndWait());
	}

	@Test
	void sudoGetsThePasswordAtItsPrompt() throws Exception {
		Path sudo = bin.resolve("sudo");
		// The script reads one line as the password and exits 1 unless it is "secret". It then
		// drops "-S" and "--" and runs the rest, so cat echoes whatever is written after the
		// password.
		Files.write(sudo, Arrays.asList("#!/bin/sh", "printf %s \"$SUDO_PROMPT\" >&2", "read password",
				"[ \"$password\" = secret ] || exit 1", "shift 2", "exec \"$@\""));
		assertTrue(sudo.toFile().setExecutable(true));
		ProcessBuilder pb = new ProcessBuilder(StubServer.java(), "-cp", System.getProperty("java.class.path"),
				ExecProcessTest.class.getName()).redirectErrorStream(true).redirectOutput(bin.resolve("out").toFile());
		// The temporary folder comes first in PATH, so this script shadows any real sudo.
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// The child is killed if it is still alive after the timeout. The ended assertion comes
		// before exitValue, so a killed child fails on that assertion.
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(bin.resolve("out")), "UTF-8");

		assertTrue(ended, out);
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("input"), out);
		assertFalse(out.contains("secret"), out);
	}
}
