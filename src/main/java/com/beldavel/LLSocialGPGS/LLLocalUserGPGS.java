/*
 * Signs the local player in to Google Play Games through LLGoogleSignInConnector and caches that
 * player's data as a JSON string. initialize must run first with an LLActivity, because it
 * registers the sign-in listener, keeps a weak reference to the activity and sets up the
 * connector. authenticate queues each caller's callback and starts a sign-in only when none is
 * running and no player load is under way. When a sign-in succeeds, the listener loads the current
 * player into the cache before answering every queued callback with true. When it fails, they are
 * all answered with false. The static entry points use one shared instance.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLPlayerJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class LLLocalUserGPGS {
    private static final String TAG = "LLLocalUserGPGS";
    /**
     * The reference is weak so the shared instance does not keep the activity alive. It stays null
     * until initialize receives an LLActivity.
     */
    private WeakReference<Activity> _activity = null;
    /**
     * Callers waiting on a sign-in are kept in arrival order. All of them are drained with the
     * single outcome of the next sign-in result.
     */
    private Queue<BeldaVelCallbackProxy> _callbacksAuthenticate;
    /**
     * Set while the player task runs. authenticate only queues callers during that time, and they
     * are answered when the load's callback drains the queue.
     */
    private boolean _isLoadingCurrentPlayer;
    private LLPlayerJSONConverter _playerJSONConverter;
    /**
     * Empty until the first successful load. A failed load leaves the previous value in place.
     */
    private String _currentPlayerJSON;

    /**
     * The connector reports every sign-in result here, not only those started by authenticate. So
     * a success with an empty queue still refreshes the cached player JSON.
     */
    private ILLSignInListener _signInListener =
            new ILLSignInListener() {
                @Override
                public void onComplete(boolean isSuccessful) {
                    LLCustomDebug.logDebug(TAG, "Signed-in: " + isSuccessful);

                    if (isSuccessful) {
                        // On success the callbacks wait for the player load, so a caller sees
                        // current player JSON when its callback runs. If that load returns early
                        // because there is no activity or no signed-in account, they are answered
                        // at once.
                        loadCurrentPlayerJSON(new Runnable() {
                            @Override
                            public void run() {
                                while (!_callbacksAuthenticate.isEmpty()) {
                                    _callbacksAuthenticate.poll().OnCallback(true);
                                }
                            }
                        });
                    } else {
                        // On failure the cached JSON is left as it was.
                        while (!_callbacksAuthenticate.isEmpty()) {
                            _callbacksAuthenticate.poll().OnCallback(false);
                        }
                    }
                }
            };


    private LLLocalUserGPGS() {
        LLCustomDebug.logDebug(TAG, "Create LLLocalUserGPGS");
        _currentPlayerJSON = "";
        _playerJSONConverter = new LLPlayerJSONConverter();
        _callbacksAuthenticate = new LinkedList<>();
    }

    private static class Singleton {
        private static final LLLocalUserGPGS instance = new LLLocalUserGPGS();

        private static LLLocalUserGPGS getInstance() {
            return instance;
        }
    }

    public static LLLocalUserGPGS getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Any activity that is not an LLActivity is ignored, so nothing is registered and later calls
     * find no activity.
     */
    public void initialize(@NonNull Activity activity, String webClientId) {
        LLCustomDebug.logDebug(TAG, "Initialize LLLocalUserGPGS with webClientId " + webClientId);

        if (activity instanceof LLActivity) {
            _activity = new WeakReference<>(activity);
            ((LLActivity) activity).AddHandler(LLGoogleSignInConnector.getInstance().getActivityListener());

            if (webClientId != null) {
                LLGoogleSignInConnector.requestServerAuthCode(webClientId);
            }

            LLGoogleSignInConnector.initializeInstance(activity);
            LLGoogleSignInConnector.getInstance().addListener(_signInListener);
        }
    }

    private void authenticate(ILLLibSetCallback callbackAuthenticate) {
        BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callbackAuthenticate, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // The callback is queued before the sign-in starts, so a result that arrives at once still
        // finds it.
        _callbacksAuthenticate.add(tempCallback);

        if(!LLGoogleSignInConnector.getInstance().isConnecting() && !_isLoadingCurrentPlayer) {
            LLGoogleSignInConnector.getInstance().authenticate(true);
        }
    }

    private void loadFriends(ILLLibSetCallback callbackLoadFriends) {
        //TODO: Realise loadFriends()
    }

    private void getFriends() {
        //TODO: Realise getFriends()
    }

    /**
     * This reflects the connector's current sign-in state, which can be true before the player
     * JSON has loaded.
     */
    private boolean isAuthenticated() {
        return LLGoogleSignInConnector.getInstance().isSignedIn();
    }

    private boolean isUnderage() {
        //TODO: Realise isUnderage()
        return false;
    }

    private Activity getCurrentActivity() {
        return _activity.get();
    }


    /**
     * A null cache, for example from a converter that returns null, is reported as an empty
     * string.
     */
    private String getCurrentPlayerJSON() {
        if (_currentPlayerJSON == null) {
            return "";
        }
        return _currentPlayerJSON;
    }

    /**
     * The callback runs exactly once, either right away when there is no activity or no signed-in
     * player, or when the player task completes.
     */
    private void loadCurrentPlayerJSON(final Runnable callback) {
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        _isLoadingCurrentPlayer = true;

        // Uses the last signed-in account, which the isSignedIn check above requires to be
        // present.
        Task<Player> currentPlayerTask = Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount()).getCurrentPlayer();

        // The listener is not bound to the activity, so it runs even if the activity stops first.
        currentPlayerTask.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                // The flag is cleared before the callback runs, so a caller queued while callbacks
                // are answered can start a new sign-in.
                _isLoadingCurrentPlayer = false;

                if (task.isSuccessful()) {
                    _currentPlayerJSON = _playerJSONConverter.toJSON(task.getResult());
                    LLCustomDebug.logDebug(TAG, "CurrentPlayer data: " + _currentPlayerJSON);
                } else {
                    LLCustomDebug.logDebug(TAG, "Could not get CurrentPlayer with error: " + task.getException());
                }

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The callback is answered after the next sign-in result, and on success only after the player
     * JSON has been loaded.
     */
    public static void LLLocalUserGPGSAuthenticate(ILLLibSetCallback callbackAuthenticate) {
        getInstance().authenticate(callbackAuthenticate);
    }

    public static void LLLocalUserGPGSLoadFriends(ILLLibSetCallback callbackLoadFriends) {
        getInstance().loadFriends(callbackLoadFriends);
    }

    public static void LLLocalUserGPGSGetFriends() {
    }

    public static boolean LLLocalUserGPGSIsAuthenticated() {
        return getInstance().isAuthenticated();
    }

    public static boolean LLLocalUserGPGSIsUnderage() {
        return getInstance().isUnderage();
    }

    /**
     * Returns the cached JSON without loading, so it is empty until a signed-in player load has
     * succeeded.
     */
    public static String LLLocalUserGPGSGetCurrentPlayerJSON() {
        return getInstance().getCurrentPlayerJSON();
    }
}
