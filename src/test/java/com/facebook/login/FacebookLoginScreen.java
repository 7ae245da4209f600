package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

/**
 * Plays the user on Facebook's login screen (FacebookActivity): reads the request it was started
 * with and answers it with a token for it, or with an error when token is null.
 */
public class FacebookLoginScreen {
    public static Intent answer(Intent started, String token) {
        // The request is read from the bundle key under which the login fragment started the
        // screen.
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A null token answers with an error result, which the login treats as refused.
        LoginClient.Result result = token == null ? LoginClient.Result.createErrorResult(request, "Login refused", null)
                : LoginClient.Result.createTokenResult(request, new AccessToken(token, FacebookSdk.getApplicationId(), "42",
                        request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, null, null));
        // The login fragment reads its result from RESULT_KEY in the data of the activity result.
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }
}
