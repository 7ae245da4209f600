/*
 * Tests the remote config getters before any init, then an init whose fetch fails. Getters with
 * nothing set give 0, 0f, false, "" and an empty byte array. The failed init reports status 2 and
 * still leaves the key at its zero value.
 */
package com.beldavel.LLFirebaseManager;

import static com.beldavel.LLFirebaseManager.LLFirebaseManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A fresh LLFirebaseManager: getters before init, then an init without defaults whose fetch fails. */
@RunWith(RobolectricTestRunner.class)
public class LLFirebaseBeforeInitTest {
    @Test
    public void gettersGiveZeroValuesUntilDefaultsOrFetchedValuesStand() {
        Robolectric.buildActivity(LLActivity.class).setup();
        assertEquals(0, LLFirebaseGetRemoteConfigInt("lives"));
        assertEquals(0f, LLFirebaseGetRemoteConfigFloat("lives"), 0f);
        assertFalse(LLFirebaseFetchRemoteConfigBool("music"));
        assertEquals("", LLFirebaseFetchRemoteConfigString("name"));
        assertEquals(0, LLFirebaseFetchRemoteByteArray("name").length);

        // With null server values the fake fetch fails.
        FirebaseRemoteConfig.setServerValues(null);
        Callbacks cb = new Callbacks();
        // The default count is 0, so the "lives"/"3" pair is not set even though the arrays hold
        // it.
        LLFirebaseInit(0, true, cb.proxy, 0, new String[]{"lives"}, new String[]{"3"});
        shadowOf(Looper.getMainLooper()).idle();
        // A failed fetch reports 2, where a successful one reports 1.
        assertEquals("[2]", cb.calls.toString());
        // "lives" stays 0 because there is neither a fetched value nor a default.
        assertEquals(0, LLFirebaseGetRemoteConfigInt("lives"));
    }
}
