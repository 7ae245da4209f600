/*
 * Checks optional sign-in scopes after a Play Games sign-in. The three ints are the permission
 * codes passed to the manager: games-lite is held from sign-in, while profile and the Drive app
 * folder each need a request screen, with request code 5101 or 5102. An answer with data grants
 * the scope and reports true. No data counts as a cancel and reports false. A scope already held
 * is answered true with no screen.
 */
package com.beldavel.LLSocialGPGS;

import static com.beldavel.LLSocialGPGS.GPGSRun.answer;
import static com.beldavel.LLSocialGPGS.GPGSRun.idle;
import static com.beldavel.LLSocialGPGS.GPGSRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSocialGPGSPermissionTest {
    private static final int PROFILE = 0, DRIVE_APP_FOLDER = 1, GAMES_LITE = 2;

    @Test
    public void requestPermissionAsksOnceAndTellsTheAnswer() {
        LLActivity activity = GPGSRun.start(null);
        GPGSRun.signIn(activity, "bob@example.com");
        // Started with no web client id, so the manager keeps no server auth code.
        assertEquals("", LLSocialGPGS.LLSocialGPGSGetServerAuthCode());
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(GAMES_LITE));
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(PROFILE));

        Callbacks profile = new Callbacks();
        LLSocialGPGS.LLSocialGPGSRequestPermission(PROFILE, profile.proxy);
        Intent screen = screen(activity, 5101);
        answer(activity, screen, SignInHubActivity.grant(screen));
        assertEquals(List.of("true"), profile.calls);
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(PROFILE));

        // Granted already: answered with no screen.
        Callbacks again = new Callbacks();
        LLSocialGPGS.LLSocialGPGSRequestPermission(PROFILE, again.proxy);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("true"), again.calls);

        Callbacks drive = new Callbacks();
        LLSocialGPGS.LLSocialGPGSRequestPermission(DRIVE_APP_FOLDER, drive.proxy);
        // A cancelled request reports false and leaves the scope missing.
        answer(activity, screen(activity, 5102), null);
        assertEquals(List.of("false"), drive.calls);
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(DRIVE_APP_FOLDER));

        // Granted, Drive reconnects silently with the new scope and stays signed in.
        LLSocialGPGS.LLSocialGPGSRequestPermission(DRIVE_APP_FOLDER, drive.proxy);
        // The drive callbacks are reused, so their calls list collects false and then true.
        screen = screen(activity, 5102);
        answer(activity, screen, SignInHubActivity.grant(screen));
        assertEquals(List.of("false", "true"), drive.calls);
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(DRIVE_APP_FOLDER));
        // Granting Drive opens no further screen, not even a new sign-in.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }
}
