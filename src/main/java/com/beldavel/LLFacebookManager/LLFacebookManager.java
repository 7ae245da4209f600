/*
 * Wraps the Facebook SDK behind static entry points for initialization, login and logout,
 * access-token lookup, and app-event and purchase logging, all routed to one instance built on
 * first use. Building that instance registers an activity listener with LLActivity, so activity
 * results reach the SDK's callback manager, which then drives the stored login callbacks.
 * LLFacebookInit has to run first, because login registers with the callback manager that
 * initialize creates. Logging also depends on it, since events are dropped while the logger is
 * null. Login state is read from the SDK's current access token rather than kept here.
 */
package com.beldavel.LLFacebookManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class LLFacebookManager {

    private final static String TAG = "LLFacebookManager";
    private final static boolean TEST = false;

    private AppEventsLogger _logger;
    /**
     * Only onActivityResult does work; the lifecycle hooks are empty, so pausing, stopping or
     * destroying the activity leaves the login flow and logger as they are.
     */
    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // _callbackManager stays null until LLFacebookInit runs; an activity result delivered
            // earlier cannot be the login's and is not claimed.
            return _callbackManager != null && _callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onDestroy() {

        }
    };


    private final static String PERMISSION_PROFILE = "public_profile";
    private final static String PERMISSION_EMAIL = "email";
    private final static String PERMISSION_FRIENDS = "user_friends";

    private Object _activity;
    private CallbackManager _callbackManager;

    /**
     * Proxies from the most recent login call; each login replaces them, so an earlier caller
     * whose flow is still pending is not notified.
     */
    private BeldaVelCallbackProxy _callbackLogin;
    private BeldaVelCallbackProxy _callbackGetToken;

    /**
     * Result handler registered on the callback manager in login. A success with a token reports
     * true to the login callback, then the token string to the token callback; a success without a
     * token notifies neither. Cancel and error report false to the login callback only, and the
     * token callback gets nothing.
     */
    private FacebookCallback<LoginResult> _facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            if (loginResult.getAccessToken() != null) {
                LLCustomDebug.logDebug(TAG, "Token is available");
                if (_callbackLogin != null){
                    _callbackLogin.OnCallback(true);
                }

                if (_callbackGetToken != null){
                    _callbackGetToken.OnCallback(loginResult.getAccessToken().getToken());
                }
            }
        }

        @Override
        public void onCancel() {
            LLCustomDebug.logDebug(TAG, "Login cancelled");
            if (_callbackLogin != null){
                _callbackLogin.OnCallback(false);
            }
        }

        @Override
        public void onError(FacebookException e) {
            LLCustomDebug.logDebug(TAG, "Login error " + e.getMessage());
            if (_callbackLogin != null){
                _callbackLogin.OnCallback(false);
            }
        }
    };

    /**
     * Reads LLActivity.selfInstance directly, so that activity must already be set when the first
     * static call builds the instance.
     */
    private LLFacebookManager() {
        LLCustomDebug.logDebug(TAG, "Start LLFacebookManager");
        LLActivity.selfInstance.AddHandler(_activityListener);
    }

    public LLFacebookManager(Activity activity){

    }

    public LLInterfaces.ILLActivityListener getActivityListener(){
        return _activityListener;
    }

    /**
     * Creates the callback manager used by the activity listener and by login, then activates app
     * events and builds the logger that the log methods check; until this runs, both stay null.
     */
    private void initialize() {
        LLCustomDebug.logDebug(TAG, "LLFacebookManager initialize");
        FacebookSdk.sdkInitialize(getCurrentActivity().getApplicationContext());
        _callbackManager = CallbackManager.Factory.create();
        AppEventsLogger.activateApp(getCurrentActivity().getApplication());
        _logger = AppEventsLogger.newLogger(getCurrentActivity());
    }

    private void login(ILLLibSetCallback callbackActivated, final ILLLibSetCallback callbackGetProfile, final ILLLibSetCallback callbackGetEmail,
                      final ILLLibSetCallback callbackGetFriends, final ILLLibSetCallback callbackGetToken) {
        // Does nothing when a token already exists, and no callback fires then; the state can be
        // read with LLFacebookIsLogin instead.
        if (!isLogin()){
            _callbackLogin = new BeldaVelCallbackProxy(callbackActivated, BeldaVelCallbackProxy.HandlerMode.SaveThread);
            _callbackGetToken = new BeldaVelCallbackProxy(callbackGetToken, BeldaVelCallbackProxy.HandlerMode.SaveThread);

            // Registers again on each call; the result arrives later through the activity
            // listener's onActivityResult and then _facebookCallback.
            LoginManager.getInstance().registerCallback(_callbackManager, _facebookCallback);

            LoginManager.getInstance().logInWithReadPermissions(getCurrentActivity(), Arrays.asList(PERMISSION_PROFILE, PERMISSION_EMAIL, PERMISSION_FRIENDS));
        }
    }

    private void getUserProfile(ILLLibSetCallback getProfile){

    }

    private void getUserEmail(ILLLibSetCallback getEmail){

    }

    private void getUserFriends(ILLLibSetCallback getFriends){

    }

    /**
     * Acts only when logged in. The callback is called directly on the caller's thread with false,
     * not through a proxy, and it is not called at all when already logged out.
     */
    private void logout(ILLLibSetCallback callbackActivated) {
        if (isLogin()) {
            LoginManager.getInstance().logOut();
            if (callbackActivated != null) {
                callbackActivated.OnCallback(false);
            }
        }
    }

    private boolean isLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Synchronous: the token string is passed at once when a current token exists; otherwise the
     * callback never fires.
     */
    private void getCurrentUserToken(ILLLibSetCallback callbackGetToken){
        if (isLogin() && callbackGetToken != null){
            callbackGetToken.OnCallback(AccessToken.getCurrentAccessToken().getToken());
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }


    /**
     * Parameters are attached only when both keys and values are non-null; if either is null, the
     * event is logged without a bundle.
     */
    private void logEvent(String eventName, double valueToSum, int numParams, String[] keys, String[] values){
        if (_logger != null){
            if (keys != null && values != null){
                _logger.logEvent(eventName, valueToSum, getBundleFromParams(keys,values));
            }else{
                _logger.logEvent(eventName, valueToSum);
            }

            LLCustomDebug.logDebug(TAG, "logEvent : " + eventName);
        }
    }

    private void logEvent(String eventName, int numParams, String[] keys, String[] values){
        if (_logger != null){
            if (keys != null && values != null){
                _logger.logEvent(eventName, getBundleFromParams(keys,values));
            }else{
                _logger.logEvent(eventName);
            }

            LLCustomDebug.logDebug(TAG, "logEvent : " + eventName);
        }
    }

    /**
     * Pairs keys[i] with values[i] over keys.length, so values needs at least as many entries. For
     * example, keys {"level","mode"} with values {"3","hard"} give level=3 and mode=hard, and a
     * repeated key keeps its last value.
     */
    private Bundle getBundleFromParams(String[] keys, String[] values){
        Bundle parameters = new Bundle();
        for (int i = 0; i < keys.length; i++){
            parameters.putString(keys[i], values[i]);
        }
        return parameters;
    }

    /**
     * Currency.getInstance takes an ISO 4217 code such as USD and throws for an unknown or null
     * code before anything is logged. The amount goes through BigDecimal.valueOf, which uses the
     * double's shortest decimal text, so 0.99 is logged as 0.99 rather than its binary expansion.
     */
    private void logPurchase(double amount, String currencyCode, String[] keys, String[] values){
        if (_logger != null){
            Bundle parameters = new Bundle();

            Currency currency = Currency.getInstance(currencyCode);

            if (keys != null && values != null){
                for (int i = 0; i < keys.length; i++){
                    parameters.putString(keys[i], values[i]);
                }

                _logger.logPurchase(BigDecimal.valueOf(amount), currency, parameters);
            }else{
                _logger.logPurchase(BigDecimal.valueOf(amount), currency);
            }

            LLCustomDebug.logDebug(TAG, "logPurchase : " + amount + " " + currencyCode);
        }
    }

    private static LLFacebookManager getInstance(){
        return Singleton.getInstance();
    }

    /**
     * Holder class: the instance, and with it the listener registration, is created on the first
     * getInstance call.
     */
    private static class Singleton{
        private final static LLFacebookManager instance = new LLFacebookManager();

        private static LLFacebookManager getInstance(){return  instance;}
    }

    private static LLFacebookManager _instanceTest;

    /**
     * Hands the app id, name and client token to the SDK, which initialize sets up before the
     * callback manager and the logger.
     */
    public static void LLFacebookInit(String app_id, String app_name, String client_token){
        FacebookSdk.setApplicationId(app_id);
        FacebookSdk.setApplicationName(app_name);
        FacebookSdk.setClientToken(client_token);
        // A first call here also builds the instance, which registers the activity listener before
        // the callback manager exists.
        getInstance().initialize();
    }

    public static void LLFacebookLogin(ILLLibSetCallback callbackActivated) {
        getInstance().login(callbackActivated, null, null, null, null);
    }

    public static void LLFacebookLoginWithGetData(ILLLibSetCallback callbackActivated, ILLLibSetCallback callbackGetProfile, ILLLibSetCallback callbackGetEmail,
                                                  ILLLibSetCallback callbackGetFriends, ILLLibSetCallback callbackGetToken){
        getInstance().login(callbackActivated, callbackGetProfile, callbackGetEmail, callbackGetFriends, callbackGetToken);
    }

    public static void LLFacebookLogout(ILLLibSetCallback callbackActivated){
        getInstance().logout(callbackActivated);
    }

    public static boolean LLFacebookIsLogin(){
        return getInstance().isLogin();
    }

    public static void LLFacebookGetCurrentUserToken(ILLLibSetCallback callbackGetToken){
        getInstance().getCurrentUserToken(callbackGetToken);
    }

    public static void LLFacebookGetCurrentUserProfile(ILLLibSetCallback getUser){

    }

    public static void LLFacebookGetCurrentUserEmail(ILLLibSetCallback getEmail){

    }

    public static void LLFacebookGetCurrentUserFriends(ILLLibSetCallback getFriends){

    }

    public static void LLFacebookLogEvent(String eventName, double valueToSum, int numParams, String[] keys, String[] values){
        getInstance().logEvent(eventName, valueToSum, numParams, keys, values);
    }

    public static void LLFacebookLogEventWithEmptyValue(String eventName, int numParams, String[] keys, String[] values){
        getInstance().logEvent(eventName, numParams, keys, values);
    }

    public static void LLFacebookLogPurchase(double amount, String currencyCode, int numParams, String[] keys, String[] values){
        getInstance().logPurchase(amount, currencyCode, keys, values);
    }
}
