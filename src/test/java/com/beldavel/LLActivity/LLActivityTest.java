/*
 * Robolectric tests of LLActivity: each test drives one set-up activity through its controller,
 * its static entry points and the main looper, then checks what reached handlers, Callbacks
 * proxies, the log, toasts and dialogs. Many calls only post their work, so the checks often come
 * in pairs: empty before shadowOf(Looper.getMainLooper()).idle() runs the queue, filled after it.
 * setForeground sets the process importance that the shadow ActivityManager reports, and the
 * visibility test uses it to choose whether leaving the screen gets reported.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.Button;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {
    /**
     * JUnit makes a new test object for each test method, so every test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private final ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
    private final LLActivity activity = controller.get();

    /**
     * Records each event it receives, in order; claims is the value onActivityResult returns, so
     * two handlers can show whether a claimed result goes on to the next handler.
     */
    private static class Handler extends ActivityListenerImpl {
        final List<String> events = new ArrayList<>();
        final boolean claims;

        Handler(boolean claims) { this.claims = claims; }

        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result" + requestCode); return claims; }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onDestroy() { events.add("destroy"); }
    }

    /**
     * Builds a single process entry named after the package, with pid 1, and hands it to the
     * shadow ActivityManager as the whole process list; IMPORTANCE_CACHED is the value used for
     * background.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, new String[]{activity.getPackageName()});
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void lifecycleAndResultsReachHandlers() {
        // Both handlers are added after setup, so neither sees the first create, start and resume.
        Handler first = new Handler(true);
        Handler second = new Handler(false);
        activity.AddHandler(first);
        activity.AddHandler(second);

        // first claims both results, yet only request 7 stops there: second never sees "result7"
        // but does see "result5000", so a claim does not stop request code 5000.
        activity.onActivityResult(7, 0, null);
        activity.onActivityResult(5000, 0, null);
        // These lifecycle calls reach both handlers in the same order, whatever onActivityResult
        // returned.
        controller.pause().resume().pause().stop().destroy();

        assertEquals(List.of("result7", "result5000", "pause", "resume", "pause", "stop", "destroy"), first.events);
        assertEquals(List.of("result5000", "pause", "resume", "pause", "stop", "destroy"), second.events);
    }

    @Test
    public void visibilityIsReportedOnlyWhenLeavingTheForeground() {
        Callbacks visible = new Callbacks();
        LLActivity.LLActivitySetCallbackChangeVisibleState(visible.proxy);

        // In the foreground, a full stop and return must post nothing, even after the looper is
        // idled.
        setForeground(true);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible.calls.isEmpty());

        setForeground(false);
        // Stopping in the background reports false. Coming back then reports true, so each report
        // comes in a pair.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false"), visible.calls);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false", "true"), visible.calls);

        // A recreated activity still reports to the callback registered before.
        setForeground(true);
        // recreate runs while the app is in the foreground, so the destroy and create it causes
        // add no report. The later stop still reaches visible.
        controller.recreate();
        setForeground(false);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false", "true", "false"), visible.calls);
    }

    @Test
    public void callbackProxyGivenANewCallbackAloneStillPostsToItsLooper() {
        // The proxy starts with first in SaveThread mode. setCallback then gives it second, with
        // null as its other argument, and OnCallback still posts to the main looper instead of
        // calling at once.
        Callbacks first = new Callbacks(), second = new Callbacks();
        BeldaVelCallbackProxy proxy = new BeldaVelCallbackProxy(first.proxy, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        proxy.setCallback(second.proxy, null);
        proxy.OnCallback("saved");
        assertTrue(second.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("saved"), second.calls);
        // The replaced callback gets nothing, so setCallback swaps the target instead of adding a
        // second one.
        assertTrue(first.calls.isEmpty());
    }

    @Test
    public void debugSwitchGatesLogLines() {
        ShadowLog.clear();
        // With debugging off, neither a toast nor a result writes a line under the
        // beldavel.LLActivity tag.
        LLActivity.LLActivitySetDebugEnable(false);
        LLActivity.LLActivityShowToast("quiet");
        activity.onActivityResult(1, 0, null);
        assertTrue(ShadowLog.getLogsForTag("beldavel.LLActivity").isEmpty());

        LLActivity.LLActivitySetDebugEnable(true);
        activity.onActivityResult(1, 0, null);
        // With debugging on, onActivityResult logs its three arguments joined by commas, with the
        // null intent shown as "null".
        assertEquals("onActivityResult(1,0,null)", ShadowLog.getLogsForTag("beldavel.LLActivity").get(0).msg);
        // The switch is set through a static method, so it is turned off again before the test
        // ends.
        LLActivity.LLActivitySetDebugEnable(false);
    }

    @Test
    public void toastShowsText() {
        LLActivity.LLActivityShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupHasButtonsInOrderAndCallsBackOnTheCallersLooper() {
        Callbacks positive = new Callbacks();
        Callbacks negative = new Callbacks();
        Callbacks neutral = new Callbacks();
        // The labels are positive, negative and neutral in that order. The empty negative label
        // matters for the check on the negative button below. The false argument becomes the
        // dialog's cancelable flag.
        LLActivity.LLActivityShowPopup("Title", "Message", false, new String[]{"Yes", "", "Later"}, positive.proxy, negative.proxy, neutral.proxy, true);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Title", shadow.getTitle());
        assertEquals("Message", shadow.getMessage());
        assertFalse(shadow.isCancelable());
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Yes", yes.getText());
        // The positive button is bold, and with no transformation method its label shows as given
        // instead of in capitals.
        assertEquals(Typeface.BOLD, yes.getTypeface().getStyle());
        assertNull(yes.getTransformationMethod());
        // 8 is View.GONE: an empty label hides its button instead of showing a blank one.
        assertEquals(8, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

        // A click calls back only after the looper is idled, and with no arguments, so the proxy
        // records "". The other two callbacks stay silent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(neutral.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(""), neutral.calls);
        assertTrue(positive.calls.isEmpty());
        assertTrue(negative.calls.isEmpty());
    }

    @Test
    public void updateIsNeededOnlyForANewerStoreVersion() {
        // No store page can be read here, so the current version stands for the online one.
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());

        // Versions are compared part by part as numbers: as text "1.9" would sort after "1.10",
        // yet 9 < 10 makes an update needed.
        activity.currentAppVersion = "1.9";
        activity.onlineAppVersion = "1.10";
        assertTrue(LLActivity.LLActivityIsNeedToUpdate());
        // "1.10.1" matches "1.10" in its first two parts and then has one more, so it counts as
        // newer and no update is needed.
        activity.currentAppVersion = "1.10.1";
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());
    }
}
