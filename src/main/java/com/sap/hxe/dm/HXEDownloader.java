/*
 * Downloads one package, which may consist of several source files, into a save directory on its
 * own thread. For each source, run compares the MD5 stored in the profile with the server's MD5 to
 * drop stale files, and reuses a file already on disk if it verifies. Otherwise it splits the byte
 * range among DownloadWorker threads; each worker fetches one HTTP range and appends it to its own
 * split file, so an earlier partial download is resumed. run polls the workers every three seconds
 * to report progress, then checks the split sizes, joins the splits into the source file and
 * verifies its MD5. When there are several sources and all succeeded, they are joined into the
 * package file, and any failure clears downloadStatus for the caller.
 */
package com.sap.hxe.dm;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs as a thread. The caller starts it and reads getDownloadStatus once run has returned. The
 * log and progress interfaces passed in are shared with the inner worker threads.
 */
public class HXEDownloader extends Thread  {

        /**
         * Keeps the collaborators. The connection count is only adjusted when the caller passes
         * the default count, and the adjustment uses the whole package size even though the count
         * later applies to each source. For example, a 500 KB package uses 1 connection and a 3 MB
         * package uses 4. Sizes of 0 or 1 byte, and anything of 5 MB or more, keep the default.
         */
        public HXEDownloader(HXEImageInfo.Pkg pkgInfo, int numConn, String sDir, DownloadProgressInterface dwProgress, ExecProcessInterface exProgress, Profile prof, Log logger) {
                this.pkg = pkgInfo;
                this.numberConn = numConn;
                this.saveDir = sDir;
                this.downloadProgress = dwProgress;
                this.execProgress = exProgress;
                this.profile = prof;
                this.log = logger;

                if (this.numberConn == HXEDownloadManager.DEFAULT_NUMBER_CONN) {
                	long contentLength=this.pkg.getSize();
                                
                	// Small packages get fewer parallel connections
            		if (contentLength < 1*MB && contentLength > 1) {
            			this.log.print(Log.DEBUG, this.pkg.getFileName()+" is less than 1MB.  Reduce number of parallel connections to 1.");
                    	this.numberConn=1;
            		} else if (contentLength < 5*MB && contentLength > 4) {
            			this.log.print(Log.DEBUG, this.pkg.getFileName()+" is less than 5MB.  Reduce number of parallel connections to 4.");
                    	this.numberConn=4;
            		}
                }
                
                // Naming the thread after the package lets log lines and thread dumps be matched
                // to the package being fetched.
                this.setName("HXEDownloader " + this.pkg.getName());
        }

