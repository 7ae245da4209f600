// Stand-in for IronSource's mediation SDK (com.ironsource.mediationsdk.IronSource), an ad service that is
// not rebuilt. It keeps the loaded ads, the ad on screen and the offerwall credits in memory and drives the
// listeners on the main looper as the SDK does: a load needs the device online, a loaded ad stays ready for
// an hour, and a show with nothing ready fails. The user's part (tapping or closing the ad on screen,
// earning offerwall credits) is played by a run through userClicksAd, userClosesAd and userEarnsCredits.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, OFFERWALL }

    public static final long AD_LIFETIME_MILLIS = 60 * 60 * 1000;
    // How long a rewarded video plays before the user has earned the reward.
    public static final long VIDEO_MILLIS = 30 * 1000;
    // How long the earned reward takes to reach the app; the SDK gives no order between it and the
    // close, so a run may set it past the user's close.
    public static long rewardDelayMillis;
    private static final int NO_CONNECTION = 520, NO_ADS_TO_SHOW = 509;
    private static final Placement DEFAULT_PLACEMENT = new Placement("DefaultRewardedVideo");

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static Activity activity;
    private static boolean consent, paused;
    // When the ready ad was loaded; -1 while none is ready.
    private static long interstitialLoadedAt = -1, videoLoadedAt = -1;
    private static AD_UNIT onScreen;
    private static int shows, creditsEarned, creditsReported;

    public static void setInterstitialListener(InterstitialListener listener) { interstitialListener = listener; }
    public static void setRewardedVideoListener(RewardedVideoListener listener) { rewardedVideoListener = listener; }
    public static void setOfferwallListener(OfferwallListener listener) { offerwallListener = listener; }

    // The adapters' debug logs: nothing to log here.
    public static void setAdaptersDebug(boolean enabled) { }

    // The SDK then follows the network's comings and goings; this stand-in checks it at each load and show.
    public static void shouldTrackNetworkState(Context context, boolean track) { }

    public static void setConsent(boolean given) { consent = given; }
    public static boolean getConsent() { return consent; }

    public static void onPause(Activity activity) { paused = true; }
    public static void onResume(Activity activity) { paused = false; }
    public static boolean isPaused() { return paused; }

    /**
     * The app key is ignored here; IronSource sends it to its servers to identify the app.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        IronSource.activity = activity;
        for (AD_UNIT unit : adUnits) {
            if (unit == AD_UNIT.REWARDED_VIDEO) {
                loadVideo();
            } else if (unit == AD_UNIT.OFFERWALL) {
                post(() -> offerwallListener.onOfferwallAvailable(online()));
            }
        }
    }

    public static void loadInterstitial() {
        post(() -> {
            if (online()) {
                interstitialLoadedAt = SystemClock.uptimeMillis();
                interstitialListener.onInterstitialAdReady();
            } else {
                interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(NO_CONNECTION, "No internet connection"));
            }
        });
    }

    public static void showInterstitial() {
        post(() -> {
            if (!isReady(interstitialLoadedAt)) {
                interstitialListener.onInterstitialAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            interstitialLoadedAt = -1;
            onScreen = AD_UNIT.INTERSTITIAL;
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdShowSucceeded();
        });
    }

    private static void loadVideo() {
        post(() -> {
            videoLoadedAt = online() ? SystemClock.uptimeMillis() : -1;
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(videoLoadedAt >= 0);
        });
    }

    public static void showRewardedVideo() {
        post(() -> {
            if (!isReady(videoLoadedAt)) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            videoLoadedAt = -1;
            onScreen = AD_UNIT.REWARDED_VIDEO;
            final int show = ++shows;
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            // The reward is earned only if this video is still on screen when it has played through.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (onScreen == AD_UNIT.REWARDED_VIDEO && show == shows) {
                    rewardedVideoListener.onRewardedVideoAdEnded();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> rewardedVideoListener.onRewardedVideoAdRewarded(DEFAULT_PLACEMENT), rewardDelayMillis);
                }
            }, VIDEO_MILLIS);
        });
    }

    public static void showOfferwall() {
        post(() -> {
            if (!online()) {
                offerwallListener.onOfferwallShowFailed(new IronSourceError(NO_CONNECTION, "No internet connection"));
                return;
            }
            onScreen = AD_UNIT.OFFERWALL;
            offerwallListener.onOfferwallOpened();
        });
    }

    // Reports the credits earned since the last report that the listener accepted, with the running total.
    public static void getOfferwallCredits() {
        post(() -> {
            if (!online()) {
                offerwallListener.onGetOfferwallCreditsFailed(new IronSourceError(NO_CONNECTION, "No internet connection"));
            } else if (creditsEarned > creditsReported
                    && offerwallListener.onOfferwallAdCredited(creditsEarned - creditsReported, creditsEarned, false)) {
                creditsReported = creditsEarned;
            }
        });
    }

    // The user taps the ad on screen.
    public static void userClicksAd() {
        post(() -> {
            if (onScreen == AD_UNIT.INTERSTITIAL) {
                interstitialListener.onInterstitialAdClicked();
            } else if (onScreen == AD_UNIT.REWARDED_VIDEO) {
                rewardedVideoListener.onRewardedVideoAdClicked(DEFAULT_PLACEMENT);
            }
        });
    }

    // The user closes the ad on screen; a closed video makes room for the next one.
    public static void userClosesAd() {
        post(() -> {
            AD_UNIT closed = onScreen;
            onScreen = null;
            if (closed == AD_UNIT.INTERSTITIAL) {
                interstitialListener.onInterstitialAdClosed();
            } else if (closed == AD_UNIT.REWARDED_VIDEO) {
                rewardedVideoListener.onRewardedVideoAdClosed();
                loadVideo();
            } else if (closed == AD_UNIT.OFFERWALL) {
                offerwallListener.onOfferwallClosed();
            }
        });
    }

    // The user completes offers in the offerwall; the offerwall's server keeps the total.
    public static void userEarnsCredits(int credits) { creditsEarned += credits; }

    private static boolean isReady(long loadedAt) {
        return loadedAt >= 0 && SystemClock.uptimeMillis() - loadedAt < AD_LIFETIME_MILLIS;
    }

    private static boolean online() {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Events reach the listeners on the main looper; calls made before init are ignored.
    private static void post(Runnable event) {
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(event);
        }
    }
}
