/*
 * Keeps one process-wide Google sign-in session tied to a single activity, wrapping the Play
 * Services sign-in client. initializeInstance must run before the other methods, because it stores
 * the activity and builds the client. requestServerAuthCode only affects clients built after it is
 * called. authenticate either tries a silent sign-in that falls back to the sign-in screen, or
 * opens the screen directly. Screen results reach this code only when the host forwards them to
 * getActivityListener, and each attempt ends in notifyListeners with a success flag. Permission
 * requests open a consent screen whose result rebuilds or reconnects the client and completes one
 * pending callback.
 */
package com.beldavel.LLSocialGPGS.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LLGoogleSignInConnector {

    private static final String TAG = "LLGoogleSignInConnector";

    /**
     * Set only by initializeInstance. Every Play Services call uses it as context, so calls made
     * before initialization pass null.
     */
    private Activity _activity = null;
    /**
     * The host activity must forward its callbacks to this listener. onActivityResult returns true
     * only for the four request codes handled here, so the host can pass other codes elsewhere.
     */
    private LLInterfaces.ILLActivityListener _activityListener;
    /**
     * Rebuilt by setupGoogleSignInClient whenever options or scopes change, and null until
     * initializeInstance.
     */
    private GoogleSignInClient _googleSignInClient = null;
    private List<ILLSignInListener> _listeners;
    /**
     * Records every permission ever passed to requestPermission, granted or not. Entries are never
     * removed.
     */
    private Set<LLGooglePermission> _requestedPermissions;
    private boolean _isRequestServerAuthCode;
    /**
     * True from the start of a silent or interactive attempt until its result is handled. While it
     * is true, authenticate re-notifies instead of starting another attempt.
     */
    private boolean _isConnecting;
    private String _webClientId;
    /**
     * Cleared by each authenticate call and by a failed silent sign-in. Filled only when server
     * auth codes were requested.
     */
    private String _serverAuthCode;
    /**
     * Holds a single pending callback, so a new requestPermission replaces an earlier one that has
     * not yet completed.
     */
    private ILLPermissionListener _permissionCallback;

    /**
     * These codes let onActivityResult tell the sign-in screen apart from each of the three
     * consent screens.
     */
    private static final int SIGN_IN_REQUEST_CODE = 5100;
    private static final int REQUEST_CODE_PROFILE = 5101;
    private static final int REQUEST_CODE_DRIVE = 5102;
    private static final int REQUEST_CODE_GAMES_LITE = 5103;

    private LLGoogleSignInConnector() {
        _activityListener = new LLInterfaces.ILLActivityListener() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

                switch (requestCode) {
                    case SIGN_IN_REQUEST_CODE:
                        handleResultSignIn(resultCode, data);
                        break;

                    case REQUEST_CODE_PROFILE:
                    case REQUEST_CODE_DRIVE:
                    case REQUEST_CODE_GAMES_LITE:
                        handleResultRequestPermission(requestCode, resultCode);
                        break;

                    default:
                        return false;
                }

                return true;
            }
        };

        _googleSignInClient = null;
        _listeners = new ArrayList<>();
        _requestedPermissions = new HashSet<>();
        _isRequestServerAuthCode = false;
        _isConnecting = false;
        _webClientId = null;
        _serverAuthCode = null;
    }

    /**
     * The instance is created when this holder class is first initialized, and JVM class
     * initialization guarantees a single instance.
     */
    private static class Singleton {
        private static final LLGoogleSignInConnector instance = new LLGoogleSignInConnector();

        private static LLGoogleSignInConnector getInstance() {
            return instance;
        }
    }

    public static LLGoogleSignInConnector getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Reads the account Play Services cached for the app rather than asking the client, so the
     * result ignores the client's current options.
     */
    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(getCurrentActivity()) != null;
    }

    public boolean isConnecting() {
        return _isConnecting;
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(getCurrentActivity());
    }

    public String getServerAuthCode() {
        // Returns an empty string instead of null when no code was received, for example before
        // sign-in or when codes were never requested.
        return _serverAuthCode != null ? _serverAuthCode : "";
    }

    public LLInterfaces.ILLActivityListener getActivityListener() {
        return _activityListener;
    }

    public static void initializeInstance(@NonNull Activity activity) {
        LLCustomDebug.logDebug(TAG, "Initialize LLGoogleSignInConnector");
        getInstance()._activity = activity;
        getInstance().setupGoogleSignInClient();
    }

    /**
     * Only records the request. The option enters the sign-in options the next time
     * setupGoogleSignInClient runs, for example in initializeInstance.
     */
    public static void requestServerAuthCode(String webClientId) {
        if (webClientId == null || webClientId.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "ServerAuthCode will not be requested. WebClientId can't be null or empty!");
            return;
        }

        getInstance()._isRequestServerAuthCode = true;

        getInstance()._webClientId = webClientId;
    }

    /**
     * Even when isSilent is true, a failed silent attempt falls back to the sign-in screen,
     * because silentSignIn receives true.
     */
    public void authenticate(boolean isSilent) {
        LLCustomDebug.logDebug(TAG, "Call authenticate");
        if (!_isConnecting) {
            _serverAuthCode = null;

            if (isSilent) {
                silentSignIn(true);
            } else {
                signIn();
            }
        } else {
            // A call made while an attempt is running starts nothing new. Listeners get the
            // current signed-in state now, and again when the running attempt ends.
            notifyListeners(isSignedIn());
        }
    }

    public void signOut() {
        LLCustomDebug.logDebug(TAG, "Sign-out");
        if (isSignedIn()) {
            // Does not wait on the returned task, and listeners are not notified.
            _googleSignInClient.signOut();
        }
    }

    /**
     * Maps the enum to its scope and asks whether the last signed-in account already holds it. Any
     * unmapped value gives false.
     */
    public boolean hasPermission(LLGooglePermission permission) {
        boolean result = false;
        switch (permission) {
            case Profile:
                result = hasPermission(new Scope(Scopes.PROFILE));
                break;

            case DriveAppFolder:
                result = hasPermission(Drive.SCOPE_APPFOLDER);
                break;

            case GamesLite:
                result = hasPermission(Games.SCOPE_GAMES_LITE);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Marks the permission as requested first. It then either completes the callback at once when
     * the scope is already granted, or opens a consent screen whose result reaches
     * handleResultRequestPermission through the request code.
     */
    public void requestPermission(LLGooglePermission permission, ILLPermissionListener permissionListener) {
        _permissionCallback = permissionListener;

        _requestedPermissions.add(permission);

        if (hasPermission(permission)) {
            if (_permissionCallback != null) {
                _permissionCallback.onComplete(true);
                _permissionCallback = null;
            }
        } else {
            switch (permission) {
                case Profile:
                    requestPermission(REQUEST_CODE_PROFILE, new Scope(Scopes.PROFILE));
                    break;

                case DriveAppFolder:
                    // DriveAppFolder asks for the games-lite scope together with the app-folder
                    // scope.
                    requestPermission(REQUEST_CODE_DRIVE, Games.SCOPE_GAMES_LITE, Drive.SCOPE_APPFOLDER);
                    break;

                case GamesLite:
                    requestPermission(REQUEST_CODE_GAMES_LITE, Games.SCOPE_GAMES_LITE);
                    break;

                default:
                    break;
            }
        }
    }

    public boolean isRequestedPermission(LLGooglePermission permission) {
        return _requestedPermissions.contains(permission);
    }

    public void addListener(ILLSignInListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(ILLSignInListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Starts from the games sign-in defaults. Profile and app-folder options are added only when
     * the last account already holds those scopes, so a newly granted scope needs this method to
     * run again.
     */
    private void setupGoogleSignInClient() {
        LLCustomDebug.logDebug(TAG, "Setup google sign in client");
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        if (_isRequestServerAuthCode) {
            LLCustomDebug.logDebug(TAG, "Request server auth code");
            signInOptionsBuilder = signInOptionsBuilder.requestServerAuthCode(_webClientId);
        }

        if (hasPermission(LLGooglePermission.Profile)) {
            LLCustomDebug.logDebug(TAG, "Request profile");
            signInOptionsBuilder = signInOptionsBuilder.requestProfile();
        }

        if (hasPermission(LLGooglePermission.DriveAppFolder)) {
            LLCustomDebug.logDebug(TAG, "Request DriveAppFolder");
            signInOptionsBuilder = signInOptionsBuilder.requestScopes(Drive.SCOPE_APPFOLDER);
        }

        _googleSignInClient = GoogleSignIn.getClient(getCurrentActivity(), signInOptionsBuilder.build());
    }

    /**
     * The result returns through onActivityResult with SIGN_IN_REQUEST_CODE, and _isConnecting
     * stays true until then.
     */
    private void signIn() {
        LLCustomDebug.logDebug(TAG, "Interactive sign-in");
        _isConnecting = true;
        Intent signInIntent = _googleSignInClient.getSignInIntent();

        getCurrentActivity().startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
    }

    private void silentSignIn(final boolean isInteractive) {
        LLCustomDebug.logDebug(TAG, "Try silent sign-in");

        _isConnecting = true;

        // Not bound to the activity, so the result still arrives if the activity stops meanwhile.
        _googleSignInClient.silentSignIn().addOnCompleteListener(
          new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LLCustomDebug.logDebug(TAG, "Silent sign-in is successful");
                    GoogleSignInAccount signedInAccount = task.getResult();
                    onSignedIn(signedInAccount);
                } else {
                    LLCustomDebug.logDebug(TAG, "Silent sign-in is failed");

                    _serverAuthCode = null;

                    // On failure, an interactive attempt opens the sign-in screen and keeps
                    // _isConnecting true. Otherwise the attempt ends and listeners get false.
                    if (isInteractive) {
                        signIn();
                    } else {
                        _isConnecting = false;
                        notifyListeners(false);
                    }
                }
            }
        });
    }

    private void onSignedIn(GoogleSignInAccount signInAccount) {
        // The code is read only when server auth codes were requested. Otherwise the field keeps
        // its previous value.
        if (_isRequestServerAuthCode) {
            _serverAuthCode = signInAccount.getServerAuthCode();
        }

        LLCustomDebug.logDebug(TAG, "Server auth code " + (_serverAuthCode != null ? "received" : "null"));
        LLCustomDebug.logDebug(TAG, "Id " + signInAccount.getId());

        // Profile already granted but not yet requested in this session: record it and rebuild the
        // client with requestProfile, reconnecting silently only; listeners are notified by that
        // second onSignedIn, whose check then fails, or with false if that silent sign-in fails.
        if (hasPermission(LLGooglePermission.Profile) && !isRequestedPermission(LLGooglePermission.Profile)) {
            requestPermission(LLGooglePermission.Profile, null);
            fullReconnection(true);
        } else {
            _isConnecting = false;
            notifyListeners(true);
        }
    }

    private boolean hasPermission(Scope scope){
        return GoogleSignIn.hasPermissions(getLastSignedInAccount(), scope);
    }

    /**
     * Passes the last signed-in account, and the consent result is matched by requestCode.
     */
    private void requestPermission(int requestCode, Scope... scopes){
        LLCustomDebug.logDebug(TAG, "Request scopes");
        for(int i =0; i< scopes.length; i++){
            LLCustomDebug.logDebug(TAG, "scope " + scopes[i]);
        }

        GoogleSignIn.requestPermissions(getCurrentActivity(), requestCode, getLastSignedInAccount(), scopes);
    }

    /**
     * Rebuilds the client with the current scopes. Silent sign-in re-runs only if an account is
     * cached, and isOnlySilent true blocks the fallback to the sign-in screen. With no cached
     * account, nothing further happens and listeners are not notified.
     */
    private void fullReconnection(boolean isOnlySilent) {
        LLCustomDebug.logDebug(TAG, "Start full reconnection");

        setupGoogleSignInClient();

        if (isSignedIn()) {
            silentSignIn(!isOnlySilent);
        }
    }

    private Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * Calls every registered listener with the same flag in registration order. addListener does
     * not check for duplicates, so a listener added twice is called twice.
     */
    private void notifyListeners(boolean success) {
        if (_listeners != null) {
            for (ILLSignInListener listener : _listeners) {
                listener.onComplete(success);
            }
        }
    }

    /**
     * Clears _isConnecting before inspecting the result, so a cancelled or failed screen ends the
     * attempt. onSignedIn may set the flag again through fullReconnection.
     */
    private void handleResultSignIn(int resultCode, Intent data) {
        _isConnecting = false;

        if (resultCode == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                LLCustomDebug.logDebug(TAG, "Interactive sign-in successful");
                // getResult throws ApiException when sign-in failed, and that failure reaches
                // listeners as false.
                GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);
                onSignedIn(signedInAccount);
            } catch (ApiException apiException) {
                LLCustomDebug.logDebug(TAG, "Interactive sign-in failed. " + apiException.getStatusCode() + apiException.getMessage());
                notifyListeners(false);
            }
        } else {
            LLCustomDebug.logDebug(TAG, "Interactive sign-in canceled");
            notifyListeners(false);
        }
    }

    /**
     * Only RESULT_OK counts as granted. A profile grant just rebuilds the client so requestProfile
     * is included. A games-lite grant needs no rebuild. The pending callback always completes with
     * the result.
     */
    private void handleResultRequestPermission(int requestCode, int resultCode) {
        boolean result = resultCode == Activity.RESULT_OK;

        if (result) {
            LLCustomDebug.logDebug(TAG, "Received permission with request code: " + requestCode);

            switch (requestCode) {
                case REQUEST_CODE_PROFILE:
                    setupGoogleSignInClient();
                    break;

                case REQUEST_CODE_DRIVE:
                    // Passing false lets the reconnection fall back to the sign-in screen if the
                    // silent attempt fails.
                    fullReconnection(false);
                    break;

                default:
                    break;
            }
        } else {
            LLCustomDebug.logDebug(TAG, "Access denied. Permission with request code: " + requestCode);
        }

        if (_permissionCallback != null) {
            _permissionCallback.onComplete(result);
            _permissionCallback = null;
        }
    }
}
