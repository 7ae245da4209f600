/*
 * Tests LLFirebaseManager against fake FirebaseRemoteConfig and FirebaseAnalytics objects. The
 * config fake serves the values given to setServerValues, and the analytics fake records logged
 * events and user properties for the tests to inspect. Each test first creates the activity. The
 * init helper runs LLFirebaseInit with a one-hour cache, idles the looper and returns what the
 * callback received.
 */
package com.beldavel.LLFirebaseManager;

import static com.beldavel.LLFirebaseManager.LLFirebaseManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LLFirebaseManagerTest {
    private LLActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
    }

    /**
     * Passes keys.length as the default count, so every pair becomes a default. The callback calls
     * are joined with ";", so an init that called back twice would show as "1;1", not "1".
     */
    private static String init(boolean isDebug, String[] keys, String[] values) {
        Callbacks cb = new Callbacks();
        LLFirebaseInit(3600, isDebug, cb.proxy, keys.length, keys, values);
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(";", cb.calls);
    }

    @Test
    public void initFetchesAndGettersGiveActivatedOrDefaultValues() {
        FirebaseRemoteConfig.setServerValues(Map.of("lives", "-2.7", "name", "Vel"));
        assertEquals("1", init(false, new String[]{"lives", "music", "name"}, new String[]{"3", "on", "Bel"}));
        // The fetched "-2.7" read as an int gives -2: it is cut toward zero, not rounded down to
        // -3.
        assertEquals(-2, LLFirebaseGetRemoteConfigInt("lives"));
        assertEquals(-2.7f, LLFirebaseGetRemoteConfigFloat("lives"), 0f);
        // "music" is not on the server, so its default "on" is read, and it reads as true.
        assertTrue(LLFirebaseFetchRemoteConfigBool("music"));
        assertEquals("Vel", LLFirebaseFetchRemoteConfigString("name"));
        // The byte array getter returns the bytes of the fetched string.
        assertArrayEquals("Vel".getBytes(), LLFirebaseFetchRemoteByteArray("name"));

        // Outside debug the fetch keeps its cache for cacheExpiration; debug fetches anew.
        FirebaseRemoteConfig.setServerValues(Map.of("name", "Ada"));
        assertEquals("1", init(false, new String[0], new String[0]));
        assertEquals("Vel", LLFirebaseFetchRemoteConfigString("name"));
        assertEquals("1", init(true, new String[0], new String[0]));
        assertEquals("Ada", LLFirebaseFetchRemoteConfigString("name"));
        // "lives" has left the server values, so the default "3" from the first init applies
        // again. Defaults outlast later inits that set none.
        assertEquals(3, LLFirebaseGetRemoteConfigInt("lives"));
    }

    @Test
    public void logEventsRecordTheirParams() {
        init(true, new String[0], new String[0]);
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).events;
        // The list belongs to the analytics fake and is cleared, so whatever init logged does not
        // shift the indexes below.
        events.clear();
        LLFirebaseLogEvent("start");
        LLFirebaseLogEventInt("level", 5);
        LLFirebaseLogEventParams("shop", "{\"item\":\"sword\",\"n\":2}");
        // Params that are not valid JSON log no event: "bad" is missing from the list below.
        LLFirebaseLogEventParams("bad", "{\"item\":");
        LLFirebaseLogPurchase("gems", 1.99, "EUR");

        assertEquals("[start, level, shop, ecommerce_purchase]", events.stream().map(e -> e.first).toList().toString());
        assertEquals(5, events.get(1).second.getInt("value"));
        assertEquals("sword", events.get(2).second.getString("item"));
        // JSON numbers are stored as strings, so 2 comes back as "2".
        assertEquals("2", events.get(2).second.getString("n"));
        Bundle purchase = events.get(3).second;
        assertEquals(1.99, purchase.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        assertEquals("EUR", purchase.getString(FirebaseAnalytics.Param.CURRENCY));
        // LogPurchase logs ecommerce_purchase with the amount and currency under the standard keys
        // and the product under "ProductId".
        assertEquals("gems", purchase.getString("ProductId"));
    }

    @Test
    public void consentOffStopsRecordingUntilGivenAgain() {
        init(true, new String[0], new String[0]);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        LLFirebaseSetUserProperty("team", "red");
        // Without consent, events and user property changes are dropped, so the count stays the
        // same and "team" stays "red".
        LLFirebaseSetUserConsent(false);
        int count = analytics.events.size();
        LLFirebaseLogEvent("hidden");
        LLFirebaseSetUserProperty("team", "blue");
        assertEquals(count, analytics.events.size());
        assertEquals("red", analytics.userProperties.get("team"));

        LLFirebaseSetUserConsent(true);
        LLFirebaseLogEvent("seen");
        // Once consent is given again, recording resumes: the next event lands at the index where
        // the list stopped.
        assertEquals("seen", analytics.events.get(count).first);
    }

    @Test
    public void fetchInstanceIdRetriesEveryTenSecondsUntilAvailable() {
        // The service is unavailable for the first attempt and available for the retry.
        FirebaseAnalytics.serviceAvailable = false;
        Callbacks cb = new Callbacks();
        LLFirebaseFetchInstanceId(cb.proxy);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseAnalytics.serviceAvailable = true;
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(cb.calls.isEmpty());
        // The retry fires at 10 seconds, not earlier, and the single callback carries 32 lowercase
        // hex characters.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, cb.calls.size());
        assertTrue(cb.last().matches("[0-9a-f]{32}"));
    }
}
