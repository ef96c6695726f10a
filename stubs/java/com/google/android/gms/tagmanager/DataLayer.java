// Stand-in for Google Tag Manager's DataLayer: keeps every pushed event (its values plus the
// event name under "event") in order, for nothing here sends them on.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataLayer {
    public static final String EVENT_KEY = "event";

    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    DataLayer() {
    }

    /** A map from alternating keys and values. */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // An odd last argument is dropped and keys become strings here; Tag Manager throws for
        // either.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> event = new HashMap<String, Object>(update);
        event.put(EVENT_KEY, eventName);
        events.add(event);
    }

    public synchronized List<Map<String, Object>> getPushedEvents() {
        return Collections.unmodifiableList(new ArrayList<Map<String, Object>>(events));
    }
}
