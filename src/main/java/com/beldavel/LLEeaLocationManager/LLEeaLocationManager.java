/*
 * Works out whether the device's request location counts as in the EEA or unknown, using the
 * consent library's info update, and passes that flag to queued callbacks. Each request queues its
 * callback, resets the shared flags to their default and then starts two events: a delayed timeout
 * and the consent update's success or failure. Whichever fires first drains the queue, so the
 * later one finds it empty unless another request has queued since. The static getters read the
 * same flags on the single instance.
 */
package com.beldavel.LLEeaLocationManager;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.LinkedList;
import java.util.Queue;

public class LLEeaLocationManager {
    private static final String TAG = LLEeaLocationManager.class.getSimpleName();

    /**
     * Set to true at each request, so an answer given before any update arrives treats the
     * location as in the EEA or unknown.
     */
    private boolean isLocationInEeaOrUnknown;
    private boolean isConsentInfoUpdated;

    /**
     * Callbacks of every request still waiting; a drain gives all of them the same flag, so
     * overlapping requests are answered together.
     */
    private Queue<BeldaVelCallbackProxy> receiveCallbacks;

    private LLEeaLocationManager() {
        LLCustomDebug.logDebug(TAG, "Create LLEeaLocationManager");
        receiveCallbacks = new LinkedList<>();
    }

    private static LLEeaLocationManager getInstance() {
        return LLEeaLocationManager.Singleton.getInstance();
    }

    private void requestLocation(String publisherId, float maxSecondsBeforeResponse, ILLLibSetCallback callback) {
        LLCustomDebug.logDebug(TAG, "Location request start");
        BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        receiveCallbacks.add(tempCallback);
        // Reset per request: until an update succeeds, the answer stays true and the received
        // getter reports false.
        isLocationInEeaOrUnknown = true;
        isConsentInfoUpdated = false;
        // Timeout path: seconds become whole milliseconds by truncation, e.g. 2.5 s gives 2500 ms
        // and 0.0015 s gives 1 ms. When it fires it delivers whatever flag is set at that moment,
        // which is true if no update has come.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeCallbacks();
            }
        }, (int)(maxSecondsBeforeResponse * 1000) /*timedelay*/);
        final ConsentInformation consentInformation = ConsentInformation.getInstance(getCurrentActivity());
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                isConsentInfoUpdated = true;
                // This success path is the only place the flag can become false.
                isLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                LLCustomDebug.logDebug(TAG, "Location in EEA or unknown is " + isLocationInEeaOrUnknown);
                invokeCallbacks();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Failure keeps the defaults, so waiting callbacks receive true.
                isConsentInfoUpdated = false;
                isLocationInEeaOrUnknown = true;
                LLCustomDebug.logDebug(TAG, "Update location failed: " + errorDescription);
                invokeCallbacks();
            }
        });
    }

    private boolean isLocationInEeaOrUnknown() {
        Log.d(TAG, "isLocationInEeaOrUnknown isConsentInfoUpdated : " + isConsentInfoUpdated());
        // Falls back to true whenever no successful update is recorded, whatever the stored flag
        // holds.
        return isConsentInfoUpdated() ? isLocationInEeaOrUnknown : true;
    }

    private boolean isConsentInfoUpdated() {
        return isConsentInfoUpdated;
    }

    /**
     * Synchronized so the timeout and the update listener run one after the other. Each callback
     * is removed as it runs, so it fires at most once.
     */
    private synchronized void invokeCallbacks() {
        while(!receiveCallbacks.isEmpty()) {
            receiveCallbacks.poll().OnCallback(isLocationInEeaOrUnknown);
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * Holder class: the instance is built when this class is first used, on the first getInstance
     * call.
     */
    private static class Singleton {
        private final static LLEeaLocationManager instance = new LLEeaLocationManager();

        private static LLEeaLocationManager getInstance() {
            return instance;
        }
    }

    public static void LLEEALocationManagerRequestLocation(String publisherId, float maxSecondsBeforeResponse, ILLLibSetCallback receiveCallback) {
        LLEeaLocationManager.getInstance().requestLocation(publisherId, maxSecondsBeforeResponse, receiveCallback);
    }

    public static boolean LLEEALocationManagerIsLocationInEEAOrUknown() {
        return  LLEeaLocationManager.getInstance().isLocationInEeaOrUnknown();
    }

    public static boolean LLEEALocationManagerIsLocationReceived() {
        return LLEeaLocationManager.getInstance().isConsentInfoUpdated();
    }
}
