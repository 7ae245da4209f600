/*
 * Runs the ad manager's whole flow on one activity. After init and a main-looper idle, both
 * interstitial and rewarded video are expected to be ready. The integration check is expected to
 * log the INTERNET permission as verified, and the version string is read. Pausing and then
 * resuming the activity is expected to show up in the SDK's paused state.
 */
package com.beldavel.LLIronSourceManager;

import static com.beldavel.LLIronSourceManager.LLIronSourceManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The manager registers pause and resume on the activity alive at its first call: one flow in this class.
@RunWith(RobolectricTestRunner.class)
public class LLIronSourceManagerTest {
    @Test
    public void initLoadsAdsValidatesAndForwardsPauseAndResume() {
        ActivityController<LLActivity> c = Robolectric.buildActivity(LLActivity.class).setup();
        LLIronSourceInit("appKey");
        // Availability is read only after the main looper has run the work that init posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LLIronSourceIsInterstitialAvailable());
        assertTrue(LLIronSourceIsVideoAvailable());

        LLIronSourceValidateIntegration();
        assertTrue(ShadowLog.getLogsForTag("IntegrationHelper").stream()
                .anyMatch(l -> l.msg.equals("android.permission.INTERNET - VERIFIED")));
        assertEquals("6.7.11", LLIronSourceGetVersion());

        c.pause();
        assertTrue(IronSource.isPaused());
        c.resume();
        assertFalse(IronSource.isPaused());
    }
}