        @Override
        public void run() {
                boolean status = true;
                String msg = null;

                // Target path for joining several sources into a single package file. For a
                // single-source package it is only used for deletion decisions.
                String pkgFileName = this.saveDir + Util.FILE_SEP + this.pkg.getFileName();

                HXEImageInfo.Source[] srcList = this.pkg.getSourceList();
                // Full source paths are collected up front, in list order, because the final
                // package assembly concatenates them in exactly this order.
                String[] srcFileNameList = new String[srcList.length];
                for (int i=0; i<srcFileNameList.length; i++) {
                        srcFileNameList[i] = this.saveDir + Util.FILE_SEP + srcList[i].getFileName();
                }

                msg = HXEResourceBundle.getMsg("downloading", this.pkg.getDescription());
                this.log.print(Log.MSG, msg);
                this.execProgress.appendOutput(msg + Util.NEWLINE);

                for (int i=0; i<srcList.length; i++) {
                	String srcFileName= this.saveDir + Util.FILE_SEP +srcList[i].getFileName();

                	long contentLength = srcList[i].getSize();
                	String serverSrcFileMD5Sum = srcList[i].getMD5Sum();
                    // The profile value is keyed by save directory and full source path. It holds
                    // the server MD5 recorded when this source was last downloaded or verified, or
                    // null if none was recorded.
                    String profileSrcFileMD5Sum = this.profile.getProperty(this.saveDir, srcFileName);
                    File srcFileFile = new File(Util.parseFilePath(srcFileName));
                    // The split names depend on numberConn. With one connection the only split
                    // name is the source path itself, so the download writes straight into the
                    // source file.
                    String[] splitFileNameList = this.getSplitFileNameList(srcList[i]);
                    
			this.log.print(Log.DEBUG, "srcFileName="+srcFileName);
                    this.log.print(Log.DEBUG, "\tcontentLength="+String.valueOf(contentLength));
                    if (serverSrcFileMD5Sum != null) {
                    	this.log.print(Log.DEBUG, "\tserverSrcFileMD5Sum="+serverSrcFileMD5Sum);
                    }
                    if (profileSrcFileMD5Sum != null) {
                    	this.log.print(Log.DEBUG, "\tprofileSrcFileMD5Sum="+profileSrcFileMD5Sum);
                    }

                    // Stale-file cleanup only runs when both checksums are known and non-empty. A
                    // missing value on either side skips straight to the reuse check below.
                    if (serverSrcFileMD5Sum != null && serverSrcFileMD5Sum.length() > 0 &&
                                    profileSrcFileMD5Sum != null && profileSrcFileMD5Sum.length() > 0) {
                            if( !(serverSrcFileMD5Sum.equalsIgnoreCase(profileSrcFileMD5Sum)) ) {
                                    // Source file checksum on server changed.  Delete the source file and re-download
                                    if (srcFileFile.exists() || (new File(Util.parseFilePath(splitFileNameList[0])).exists())) {
                                            msg = HXEResourceBundle.getMsg("checksum_change_redownload", srcList[i].getFileName());
                                            this.log.print(Log.WARN, msg);
                                            this.execProgress.appendOutput(msg + Util.NEWLINE);                                                
                                            try {
                                                    // Delete failures that return false are only logged,
                                                    // and the code carries on. Only a thrown exception
                                                    // aborts this source.
                                                    if (srcFileFile.exists()) {
                                                            this.log.print(Log.MSG, "Deleting " + srcFileFile.getAbsolutePath());
                                                            this.execProgress.appendOutput("Deleting " + srcFileFile.getAbsolutePath() + Util.NEWLINE);
                                                            if(!srcFileFile.delete())
                                                            {
                                                            	this.log.print(Log.ERROR, "Failed to delete "+srcFileFile);
                                                            }
                                                    }
                                            } catch (Exception e) {
                                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                                                    msg = HXEResourceBundle.getMsg("cannot_delete", srcFileName);
                                                    this.log.print(Log.ERROR, msg);
                                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                    this.downloadStatus = false;
                                                                          
                                                    this.log.print(Log.MSG, "");
                                                    this.execProgress.appendOutput(Util.NEWLINE);
                                                    // Abandons this source entirely. No download is
                                                    // attempted, and downloadStatus stays false.
                                                    continue;
                                            }

                                            // Removes every split of this source so that the old
                                            // partial bytes are not resumed against the new server
                                            // content.
                                            for (int j=0; j<splitFileNameList.length; j++) {
                                                    try {
                                                            File splitFileFile = new File(Util.parseFilePath(splitFileNameList[j]));
                                                            if (splitFileFile.exists()) {
                                                                    this.log.print(Log.MSG, "Deleting " + splitFileFile.getAbsolutePath());
                                                                    this.execProgress.appendOutput("Deleting " + splitFileFile.getAbsolutePath() + Util.NEWLINE);
                                                                    if(!splitFileFile.delete())
                                                                    {
                                                                    	this.log.print(Log.ERROR, "Failed to delete "+splitFileFile);
                                                                    }
                                                            }                                                            
                                                    } catch (Exception e) {
                                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                                                            msg = HXEResourceBundle.getMsg("cannot_delete", splitFileNameList[j]);
                                                            this.log.print(Log.ERROR, msg);
                                                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                            this.downloadStatus = false;
                                                                                  
                                                            this.log.print(Log.MSG, "");
                                                            this.execProgress.appendOutput(Util.NEWLINE);
                                                            // This continue sits inside the split loop, so it
                                                            // moves to the next split name rather than the next
                                                            // source. downloadStatus has still been cleared.
                                                            continue;
                                                    }
                                            }

                            // With several sources, a package file assembled from the old sources
                            // is also stale, so it is removed together with them.
                            if (srcList.length>1) {

                                            try {
                                                    File pkgFileFile = new File(Util.parseFilePath(pkgFileName));
                                                    if (pkgFileFile.exists()) {
                                                            this.log.print(Log.MSG, "Deleting " + pkgFileFile.getAbsolutePath());
                                                            this.execProgress.appendOutput("Deleting " + pkgFileFile.getAbsolutePath() + Util.NEWLINE);
                                                            if(!pkgFileFile.delete())
                                                            {
                                                            	this.log.print(Log.ERROR, "Failed to delete "+pkgFileFile);
                                                            }
                                                    }                                                            
                                            } catch (Exception e) {
                                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                                                    msg = HXEResourceBundle.getMsg("cannot_delete", pkgFileName);
                                                    this.log.print(Log.ERROR, msg);
                                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                    this.downloadStatus = false;
                                                                          
                                                    this.log.print(Log.MSG, "");
                                                    this.execProgress.appendOutput(Util.NEWLINE);
                                                    continue;
                                            }
                                    }
                                    }
                            }
                    }

                    // A file already on disk can only be reused when the server supplies an MD5 to
                    // compare against.
                    if (serverSrcFileMD5Sum != null && serverSrcFileMD5Sum.length() > 0) {
                            if (srcFileFile.isFile()) {
                                    // Only a regular file at the source path is considered. A
                                    // missing file goes straight to the download steps.
                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("verify_previous_file_checksum"));
                                            msg = HXEResourceBundle.getMsg("verify_previous_file_checksum_file", srcFileName);
                                            this.log.print(Log.MSG, msg);
                                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                                            // A file shorter than the expected size cannot be
                                            // complete, so hashing is skipped and the file is left
                                            // in place. With one connection it then counts as a
                                            // partial split and is resumed from its current
                                            // length.
                                            if (srcFileFile.length() >= srcList[i].getSize()) {
                                            	// Calculate md5 checksum for file
                                                    String fileMD5Sum = Util.getMD5FileCheckSum(srcFileName);
                                            this.log.print(Log.DEBUG, srcFileName+" md5sum = "+fileMD5Sum);
                                                    // Comparison ignores case, so upper-case and
                                                    // lower-case hex digests from the server both match.
                                                    if (fileMD5Sum.equalsIgnoreCase(serverSrcFileMD5Sum)) {
                                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("checksum_ok"));
                                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_succeed"));
                                                    msg = HXEResourceBundle.getMsg("checksum_ok_file", srcFileName);
                                            this.log.print(Log.MSG, msg);
                                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                                            // Records the verified MD5 so the next run's stale
                                            // check sees a matching value and keeps the file.
                                            this.profile.setProperty(this.saveDir, srcFileName, serverSrcFileMD5Sum);
                                                            this.log.print(Log.MSG, "");
                                                            this.execProgress.appendOutput(Util.NEWLINE);
                                                                        // The source is complete and verified, so no network
                                                                        // access happens for it.
                                                                        continue;
                                                    }
                                                    // Delete previously downloaded source file if checksum is not ok
                                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("verify_previous_file_checksum_fail"));
                                                    msg = HXEResourceBundle.getMsg("verify_previous_file_checksum_fail_file", srcFileName);
                                                    this.log.print(Log.WARN, msg);
                                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                    try {
                                                            this.log.print(Log.MSG, "Deleting " + srcFileFile.getAbsolutePath());
                                                            this.execProgress.appendOutput("Deleting " + srcFileFile.getAbsolutePath() + Util.NEWLINE);
                                                            if(!srcFileFile.delete())
                                                        {
                                                        	this.log.print(Log.ERROR, "Failed to delete "+srcFileFile);
                                                        }
                                                    } catch (Exception e) {
                                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                                                            msg = HXEResourceBundle.getMsg("cannot_delete", srcFileName);
                                                            this.log.print(Log.ERROR, msg);
                                                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                            this.downloadStatus = false;

                                                            this.log.print(Log.MSG, "");
                                                            this.execProgress.appendOutput(Util.NEWLINE);
                                                            // A thrown exception while deleting abandons the
                                                            // source. A false return from delete was only logged
                                                            // above and the download still proceeds.
                                                            continue;
                                                    }
                                            }
                            }
                    }


                    // Reachability is checked before the profile is updated or any split file is
                    // touched, so an unreachable server leaves earlier state as it was.
                    if (! Util.isURLAccessible(srcList[i].getURL())) {
                            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                            msg = HXEResourceBundle.getMsg("cannot_download_pkg", this.pkg.getDescription());
                            this.log.print(Log.ERROR, msg);
                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                            this.downloadStatus = false;

                            this.log.print(Log.MSG, "");
                            this.execProgress.appendOutput(Util.NEWLINE);
                            continue;
                    }

                    // The server MD5 is stored before the download starts, so that on a later run
                    // any leftover split files can be matched against the version they came from
                    // by the stale check above.
                    this.profile.setProperty(this.saveDir, srcFileName, serverSrcFileMD5Sum);

                    status = true;
                    SplitFile[] splitFileList = new SplitFile[splitFileNameList.length];
                    // Each split covers chunkSize+1 bytes except possibly the last. For example,
                    // with 100 bytes and 4 connections, chunkSize is 26 and the ranges are 0-26,
                    // 27-53, 54-80 and 81-99, giving 27+27+27+19 = 100 bytes.
                    long chunkSize = contentLength/this.numberConn + 1;
                    if (this.numberConn == 1) {
                            // With a single connection the one range is 0 to contentLength-1. For
                            // example, 100 bytes gives range 0-99 with an expected size of 100.
                            chunkSize = contentLength -1;
                    }

                    long start = 0;
                    // Ranges are inclusive on both ends, matching the HTTP Range header the worker
                    // sends.
                    long end = chunkSize;
                    for (int j=0; j<splitFileNameList.length; j++) {
                            this.log.print(Log.DEBUG, splitFileNameList[j]);
                            this.log.print(Log.DEBUG, "\tstart="+String.valueOf(start));
                            this.log.print(Log.DEBUG, "\tend="+String.valueOf(end));
                            this.log.print(Log.DEBUG, "\tchunkSize="+String.valueOf(chunkSize));

                            // The expected split size is chunkSize+1 because both range ends are
                            // inclusive. For the first split of 100 bytes over 4 connections this
                            // gives 27.
                            splitFileList[j] = new SplitFile(srcList[i].getURL(), splitFileNameList[j], start, end, chunkSize+1);
                            
                            // check for previously downloaded split file.  If it exist, then adjust the start range to continue downloading
                            File f = new File(Util.parseFilePath(splitFileNameList[j]));
                            // An existing split file is treated as earlier progress. Its length is
                            // recorded so that progress and resume positions can account for it.
                            if (f.isFile()) {
                                    long fileSize = f.length();
                                            this.log.print(Log.DEBUG, splitFileNameList[j]+"= "+String.valueOf(fileSize));
                                            long splitFileSize = splitFileList[j].getSplitFileSize();
                                            splitFileList[j].setPreviousDownloadSize(fileSize);
                                    // A split already at full size gets no worker. The
                                    // concatenation step still uses it.
                                    if (fileSize == splitFileSize) {
                                                    this.log.print(Log.MSG, "Split file " + splitFileNameList[j] + " is already downloaded.");
                                    splitFileList[j].setDownloadComplete(true);
                                    } else if (fileSize > splitFileSize) {
                                                    msg = HXEResourceBundle.getMsg("invalid_chunk_size", splitFileNameList[j]);
                                                    this.log.print(Log.ERROR, msg);

                                                    splitFileList[j].setPreviousDownloadSize(0);
                                                    try {
                                                            this.log.print(Log.DEBUG, "Deleting " + f.getAbsolutePath());
                                                            if(!f.delete())
                                                            {
                                                            	this.log.print(Log.ERROR, "Failed to delete "+f);
                                                            }
                                                    } catch (Exception e) {
                                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_fail"));
                                                            msg = HXEResourceBundle.getMsg("cannot_delete", splitFileNameList[j]);
                                                            this.log.print(Log.ERROR, msg);
                                                            this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                            status = false;
                                                            // Stops laying out splits. The status check after
                                                            // the loop then abandons this source.
                                                            break;
                                                    }

                                    } else {
                                                    this.log.print(Log.DEBUG, "Continue download " + splitFileNameList[j] + " from byte " + String.valueOf(start + fileSize));
                                                    // Only the start moves forward. The end and the
                                                    // expected split size stay the same, so for a
                                                    // 27-byte split holding 10 bytes at start 0, the
                                                    // worker requests bytes 10-26 and appends them.
                                                    splitFileList[j].setStartRange(start + fileSize);
                                    }
                            }
                            // Next range begins just after the previous end. When the range would
                            // run past the file, it is clamped to the last byte, and chunkSize is
                            // recomputed as end minus start for the following split.
                            start = end + 1;
                            end  = start + chunkSize;
                            if (end >= contentLength) {
                                    end = contentLength -1;
                            }
                            chunkSize = end - start;
                    }

                    // Only a thrown exception while deleting an oversized split sets status to
                    // false here.
                    if (!status) {
                            this.downloadStatus = false;
                            this.log.print(Log.MSG, "");
                            this.execProgress.appendOutput(Util.NEWLINE);
                            continue;
                    }

                    // Create array list of download worker threads, one for each split of source file
                    ArrayList<DownloadWorker> dlwArray = new ArrayList<DownloadWorker>();
                    for (int j=0; j<splitFileList.length; j++) {
                            // Splits already complete on disk get no worker. Their bytes still
                            // count toward the size checks and the concatenation.
                            if (!splitFileList[j].isDownloadComplete()) {
                                    DownloadWorker dlw = new DownloadWorker(splitFileList[j]);
                                    dlwArray.add(dlw);
                            } 
                    }

                    // If every split was already complete on disk, no thread is started, and the
                    // loop below joins the split files at once.
                    DownloadWorker[] dlwList = dlwArray.toArray(new DownloadWorker[0]);
                    if (dlwList.length==0) {
                                    this.log.print(Log.MSG, "");
                                    this.execProgress.appendOutput(Util.NEWLINE);
                    }

                    // Start all download thread
                    for (int j=0; j< dlwList.length; j++) {
                            this.log.print(Log.DEBUG, "Start download thread... " + dlwList[j].getName());
                            // Start thread
                            dlwList[j].start(); 
                            try {
                            	// don't start the next download right away.  Wait 200 msecs.
                                     Thread.sleep(200);
                             } catch (InterruptedException e) {
                             }
                    }

                    //Monitor the download worker threads for completion
                    boolean areAllThreadEnded = true;
                    // status is reused here for the post-download size checks. Its earlier value
                    // has already been acted upon.
                    status = true;
                    // The loop only ends through a break, either after all workers have ended or
                    // on a failed size check.
                    do {
                            // check if all threads end, if no, continue the waiting loop
                            areAllThreadEnded = true;
                            // Finding one live worker is enough to keep waiting, so the scan stops
                            // at the first one.
                            for (int j=0; j<dlwList.length; j++) {
                                    if (dlwList[j].isAlive()) {
                                            areAllThreadEnded=false;
                                            break;
                                    }
                            }

                            if (areAllThreadEnded) {
                            	// All split files are downloaded. Concatenate all split files into one file 
                                    this.execProgress.appendOutput(Util.NEWLINE);
                                    
                                    // Join download threads
                                    for (int j=0; j<dlwList.length; j++) {
                                            try {
                                                    // The workers have already ended. join still
                                                    // establishes a happens-before edge, so their writes
                                                    // to the shared split objects are visible to this
                                                    // thread.
                                                    dlwList[j].join();
                                            } catch (InterruptedException e) {
                                            }
                                    }

                                    this.log.print(Log.DEBUG, "All download thread ended.");

                        // sanity check split file size
                                    long totalDownloadedSize=0;
                                    // Sizes are taken from the files on disk, not from the
                                    // download counters. This covers both the splits fetched now
                                    // and the ones completed in earlier runs, and a split whose
                                    // worker gave up shows up here as too small.
                                    for (int j=0; j<splitFileList.length; j++) {
                                          File f = new File(Util.parseFilePath(splitFileList[j].getSplitFileName()));
                                            long splitFileSize = f.length();
                                            long expectSplitFileSize = splitFileList[j].getSplitFileSize();
                                     if (splitFileSize < expectSplitFileSize) {
                                        msg = HXEResourceBundle.getMsg("split_file_unexpected_size", splitFileList[j].getSplitFileName());
                                        this.log.print(Log.ERROR, msg);
                                        this.execProgress.appendOutput(msg + Util.NEWLINE);
                                        this.log.print(Log.DEBUG, splitFileList[j].getSplitFileName() +" splitFileSize="+String.valueOf(splitFileSize));
                                        this.log.print(Log.DEBUG, splitFileList[j].getSplitFileName() +" expectSplitFileSize="+String.valueOf(expectSplitFileSize));
                                        status = false;
                                     } else if (splitFileSize > expectSplitFileSize) {
                                        msg = HXEResourceBundle.getMsg("split_file_larger_expected_size", splitFileList[j].getSplitFileName());
                                        this.log.print(Log.ERROR, msg);
                                        this.execProgress.appendOutput(msg + Util.NEWLINE);
                                        this.log.print(Log.DEBUG, splitFileList[j].getSplitFileName() +" splitFileSize="+String.valueOf(splitFileSize));
                                        this.log.print(Log.DEBUG, splitFileList[j].getSplitFileName() +" expectSplitFileSize="+String.valueOf(expectSplitFileSize));
                                        status = false;
                                     }
                                     totalDownloadedSize += splitFileSize;
                                    }

                                    // final sanity check of total downloaded file size
                                    if (totalDownloadedSize == contentLength) {
                                    	this.downloadProgress.setPercentComplete(this.pkg.getFileName(), 100);
                                    } else {
                                            this.log.print(Log.DEBUG, "totalDownloadedSize != contentLength");
                                     this.log.print(Log.DEBUG, "totalDownloadedSize="+totalDownloadedSize);
                                     this.log.print(Log.DEBUG, "contentLength="+contentLength);                            	
                                            status = false;
                                    }

                                    if (!status) {
                                            this.downloadStatus = false;
                                            this.log.print(Log.MSG, "");
                                            this.execProgress.appendOutput(Util.NEWLINE);
                                            // The break only leaves the monitoring loop. The outer
                                            // loop then continues with the next source, and the
                                            // split files are kept on disk for a later resume.
                                            break;
                                    }

                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("concat_files"));
                                    msg = HXEResourceBundle.getMsg("concat_files_file", srcFileName);
                                    this.log.print(Log.MSG, msg);
                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                    // assemble split files into original file
                                    if (Util.concatFile(splitFileNameList, srcFileName, true)) {
                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("concat_succeed"));
                                            msg = HXEResourceBundle.getMsg("concat_succeed_file", srcFileName);
                                            this.log.print(Log.MSG, msg);
                                            this.execProgress.appendOutput(msg + Util.NEWLINE);

                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("verify_checksum"));
                                    msg = HXEResourceBundle.getMsg("verify_checksum_file", srcFileName);
                                        this.execProgress.appendOutput(msg + Util.NEWLINE);
                                        this.log.print(Log.MSG, msg);
                                            // verify checksum
                                            if (Util.isFileMD5SumOK(srcFileName, serverSrcFileMD5Sum)) {
                                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("verify_checksum_succeed"));
                                                    msg = HXEResourceBundle.getMsg("verify_checksum_succeed_file", srcFileName);
                                                    this.log.print(Log.MSG, msg);
                                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                            } else {
                                                    this.downloadProgress.setText(HXEResourceBundle.getMsg("verify_checksum_fail"));
                                                    msg = HXEResourceBundle.getMsg("verify_checksum_fail_file", srcFileName);
                                                    this.log.print(Log.ERROR, msg);
                                                    this.execProgress.appendOutput(msg + Util.NEWLINE);
                                                    this.downloadStatus = false;
                                                    this.log.print(Log.MSG, "");
                                                    this.execProgress.appendOutput(Util.NEWLINE);
                                            }
                                    } else {
                                            this.downloadProgress.setText(HXEResourceBundle.getMsg("concat_fail"));
                                        msg = HXEResourceBundle.getMsg("concat_fail_file", srcFileName);
                                        this.log.print(Log.ERROR, msg);
                                        this.execProgress.appendOutput(msg + Util.NEWLINE);
                                        this.downloadStatus = false;
                                        this.log.print(Log.MSG, "");
                                        this.execProgress.appendOutput(Util.NEWLINE);
                                    }

                                    // Whether concatenation succeeded or failed, this source is
                                    // finished, so monitoring ends.
                                    break;
                            }
                            // One dot is printed per poll, as a liveness indicator in the output
                            // pane.
                            this.execProgress.appendOutput(".");
        
                            // Every 3 seconds compute percentage of downloaded bytes and update progress bar
                        long totalDownloadedSize=0;
                        // Bytes found on disk at start are added to bytes fetched in this run. For
                        // example, if previous is 50, downloaded is 50 and the size is 200, the
                        // progress reported is 50 percent.
                        for (int j=0; j<splitFileList.length; j++) {
                             // sum all downloaded bytes from file system as well as from current download
                             totalDownloadedSize += splitFileList[j].getPreviousDownloadSize() + splitFileList[j].getDownloadedSize();
                            }
                            // The product is computed in long before dividing, so large byte
                            // counts do not lose precision in the percentage.
                            int percentage = (int)((totalDownloadedSize*100)/contentLength);

                          this.downloadProgress.setPercentComplete(this.pkg.getFileName(), percentage);
                            try {
                            	// Delay 3 sec
                                    Thread.sleep(3000); 
                            } catch (InterruptedException e) {
                            }

                    } while (true);
        }

                // Multi-source packages are joined into the single package file after every source
                // has been handled, if none failed. The package MD5 is then stored in the profile,
                // and the source files are deleted.
                if (srcList.length > 1 && this.downloadStatus) {
                	// Assemble split packages into download packages
        			this.downloadProgress.setText(HXEResourceBundle.getMsg("assemble_file"));
        			// Builds the package from the verified source files in their list order.
        			msg = HXEResourceBundle.getMsg("assemble_file_file", pkgFileName);
        			this.execProgress.appendOutput(Util.NEWLINE);
        			this.execProgress.appendOutput(msg + Util.NEWLINE);
        			this.log.print(Log.MSG, msg);

        			// On success the package MD5 is recorded and the sources are deleted. On
        			// failure the sources are kept and downloadStatus is cleared.
        			if (Util.concatFile(srcFileNameList, pkgFileName, true)) {
        	                //Calculate md5sum of package file and store in profile
        	                String pkgFileMD5Sum = Util.getMD5FileCheckSum(this.saveDir + Util.FILE_SEP + this.pkg.getFileName());
        	                this.profile.setProperty(this.saveDir, pkgFileName, pkgFileMD5Sum);

        	                this.downloadProgress.setText(HXEResourceBundle.getMsg("assemble_file_succeed"));
        			                msg = HXEResourceBundle.getMsg("assemble_file_succeed_file", pkgFileName);
        			        				this.log.print(Log.MSG, msg);
        			                this.execProgress.appendOutput(msg + Util.NEWLINE);

        			                // Source files are only removed after a successful join, so a
        			                // failed assembly can be retried from them.
        			                for (int i=0; i<srcFileNameList.length; i++) {
        			                File f = new File(Util.parseFilePath(srcFileNameList[i]));
        			                if(!f.delete())
        			                {
        			                	this.log.print(Log.ERROR, "Failed to delete "+f);
        			                }
        			                }
        			        } else {
        			                this.downloadProgress.setText(HXEResourceBundle.getMsg("assemble_file_fail"));
        			        msg = HXEResourceBundle.getMsg("assemble_file_fail_file", pkgFileName);
        			        				this.log.print(Log.ERROR, msg);
        			                this.execProgress.appendOutput(msg + Util.NEWLINE);
        			                this.downloadStatus = false;
        			        }
                }

        // The final success text is only shown when no source failed and, for several sources,
        // assembly also succeeded.
        if (this.downloadStatus) {
            this.downloadProgress.setText(HXEResourceBundle.getMsg("download_succeed"));
        }

        this.log.print(Log.MSG, "");
        this.execProgress.appendOutput(Util.NEWLINE);
  }



        /**
         * Returns one path per connection. With one connection, the single split name is the
         * source path itself. Otherwise a numeric suffix is appended, for example ".001" for the
         * first split and ".011" for the eleventh.
         */
        private String[] getSplitFileNameList(HXEImageInfo.Source src) {
                String[] splitFileNameList = new String[this.numberConn];

                if (this.numberConn == 1) {
                	splitFileNameList[0] = this.saveDir + Util.FILE_SEP + src.getFileName();
                } else {
                        for (int i=0; i<this.numberConn; i++) {
                                int index = i+1;
                                String fileName = src.getFileName() + ".00" + index;
                                if (index > 10) {
                                        fileName = src.getFileName() + ".0" + index;
                                } else if (index > 100) {
                                        fileName = src.getFileName() + "." + index;
                                }
                                splitFileNameList[i] = this.saveDir + Util.FILE_SEP + fileName;
                        }
                }

                return splitFileNameList;
        }

        /**
         * Reflects every failure recorded by run. The result is only meaningful once run has
         * returned.
         */
        public boolean getDownloadStatus() {
                return this.downloadStatus;
        }

        /**
         * Holds the inclusive byte range, the expected size and the progress of one split file.
         * downloadedSize is written by its worker and read by the monitoring loop, hence volatile.
         */
        class SplitFile {
                String urlString = "";
                String splitFileName = "";
                /**
                 * start can move forward on resume, while splitFileSize keeps the full size of the
                 * range, so the later size check still compares against the whole range.
                 */
                long start = 0;
                long end = 0;
                /**
                 * Counts only the bytes fetched by the current worker. The progress total adds
                 * previousDownloadSize on top of it.
                 */
                volatile long downloadedSize = 0;
                /**
                 * Length of the split file found on disk before the download, or zero if no file
                 * was found or the file was discarded as oversized.
                 */
                long previousDownloadSize = 0;
                long splitFileSize = 0;
                /**
                 * Set by run when the file on disk already has the full size, or by the worker
                 * when the stream reaches its end.
                 */
                boolean isDownloadComplete = false;

                public SplitFile(String url, String name) {
                        this.urlString = url;
                        this.splitFileName = name;
                }

                public SplitFile(String url, String name, long startRange, long endRange, long sizeValue) {
                        this.urlString = url;
                        this.splitFileName = name;
                        this.start = startRange;
                        this.end = endRange;
                        this.splitFileSize = sizeValue;
                }

                public String getURLString() {
                        return this.urlString;
                }

                public String getSplitFileName() {
                        return this.splitFileName;
                }

                public void setStartRange(long startRange) {
                        this.start = startRange;
                }

                public long getStartRange() {
                        return this.start;
                }

                public void setEndRange(long endRange) {
                        this.end = endRange;
                }

                public long getEndRange() {
                        return this.end;
                }

                public void setDownloadedSize(long downloadedBytes) {
                        this.downloadedSize = downloadedBytes;
                }

                public long getDownloadedSize() {
                        return this.downloadedSize;
                }

                public void setPreviousDownloadSize(long previousBytes) {
                        this.previousDownloadSize = previousBytes;
                }

                public long getPreviousDownloadSize() {
                        return this.previousDownloadSize;
                }

                public void setSplitFileSize(long sizeValue) {
                        this.splitFileSize = sizeValue;
                }

                public long getSplitFileSize() {
                        return this.splitFileSize;
                }

                public void setDownloadComplete(boolean complete) {
                        this.isDownloadComplete = complete;
                }

                public boolean isDownloadComplete() {
                        return this.isDownloadComplete;
                }
        }

        /**
         * Fetches one split's byte range over HTTPS and appends it to the split file. It writes
         * downloadedSize and the completion flag on the shared SplitFile and uses the outer
         * downloader's log and execProgress.
         */
        class DownloadWorker extends Thread {

                SplitFile splitFile = null;

                public DownloadWorker(SplitFile sf) {
                        this.splitFile = sf;
                        this.setName("DownloadWorker " + this.splitFile.getSplitFileName());
                }

                @Override
                public void run() {
                        InputStream is = null;
                ReadableByteChannel inc = null;
                FileOutputStream fos = null;
                FileChannel outc = null;
                URL url = null;
                HttpsURLConnection httpsConn = null;

                        boolean isConnected = false;
                        // Up to ten connection attempts are made, with a 3-second pause after each
                        // failed one.
                        int serverConnRetry = 10;
                        String sFileName = this.splitFile.getSplitFileName();
                        int bufSize = 64 * 256; // 16KB
                        ByteBuffer byteBuffer = null;
                        int byteRead = 0;

                        boolean isConnTimeOut = false;
                        String connTimeoutMsg = sFileName + " - " + HXEResourceBundle.getMsg("conn_timeout");
                        String connOK = sFileName + " - " + HXEResourceBundle.getMsg("conn_ok");

                        // Guards against being started for a split that is already complete. run
                        // also skips creating workers for such splits.
                        if (this.splitFile.isDownloadComplete()) {
                                return;
                        }

                        String msg = HXEResourceBundle.getMsg("connect_dw_server");

                        // Try to connect server 10 times at 3 seconds interval.  This is to protect against transient network issues.
                        for (int i=0; i<serverConnRetry; i++) {
                                try {
										// The URL and connection are rebuilt on every attempt, so
										// a failed attempt leaves no half-open connection object
										// to reuse.
										url = new URL(this.splitFile.getURLString());
                                    
										httpsConn = (HttpsURLConnection) url.openConnection();
										httpsConn.setRequestProperty("Referer","https://www.vendor.example/");
                                        // Requests only this split's inclusive range. After a
                                        // resume the start already points past the bytes on disk.
                                        httpsConn.setRequestProperty("Range", "bytes=" + this.splitFile.getStartRange() + "-" + this.splitFile.getEndRange());
                                        
                                        // A connect attempt gives up after 5 seconds. A stalled
                                        // read throws SocketTimeoutException after 30 seconds,
                                        // which is handled in the read loop below.
                                        httpsConn.setConnectTimeout(5000);
                                        httpsConn.setReadTimeout(30000);

                                        // Any exception from connect or from opening the stream
                                        // counts as a failed attempt and leads to the pause before
                                        // the next retry.
                                        httpsConn.connect();
                                        is = httpsConn.getInputStream();
                                        inc = Channels.newChannel(is);

                                        isConnected = true;
                                } catch (Exception e) {
                                        log.print(Log.MSG, msg);
                                        if (execProgress != null) {
                                                execProgress.appendOutput(msg + Util.NEWLINE);
                                        }

                                        try {
                                                Thread.sleep(3000);
                                        } catch (InterruptedException e1) {
                                        }
                                }

                                if (isConnected) {
                                        break;
                                }
                        }

                        // The transfer only begins when both the stream and the channel were
                        // obtained.
                        if (isConnected && inc != null && is != null) {
                                try {
                                        // Opening in append mode places the new bytes after those
                                        // already in a resumed split file.
                                        fos = new FileOutputStream(Util.parseFilePath(sFileName), true);
                                outc = fos.getChannel();
                                // The same 16 KB buffer is reused for every read. Each read only
                                // fills the space left after earlier unwritten bytes.
                                byteBuffer = ByteBuffer.allocateDirect(bufSize);

                                while (true) {
                                        // A read timeout does not end the worker. It sets
                                        // isConnTimeOut and reads again. The next successful read
                                        // logs that the connection recovered. Any other read error
                                        // ends the worker with its split file incomplete.
                                        try {
                                        	byteRead = inc.read(byteBuffer);
                                                if (isConnTimeOut) {
                                                   isConnTimeOut = false;
                                                   log.print(Log.MSG, connOK);
                                           if (execProgress != null) {
                                                        execProgress.appendOutput(connOK + Util.NEWLINE);
                                           }
                                                }
                                        } catch (SocketTimeoutException e) {
                                        	// A flip followed by a compact leaves any bytes not
                                        	// yet written at the front of the buffer, ready for
                                        	// the next read.
                                        	byteBuffer.flip();
                                                byteBuffer.compact();
                                                isConnTimeOut = true;
                                                log.print(Log.MSG, connTimeoutMsg);
                            if (execProgress != null) {
                                                execProgress.appendOutput(connTimeoutMsg + Util.NEWLINE);
                            }
                                                continue;
                                        }

                                        if (byteRead != -1) {
                                                // Updates the volatile counter that the monitoring
                                                // loop reads for the percentage.
                                                splitFile.setDownloadedSize(splitFile.getDownloadedSize() + byteRead);
                                                
                                                // A channel write may not take all the bytes.
                                                // compact keeps the remainder at the front of the
                                                // buffer for the next pass.
                                                byteBuffer.flip();
                                                outc.write(byteBuffer);
                                                byteBuffer.compact();
                                        } else {
                                                // End of stream. The streams are closed and set to
                                                // null so the finally block does not close them a
                                                // second time.
                                                inc.close();
                                                inc = null;
                                                is.close();
                                                is = null;

                                                outc.close();
                                                outc = null;
                                                fos.flush();
                                                fos.close();
                                                fos = null;

                                                File f = new File(Util.parseFilePath(sFileName));
                                                long splitFileSize = f.length();
                                                log.print(Log.DEBUG, "Downloaded " + sFileName + "=" + String.valueOf(splitFileSize));

                                                // Completion is marked on end of stream without
                                                // checking the length. run compares file sizes after
                                                // all workers have ended.
                                                splitFile.setDownloadComplete(true);
                                                break;
                                        }
                                }

                                } catch (FileNotFoundException fnfe) {
                                        // Any of these errors ends the worker with its split file
                                        // incomplete. run then reports the size mismatch and keeps
                                        // the partial file for a later resume.
                                        msg = HXEResourceBundle.getMsg("cannot_write_file", sFileName);
                                        log.print(Log.ERROR, msg);

                        if (execProgress != null) {
                                                execProgress.appendOutput(msg + Util.NEWLINE);
                                        }
                                } catch (SecurityException se) {
                                        msg = HXEResourceBundle.getMsg("no_perm_write_file", sFileName);
                                        log.print(Log.ERROR, msg);
                        if (execProgress != null) {
                                                execProgress.appendOutput(msg + Util.NEWLINE);
                                        }
                                } catch (IOException ioe) {
                                        log.printException(ioe);
                        } catch (Throwable t) {
                                        log.printException(t);
                        } finally {
                                        // Closes whatever is still open after an error. Each close
                                        // is guarded separately so one failure does not prevent
                                        // the others.
                                        try {
                                                if (inc != null) {
                                                        inc.close();
                                                }
                                        } catch (Exception e) {
                                        }
                                        try {
                                                if (is != null) {
                                                        is.close();
                                                }
                                        } catch (Exception e) {
                                        }
                                        try {
                                                if (outc != null) {
                                                        outc.close();
                                                }
                                        } catch (Exception e) {
                                        }
                                        try {
                                                if (fos != null) {
                                                        fos.flush();
                                                        fos.close();
                                                        fos = null;
                                                }
                                        } catch (IOException ioe) {
                                        }
                        }
                                } else {
                                        // All attempts failed. Nothing has been written, and run
                                        // later detects the undersized split.
                                        msg = HXEResourceBundle.getMsg("cannot_connect_dw_server");
                                        log.print(Log.ERROR, msg);

                                        if (execProgress != null) {
                                                execProgress.appendOutput(msg + Util.NEWLINE);
                                        }
                                        try {
                                                if (inc != null) {
                                                        inc.close();
                                                }
                                        } catch (Exception e) {
                                        }
                                        try {
                                                if (is != null) {
                                                        is.close();
                                                }
                                        } catch (Exception e) {
                                        }
                                }
        }
        }

        /**
         * Byte units used for the connection-count thresholds in the constructor.
         */
        final long KB = 1024;
        final long MB = 1024 * KB;

        HXEImageInfo.Pkg pkg = null;
    /**
     * Replaced by the constructor's argument, and possibly reduced there for small packages.
     */
    int numberConn = HXEDownloadManager.DEFAULT_NUMBER_CONN;
        String saveDir = "";
        DownloadProgressInterface downloadProgress = null;
        ExecProcessInterface execProgress = null;
        Profile profile = null;
        Log log = null;

        long pkgDownloadedSize = 0;
        /**
         * Starts true and is only ever cleared by failures during run.
         */
        boolean downloadStatus = true;
}
