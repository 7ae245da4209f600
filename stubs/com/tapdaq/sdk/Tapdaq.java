// Stand-in for the Tapdaq mediation SDK's entry point (com.tapdaq.sdk.Tapdaq), an ad service that is not
// rebuilt. It keeps the configuration, the consent and the ready interstitials of each placement tag in
// memory and drives the listeners on the main looper as the SDK does: a load needs the SDK initialised, the
// tag among the configured placements and the device online; showing uses up the ready ad. The user's part
// (tapping or closing the ad on screen) is played by a run through userClicksAd and userClosesAd.
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashSet;
import java.util.Set;

public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();
    private static final int NO_FILL = 1000;

    private TapdaqConfig config;
    private boolean contentGiven;
    private final Set<String> readyTags = new HashSet<>();
    private TMAdListener onScreen;

    public static Tapdaq getInstance() { return instance; }

    /**
     * The activity, appId and clientKey are ignored here; Tapdaq sends the app's keys to its
     * servers.
     */
    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config, final TMInitListener listener) {
        post(() -> {
            this.config = config;
            listener.didInitialise();
        });
    }

    public void setContentGiven(Context context, boolean contentGiven) { this.contentGiven = contentGiven; }
    public boolean isContentGiven() { return contentGiven; }

    public void loadInterstitial(final Activity activity, final String tag, final TMAdListener listener) {
        post(() -> {
            NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (config != null && config.supports(tag) && network != null && network.isConnected()) {
                readyTags.add(tag);
                listener.didLoad();
            } else {
                listener.didFailToLoad(new TMAdError(NO_FILL, "No ad available for placement " + tag));
            }
        });
    }

    public boolean isInterstitialReady(Context context, String tag) { return readyTags.contains(tag); }

    // With nothing ready for the tag, nothing is shown.
    public void showInterstitial(Activity activity, final String tag, final TMAdListener listener) {
        post(() -> {
            if (readyTags.remove(tag)) {
                onScreen = listener;
                listener.didDisplay();
            }
        });
    }

    // The user taps the ad on screen.
    public void userClicksAd() {
        post(() -> {
            if (onScreen != null) {
                onScreen.didClick();
            }
        });
    }

    // The user closes the ad on screen.
    public void userClosesAd() {
        post(() -> {
            TMAdListener closed = onScreen;
            onScreen = null;
            if (closed != null) {
                closed.didClose();
            }
        });
    }

    private static void post(Runnable event) { new Handler(Looper.getMainLooper()).post(event); }
}
