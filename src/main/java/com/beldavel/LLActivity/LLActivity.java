/*
 * Extends the Unity player activity with static LLActivity* entry points that reach the latest
 * instance through selfInstance to show toasts, build alert dialogs, or compare the installed
 * version name with one read from the store page. Lifecycle callbacks are passed to registered
 * listeners in the order they were added. onStop and onRestart report visibility as a boolean
 * through a shared proxy, and popup clicks go through proxies in SaveThread mode. onCreate must
 * run before the static setters, since it creates that proxy and the listener list.
 */
package com.beldavel.LLActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Vector;

import org.jsoup.Jsoup;

public class LLActivity extends UnityPlayerActivity {
    private static final String TAG = LLActivity.class.getSimpleName();

    /**
     * Set in onCreate to the latest instance; the static entry points do nothing, or return false,
     * while it is null.
     */
    public static LLActivity selfInstance;
    /**
     * Listeners are called in insertion order; the same listener may be added twice and is then
     * called twice.
     */
    private List<LLInterfaces.ILLActivityListener> handlers;
    String currentAppVersion = "";
    String onlineAppVersion = "";

    /**
     * Static so it outlives a single activity instance; onStop sends false and onRestart sends
     * true through it.
     */
    private static BeldaVelCallbackProxy callbackChangeVisibleState;
    /**
     * Set when onStop finds the app in the background and cleared by onRestart, so each true
     * report follows one false report.
     */
    boolean isBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;

        // A new list per instance, so listeners from an earlier instance are not carried over.
        handlers = new Vector<>();
        // A recreated activity keeps the proxy, and so the callback registered on it.
        if (callbackChangeVisibleState == null) {
            callbackChangeVisibleState = new BeldaVelCallbackProxy();
        }

