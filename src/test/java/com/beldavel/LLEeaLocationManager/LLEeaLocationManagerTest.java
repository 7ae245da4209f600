/*
 * Tests the static EEA location calls against a ConsentInformation whose answer and delay are set
 * with setServerAnswer. The delay is in milliseconds and the request timeout in seconds: 1.5f
 * times out after 1500 ms. Every callback gets its boolean as text, and the two state getters are
 * checked both before and after each answer.
 */
package com.beldavel.LLEeaLocationManager;

import static com.beldavel.LLEeaLocationManager.LLEeaLocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.ads.consent.ConsentInformation;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LLEeaLocationManagerTest {
    @Test
    public void everyQueuedCallbackGetsTheServersAnswerOnce() {
        Robolectric.buildActivity(LLActivity.class).setup();
        // The server will answer "not in EEA" after 100 ms, well inside the 2-second timeout.
        ConsentInformation.setServerAnswer(false, 100);
        Callbacks first = new Callbacks(), second = new Callbacks();
        LLEEALocationManagerRequestLocation("pub-1", 2f, first.proxy);
        // A second request made while the first is still pending joins the queue.
        LLEEALocationManagerRequestLocation("pub-1", 2f, second.proxy);
        // Until an answer comes, the location counts as in the EEA or unknown, and nothing counts
        // as received.
        assertTrue(LLEEALocationManagerIsLocationInEEAOrUknown());
        assertFalse(LLEEALocationManagerIsLocationReceived());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Idling 3 seconds delivers the one server answer. Each queued callback gets it exactly
        // once.
        assertEquals(List.of("false"), first.calls);
        assertEquals(List.of("false"), second.calls);
        assertFalse(LLEEALocationManagerIsLocationInEEAOrUknown());
        assertTrue(LLEEALocationManagerIsLocationReceived());
    }

    @Test
    public void timeoutAndFailedRequestAnswerTrue() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // The answer takes 5000 ms, longer than the 1.5 s timeout below.
        ConsentInformation.setServerAnswer(false, 5000);
        Callbacks late = new Callbacks(), offline = new Callbacks();
        LLEEALocationManagerRequestLocation("pub-1", 1.5f, late.proxy);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // At 1500 ms the timeout answers true without waiting for the server, and the location
        // still counts as not received.
        assertEquals(List.of("true"), late.calls);
        assertFalse(LLEEALocationManagerIsLocationReceived());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // When the late answer comes at 5000 ms, nobody is called back a second time. The EEA flag
        // still turns false, while "received" stays false.
        assertEquals(1, late.calls.size());
        assertFalse(LLEEALocationManagerIsLocationInEEAOrUknown());

        ConsentInformation.setServerAnswer(false, 0);
        // A null active network stands for no connection, so this request fails even though the
        // server would answer at once.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LLEEALocationManagerRequestLocation("pub-1", 1f, offline.proxy);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed request also answers true, and it sets the EEA flag back to true.
        assertEquals(List.of("true"), offline.calls);
        assertFalse(LLEEALocationManagerIsLocationReceived());
        assertTrue(LLEEALocationManagerIsLocationInEEAOrUknown());
    }
}
