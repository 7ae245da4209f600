package com.beldavel.LLTapdaqManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LLTapdaqManager has methods to facilitate Tapdaq integration.
 */
public class LLTapdaqManager
{
    // Debug tag.
    private static final String TAG = LLTapdaqManager.class.getSimpleName();

    // Placement tag.
    private String placementTag;

    // Flag to check if ads are load.
    private boolean isLoadInterstitial;

    // Callbacks.
    private BeldaVelCallbackProxy callbackShow;
    /**
     * Created in the constructor and never reassigned, so the listeners always have a non-null
     * target.
     */
    private BeldaVelCallbackProxy callbackFinish;
    private BeldaVelCallbackProxy callbackClick;

    /**
     * Interface for managing initialisation events.
     */
    private TMInitListener tmInitListener = new TMInitListener()
    {

        // The first interstitial is requested only after the SDK reports initialisation, using the
        // tag stored by initialize.
        public void didInitialise()
        {
            super.didInitialise();
            LLCustomDebug.logDebug(TAG, "Tapdaq initialized");

            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    };

    /**
     * Interface for managing events for loading ads.
     */
    private TMAdListener tmInterstitialListener = new TMAdListener()
    {
        @Override
        public void didLoad()
        {
            LLCustomDebug.logDebug(TAG, "Interstitial loaded");
            // The availability flag follows the SDK's readiness check rather than assuming a load
            // means ready.
            isLoadInterstitial = Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag);
        }

        @Override
        public void didFailToLoad(final TMAdError error)
        {
            LLCustomDebug.logDebug(TAG, "Interstitial error load, code " + error.getErrorCode() + ": " + error.getErrorMessage());
            isLoadInterstitial = false;
            // A load failure is reported through the show callback with false, even when no show
            // was requested.
            callbackShow.OnCallback(false);
        }

        @Override
        public void didDisplay()
        {
            LLCustomDebug.logDebug(TAG, "Interstitial display");
            // The shown ad is used up, so none is available until the next load.
            isLoadInterstitial = false;
            callbackShow.OnCallback(true);
        }

        @Override
        public void didClick()
        {
            LLCustomDebug.logDebug(TAG, "Interstitial click");
            callbackClick.OnCallback();
        }

        @Override
        public void didClose()
        {
            LLCustomDebug.logDebug(TAG, "Interstitial close");
            callbackFinish.OnCallback();
            // Preloads the next interstitial after every close. Passing this keeps the same
            // listener receiving events.
            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, this);
        }
    };

    /**
     * Get instance of LLTapdaqManager.
     */
    private static LLTapdaqManager getInstance()
    {
        // The holder class creates the instance on first use, and class initialisation makes that
        // thread-safe.
        return Singleton.getInstance();
    }

    /**
     * Singleton Holder Pattern.
     */
    private static class Singleton
    {
        private final static LLTapdaqManager instance = new LLTapdaqManager();

        private static LLTapdaqManager getInstance()
        {
            return instance;
        }
    }

    private LLTapdaqManager()
    {
        LLCustomDebug.logDebug(TAG, "Create " + TAG);

        callbackShow = new BeldaVelCallbackProxy();
        callbackFinish = new BeldaVelCallbackProxy();
        callbackClick = new BeldaVelCallbackProxy();
    }

    /**
     * Methods to initialise the Tapdaq plugin.
     *
     * @param appId          your Tapdaq App ID
     * @param clientKey      your Tapdaq Client Key
     * @param placementTag   name of tag
     * @param isPortrait     view, usually portrait is true
     * @param isTestMode     if true, Tapdaq logging is limited to errors
     */
    private void initialize(String appId, String clientKey, String placementTag, boolean isPortrait, boolean isTestMode)
    {
        // Without both credentials, initialisation is skipped silently and placementTag stays
        // null.
        if (appId == null || appId.isEmpty() || clientKey == null || clientKey.isEmpty())
        {
            return;
        }

        LLCustomDebug.logDebug(TAG, "Initialize with \n appId: " + appId + "\n placementTag: " + placementTag);

        if (isTestMode)
        {
            TLog.setLoggingLevel(TLogLevel.ERROR);
        }

        // A null or empty tag falls back to "default". The same tag must be used for loading,
        // readiness checks and showing.
        this.placementTag = placementTag == null || placementTag.isEmpty() ? "default" : placementTag;

        List<TapdaqPlacement> enabledPlacements = new ArrayList<>();
        // A single placement that accepts both portrait and landscape interstitials.
        enabledPlacements.add(
                TapdaqPlacement.createPlacement(Arrays.asList(
                        CreativeType.INTERSTITIAL_PORTRAIT,
                        CreativeType.INTERSTITIAL_LANDSCAPE
                ), this.placementTag));

        TapdaqConfig config = new TapdaqConfig();
        config.withPlacementTagSupport(enabledPlacements.toArray(new TapdaqPlacement[enabledPlacements.size()]));

        // Returns before the SDK is ready. Loading continues in tmInitListener.
        Tapdaq.getInstance().initialize(getCurrentActivity(), appId, clientKey, config, tmInitListener);
    }

    /**
     * Passes the user's consent to Tapdaq.
     *
     * @param isConsentAvailable if you know your user consent or user get consent you answer is true, otherwise is false
     *                          true - Consent for your ads has been given
     *                          false - Consent for your ads has NOT been given
     */
    private void setConsent(boolean isConsentAvailable)
    {
        LLCustomDebug.logDebug(TAG, "setConsent " + isConsentAvailable);
        Tapdaq.getInstance().setContentGiven(getCurrentActivity(), isConsentAvailable);
    }

    /**
     * Set callback.
     *
     * @param callbackShow           callback with a boolean parameter for showing ads
     *                               true - ad is on screen, waiting for event click, finish or failed
     *                               false - ad wasn't showd
     * @param callbackFinish         callback when ad finish.
     * @param callbackClick          callback when click at ad.
     */
    private void setCallbacks(ILLLibSetCallback callbackShow, ILLLibSetCallback callbackFinish, ILLLibSetCallback callbackClick)
    {
        this.callbackFinish.setCallback(callbackFinish, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackShow.setCallback(callbackShow,     BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackClick.setCallback(callbackClick,   BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Method to show interstitial ad.
     */
    private void showInterstitial()
    {
        // When nothing is ready the call does nothing and no callback fires, so callers should
        // check LLTapdaqIsInterstitialAvailable first.
        if (Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag))
        {
            Tapdaq.getInstance().showInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    }

    private Activity getCurrentActivity()
    {
        // Every SDK call uses the activity current at call time.
        return LLActivity.getSelfInstance();
    }

    // ---------------------   Tapdaq Plugin Native Methods -----------------------------------------------------

    /**
     * @see LLTapdaqManager#initialize(String, String, String, boolean, boolean)
     */
    public static void LLTapdaqInit(String appId, String clientKey, String placementTag, boolean isPortrait, boolean isTestMode)
    {
        // These static methods are the plugin's entry points, and each delegates to the singleton.
        getInstance().initialize(appId, clientKey, placementTag, isPortrait, isTestMode);
    }

    /**
     * @see LLTapdaqManager#setConsent(boolean)
     */
    public static void LLTapdaqSetUserConsent(boolean isConsentAvailable)
    {
        getInstance().setConsent(isConsentAvailable);
    }

    /**
     * @see LLTapdaqManager#setCallbacks(ILLLibSetCallback, ILLLibSetCallback, ILLLibSetCallback)
     */
    public static void LLTapdaqSetCallbacks(ILLLibSetCallback callbackShow, ILLLibSetCallback callbackFinish, ILLLibSetCallback callbackClick)
    {
        getInstance().setCallbacks(callbackShow, callbackFinish, callbackClick);
    }

    /**
     * @return availability of an interstitial ad.
     */
    public static boolean LLTapdaqIsInterstitialAvailable()
    {
        // Reflects the last load or failure event, not a fresh SDK query.
        return getInstance().isLoadInterstitial;
    }

    /**
     * @see LLTapdaqManager#showInterstitial()
     */
    public static void LLTapdaqShowInterstitial()
    {
        getInstance().showInterstitial();
    }
}
