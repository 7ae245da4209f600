/*
 * Wraps the IronSource mediation SDK behind static entry points for interstitials, rewarded video
 * and an offerwall. Each entry point forwards to one shared instance, created on first use. The
 * SDK reports events to three listener objects held here, which update availability flags and pass
 * results on through callback proxies the caller registers. Initialize registers those listeners
 * before starting the SDK, so events from start-up reach them. The constructor calls
 * LLActivity.getSelfInstance() directly, so that activity must exist before the first entry point
 * is called.
 */
package com.beldavel.LLIronSourceManager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;

public class LLIronSourceManager {

    private final static String TAG = LLIronSourceManager.class.getSimpleName();
    private static final String IRON_SOURCE_SDK_VERSION = "6.7.11";

    /**
     * All static entry points go through here, so every caller shares one instance and one set of
     * flags and callbacks.
     */
    private static LLIronSourceManager getInstance() {
        return Singleton.getInstance();
    }

    /**
     * The JVM loads this holder class on the first getInstance call, so the manager and its
     * activity hook are created then and exactly once, with no explicit locking.
     */
    private static class Singleton {
        private final static LLIronSourceManager instance = new LLIronSourceManager();
        private static LLIronSourceManager getInstance() {
            return instance;
        }
    }

    /**
     * Private, so the only instance is the one the holder creates.
     */
    private LLIronSourceManager() {
        LLCustomDebug.logDebug(TAG, "Create LLIronSourceManager");

        // Passes the host activity's pause and resume to the SDK, which IronSource expects from
        // the activity that shows its ads.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {

            @Override
            public void onPause() {
                IronSource.onPause(getCurrentActivity());
            }

            @Override
            public void onResume() {
                IronSource.onResume(getCurrentActivity());
            }
        });

        // All ten proxies are created here rather than in the set*Callbacks methods, so a listener
        // event that arrives before the caller registers callbacks calls a proxy object instead of
        // a null field.
        callbackInterstitialDidPresent = new BeldaVelCallbackProxy();
        callbackInterstitialDidDismiss = new BeldaVelCallbackProxy();
        callbackInterstitialClicked = new BeldaVelCallbackProxy();
        callbackInterstitialLoaded = new BeldaVelCallbackProxy();

        callbackVideoDidPresent = new BeldaVelCallbackProxy();
        callbackVideoDidClicked = new BeldaVelCallbackProxy();
        callbackVideoDidDismiss = new BeldaVelCallbackProxy();

        callbackOfferwallIsInitialized = new BeldaVelCallbackProxy();
        callbackOfferwallCreditsReceived = new BeldaVelCallbackProxy();
        callbackOfferwallDidPresent = new BeldaVelCallbackProxy();
    }

    /**
     * The SDK listeners below call these proxies, and setInterstitialCallbacks, setVideoCallbacks
     * and setOfferwallCallbacks fill them in.
     */
    private BeldaVelCallbackProxy callbackInterstitialDidPresent;
    private BeldaVelCallbackProxy callbackInterstitialDidDismiss;
    private BeldaVelCallbackProxy callbackInterstitialClicked;
    private BeldaVelCallbackProxy callbackInterstitialLoaded;

    private BeldaVelCallbackProxy callbackVideoDidPresent;
    private BeldaVelCallbackProxy callbackVideoDidClicked;
    private BeldaVelCallbackProxy callbackVideoDidDismiss;

    private BeldaVelCallbackProxy callbackOfferwallIsInitialized;
    private BeldaVelCallbackProxy callbackOfferwallCreditsReceived;
    private BeldaVelCallbackProxy callbackOfferwallDidPresent;

    /**
     * The app id is passed straight to IronSource.init together with all three ad units.
     */
    private void initialize(String superSonicAppId) {
        LLCustomDebug.logDebug(TAG, "Initialize");
        // The listeners are set before init so that availability and load events raised during
        // start-up are not missed.
        IronSource.setInterstitialListener(interstitialListener);
        IronSource.setRewardedVideoListener(rewardedVideoListener);
        IronSource.setOfferwallListener(offerwallListener);

        IronSource.setAdaptersDebug(false);

        IronSource.shouldTrackNetworkState(getCurrentActivity(), true);
        IronSource.init(
                getCurrentActivity(),
                superSonicAppId,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.OFFERWALL);

        // Starts the first interstitial load; later loads come from fetchInterstitial after a
        // close or a failed show, or when the availability check finds none ready.
        IronSource.loadInterstitial();
    }

    /**
     * Passes one consent choice to IronSource and to each mediated network, because each network's
     * SDK keeps its own consent setting.
     */
    private void setConsent(boolean isConsentAvailable) {
        LLCustomDebug.logDebug(TAG, "setConsent " + isConsentAvailable);

        IronSource.setConsent(isConsentAvailable);// iron source

        AppLovinPrivacySettings.setHasUserConsent(isConsentAvailable, getCurrentActivity());// appLovin
        // Chartboost asks whether to restrict data collection, so the flag is inverted: consent
        // true means restrict false.
        Chartboost.restrictDataCollection(getCurrentActivity(), !isConsentAvailable);// chartboost
        // Tapjoy takes the consent as a string, "1" for consent given and "0" for refused.
        Tapjoy.setUserConsent(isConsentAvailable ? "1" : "0");// tapjoy

        // Unity reads consent from metadata that only takes effect once commit is called.
        MetaData gdprMetaData = new MetaData(getCurrentActivity());// unity
        gdprMetaData.set("gdpr.consent", isConsentAvailable);
        gdprMetaData.commit();
    }

    /**
     * Each callback replaces whatever its proxy held before, so calling this again rebinds all
     * four interstitial events at once.
     */
    private void setInterstitialCallbacks(ILLLibSetCallback callbackDidPresent,
                                          ILLLibSetCallback callbackDidDismiss,
                                          ILLLibSetCallback callbackClicked,
                                          ILLLibSetCallback callbackLoaded) {

        callbackInterstitialDidPresent.setCallback(callbackDidPresent,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackInterstitialDidDismiss.setCallback(callbackDidDismiss,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackInterstitialClicked.setCallback(callbackClicked,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackInterstitialLoaded.setCallback(callbackLoaded,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setVideoCallbacks(ILLLibSetCallback callbackDidPresent,
                                   ILLLibSetCallback callbackDidClick,
                                   ILLLibSetCallback callbackDidDismiss) {

        callbackVideoDidPresent.setCallback(callbackDidPresent,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackVideoDidClicked.setCallback(callbackDidClick,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackVideoDidDismiss.setCallback(callbackDidDismiss,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setOfferwallCallbacks(ILLLibSetCallback callbackInit,
                                       ILLLibSetCallback callbackCreditsReceived,
                                       ILLLibSetCallback callbackPresent) {

        // The init proxy receives the availability boolean from onOfferwallAvailable each time the
        // SDK reports it, not just once.
        callbackOfferwallIsInitialized.setCallback(callbackInit,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // onOfferwallAdCredited passes the credits proxy totalCredits and totalCreditsFlag.
        callbackOfferwallCreditsReceived.setCallback(callbackCreditsReceived,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        callbackOfferwallDidPresent.setCallback(callbackPresent,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Asks the SDK to check the adapter integration for the current activity; it changes no state
     * here.
     */
    private void validateIntegration() {
        IntegrationHelper.validateIntegration(getCurrentActivity());
    }

    /**
     * Returns the constant above, which this class does not read from the SDK.
     */
    private String getVersion() {
        return IRON_SOURCE_SDK_VERSION;
    }

    /**
     * The ad activity is always the LLActivity singleton, so every SDK call uses that one
     * activity.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    //------------------------ Interstitials -------------------------------------------------------

    private boolean isInterstitialAvailable;

    /**
     * Asking triggers a load when nothing is ready, so repeated polling also keeps loads going; a
     * false result can turn true later through onInterstitialAdReady.
     */
    private boolean isInterstitialAvailable() {
        if(!isInterstitialAvailable){
            fetchInterstitial();
        }
        return isInterstitialAvailable;
    }

    /**
     * Skips the load request while an ad is already marked ready, so a loaded ad is not requested
     * twice.
     */
    private void fetchInterstitial(){
        if(!isInterstitialAvailable){
            IronSource.loadInterstitial();
        }
    }

    private void showInterstitial() {
        if(isInterstitialAvailable) {
            // The flag is cleared before showing, so a second call before the SDK reacts does
            // nothing; the close or failure handlers then start the next load.
            isInterstitialAvailable = false;
            IronSource.showInterstitial();
        }
    }

    /**
     * Events arrive from the SDK; only onInterstitialAdReady sets the flag to true, and each other
     * path that uses up or loses an ad clears it.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {
        //Invoked when interstitial ad has loaded successfully
        @Override
        public void onInterstitialAdReady() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdReady");
            // Marks the ad ready before calling the loaded proxy, so a caller that checks
            // availability from that callback sees true.
            isInterstitialAvailable = true;
            callbackInterstitialLoaded.OnCallback();
        }

        //Invoked when interstitial ad loading fails.
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            // A failed load only clears the flag; a new load happens on the next availability
            // check or fetch.
            isInterstitialAvailable = false;
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            callbackInterstitialDidPresent.OnCallback(true);
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            // Clears the flag first, because fetchInterstitial only loads when it is false, then
            // tells the caller the show failed.
            isInterstitialAvailable = false;
            fetchInterstitial();

            callbackInterstitialDidPresent.OnCallback(false);
        }

        @Override
        public void onInterstitialAdClicked() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClicked");
            callbackInterstitialClicked.OnCallback();
        }

        //when interstitial ad is closed and the user is about to return to the application.
        @Override
        public void onInterstitialAdClosed() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClosed");
            // Same order as a failed show: clear, reload, then report the dismissal, so the next
            // ad is already loading when the caller hears of the close.
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidDismiss.OnCallback();
        }
    };

    //--------- Video --------------------------------------------------------------------------------

    private boolean isVideoAvailable;
    /**
     * Set when a video opens and cleared when its close is reported; a close only counts as
     * rewarded when this and videoCompleted are both true.
     */
    private boolean videoStarted;
    private boolean videoCompleted;
    // Set while a video closed without its reward waits for it; the SDK may deliver the reward
    // after the close.
    private boolean videoClosed;
    /**
     * Example: a video closed at 0 ms without its reward is reported as rewarded if
     * onRewardedVideoAdRewarded arrives by 2000 ms, otherwise as not rewarded.
     */
    private static final long MILLIS_TO_WAIT_FOR_REWARD = 2000;
    /**
     * Posts to the main looper, so the timed end of the reward wait runs on the main thread
     * whatever thread the SDK used.
     */
    private final Handler videoHandler = new Handler(Looper.getMainLooper());
    /**
     * When the wait ends it re-enters the close handler; videoClosed is still true then, so that
     * call reports instead of waiting again.
     */
    private final Runnable videoRewardWaitOver = new Runnable() {
        @Override
        public void run() {
            rewardedVideoListener.onRewardedVideoAdClosed();
        }
    };

    /**
     * Reflects only the last onRewardedVideoAvailabilityChanged value; this class makes no load
     * call for rewarded video.
     */
    private boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    /**
     * Does nothing when no video is available, and in that case no present callback is sent
     * either.
     */
    private void showVideoAd() {
        if(isVideoAvailable){
            IronSource.showRewardedVideo();
        }
    }

    /**
     * Turns the SDK's separate open, reward and close events into one dismiss report per shown
     * video, with a boolean telling whether the reward arrived.
     */
    private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdOpened");
            // A close still waiting for its reward ends before this show starts.
            if (videoClosed) {
                onRewardedVideoAdClosed();
            }
            // Reset on every open, so a reward from an earlier video cannot mark this one as
            // completed.
            videoStarted = true;
            videoCompleted = false;

            callbackVideoDidPresent.OnCallback(true);
        }

        //Invoked when the user is about to return to the application after closing the RV ad
        @Override
        public void onRewardedVideoAdClosed() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClosed");
            // A close without the reward waits for it up to MILLIS_TO_WAIT_FOR_REWARD; the reward,
            // the end of that wait or the next show calls this again to report.
            if (videoStarted && !videoCompleted && !videoClosed) {
                // Example: open, then close with no reward, leaves started true and completed
                // false, so the close is held and the timer runs instead of reporting.
                videoClosed = true;
                videoHandler.postDelayed(videoRewardWaitOver, MILLIS_TO_WAIT_FOR_REWARD);
                return;
            }
            // Cancels the timer in case the reward or a new show ended the wait first, so one
            // close is never reported twice.
            videoHandler.removeCallbacks(videoRewardWaitOver);
            videoClosed = false;
            // A close with no preceding open reports false, because started is false.
            boolean result = videoCompleted && videoStarted;
            videoCompleted = false;
            videoStarted = false;
            callbackVideoDidDismiss.OnCallback(result);
        }

        //Invoked when there is a change in the ad availability
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAvailabilityChanged = " + isAvailable);
            // The SDK pushes this whenever availability changes, so the flag can flip between a
            // check and a later show.
            isVideoAvailable = isAvailable;
        }

        //invoked when the video ad starts playing.
        @Override
        public void onRewardedVideoAdStarted() {
        }

        //Invoked when the video ad finishes playing.
        @Override
        public void onRewardedVideoAdEnded() {
        }

        //Invoked when the user has earned the reward for the video.
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdRewarded");
            // A reward that arrives before the close only marks the video completed; the close
            // then sees completed true and reports at once without waiting.
            videoCompleted = true;
            // If the close is already being held, this call ends the wait and reports the video as
            // rewarded.
            if (videoClosed) {
                onRewardedVideoAdClosed();
            }
        }

        //Invoked when RV ad has failed to show.
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdShowFailed");
            // Only the present proxy hears of the failure; the video state flags are left
            // unchanged.
            callbackVideoDidPresent.OnCallback(false);
        }

        //Invoked when RV ad has been clicked.
        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClicked");
            callbackVideoDidClicked.OnCallback();
        }
    };

    //------------------------- Offerwall ---------------------------------------------------------------

    private boolean isOfferwallAvailable;

    private boolean isOfferwallAvailable() {
        return isOfferwallAvailable;
    }

    private void showOfferwall() {
        LLCustomDebug.logDebug(TAG, "Show offerwall. Availability: " + isOfferwallAvailable());
        if(isOfferwallAvailable()){
            IronSource.showOfferwall();
        }
    }

    /**
     * The SDK pushes availability, open, show failure and credit events here; closing the
     * offerwall sends nothing to the caller.
     */
    private OfferwallListener offerwallListener = new OfferwallListener() {
        @Override
        public void onOfferwallAvailable(boolean isAvailable) {
            LLCustomDebug.logDebug(TAG, "onOfferwallAvailable " + isAvailable);
            // Stored before the callback so showOfferwall, called from that callback, sees the new
            // value.
            isOfferwallAvailable = isAvailable;
            callbackOfferwallIsInitialized.OnCallback(isAvailable);
        }

        @Override
        public void onOfferwallOpened() {
            LLCustomDebug.logDebug(TAG, "onOfferwallOpened");
            sendOfferwallPresentCallback(true);
        }

        @Override
        public void onOfferwallClosed() {
        }

        // Invoked when the offerwall has failed to show
        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onOfferwallShowFailed: " + ironSourceError);
            sendOfferwallPresentCallback(false);
        }

        // Invoked when the offer wall credits have changed.
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            LLCustomDebug.logDebug(TAG, "onOfferwallAdCredited with credits " + credits + ", totalCredits " + totalCredits + ", totalCreditsFlag " + totalCreditsFlag);

            // The caller receives the running total and its flag, not the per-event credits value,
            // which is only logged.
            callbackOfferwallCreditsReceived.OnCallback(totalCredits, totalCreditsFlag);

            // Returning true tells IronSource the credits have been handled.
            return true;
        }

        /* Invoked when the getOfferwallCredits method has failed to retrieve the user's credit balance info.
           * @param ironSourceError - A IronSourceError object which represents the reason of 'getOfferwallCredits' failure.
        */
        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onGetOfferwallCreditsFailed: " + ironSourceError);
        }
    };

    /**
     * Both open and show failure report through here, with true for opened and false for failed.
     */
    private void sendOfferwallPresentCallback(boolean result){
        if(callbackOfferwallDidPresent != null){
            callbackOfferwallDidPresent.OnCallback(result);
        }
    }

    //------------------------- Static entry points ----------------------------------------------------

    public static void LLIronSourceInit(String superSonicAppId) {
        // Calling this more than once reaches IronSource.init again with the same listeners.
        getInstance().initialize(superSonicAppId);
    }

    public static void LLIronSourceSetUserConsent(boolean isConsentAvailable){
        getInstance().setConsent(isConsentAvailable);
    }

    public static void LLIronSourceSetInterstitialCallbacks(ILLLibSetCallback callbackInterstitialDidPresent, ILLLibSetCallback callbackInterstitialDidDismiss, ILLLibSetCallback callbackInterstitialClicked, ILLLibSetCallback callbackInterstitialLoaded) {
        getInstance().setInterstitialCallbacks(callbackInterstitialDidPresent, callbackInterstitialDidDismiss, callbackInterstitialClicked, callbackInterstitialLoaded);
    }

    public static void LLIronSourceSetVideoCallbacks(ILLLibSetCallback callbackVideoDidPresent, ILLLibSetCallback callbackVideoDidClicked, ILLLibSetCallback callbackVideoDidDismiss) {
        getInstance().setVideoCallbacks(callbackVideoDidPresent, callbackVideoDidClicked, callbackVideoDidDismiss);
    }

    public static void LLIronSourceSetOfferwallCallbacks(ILLLibSetCallback initCallback, ILLLibSetCallback creditsReceivedCallback, ILLLibSetCallback presentCallback) {
        getInstance().setOfferwallCallbacks(initCallback, creditsReceivedCallback, presentCallback);
    }

    public static void LLIronSourceFetchInterstitial() {
        getInstance().fetchInterstitial();
    }

    public static void LLIronSourceShowInterstitial() {
        getInstance().showInterstitial();
    }

    /**
     * Has the side effect of requesting a load when no interstitial is ready.
     */
    public static boolean LLIronSourceIsInterstitialAvailable() {
        return getInstance().isInterstitialAvailable();
    }

    public static void LLIronSourceShowVideoAd() {
        getInstance().showVideoAd();
    }

    public static void LLIronSourceShowOfferwall() {
        getInstance().showOfferwall();
    }

    public static boolean LLIronSourceIsVideoAvailable() {
        return getInstance().isVideoAvailable();
    }

    public static void LLIronSourceValidateIntegration() {
        getInstance().validateIntegration();
    }

    public static String LLIronSourceGetVersion() {
        return getInstance().getVersion();
    }

    /**
     * Calls the SDK directly without the instance; the balance arrives later through
     * onOfferwallAdCredited, or onGetOfferwallCreditsFailed on failure, on the listener registered
     * in initialize.
     */
    public static void LLIronSourceReceiveCredits() {
        IronSource.getOfferwallCredits();
    }
}
