// Stand-in for Firebase Remote Config (not served): keeps defaults, fetched and activated values
// as strings and converts them in its getters; activated values stand before defaults. What a
// fetch brings is the server's side, which a run may set with setServerValues (null: it fails).
// Outside developer mode the server takes five fetches an hour and throttles the rest.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FirebaseRemoteConfig {
    private static final long HOUR_MILLIS = 60 * 60 * 1000;
    private static FirebaseRemoteConfig instance;
    private static volatile Map<String, String> serverValues;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;
    private final List<Long> serverFetchMillis = new ArrayList<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The server side: the values a fetch brings from now on, or null while fetches fail. */
    public static void setServerValues(Map<String, String> values) {
        serverValues = values == null ? null : new HashMap<>(values);
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** Asks the server unless the last good fetch is younger than cacheExpirationSeconds. */
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                if (lastFetchMillis >= 0 && now - lastFetchMillis < cacheExpirationSeconds * 1000) {
                    source.setResult(null);
                } else if (serverValues == null) {
                    source.setException(new IllegalStateException("Remote config server unreachable"));
                } else if (throttled(now)) {
                    source.setException(new FirebaseRemoteConfigFetchThrottledException(serverFetchMillis.get(0) + HOUR_MILLIS));
                } else {
                    fetched = new HashMap<>(serverValues);
                    lastFetchMillis = now;
                    serverFetchMillis.add(now);
                    source.setResult(null);
                }
            }
        });
        return source.getTask();
    }

    private boolean throttled(long now) {
        while (!serverFetchMillis.isEmpty() && now - serverFetchMillis.get(0) >= HOUR_MILLIS) {
            serverFetchMillis.remove(0);
        }
        // Until setConfigSettings is called, settings is null here and this line throws; Firebase
        // starts with default settings, developer mode off.
        return serverFetchMillis.size() >= 5 && !settings.isDeveloperModeEnabled();
    }

    /** Makes the fetched values current; false when nothing new was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public double getDouble(String key) {
        return get(key, Double::valueOf, 0.0);
    }

    public boolean getBoolean(String key) {
        return get(key, v -> {
            if (v.trim().matches("(?i)1|true|t|yes|y|on")) return true;
            if (v.trim().matches("(?i)0|false|f|no|n|off|")) return false;
            throw new IllegalArgumentException(v);
        }, false);
    }

    public String getString(String key) {
        return get(key, v -> v, "");
    }

    public byte[] getByteArray(String key) {
        return get(key, v -> v.getBytes(StandardCharsets.UTF_8), new byte[0]);
    }

    /** The active value, else the default, converted; a value that doesn't convert is passed over. */
    private synchronized <T> T get(String key, Function<String, T> convert, T none) {
        for (Map<String, String> values : Arrays.asList(active, defaults)) {
            String v = values.get(key);
            if (v != null) {
                try {
                    return convert.apply(v);
                } catch (IllegalArgumentException e) {
                    // not of this type: try the next source
                }
            }
        }
        return none;
    }
}
