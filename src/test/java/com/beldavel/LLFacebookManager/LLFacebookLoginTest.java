/*
 * Follows a successful login: LLFacebookLoginWithGetData starts FacebookActivity, and the answer
 * carrying "token1" logs the user in. That token then reaches the callbacks, and it stays current
 * until logout. Logging in again while logged in starts no screen. After logout, asking for the
 * current token calls nothing back.
 */
package com.beldavel.LLFacebookManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookLoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LLFacebookLoginTest {
    @Test
    public void loginGivesTokenUntilLogout() {
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(LLActivity.class).setup().get());
        LLFacebookManager.LLFacebookInit("1234", "Battle Stars", "client");
        Callbacks activated = new Callbacks(), token = new Callbacks(), current = new Callbacks(), out = new Callbacks();
        // Only the activation and token callbacks are given. The three nulls show the login runs
        // without the others.
        LLFacebookManager.LLFacebookLoginWithGetData(activated.proxy, null, null, null, token.proxy);
        Intent started = activity.getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // answer wraps "token1" in the OK result that the login screen would return.
        activity.receiveResult(started, Activity.RESULT_OK, FacebookLoginScreen.answer(started, "token1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("true"), activated.calls);
        assertEquals(Arrays.asList("token1"), token.calls);
        // The permissions on the token are the set the login asked for: public_profile, email and
        // user_friends.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends")), AccessToken.getCurrentAccessToken().getPermissions());
        assertTrue(LLFacebookManager.LLFacebookIsLogin());
        LLFacebookManager.LLFacebookGetCurrentUserToken(current.proxy);
        assertEquals("token1", current.last());

        LLFacebookManager.LLFacebookLogin(activated.proxy);
        // A login is already active, so LLFacebookLogin starts no new screen.
        assertNull(activity.getNextStartedActivityForResult());

        LLFacebookManager.LLFacebookLogout(out.proxy);
        // Logout reports the new login state, false.
        assertEquals("false", out.last());
        assertFalse(LLFacebookManager.LLFacebookIsLogin());
        LLFacebookManager.LLFacebookGetCurrentUserToken(current.proxy);
        // Still one call: with no current token, GetCurrentUserToken does not call back.
        assertEquals(1, current.calls.size());
    }
}
