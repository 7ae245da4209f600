// Stand-in for Google Sign-In's GoogleSignInClient: signs in through GoogleSignIn's in-memory
// service, with the scopes and server client id of its options.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return SignInHubActivity.intent(activity, null, options.getServerClientId(), options.getScopes());
    }

    /** Succeeds only for a signed-in account that has granted every scope the options ask for. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        if (account == null || !account.getGrantedScopes().containsAll(options.getScopes())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.signIn(account.getEmail(), options.getServerClientId(), options.getScopes()));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
