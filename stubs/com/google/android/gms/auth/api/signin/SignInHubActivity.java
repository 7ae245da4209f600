// Stand-in for Google Sign-In's sign-in and consent screen, an activity started for result. The run
// plays the user: signIn picks an account on the sign-in screen, grant agrees to what a consent
// screen asks; each gives the data that the screen returns with RESULT_OK. A cancel returns
// RESULT_CANCELED and no data.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SignInHubActivity extends Activity {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final String EXTRA_SCOPES = "scopes";

    static Intent intent(Context context, String email, String serverClientId, Collection<Scope> scopes) {
        ArrayList<String> scopeUris = new ArrayList<>();
        for (Scope scope : scopes) {
            scopeUris.add(scope.getScopeUri());
        }
        return new Intent(context, SignInHubActivity.class).putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_SERVER_CLIENT_ID, serverClientId).putStringArrayListExtra(EXTRA_SCOPES, scopeUris);
    }

    /** The user signs in on the screen as email. */
    public static Intent signIn(Intent screen, String email) {
        return accept(screen, email);
    }

    /** The user grants the scopes that the consent screen asks of its account. */
    public static Intent grant(Intent screen) {
        return accept(screen, screen.getStringExtra(EXTRA_EMAIL));
    }

    private static Intent accept(Intent screen, String email) {
        List<Scope> scopes = new ArrayList<>();
        for (String uri : screen.getStringArrayListExtra(EXTRA_SCOPES)) {
            scopes.add(new Scope(uri));
        }
        return new Intent().putExtra(EXTRA_ACCOUNT, GoogleSignIn.signIn(email, screen.getStringExtra(EXTRA_SERVER_CLIENT_ID), scopes));
    }
}
