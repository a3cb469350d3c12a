/*
 * Pairs one save directory, fixed at construction, with a Properties set of case-sensitive keys;
 * Profile serializes lists of these records.
 */
package com.sap.hxe.dm;

import java.io.Serializable;
import java.util.Properties;

/**
 * 
 * <p>
 * In Properties file, the keys are case-sensitive.
 * </p>
 *
 */
public class ProfileData implements Serializable {
    public ProfileData( String saveDir ) {
        key = saveDir;
    }

    public String getSaveDir() {
        return key;
    }

    public void setProperty( String name, String value ) {
        if ( name != null ) {
            prop.setProperty( name, value );
        }
    }

    /**
     * A null name or an absent key gives null.
     */
    public String getProperty( String name ) {
        if ( name != null ) {
            return prop.getProperty( name, null );
        }
        return null;
    }

    public Properties getProperties() {
        return prop;
    }

    String key         = null;
    Properties prop    = new Properties();
    /**
     * Changing this value makes previously saved profile files fail to deserialize, which
     * Profile.load treats as a failure.
     */
    static final long serialVersionUID = 42L;
    public static final String PROXY_HOST = "proxy_host";
    public static final String PROXY_PORT = "proxy_port";
}
