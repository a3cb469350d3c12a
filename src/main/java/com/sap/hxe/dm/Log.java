package com.sap.hxe.dm;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Writes dated lines to a per-day log file in the temp directory, and can optionally echo them to
 * the console or show dialogs.
 */
public class Log {
	/**
	 * DEBUG and MSG are echoed to stdout, WARN and ERROR to stderr. Any other severity value is
	 * dropped without being written.
	 */
	public static final int	DEBUG = -1;
	public static final int MSG = 0;
	public static final int WARN = 1;
	public static final int ERROR = 2;
	
	public Log(JFrame frame, String filePrefix) {
		// The file is opened first, so a failure there exits before the frame is set.
		this(filePrefix);
		
		this.frame = frame;
	}
	
	public Log(String filePrefix) {
		SimpleDateFormat logNameFormat = new SimpleDateFormat("yyMMdd");
		
		// The prefix plus yyMMdd gives one file per day. For example, prefix "hxe" on 2024-03-05
		// gives "hxe240305.log".
		logFile = System.getProperty("java.io.tmpdir") + Util.FILE_SEP + filePrefix 
			+ logNameFormat.format(new Date()) + ".log";
		
		try {
			// The file is truncated rather than appended to, so a second run on the same day
			// overwrites the earlier log. The writer flushes on every println.
			pw = new PrintWriter(new FileWriter(Util.parseFilePath(logFile), false), true);
			// owner read/write only (0600)
			Util.setFileAttribute(logFile, 0600, -1L);
		} catch (IOException ioe) {
			System.err.println("Cannot open log file " + logFile + ".");
			// Logging is required, so failing to open the file ends the whole process.
			System.exit(1);
		}
	}
	
	/**
	 * Set the JFrame. This is used so when showMessage() or showError() are called, we can use the frame.
	 * @param frame the JFrame object
	 */
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * Print a message to the log.
	 * @param severity the severity of the logging
	 * @param msg the message to log in
	 */
	public void print(int severity, String msg) {
		print(severity, msg, false);
	}
	
	/**
	 * Print a message to the log. If toOutput is set to true, then also write the msg to stdout or stderr.
	 * @param severity the severity of the logging
	 * @param msg the message to log in
	 * @param toOutput to stdout or stderr
	 */
	public void print(int severity, String msg, boolean toOutput) {
		Date	date = new Date();
		
		switch (severity) {
			case Log.DEBUG:
				pw.println("DEBUG >>> " + format.format(date) + " : " + msg);
				
				if (toOutput)
					System.out.println(msg);
				
				break;
			case Log.MSG:
				pw.println(format.format(date) + " : " + msg);
				
				if (toOutput)
					System.out.println(msg);
				
				break;
				
			case Log.WARN:
				pw.println("WARN >>> " + format.format(date) + " : " + msg);
				
				if (toOutput)
					System.err.println(msg);
				
				break;
				
			case Log.ERROR:
				pw.println("ERROR >>> " + format.format(date) + " : " + msg);
				
				if (toOutput)
					System.err.println(msg);
				
				break;
		}
	}
	
	/**
	 * Print a exception with date/time. Reformat to log, then print stack trace.
	 * @param t	the throwable
	 */
	public void printException(Throwable t) {
		Date	date = new Date();
		
		// Only the message and the stack trace go to the file; nothing is echoed to the console.
		pw.println("ERROR >>> " + format.format(date) + " : " + t.getMessage());
		t.printStackTrace(pw);
	}
	
	/**
	 * Show a message in a dialog window.
	 * @param msg the string to display in the dialog
	 */
	public void showMessage(String msg) {
		// Without a frame, the message goes to the console instead of a dialog, which makes
		// headless use possible.
		if (frame != null)
			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.INFORMATION_MESSAGE);
		else
			System.out.println(msg);
	}

	/**
	 * Show a warning in a dialog window.
	 * @param msg the string to display in the dialog
	 */
	public void showWarning(String msg) {
		if (frame != null)
			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.WARNING_MESSAGE);
		else
			System.err.println("WARNING: " + msg);
	}
	
	/**
	 * Show a error in a dialog window.
	 * @param msg the string to display in the dialog
	 */
	public void showError(String msg) {
		if (frame != null)
			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
		else
			System.err.println("ERROR: " + msg);
	}
	
	/**
	 * Get the log file name. This is where messages are written.
	 * @return		the path of the log file
	 */
	public String getLogFileName() {
		return logFile;
	}
	
	JFrame		frame = null;
	/**
	 * SimpleDateFormat is not thread safe, so this shared instance assumes the logging calls are
	 * not made concurrently.
	 */
	SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
	String		title = HXEResourceBundle.getMsg("hxe_title");
	String		logFile = "";
	PrintWriter	pw = null;
}
