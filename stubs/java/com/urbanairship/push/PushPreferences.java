/*
 * Stand-in for the push SDK's PushPreferences, whose old API no package registry serves. The
 * push id, sound, vibrate, quiet time and tags are kept in the device's shared preferences.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class PushPreferences {
    private static final String FILE = "com.urbanairship.push";

    private final SharedPreferences store;

    PushPreferences(Context context) {
        store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public synchronized String getPushId() {
        String id = store.getString("push_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("push_id", id).commit();
        }
        return id;
    }

    public boolean isSoundEnabled() {
        return store.getBoolean("sound", true);
    }

    public void setSoundEnabled(boolean enabled) {
        store.edit().putBoolean("sound", enabled).commit();
    }

    public boolean isVibrateEnabled() {
        return store.getBoolean("vibrate", true);
    }

    public void setVibrateEnabled(boolean enabled) {
        store.edit().putBoolean("vibrate", enabled).commit();
    }

    public boolean isQuietTimeEnabled() {
        return store.getBoolean("quiet_time", false);
    }

    public void setQuietTimeEnabled(boolean enabled) {
        store.edit().putBoolean("quiet_time", enabled).commit();
    }

    /** The stored quiet time as start and end, or null when none is stored. */
    public Date[] getQuietTimeInterval() {
        if (!store.contains("quiet_from")) {
            return null;
        }
        return new Date[] { new Date(store.getLong("quiet_from", 0)), new Date(store.getLong("quiet_to", 0)) };
    }

    public void setQuietTimeInterval(Date from, Date to) {
        store.edit().putLong("quiet_from", from.getTime()).putLong("quiet_to", to.getTime()).commit();
    }

    void setTags(Set<String> tags) {
        store.edit().putStringSet("tags", tags).commit();
    }
}
