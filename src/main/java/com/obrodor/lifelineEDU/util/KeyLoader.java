package com.obrodor.lifelineEDU.util;

import android.util.Log;

import java.util.Properties;

/**
 * Reads the auth token once from a properties resource beside this class.
 */
public class KeyLoader {

    private String authToken = null;

    private static KeyLoader instance = null;
    public KeyLoader() {
        try {
            Properties properties = new Properties();
            properties.load(this.getClass().getResourceAsStream("Keys.properties"));
            authToken = properties.getProperty("AUTH_TOKEN");
        } catch(Exception e) {
            Log.e("KeyLoader","Unable to read key file.");
        }
    }

    public static KeyLoader getInstance() {
        // Builds on first use; later calls reuse the same instance.
        if(instance == null) {
            instance = new KeyLoader();
        }
        return instance;
    }

    public String getAuthToken() {
        return authToken;
    }
}
