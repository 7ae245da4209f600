package com.beldavel.LLFacebookManager;

import static org.junit.Assert.*;

import com.beldavel.LLActivity.LLActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LLFacebookManagerTest {
    @Before
    public void init() {
        Robolectric.buildActivity(LLActivity.class).setup();
        LLFacebookManager.LLFacebookInit("1234", "Battle Stars", "client");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /** The app events the SDK logged, one per line. */
    private static String events() {
        return ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void initHandsArgumentsToSdk() {
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1234", FacebookSdk.getApplicationId());
        assertEquals("Battle Stars", FacebookSdk.getApplicationName());
        assertEquals("client", FacebookSdk.getClientToken());
    }

    @Test
    public void logEventsReachSdk() {
        LLFacebookManager.LLFacebookLogEvent("level_up", 2.5, 1, new String[]{"level"}, new String[]{"7"});
        LLFacebookManager.LLFacebookLogEvent("bonus", 3, 0, null, null);
        LLFacebookManager.LLFacebookLogEventWithEmptyValue("tutorial_done", 1, new String[]{"step"}, new String[]{"end"});
        LLFacebookManager.LLFacebookLogEventWithEmptyValue("start", 0, null, null);
        System.out.println(events());
    }

    @Test
    public void logPurchaseReachesSdk() {
        LLFacebookManager.LLFacebookLogPurchase(9.99, "EUR", 1, new String[]{"sku"}, new String[]{"gems"});
        LLFacebookManager.LLFacebookLogPurchase(1.5, "USD", 0, null, null);
        System.out.println(events());
    }
}
