/*
 * Stand-in for the push SDK's PushManager, whose old API no package registry serves. It keeps
 * the device's push preferences and tags on the device; no push service is contacted.
 */
package com.urbanairship.push;

import android.app.ActivityThread;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static PushManager instance;

    private final PushPreferences preferences;

    private PushManager(Context context) {
        preferences = new PushPreferences(context);
    }

    public static synchronized PushManager shared() {
        if (instance == null) {
            instance = new PushManager(ActivityThread.currentApplication());
        }
        return instance;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    public void setTags(Set<String> tags) {
        preferences.setTags(new HashSet<String>(tags));
    }
}
