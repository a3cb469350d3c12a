/*
 * Runs an external command on its own thread with stderr merged into stdout, and sends each output
 * line to an ExecProcessInterface, a Log, or standard output when neither is set. Call setCommand
 * first, then execAndReturn or execAndWait; both start run, which builds the process, applies
 * environment overrides and stores the exit code. Two inner threads share the process field:
 * ProcessOutput reads output lines and ProcessInput writes the given input lines to stdin. For
 * sudo, the two threads use volatile flags to agree whether the first input line, the password, is
 * sent.
 */
package com.sap.hxe.dm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

public class ExecProcess extends Thread {
	/**
	 * Sudo prints this via SUDO_PROMPT, with a newline added as sudo adds none; the stdout reader
	 * matches the whole line to spot a password request.
	 */
	final String SUDO_PROMPT = "enter password here";
	
	Log log = null;
	ExecProcessInterface progress = null;
	
	ArrayList<String> command = null;
	String workDir = null;
	String[] environment = null;
	ArrayList<char[]> inputText = null;

	/**
	 * Starts at 1, so an exception before waitFor leaves a nonzero status.
	 */
	int exitStatus = 1;
	ProcessBuilder processBuilder = null;
	Process process = null;

	boolean isSudoCommand = false;
	/**
	 * Set by the stdout reader and read by the stdin writer, hence volatile.
	 */
	volatile boolean isSudoNeedPwd = false;
	volatile boolean isFirstLineRead = false;
	
	public ExecProcess(Log l, ExecProcessInterface prg) {
		log = l;
		progress = prg;
	}
	
	public void setCommand(
			ArrayList<String> cmd, String work, String[] env, ArrayList<char[]> input) {
		this.command = cmd;
		this.workDir = work;
		this.environment = env;
		this.inputText = input;
		
		// Only element 0 is compared, so the list must be non-empty; a sudo given by any other
		// path is not treated as sudo.
		String exe = this.command.get(0);
		if ( exe.equals("sudo") || 
			 exe.equals("/usr/bin/sudo") || 
			 exe.equals("/sbin/sudo") || 
			 exe.equals("/bin/sudo") ) {
			isSudoCommand = true;
		}
	}
	
	public void execAndReturn() {
		// For sudo the thread is named after element 1, the program sudo runs.
		if ( ! isSudoCommand )
			setName("Exec " + command.get(0));
		else
			setName("Exec " + command.get(1));
		start();
	}
	
	public int execAndWait() {
		if ( ! isSudoCommand )
			setName("Exec " + command.get(0));
		else
			setName("Exec " + command.get(1));
		start();
		// Polls every 3 seconds, so the return can lag the process exit by up to that long.
		while ( getState() != Thread.State.TERMINATED ) {
			try { Thread.sleep(3000); } catch (Exception e) {}
		}
		return exitStatus;
	}
	
	public boolean isProcessComplete() {
		return ( getState() == Thread.State.TERMINATED );
	}
	
	public int getExitStatus() {
		while ( ! isProcessComplete() ) {
			try { Thread.sleep(3000); } catch (Exception e) {}
		}
		return exitStatus;
	}
	
