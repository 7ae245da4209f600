// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth, whose client works only with Play
// services on a device): the device's sign-in service, in memory. It keeps the signed-in account
// and the scopes each account has granted; its screens are SignInHubActivity. Accounts are the real
// GoogleSignInAccount of play-services-base 16.0.1, made with that package's constructor.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    static GoogleSignInAccount signedIn;
    private static final Map<String, Set<Scope>> granted = new HashMap<>();

    /**
     * Ignores the context; the real one reads the account Play services stored on the device.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Starts the consent screen for the account's new scopes. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        activity.startActivityForResult(SignInHubActivity.intent(activity, account.getEmail(), null, Arrays.asList(scopes)), requestCode);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data != null ? (GoogleSignInAccount) data.getParcelableExtra(SignInHubActivity.EXTRA_ACCOUNT) : null;
        return account != null ? Tasks.forResult(account) : Tasks.<GoogleSignInAccount>forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
    }

    /**
     * Signs the account in with the scopes it granted before and the given ones; a server client id
     * gets a new one-time server auth code.
     */
    static GoogleSignInAccount signIn(String email, String serverClientId, Collection<Scope> scopes) {
        Set<Scope> accountScopes = granted.get(email);
        if (accountScopes == null) {
            accountScopes = new HashSet<>();
            granted.put(email, accountScopes);
        }
        accountScopes.addAll(scopes);
        String serverAuthCode = serverClientId != null ? "4/" + UUID.randomUUID() : null;
        String id = String.valueOf(email.hashCode() & Integer.MAX_VALUE);
        signedIn = new GoogleSignInAccount(3, id, null, email, email.substring(0, email.indexOf('@')), null, serverAuthCode,
                System.currentTimeMillis() / 1000 + 3600, email, new ArrayList<>(accountScopes), null, null);
        return signedIn;
    }
}
