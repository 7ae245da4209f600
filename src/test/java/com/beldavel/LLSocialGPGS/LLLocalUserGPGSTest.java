/*
 * Follows one player through Play Games authentication, with GPGSRun playing the host activity and
 * the user who answers screens started with request code 5100. A cancelled sign-in reports false.
 * An authenticate asked while the screen is still up gets the same true as the one that opened it.
 * Later calls succeed without a screen. Stopping the activity partway through is expected not to
 * lose an answer, and sign-out ends the session.
 */
package com.beldavel.LLSocialGPGS;

import static com.beldavel.LLSocialGPGS.GPGSRun.answer;
import static com.beldavel.LLSocialGPGS.GPGSRun.idle;
import static com.beldavel.LLSocialGPGS.GPGSRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLLocalUserGPGSTest {
    @Test
    public void authenticateSignsInOnTheScreenThenSilently() throws Exception {
        LLActivity activity = GPGSRun.start("web-client-id");
        Callbacks cancelled = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(cancelled.proxy);
        idle();
        // Answering with no data counts as a cancel, so the caller gets false and the player stays
        // signed out.
        answer(activity, screen(activity, 5100), null);
        assertEquals(List.of("false"), cancelled.calls);
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());

        // A second call while the screen is up joins the queue; both are answered once.
        Callbacks first = new Callbacks();
        Callbacks queued = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(first.proxy);
        // The idle lets the first call open the screen before the second call arrives.
        idle();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(queued.proxy);
        Intent screen = screen(activity, 5100);
        answer(activity, screen, SignInHubActivity.signIn(screen, "ann@example.com"));
        assertEquals(List.of("true"), first.calls);
        assertEquals(List.of("true"), queued.calls);
        assertTrue(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        JSONObject player = new JSONObject(LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON());
        assertEquals("ann", player.getString("displayName"));
        // The expected display name is the part of the signed-in email before the at sign.
        assertTrue(player.getString("id").startsWith("g"));
        String serverAuthCode = LLSocialGPGS.LLSocialGPGSGetServerAuthCode();
        // A code is expected because start was given a web client id; the permission test starts
        // without one and expects an empty code.
        assertFalse(serverAuthCode.isEmpty());

        // Signed in: silent sign-in succeeds with no screen and a new one-time code.
        Callbacks silent = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(silent.proxy);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("true"), silent.calls);
        assertNotEquals(serverAuthCode, LLSocialGPGS.LLSocialGPGSGetServerAuthCode());

        // The activity stops while the silent sign-in, then while the player load, is under way:
        // each authenticate is still answered.
        Callbacks stoppedSigningIn = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(stoppedSigningIn.proxy);
        // Stopping before the idle means the silent sign-in's result arrives while the activity is
        // stopped.
        GPGSRun.controller.pause().stop();
        idle();
        assertEquals(List.of("true"), stoppedSigningIn.calls);
        GPGSRun.controller.restart().start().resume();
        Callbacks stoppedLoading = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(stoppedLoading.proxy);
        // Runs queued tasks one at a time until the connector stops connecting, so the stop below
        // lands after sign-in but while the player is still loading.
        while (LLGoogleSignInConnector.getInstance().isConnecting()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        GPGSRun.controller.pause().stop();
        idle();
        assertEquals(List.of("true"), stoppedLoading.calls);

        LLSocialGPGS.LLSocialGPGSSignOut();
        // Sign-out takes effect at once, with no looper run before the check.
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }
}
