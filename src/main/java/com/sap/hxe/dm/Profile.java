/*
 * Keeps a list of ProfileData entries, each a save directory with its own properties, and stores
 * the whole list with Java serialization in a file under the user's home directory. The list field
 * stays null until load() runs, and load() leaves it non-null on every path, so load() must come
 * before the other methods. Entries are found by save directory, and setProperty appends a new
 * entry when none matches. save() writes the list back as the single ArrayList object that load()
 * expects.
 */
package com.sap.hxe.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class Profile {
    /**
     * Only builds the path from the user.home system property, the separator and fileName; no file
     * is touched until load() or save().
     */
    public Profile( Log logger, String fileName ) {
        log               = logger;
        profileFile       = System.getProperty("user.home") + Util.FILE_SEP + fileName;
    }

    public boolean load() {
        FileInputStream fis  = null;
        ObjectInputStream ois = null;
        try {
        	File f = new File(Util.parseFilePath(profileFile));
        	// A missing path, or one naming a directory, is not an error: the list starts empty
        	// and load() still returns true.
        	if (f.isFile()) {
                log.print( Log.MSG, "Load previous download session data from " + profileFile );
                fis      = new FileInputStream(Util.parseFilePath(profileFile));
                ois      = new ObjectInputStream(fis);
                Object obj = ois.readObject();
                // Any other serialized type is dropped in favour of an empty list, and load()
                // still reports success.
                if ( obj instanceof ArrayList ) {
                    profileDataList = ( ArrayList< ProfileData > )obj;
                }
                else {
                    log.print( Log.DEBUG, profileFile + " has invalid data." );
                    profileDataList     = new ArrayList< ProfileData >();
                }
            } else
                profileDataList     = new ArrayList< ProfileData >();
            // On success the streams are closed and nulled here so the finally block does not
            // close them a second time.
            if ( ois != null ) ois.close(); ois = null;
            if ( fis != null ) fis.close(); fis = null;
        } catch (Exception e) {
            // Any failure, including I/O, an unknown class or a corrupt stream, resets the list to
            // empty and returns false, so the list is usable either way.
            e.printStackTrace();
            profileDataList     = new ArrayList< ProfileData >();
            return false;
        } finally {
            if ( ois != null ) Util.safeClose(ois);
            if ( fis != null ) Util.safeClose(fis);
        }
        return true;
    }

    public boolean save() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            log.print( Log.MSG, "Save download session data to " + profileFile );
            fos = new FileOutputStream(Util.parseFilePath(profileFile));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(profileDataList);
            oos.close();
            oos = null;
            fos.close();
            fos = null;
            // Owner read/write only (octal 0600)
            Util.setFileAttribute(profileFile, 0600, -1L);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
            try {if (oos != null) oos.close();}catch(Exception e){}
            try {if (fos != null) fos.close();}catch(Exception e){}
            return false;
        }
        return true;
    }

    public void printProfile() {
        int size = profileDataList.size();
        for ( int i = 0; i < size; i++ ) {
            ProfileData pd = profileDataList.get(i);
            System.out.println("saveDir=" + pd.getSaveDir());
            Properties p = pd.getProperties();
            p.list( System.out );
        }
    }

    /**
     * Scans from the end, where setProperty appends new entries, and returns the first non-empty
     * directory; for dirs "", "/data", "" it skips index 2 and returns "/data", while an empty
     * list or all-empty dirs give null.
     */
    public String getLastSaveDir() {
        int size = profileDataList.size();
        if ( size > 0 ) {
            for ( int i = size-1; i >= 0; i-- ) {
                String dir = profileDataList.get(i).getSaveDir();
                if ( dir.length() > 0 ) {
                    log.print( Log.MSG, "Previous session save dir=\"" + dir + '"' );
                    return dir;
                }
            }
        }
        return null;
    }

    /**
     * Every matching entry is updated, not only the first; a null name only makes sure an entry
     * for saveDir exists.
     */
    public void setProperty( String saveDir, String name, String value ) {
        boolean status = false;
        for ( int i = 0; i < profileDataList.size(); i++ ) {
            ProfileData pd = profileDataList.get(i);
            String pdSaveDir = pd.getSaveDir();
            // UNIX compares save dirs case-sensitively and WINDOWS ignores case; on any other
            // platform nothing matches and a new entry is always added.
            if ( ( Util.isOSPlatform( Util.UNIX ) && pdSaveDir.equals(saveDir) ) ||
                 ( Util.isOSPlatform( Util.WINDOWS ) && pdSaveDir.equalsIgnoreCase(saveDir) ) ) {
                if ( name != null ) {
                    log.print( Log.MSG, saveDir + " - Set property " + name + "=\"" + value + '"' );
                    pd.setProperty(name, value);
                }
                status = true;
            }
        }
        if ( !status ) {
            log.print( Log.MSG, "Create new profile for \"" + saveDir + '"' );
            ProfileData pd = new ProfileData(saveDir);
            if ( name != null ) {
                log.print( Log.MSG, saveDir + " - Set property " + name + "=\"" + value + '"' );
                pd.setProperty(name, value);
            }
            profileDataList.add(pd);
        }
    }

    /**
     * Returns from the first matching entry even when it lacks the property, so a later entry with
     * the same directory is never consulted.
     */
    public String getProperty( String saveDir, String name ) {
        for ( int i = 0; i < profileDataList.size(); i++ ) {
            ProfileData pd = profileDataList.get(i);
            String pdSaveDir = pd.getSaveDir();
            if ( ( Util.isOSPlatform( Util.UNIX ) && pdSaveDir.equals(saveDir) ) ||
                 ( Util.isOSPlatform( Util.WINDOWS ) && pdSaveDir.equalsIgnoreCase(saveDir) ) ) {
                String value = pd.getProperty(name);
                log.print( Log.MSG, saveDir + " - Found property " + name + "=\"" + value + '"' );
                return value;
            }
        }
        log.print( Log.MSG, saveDir + " - No property \"" + name + '"' );
        return null;
    }

    Log log                              = null;
    String profileFile                   = "";
    ArrayList< ProfileData > profileDataList = null;
}
