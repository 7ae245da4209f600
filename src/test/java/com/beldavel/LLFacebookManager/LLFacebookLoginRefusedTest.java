/*
 * Shows that a login the user cancels, and a login that returns without a token, each give the
 * activation callback false and leave the user logged out. Before that, a result from an unrelated
 * screen arrives while the manager is not yet initialised and must not break the later login.
 */
package com.beldavel.LLFacebookManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.facebook.login.FacebookLoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LLFacebookLoginRefusedTest {
    @Test
    public void cancelledOrFailedLoginGivesFalse() {
        LLActivity llActivity = Robolectric.buildActivity(LLActivity.class).setup().get();
        ShadowActivity activity = shadowOf(llActivity);
        // Before init, the result of a screen that is not the login's passes by.
        LLFacebookManager.LLFacebookLogEvent("start", 0, 0, null, null);
        Intent picker = new Intent(Intent.ACTION_PICK);
        llActivity.startActivityForResult(picker, 7);
        // Sends the cancelled result for request 7 back through the activity's onActivityResult
        // before any Facebook setup.
        activity.receiveResult(picker, Activity.RESULT_CANCELED, null);
        LLFacebookManager.LLFacebookInit("1234", "Battle Stars", "client");
        Callbacks activated = new Callbacks();
        LLFacebookManager.LLFacebookLogin(activated.proxy);
        // getNextStartedActivityForResult takes the login screen's intent, so the result can be
        // sent back to the request that started it.
        Intent started = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(started, Activity.RESULT_CANCELED, null);
        LLFacebookManager.LLFacebookLogin(activated.proxy);
        started = activity.getNextStartedActivityForResult().intent;
        // FacebookLoginScreen.answer with a null token gives an OK result that carries no access
        // token.
        activity.receiveResult(started, Activity.RESULT_OK, FacebookLoginScreen.answer(started, null));
        shadowOf(Looper.getMainLooper()).idle();
        // There is one false for each login attempt, the cancelled one and the tokenless one.
        assertEquals(Arrays.asList("false", "false"), activated.calls);
        assertFalse(LLFacebookManager.LLFacebookIsLogin());
    }
}
