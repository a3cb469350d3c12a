/*
 * Callback contract for reporting a status text and a file's completion percentage.
 */
package com.sap.hxe.dm;

public interface DownloadProgressInterface {
	public void setText(String sText);
	public void setPercentComplete(String sFile, int percent);
}
