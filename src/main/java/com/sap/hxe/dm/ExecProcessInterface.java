/*
 * Sink for text ExecProcess reports: the command line, output lines and error messages.
 */
package com.sap.hxe.dm;

public interface ExecProcessInterface {
	public void appendOutput(String sText);
}
