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
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(LLActivity.class).setup().get());
        LLFacebookManager.LLFacebookInit("1234", "Battle Stars", "client");
        Callbacks activated = new Callbacks();
        LLFacebookManager.LLFacebookLogin(activated.proxy);
        Intent started = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(started, Activity.RESULT_CANCELED, null);
        LLFacebookManager.LLFacebookLogin(activated.proxy);
        started = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(started, Activity.RESULT_OK, FacebookLoginScreen.answer(started, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("false", "false"), activated.calls);
        assertFalse(LLFacebookManager.LLFacebookIsLogin());
    }
}
