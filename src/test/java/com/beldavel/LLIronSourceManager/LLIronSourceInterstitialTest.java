/*
 * Tests the interstitial flow against a fake IronSource. The fake offers userClicksAd and
 * userClosesAd to play the user, and AD_LIFETIME_MILLIS to let a loaded ad expire. The callbacks
 * are set before init, and each report is checked after the looper is idled. Across the test: a
 * show before any ad is ready presents nothing, a ready ad presents and reports its click and
 * close, and each show leads to a new load.
 */
package com.beldavel.LLIronSourceManager;

import static com.beldavel.LLIronSourceManager.LLIronSourceManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.ironsource.mediationsdk.IronSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LLIronSourceInterstitialTest {
    @Test
    public void showsReadyInterstitialThenLoadsNextAndReportsFailedShow() {
        Robolectric.buildActivity(LLActivity.class).setup();
        Callbacks present = new Callbacks(), dismiss = new Callbacks(), click = new Callbacks(), loaded = new Callbacks();
        LLIronSourceSetInterstitialCallbacks(present.proxy, dismiss.proxy, click.proxy, loaded.proxy);
        LLIronSourceInit("appKey");
        // The first show comes before an ad is ready, so nothing is presented, and only the load
        // reports.
        LLIronSourceShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(""), loaded.calls);
        assertTrue(present.calls.isEmpty());

        assertTrue(LLIronSourceIsInterstitialAvailable());
        LLIronSourceShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        IronSource.userClicksAd();
        IronSource.userClosesAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing a ready ad reports present true and then the click and the close. After the ad
        // closes, the next load starts and reports.
        assertEquals(List.of("true"), present.calls);
        assertEquals(List.of(""), click.calls);
        assertEquals(List.of(""), dismiss.calls);
        assertEquals(2, loaded.calls.size());

        // The loaded ad has expired: the show fails, and the next load starts.
        ShadowLooper.idleMainLooper(IronSource.AD_LIFETIME_MILLIS, TimeUnit.MILLISECONDS);
        LLIronSourceShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed show reports present false, and it still starts another load.
        assertEquals(List.of("true", "false"), present.calls);
        assertEquals(3, loaded.calls.size());
    }
}
