/*
 * Tests that LLFacebookManager passes its arguments on to the Facebook SDK. Setup creates the
 * activity, initialises the manager, and turns on the SDK's debug mode and APP_EVENTS logging, so
 * each event the SDK creates shows up as a log line. events() reads those lines back as JSON with
 * the per-run fields removed, so whole events can be compared as strings.
 */
package com.beldavel.LLFacebookManager;

import static org.junit.Assert.*;

import com.beldavel.LLActivity.LLActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLFacebookManagerTest {
    @Before
    public void init() {
        Robolectric.buildActivity(LLActivity.class).setup();
        LLFacebookManager.LLFacebookInit("1234", "Battle Stars", "client");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /** The app events that the SDK's log shows, without their hash, time and screen. */
    private static List<String> events() throws JSONException {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event '")) {
                // 19 is the length of "Created app event '", and the last character is cut too, so
                // only the JSON object between the quotes is parsed.
                JSONObject event = new JSONObject(item.msg.substring(19, item.msg.length() - 1));
                // These three keys change from run to run (a hash, a timestamp and the current
                // screen), so they are removed before comparing.
                for (String key : new String[]{"_eventName_md5", "_logTime", "_ui"}) { event.remove(key); }
                events.add(event.toString());
            }
        }
        return events;
    }

    @Test
    public void initHandsArgumentsToSdk() {
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1234", FacebookSdk.getApplicationId());
        assertEquals("Battle Stars", FacebookSdk.getApplicationName());
        assertEquals("client", FacebookSdk.getClientToken());
    }

    @Test
    public void logEventsReachSdk() throws JSONException {
        // The arguments are the name, value to sum, parameter count, keys and values. With a count
        // of 0 and null arrays, "bonus" gets no parameters.
        LLFacebookManager.LLFacebookLogEvent("level_up", 2.5, 1, new String[]{"level"}, new String[]{"7"});
        LLFacebookManager.LLFacebookLogEvent("bonus", 3, 0, null, null);
        LLFacebookManager.LLFacebookLogEventWithEmptyValue("tutorial_done", 1, new String[]{"step"}, new String[]{"end"});
        LLFacebookManager.LLFacebookLogEventWithEmptyValue("start", 0, null, null);
        // Events are logged in call order. The WithEmptyValue calls add no _valueToSum, and a
        // whole value such as 3 prints without a decimal point.
        assertEquals(Arrays.asList("{\"_eventName\":\"level_up\",\"_valueToSum\":2.5,\"level\":\"7\"}",
                "{\"_eventName\":\"bonus\",\"_valueToSum\":3}", "{\"_eventName\":\"tutorial_done\",\"step\":\"end\"}",
                "{\"_eventName\":\"start\"}"), events());
    }

    @Test
    public void logPurchaseReachesSdk() throws JSONException {
        // A purchase becomes fb_mobile_purchase: the amount goes in _valueToSum and the currency
        // in fb_currency, next to any custom parameters.
        LLFacebookManager.LLFacebookLogPurchase(9.99, "EUR", 1, new String[]{"sku"}, new String[]{"gems"});
        LLFacebookManager.LLFacebookLogPurchase(1.5, "USD", 0, null, null);
        assertEquals(Arrays.asList("{\"_eventName\":\"fb_mobile_purchase\",\"_valueToSum\":9.99,\"fb_currency\":\"EUR\",\"sku\":\"gems\"}",
                "{\"_eventName\":\"fb_mobile_purchase\",\"_valueToSum\":1.5,\"fb_currency\":\"USD\"}"), events());
    }
}
