package com.beldavel.LLSocialGPGS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Plays the host and the user for the Play Games tests. */
class GPGSRun {
    /** The host's hold on the activity that start launched. */
    static ActivityController<LLActivity> controller;

    /**
     * Keeps the controller so tests can stop and restart the activity later.
     */
    static LLActivity start(String webClientId) {
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        LLActivity activity = controller.get();
        LLSocialGPGS.LLSocialGPGSInit(webClientId);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen last started for result, with the request code it was started with. */
    static Intent screen(Activity activity, int requestCode) {
        // Fails if the next screen was started with another code: 5100 for sign-in, 5101 and 5102
        // for permissions.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The user answers the screen: OK with the data, or cancels when there is none. */
    static void answer(Activity activity, Intent screen, Intent data) {
        // Null data stands for the user cancelling.
        shadowOf(activity).receiveResult(screen, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    /** Authenticates as the game does, signing in on the screen if silent sign-in fails. */
    static void signIn(Activity activity, String email) {
        Callbacks authenticated = new Callbacks();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(authenticated.proxy);
        idle();
        // No answer after idling means silent sign-in failed and the sign-in screen is up.
        if (authenticated.calls.isEmpty()) {
            Intent screen = screen(activity, 5100);
            answer(activity, screen, SignInHubActivity.signIn(screen, email));
        }
        // Either path must end in a "true" answer.
        assertEquals("true", authenticated.last());
    }
}
