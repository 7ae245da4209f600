/*
 * Plays the game's scripts against the plug-in, printing what each step shows rather than
 * asserting. It launches LLActivity, enables debug output and registers a visibility callback. It
 * then shows a toast and a two-button popup and clicks the popup's positive button. It also inits
 * notifications and schedules a local one, then prints the alarm count and whether an update is
 * needed. Each callback is a dynamic proxy that prints its name and arguments, standing in for an
 * AndroidJavaProxy.
 */
package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLNotificationManager.LLNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The start: Robolectric, the Android host, launches LLActivity, and this plays the game's C#
 * scripts, which call the plug-in's static entry points with an AndroidJavaProxy callback.
 * Run it with: mvn -B -q test -Dtest=UnityScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    /**
     * Builds an ILLLibSetCallback proxy that logs every interface call under the given name and
     * returns null.
     */
    private static ILLLibSetCallback callback(String name) {
        return (ILLLibSetCallback) Proxy.newProxyInstance(ILLLibSetCallback.class.getClassLoader(), new Class<?>[]{ILLLibSetCallback.class},
                (self, method, args) -> {
                    // Object methods are answered directly: equals compares identity, hashCode is
                    // 0, and toString, the remaining case, returns the name.
                    if (method.getDeclaringClass() == Object.class) { return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode") ? 0 : name; }
                    // args is null for a method with no parameters, so an empty array is printed
                    // instead.
                    System.out.println("callback " + name + Arrays.toString(args == null ? new Object[0] : args));
                    return null;
                });
    }

    @Test
    public void play() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        LLActivity.LLActivitySetDebugEnable(true);
        LLActivity.LLActivitySetCallbackChangeVisibleState(callback("visibleState"));

        LLActivity.LLActivityShowToast("Welcome back!");
        System.out.println("toast shows: " + ShadowToast.getTextOfLatestToast());

        // The Collect and Later buttons each get their own logging callback; null fills the
        // callback slot after them.
        LLActivity.LLActivityShowPopup("Daily reward", "Collect 100 stars?", true, new String[]{"Collect", "Later"},
                callback("popupCollect"), callback("popupLater"), null, true);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("popup shows: " + shadowOf(popup).getTitle() + " / " + shadowOf(popup).getMessage());
        // Clicking the positive button should reach the popupCollect callback once the looper
        // idles on the next line.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LLNotificationManager.LLNotificationInit();
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "1", "notification_icon", "Battle Stars", "Your reward is waiting", "01/01/2030 10:00:00", 3);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Counts the alarms that scheduling the notification left with the AlarmManager.
        System.out.println("notification alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());
        System.out.println("update needed: " + LLActivity.LLActivityIsNeedToUpdate());
    }
}
