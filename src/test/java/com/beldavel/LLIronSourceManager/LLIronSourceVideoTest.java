/*
 * Shows rewarded video three times, and once more after a long wait, to pin down what dismiss
 * reports. Dismiss is true when the reward arrives for the show just opened, even if the reward
 * lands after the close. Time moves with the main looper's clock, using VIDEO_MILLIS,
 * rewardDelayMillis and AD_LIFETIME_MILLIS.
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
public class LLIronSourceVideoTest {
    @Test
    public void videoDismissIsTrueOnlyWhenRewardedAfterOpening() {
        Robolectric.buildActivity(LLActivity.class).setup();
        Callbacks present = new Callbacks(), click = new Callbacks(), dismiss = new Callbacks();
        LLIronSourceSetVideoCallbacks(present.proxy, click.proxy, dismiss.proxy);
        LLIronSourceInit("appKey");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LLIronSourceIsVideoAvailable());

        LLIronSourceShowVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        // While an ad is on screen, video reads as unavailable; it is expected to be ready again
        // before the next show.
        assertFalse(LLIronSourceIsVideoAvailable());
        IronSource.userClicksAd();
        ShadowLooper.idleMainLooper(IronSource.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
        IronSource.userClosesAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), present.calls);
        // The click callback fires once, with an empty string.
        assertEquals(List.of(""), click.calls);
        assertEquals(List.of("true"), dismiss.calls);

        // Closed before the reward: the reward of the earlier show does not count.
        assertTrue(LLIronSourceIsVideoAvailable());
        LLIronSourceShowVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        IronSource.userClosesAd();
        ShadowLooper.idleMainLooper(IronSource.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(List.of("true", "false"), dismiss.calls);

        // Watched through, but the reward reaches the app only after the close: it still counts.
        IronSource.rewardDelayMillis = 1000;
        LLIronSourceShowVideoAd();
        // There is no plain idle here: advancing the clock by the video length both runs the show
        // and lets the video reach its end.
        ShadowLooper.idleMainLooper(IronSource.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
        IronSource.userClosesAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true", "false"), dismiss.calls);
        // The late reward lands only after the extra 1000 ms pass, and only then does dismiss
        // report true.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(List.of("true", "false", "true"), dismiss.calls);

        // After waiting out the ad lifetime, the fourth show is expected to report present as
        // false.
        ShadowLooper.idleMainLooper(IronSource.AD_LIFETIME_MILLIS, TimeUnit.MILLISECONDS);
        LLIronSourceShowVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true", "true", "true", "false"), present.calls);
    }
}
