// Stand-in for the Localytics analytics SDK: keeps sessions, tagged events and screens, the
// customer id, profile attributes and custom dimensions in memory, for nothing here sends them on.
package com.localytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    /** One tagged event: its name and attributes (empty when none were given). */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static final List<String> screens = new ArrayList<String>();
    private static final Map<String, String> profileAttributes = new HashMap<String, String>();
    private static final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
    private static String customerId;
    private static int sessionCount;
    private static int uploadCount;

    private Localytics() {
    }

    public static synchronized void openSession() {
        sessionCount++;
    }

    public static synchronized void upload() {
        // Only counted here; Localytics would send the stored data to its servers.
        uploadCount++;
    }

    public static void tagEvent(String name) {
        tagEvent(name, null);
    }

    public static synchronized void tagEvent(String name, Map<String, String> attributes) {
        Map<String, String> copy = new HashMap<String, String>();
        if (attributes != null) {
            copy.putAll(attributes);
        }
        events.add(new Event(name, Collections.unmodifiableMap(copy)));
    }

    public static synchronized void tagScreen(String screen) {
        screens.add(screen);
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }

    public static synchronized void setProfileAttribute(String name, String value) {
        profileAttributes.put(name, value);
    }

    public static synchronized void setCustomDimension(int dimension, String value) {
        customDimensions.put(dimension, value);
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized List<String> getScreens() {
        return new ArrayList<String>(screens);
    }

    public static synchronized String getCustomerId() {
        return customerId;
    }

    public static synchronized Map<String, String> getProfileAttributes() {
        return new HashMap<String, String>(profileAttributes);
    }

    public static synchronized String getCustomDimension(int dimension) {
        return customDimensions.get(dimension);
    }

    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    public static synchronized int getUploadCount() {
        return uploadCount;
    }
}