	public void run() {
		try {
			exitStatus = 1;
			processBuilder = new ProcessBuilder(Util.parseShellCommand(command));
			processBuilder.redirectErrorStream(true);
			if ( workDir != null && workDir.length() > 0 ) {
				File file = new File(Util.parseFilePath(workDir));
				if ( file.isDirectory() )
					processBuilder.directory(file);
			}
			
			Map<String, String> processEnvironment = processBuilder.environment();
			
			if ( environment != null && environment.length > 0 ) {
				String name, value;
				for (int i=0; i<environment.length; i++) {
					// Entries use NAME=VALUE form; k > 0 skips entries with no '=' or a leading
					// '='. For example, "A=b" sets A to b, while "A=" has nothing after '=' and
					// removes A from the inherited environment.
					int k = environment[i].indexOf('=');
					if ( k > 0 ) {
						name = environment[i].substring(0, k);
						value = null;
						++k;
						if ( environment[i].length() > k ) {
							value = environment[i].substring(k);
						}
						if ( value != null ) {
							processEnvironment.put(name, value);
						} else {
							processEnvironment.remove(name);
						}
					}
				}
			}
			
			if ( isSudoCommand ) {
				// The newline makes the prompt a complete line, so readLine in ProcessOutput
				// returns it on its own.
				processEnvironment.put("SUDO_PROMPT", SUDO_PROMPT + "\n");
			}
			if ( progress != null )
				progress.appendOutput(Util.arrayToString(command, ' ') + Util.NEWLINE);
			
			// process is set before either helper thread starts, so their null-wait loops normally
			// exit at once.
			process = processBuilder.start();
			
			ProcessOutput pout = new ProcessOutput();
			pout.start();
			
			if ( inputText != null && inputText.size() > 0 ) {
				ProcessInput pin = new ProcessInput();
				pin.start();
			}
			
			// Returns when the process exits; ProcessOutput may still be forwarding buffered lines
			// after exitStatus is set.
			exitStatus = process.waitFor();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			if ( progress != null )
				progress.appendOutput(errorMsg + Util.NEWLINE);
			if ( log != null )
				log.print(Log.ERROR, errorMsg);
			if ( progress == null && log == null )
				System.err.println(errorMsg);
		}
	}
	
	class ProcessInput extends Thread {
		ProcessInput() {
			setName(command.get(0) + " stdin");
		}
		public void run() {
			if ( inputText == null || inputText.size() == 0 )
				return;
			
			// A sudo command waits for its first output line, while it runs. When no sudo prompt
			// was read, the first input line is taken as the password and skipped.
			while ( process == null || ( isSudoCommand && ! isFirstLineRead && process.isAlive() ) ) {
				try { Thread.sleep(3000); } catch (Exception e) {}
			}

			BufferedWriter bw = null;
			int i = 0;
			// without a sudo password prompt the first input line (the password) is skipped
			if ( isSudoCommand && ! isSudoNeedPwd ) {
				i = 1;
			}
			try {
				bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
				if ( bw != null ) {
					while ( i < inputText.size() ) {
						// Each char array becomes one line and is flushed at once, so sudo
						// receives the password before later lines are written.
						bw.write(inputText.get(i));
						bw.newLine();
						bw.flush();
						i++;
					}
					// Closing stdin signals end of input to the process.
					bw.close();
				}
			} catch (Exception e) {
				try { if ( bw != null ) bw.close(); } catch (Throwable te) {} finally { bw = null; }
				if ( progress != null )
					progress.appendOutput(e.toString() + Util.NEWLINE);
				if ( log != null )
					log.print(Log.ERROR, e.toString());
				if ( progress == null && log == null )
					System.err.println(e.toString());
			}
		}
	}
	
	class ProcessOutput extends Thread {
		ProcessOutput() {
			setName(command.get(0) + " stdout");
		}
		
		public void run() {
			while ( process == null ) {
				try { Thread.sleep(3000); } catch (Exception e) {}
			}
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				if ( br != null ) {
					while ( (line=br.readLine()) != null ) {
						// Only the very first line is checked, so a prompt appearing later is
						// forwarded as ordinary output.
						if ( ! isFirstLineRead ) {
							if ( isSudoCommand && line.equals(SUDO_PROMPT) ) {
								isSudoNeedPwd = true;
								isFirstLineRead = true;
								// The prompt line is swallowed and never reaches progress, log or
								// stdout.
								continue;
							}
							isFirstLineRead = true;
						}
						// readLine strips the line terminator, so it is re-added; the System.out
						// fallback then prints an extra blank line.
						line = line + Util.NEWLINE;
						if ( progress != null )
							progress.appendOutput(line);
						if ( log != null )
							log.print(Log.MSG, line);
						if ( progress == null && log == null )
							System.out.println(line);
					}
					br.close();
				}
			} catch (Exception e) {
				try { if ( br != null ) br.close(); } catch (Throwable te) {} finally { br = null; }
				if ( progress != null )
					progress.appendOutput(e.toString() + Util.NEWLINE);
				if ( log != null )
					log.print(Log.ERROR, e.toString());
				if ( progress == null && log == null )
					System.err.println(e.toString());
			}
		}
	}
}
