/*
 * Checks the interstitial cycle of LLTapdaqManager. An init with an empty app ID loads nothing. A
 * valid init loads the first interstitial once the main looper runs. Showing it clears
 * availability, and click and close reach their callbacks. Closing loads the next interstitial.
 * When that load fails offline, the show callback gets "false" and a later show does nothing.
 */
package com.beldavel.LLTapdaqManager;

import static com.beldavel.LLTapdaqManager.LLTapdaqManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.tapdaq.sdk.Tapdaq;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLTapdaqManagerTest {
    @Test
    public void initLoadsFirstInterstitialThenShowsAndLoadsNext() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // The empty app ID yields no interstitial, even after the looper idles.
        LLTapdaqInit("", "clientKey", "tag", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LLTapdaqIsInterstitialAvailable());
        LLTapdaqInit("appId", "clientKey", null, true, true);
        // The load is posted to the main looper, so the interstitial is not available until idle()
        // runs it.
        assertFalse(LLTapdaqIsInterstitialAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LLTapdaqIsInterstitialAvailable());

        LLTapdaqSetUserConsent(true);
        // The consent value is passed on to the Tapdaq instance.
        assertTrue(Tapdaq.getInstance().isContentGiven());

        Callbacks show = new Callbacks(), finish = new Callbacks(), click = new Callbacks();
        LLTapdaqSetCallbacks(show.proxy, finish.proxy, click.proxy);
        LLTapdaqShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // An interstitial that has been shown is no longer counted as available.
        assertFalse(LLTapdaqIsInterstitialAvailable());
        Tapdaq.getInstance().userClicksAd();
        Tapdaq.getInstance().userClosesAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), show.calls);
        // Click and finish callbacks each fire once with an empty string.
        assertEquals(List.of(""), click.calls);
        assertEquals(List.of(""), finish.calls);

        // The next one was loaded on close; offline, the load after it fails.
        LLTapdaqShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // Without an active network, the load started by the next close fails.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Tapdaq.getInstance().userClosesAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The third entry, "false", comes from the failed load after the offline close.
        assertEquals(List.of("true", "true", "false"), show.calls);
        assertFalse(LLTapdaqIsInterstitialAvailable());
        LLTapdaqShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing loaded, a show call doesn't reach the show callback.
        assertEquals(3, show.calls.size());
    }
}
