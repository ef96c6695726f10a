/*
 * Reads AUTH_TOKEN from a Keys.properties resource next to this class and caches one loader
 * through getInstance. The constructor does the read, so each loader's token is fixed once the
 * loader is built.
 */
package com.obrodor.lifelineEDU.util;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class KeyLoader {

    private String authToken = null;

    private static KeyLoader instance = null;
    public KeyLoader() {
        try (InputStream keys = this.getClass().getResourceAsStream("Keys.properties")) {
            Properties properties = new Properties();
            properties.load(keys);
            authToken = properties.getProperty("AUTH_TOKEN");
        } catch(Exception e) {
            // A missing resource or a read error is only logged, which leaves authToken null for
            // callers.
            Log.e("KeyLoader","Unable to read key file.");
        }
    }

    public static KeyLoader getInstance() {
        if(instance == null) {
            instance = new KeyLoader();
        }
        return instance;
    }

    public String getAuthToken() {
        return authToken;
    }
}