        LLCustomDebug.logDebug(TAG, "Start LLActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        for(LLInterfaces.ILLActivityListener handler : handlers) {
            // A listener returning true claims the result: dispatch stops and super is skipped,
            // except for request code 5000, where the loop goes on to later listeners and super
            // still runs. Example: if two listeners both return true for code 7, only the first is
            // called.
            if (handler.onActivityResult(requestCode, resultCode, data)) {
                if (requestCode != 5000) {
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Listeners see the pause before the Unity player does, while onResume calls super first
        // and then the listeners.
        for (LLInterfaces.ILLActivityListener handler : handlers){
            handler.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LLInterfaces.ILLActivityListener handler : handlers){
            handler.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        for(LLInterfaces.ILLActivityListener handler : handlers) {
            handler.onStop();
        }

        // Sends false only when no running process with foreground importance lists this package;
        // a stop while the app keeps the foreground, such as another of its activities covering
        // this one, sends nothing.
        if(isBackgroundRunning(this)) {
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: true");
            isBackground = true;
            callbackChangeVisibleState.OnCallback(false);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Only a restart after a reported background stop sends true, so a stop that stayed in the
        // foreground produces no event here either.
        if(isBackground) {
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
            isBackground = false;
            callbackChangeVisibleState.OnCallback(true);
        }

        super.onRestart();
    }

    @Override
    public void onDestroy() {
        for(LLInterfaces.ILLActivityListener handler : handlers) {
            handler.onDestroy();
        }
        // Cleared after the last notification, so no listener gets further calls from this
        // destroyed instance.
        handlers.clear();
        super.onDestroy();
    }

    public static LLActivity getSelfInstance(){ return selfInstance; }

    public void AddHandler(LLInterfaces.ILLActivityListener handler) {
        handlers.add(handler);
    }

    /**
     * Adds to the same list as the other overload, which compiles only because ActivityListener is
     * an ILLActivityListener.
     */
    public void AddHandler(ActivityListener activityListener) {
        handlers.add(activityListener);
    }

    public void RemoveHandler(LLInterfaces.ILLActivityListener handler) {
        // Removes the first equal entry only; a listener added twice stays registered once.
        handlers.remove(handler);
    }

    /**
     * Returns true by default: a missing activity manager or process list counts as background.
     */
    private static boolean isBackgroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (processInfo.pkgList != null) {
                            for (String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private void showToast(String text) {
        Toast.makeText(selfInstance, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions shared by the buttons and callbacks arrays: index 0 is positive, 1 negative, 2
     * neutral; larger indexes are ignored by both switches.
     */
    static class LLButtonOnPopup {
        public static final int Positive = 0;
        public static final int Negative = 1;
        public static final int Neutral = 2;
    }

    /**
     * Builds and shows an alert dialog on the calling thread; all buttons share one click listener
     * that picks the callback by button id.
     */
    void showPopup(String title, String message, boolean isCancelable, String[] buttons, ILLLibSetCallback[] callbacks, final boolean isBoldAcceptButton) {
        final DialogInterface.OnClickListener onClickListener = getDialogClickListener(callbacks);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(isCancelable);

        if (message != null) {
            builder.setMessage(message);
        }

        // A null or empty title leaves the dialog without a title; a null message is skipped, but
        // an empty one is set.
        if (title != null && !title.isEmpty()){
            builder.setTitle(title);
        }

        final int countButton = buttons != null ? buttons.length : 0;
        for (int i = 0; i < countButton; i++) {
            // A null or empty title drops that button while later positions keep their roles, so
            // {null, "No"} gives only a negative button.
            if (buttons[i] == null || buttons[i].isEmpty()) { continue; }
            switch(i) {
                case LLButtonOnPopup.Positive:
                    builder.setPositiveButton(buttons[i], onClickListener);
                    break;
                case LLButtonOnPopup.Negative:
                    builder.setNegativeButton(buttons[i], onClickListener);
                    break;
                case LLButtonOnPopup.Neutral:
                    builder.setNeutralButton(buttons[i], onClickListener);
                    break;
            }
        }

        final AlertDialog alertDialog = builder.create();
        // Styling waits for the show event because getButton returns null before the dialog is
        // shown; the null check still covers a dialog with no positive button.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                if (button != null) {
                    int typeface = isBoldAcceptButton ? Typeface.BOLD : Typeface.NORMAL;
                    // Clearing the transformation method shows the title as given instead of any
                    // all-caps form applied by the theme.
                    button.setTransformationMethod(null);
                    button.setTypeface(Typeface.DEFAULT, typeface);
                }
            }
        });
        alertDialog.show();
    }

    private DialogInterface.OnClickListener getDialogClickListener(ILLLibSetCallback[] callbacks) {
        // Each proxy starts without a callback, so a button whose callback is null or missing from
        // the array does nothing when clicked.
        final BeldaVelCallbackProxy positiveCallback = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy neutralCallback = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy negativeCallback = new BeldaVelCallbackProxy();

        final int countCallbacks = callbacks != null ? callbacks.length : 0;
        for (int i = 0; i < countCallbacks; i++) {
            switch(i) {
                case LLButtonOnPopup.Positive:
                    // SaveThread binds a Handler to the thread running this method, so clicks are
                    // posted to that thread's looper; the thread needs a Looper.
                    positiveCallback.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Negative:
                    negativeCallback.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Neutral:
                    neutralCallback.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
            }
        }

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling with the back button does not arrive here, so no callback runs for a
                // cancelled dialog.
                switch (id) {
                    case AlertDialog.BUTTON_POSITIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_POSITIVE click");
                        positiveCallback.OnCallback();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEGATIVE click");
                        negativeCallback.OnCallback();
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEUTRAL click");
                        neutralCallback.OnCallback();
                        break;
                }
            }
        };
    }

    /**
     * Returns true only when the store version is strictly greater; equal versions, or a failed
     * fetch that falls back to the installed version, give false.
     */
    private boolean isNeedToUpdate() {
        String curVersion = getCurrentAppVersion();
        String onlineVersion = getOnlineAppVersion();
        // Dotted numbers compare part by part, so "1.10" counts as newer than "1.9".
        int res = compareVersions(curVersion, onlineVersion);
        if(res < 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares dotted version names part by part, numerically where both parts are numbers and as
     * plain strings otherwise; a missing part counts as 0.
     */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // Example: "1.2" against "1.2.1" compares 1 with 1, 2 with 2, then the padded 0 with
            // 1, giving a negative result.
            String firstPart = i < firstParts.length ? firstParts[i] : "0";
            String secondPart = i < secondParts.length ? secondParts[i] : "0";
            int res;
            try {
                res = Long.compare(Long.parseLong(firstPart), Long.parseLong(secondPart));
            } catch (NumberFormatException e) {
                // If either part is not a number, the parts compare as strings, so "2b" against
                // "10" is positive because '2' sorts after '1'.
                res = firstPart.compareTo(secondPart);
            }
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }

    private String getCurrentAppVersion() {
        // The installed version name is cached after the first success; a failure returns "1.0"
        // without caching, so the next call tries again.
        if (currentAppVersion.isEmpty()) {
            try {
                currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online current app version: " + e.getMessage());
                return "1.0";
            }
        }
        LLCustomDebug.logDebug(TAG, currentAppVersion);
        return currentAppVersion;
    }

    private String getOnlineAppVersion() {
        if (onlineAppVersion.isEmpty()) {
            try {
                String url ="https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";
                // Fetches the store page on the calling thread with a 30-second timeout and takes
                // the text of the first element matching the selector; with no match first()
                // returns null, and the catch turns that into the fallback.
                onlineAppVersion = Jsoup.connect(url).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get().select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first().ownText();
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online app version: " + e.getMessage());
                // Falls back to the installed version without caching, so the comparison gives 0
                // and a later call fetches again.
                return getCurrentAppVersion();
            }
        }
        LLCustomDebug.logDebug(TAG, onlineAppVersion);
        return onlineAppVersion;
    }

    /**
     * Set state log
     * @param value if the state value is true, then all log messages are visible.
     */
    public static void LLActivitySetDebugEnable(boolean value) { LLCustomDebug.setEnable(value); }

    /**
     * Set callback on unity for changing state visibility.
     * @param callback dismiss callback
     */
    public static void LLActivitySetCallbackChangeVisibleState(ILLLibSetCallback callback) { callbackChangeVisibleState.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread); }

    /**
     * Simple popup message
     * @param text text for message
     */
    public static void LLActivityShowToast(String text) {
        if(getSelfInstance() != null) {
            getSelfInstance().showToast(text);
        }
    }

    /**
     * Include 3 parameters for Android.
     * @param title title for popup
     * @param msg message in popup
     * @param isCancelable is popup can cancel by back button
     * @param buttonTitles button titles, max array size is 3 elements.
     * @param callbackPositive callback for Positive button
     * @param callbackNegative callback for Negative button
     * @param callbackNeutral callback for Neutral button
     * @param isBoldAcceptButton set the bold value for positive button text
     */
    public static void LLActivityShowPopup(String title, String msg, boolean isCancelable, String[] buttonTitles, ILLLibSetCallback callbackPositive, ILLLibSetCallback callbackNegative, ILLLibSetCallback callbackNeutral, boolean isBoldAcceptButton) {
        if(getSelfInstance() != null) {
            // Order must match LLButtonOnPopup (positive, negative, neutral); buttonTitles uses
            // the same positions.
            ILLLibSetCallback[] callbacks = {callbackPositive, callbackNegative, callbackNeutral};
            getSelfInstance().showPopup(title, msg, isCancelable, buttonTitles, callbacks, isBoldAcceptButton);
        }
    }

    /**
     * Is need to update application?
     * @return true if current application version less than online application version
     */
    public static boolean LLActivityIsNeedToUpdate() {
        // Returns false when no instance exists; otherwise this may block on the network fetch, up
        // to its timeout, while the online version is not yet cached.
        return getSelfInstance() != null ? getSelfInstance().isNeedToUpdate() : false;
    }
}
