/*
 * Wraps Firebase Analytics and Remote Config in one lazily created instance behind static entry
 * points, each forwarding to a private instance method. LLFirebaseInit has to run first: it stores
 * the analytics and remote config objects, installs default values and starts an asynchronous
 * fetch whose outcome reaches the caller's callback as an enum ordinal. Until then, event logging
 * and user properties do nothing, and remote config getters return zero, empty or false. Consent
 * and instance-id fetching call FirebaseAnalytics.getInstance themselves, so they work before
 * initialization; a failed instance-id fetch is retried every ten seconds.
 */
package com.beldavel.LLFirebaseManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LLFirebaseManager{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = LLFirebaseManager.class.getSimpleName();

    /**
     * Delay in milliseconds before a failed instance-id fetch is tried again (10000 ms is 10
     * seconds).
     */
    private static final int MILLIS_TO_NEXT_TRY_FETCH_ID = 10000;

    /**
     * Callbacks get ordinal(), not the enum, so receivers see NoFetchYet=0, Success=1, Failure=2,
     * Throttled=3; reordering or inserting constants changes those integers.
     */
    enum LLRemoteConfigFetchStatus
    {
        NoFetchYet,
        Success,
        Failure,
        Throttled
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Stays null until initialize runs; every event and user property method checks it and
     * silently skips when null.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private boolean userConsent;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static class Singleton
    {
        /**
         * Holder idiom: the JVM initializes this nested class on first use of getInstance, once,
         * so the instance is not built before it is needed.
         */
        private static final LLFirebaseManager instance = new LLFirebaseManager();
        private static LLFirebaseManager getInstance()
        {
            return instance;
        }
    }

    private static LLFirebaseManager getInstance()
    {
        return Singleton.getInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private LLFirebaseManager()
    {
        LLCustomDebug.logDebug(TAG, "Create LLFirebaseManager");
    }

    /**
     * Calling this again replaces both fields, reapplies settings and defaults, and starts another
     * fetch, so the callback can fire once per call.
     */
    private void initialize(long cacheExpiration, boolean isDebug, final ILLLibSetCallback configDidFetchCallback, int defaultValuesCount, String[] paramKeys, String[] paramValues)
    {
        LLCustomDebug.logDebug(TAG, "Initialize with debug: " + isDebug + ", token: " + FirebaseInstanceId.getInstance().getToken());

        // Get an instance of Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentActivity());

        // Get an instance of Firebase Remote Config
        firebaseRemoteConfig =  FirebaseRemoteConfig.getInstance();

        // Developer mode follows the debug flag, and a debug build also fetches with a cache
        // expiration of 0, bypassing the cached values.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(isDebug)
                .build();

        firebaseRemoteConfig.setConfigSettings(remoteConfigSettings);

        // Create a map for remote config default values and set it in remote config
        Map<String, Object> defaultParams = new HashMap<>();
        // Defaults are set only when the count is positive and both arrays are non-null; each
        // array must then hold at least defaultValuesCount entries or the loop throws
        // ArrayIndexOutOfBoundsException.
        if (defaultValuesCount > 0 && paramKeys != null && paramValues != null)
        {
            for (int i = 0; i < defaultValuesCount; i++) {
                // Values are stored as strings, and a repeated key keeps its last value: keys
                // {"a","a"} with values {"1","2"} give a -> "2".
                defaultParams.put(paramKeys[i], paramValues[i]);
            }
            firebaseRemoteConfig.setDefaults(defaultParams);
        }

        // Fetch remote config data (0 is no cache)
        final long fetchCacheExpiration = isDebug ? 0 : cacheExpiration;
        // The raw callback is wrapped here; the listeners below report through the wrapper,
        // passing an int status.
        final BeldaVelCallbackProxy configDidFetch = new BeldaVelCallbackProxy(configDidFetchCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // Listeners registered with an Activity are removed when that activity stops, so a fetch
        // finishing after that reports nothing to the callback.
        firebaseRemoteConfig.fetch(fetchCacheExpiration).addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // An unsuccessful completion is not reported here; the failure listener on the
                // same task sends the status, so each fetch produces one callback.
                if (task.isSuccessful())
                {
                    LLCustomDebug.logDebug(TAG, "Remote config fetching successful");

                    // Once the config is successfully fetched it must be activated before newly fetched
                    // values are returned.
                    firebaseRemoteConfig.activateFetched();

                    // Sent only after activateFetched, so getters called from the callback already
                    // see the new values; the receiver gets 1.
                    configDidFetch.OnCallback(LLRemoteConfigFetchStatus.Success.ordinal());
                }
            }
        }).addOnFailureListener(getCurrentActivity(), new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                LLCustomDebug.logDebug(TAG, "Remote config fetching failed : " + e);
                // Throttling (too many fetches in a short time) reports 3; any other exception
                // reports 2.
                configDidFetch.OnCallback((e instanceof FirebaseRemoteConfigFetchThrottledException
                        ? LLRemoteConfigFetchStatus.Throttled : LLRemoteConfigFetchStatus.Failure).ordinal());
            }
        });
    }

    /**
     * A null callback skips the fetch entirely; otherwise it repeats until a successful task, with
     * no retry limit, and each attempt makes a new Handler and proxy.
     */
    private void fetchInstanceId(final ILLLibSetCallback instanceIdDidFetchCallback)
    {
        if (instanceIdDidFetchCallback != null)
        {
            LLCustomDebug.logDebug(TAG, "Try fetch InstanceId");

            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, or the constructor throws.
            final Handler handler = new Handler();
            final BeldaVelCallbackProxy instanceIdDidFetch = new BeldaVelCallbackProxy(instanceIdDidFetchCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

            FirebaseAnalytics.getInstance(getCurrentActivity()).getAppInstanceId().addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<String>()
            {
                @Override
                public void onComplete(@NonNull Task<String> task)
                {
                    if (task.isSuccessful())
                    {
                        LLCustomDebug.logDebug(TAG, "InstanceId did fetched: " + task.getResult());

                        String id = task.getResult();
                        // A successful task with a null result is reported as an empty string, so
                        // the callback never gets null.
                        instanceIdDidFetch.OnCallback(id != null? id : "");
                    }
                    else
                    {
                        // Retry later until an id is available
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The retry goes through the handler, not a direct call, so
                                // repeated failures do not deepen the stack.
                                fetchInstanceId(instanceIdDidFetchCallback);
                            }
                        }, MILLIS_TO_NEXT_TRY_FETCH_ID);
                    }
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Event Sender
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void logPurchase(String productId, double revenue, String currency)
    {
        // Sends a fixed "ecommerce_purchase" event with the amount as VALUE, the CURRENCY string,
        // and the product id under the custom key "ProductId".
        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString("ProductId", productId);

            firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
        }
    }

    private void logEvent(String name)
    {
        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    private void logEvent(String name, int value)
    {
        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            // The integer is always sent under the parameter name "value".
            bundle.putInt("value", value);
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    /**
     * Expects a flat JSON object whose values all become string parameters; on invalid JSON it
     * logs and sends no event at all.
     */
    private void logEventParams(String name, String jsonValues)
    {
        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();

            HashMap<String,String> values;
            try
            {
                values = jsonToMap(jsonValues);
            }
            catch (JSONException e)
            {
                LLCustomDebug.logDebug(TAG, "logEventParams: Error on json reading for : " + name);
                return;
            }

            // For example {"level":3,"mode":"hard"} yields parameters level="3" and mode="hard",
            // since jsonToMap stores every value as a string.
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            LLCustomDebug.logDebug(TAG, "logEvent: " + name);

            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    /**
     * Iterates the top-level keys only; getString turns numbers and booleans into their text form,
     * and a nested object or array becomes its JSON text.
     */
    private static HashMap<String, String> jsonToMap(String json) throws JSONException
    {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jObject = new JSONObject(json);
        Iterator<String> keys = jObject.keys();

        while( keys.hasNext() )
        {
            String key = keys.next();
            String value = jObject.getString(key);
            map.put(key, value);
        }

        return map;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Remote Config
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private double getRemoteConfigDouble(String key)
    {
        // Returned unchanged when initialize has not run, so int and float callers get 0.
        double value = 0.0;

        if (firebaseRemoteConfig != null)
        {
            value = firebaseRemoteConfig.getDouble(key);
            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key: " + key + ", value: " + value);
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }

        return value;
    }


    private String getRemoteConfigString(String key)
    {
        // Empty string is the result before initialization.
        String value = "";

        if (firebaseRemoteConfig != null)
        {
            value = firebaseRemoteConfig.getString(key);
            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key: " + key + ", value: " + value);
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }

        return value;
    }

    private boolean getRemoteConfigBool(String key)
    {
        // False is the result before initialization.
        boolean value = false;

        if (firebaseRemoteConfig != null)
        {
            value = firebaseRemoteConfig.getBoolean(key);
            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key : " + key + ", value: " + value);
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }

        return value;
    }

    private byte[] getRemoteConfigByteArray(String key)
    {
        // An empty array, not null, is the result before initialization.
        byte[] bytes = {};

        if (firebaseRemoteConfig != null)
        {
            bytes = firebaseRemoteConfig.getByteArray(key);
            LLCustomDebug.logDebug(TAG, "Get RemoteConfig byte[] with key: " + key);
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }

        return bytes;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // User Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void setUserProperty(String propertyName, String propertyValue)
    {
        // Ignored before initialize, unlike setConsent, which needs no initialization.
        if (firebaseAnalytics != null)
        {
            firebaseAnalytics.setUserProperty(propertyName, propertyValue);
        }
    }

    private void setConsent(boolean consent)
    {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        // Turns analytics collection on or off right away, even before initialize has created the
        // stored analytics field.
        FirebaseAnalytics.getInstance(getCurrentActivity()).setAnalyticsCollectionEnabled(consent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Activity getCurrentActivity()
    {
        // Supplies the context for the analytics instances and the activity that scopes every task
        // listener in this class.
        return LLActivity.getSelfInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Getter/Setter
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static void LLFirebaseInit(long cacheExpiration, boolean isDebug,
                                      ILLLibSetCallback configDidFetchCallback,
                                      int defaultValuesCount, String[] paramKeys, String[] paramValues)
    {
        // Must be called before the event, user property and remote config methods have any
        // effect.
        getInstance().initialize(cacheExpiration, isDebug, configDidFetchCallback, defaultValuesCount, paramKeys, paramValues);
    }

    public static void LLFirebaseSetUserConsent(boolean consent)
    {
        getInstance().setConsent(consent);
    }

    public static void LLFirebaseSetUserProperty(String propertyName, String propertyValue)
    {
        getInstance().setUserProperty(propertyName, propertyValue);
    }
    public static void LLFirebaseFetchInstanceId(ILLLibSetCallback instanceIdDidFetchCallback)
    {
        // The callback receives the app instance id as a String, or an empty string when the
        // result was null.
        getInstance().fetchInstanceId(instanceIdDidFetchCallback);
    }

    public static void LLFirebaseLogPurchase(String productId, double revenue, String currency)
    {
        getInstance().logPurchase(productId, revenue, currency);
    }

    public static void LLFirebaseLogEvent(String name)
    {
        getInstance().logEvent(name);
    }

    public static void LLFirebaseLogEventInt(String name, int value)
    {
        getInstance().logEvent(name, value);
    }

    public static void LLFirebaseLogEventParams(String name, String values)
    {
        getInstance().logEventParams(name, values);
    }

    public static int LLFirebaseGetRemoteConfigInt(String key)
    {
        // The double narrows toward zero: 2.9 gives 2 and -2.9 gives -2; values outside int range
        // become Integer.MAX_VALUE or MIN_VALUE.
        return (int) getInstance().getRemoteConfigDouble(key);
    }

    public static float LLFirebaseGetRemoteConfigFloat(String key)
    {
        // Narrowing to float can lose precision for values with many significant digits.
        return (float) getInstance().getRemoteConfigDouble(key);
    }

    public static byte[] LLFirebaseFetchRemoteByteArray(String key)
    {
        // Returns an empty array before initialization.
        return getInstance().getRemoteConfigByteArray(key);
    }

    public static boolean LLFirebaseFetchRemoteConfigBool(String key)
    {
        // Returns false before initialization.
        return getInstance().getRemoteConfigBool(key);
    }

    public static String LLFirebaseFetchRemoteConfigString(String key)
    {
        // Returns an empty string before initialization.
        return getInstance().getRemoteConfigString(key);
    }
}
