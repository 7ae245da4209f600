/*
 * Checks local notifications on Robolectric: channel creation, one alarm per day from a start
 * time, and the ids kept per key in the LLCustomPreferences file. It also covers cancelling by key
 * and posting when an alarm fires. A date in any other format schedules nothing, and a fired alarm
 * posts only while the app's process is not in the foreground. The helpers read stored ids, set
 * the app's process importance and fire an alarm.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, alarm
     * shadow, notification manager and preferences.
     */
    private final LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences preferences = activity.getSharedPreferences("LLCustomPreferences", Context.MODE_PRIVATE);

    private Set<String> storedIds(String key) {
        // Ids are kept as a string set under "LLNotificationManager." plus the key, and a key that
        // was never stored reads as empty.
        return preferences.getStringSet("LLNotificationManager." + key, Collections.emptySet());
    }

    private void setAppImportance(int importance) {
        // Replaces the running-process list with a single entry for this package, so its
        // importance is exactly what the test sets.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, new String[]{activity.getPackageName()});
        info.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's PendingIntent, then drains the main looper so the posting work has
        // finished before the asserts run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initCreatesTheDefaultChannel() {
        LLNotificationManager.LLNotificationInit();
        assertNotNull(notifications.getNotificationChannel("default_channel"));
    }

    @Test
    public void scheduleSetsOneAlarmADayAndCancelDropsOnlyItsKey() throws Exception {
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "1", "notification_icon", "Title", "Text", "03/15/2030 09:30:00", 3);
        LLNotificationManager.LLNotificationScheduleLocalNotification("other", "2", "notification_icon", "Title", "Text", "03/15/2030 09:30:00", 1);
        LLNotificationManager.LLNotificationScheduleLocalNotification("bad", "3", "notification_icon", "Title", "Text", "2030-03-15", 1);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // 3 + 1 + 0 = 4 alarms: daily sets three, other sets one, and the badly formatted date
        // sets none.
        assertEquals(4, scheduled.size());
        // Parsed with the same pattern in the default locale and time zone, to get the first
        // expected trigger time.
        long first = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).parse("03/15/2030 09:30:00").getTime();
        assertEquals(first, scheduled.get(0).getTriggerAtMs());
        // The third daily alarm is exactly two days' worth of milliseconds after the first.
        assertEquals(first + 2 * 24 * 60 * 60 * 1000L, scheduled.get(2).getTriggerAtMs());
        assertEquals(3, storedIds("daily").size());
        assertTrue(storedIds("bad").isEmpty());

        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("daily");
        // Only the daily alarms are removed, which leaves the single alarm of other.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(storedIds("daily").isEmpty());
        assertEquals(1, storedIds("other").size());
    }

    @Test
    public void longSchedulesRunInTheBackground() throws Exception {
        LLNotificationManager.LLNotificationScheduleLocalNotification("week", "1", "notification_icon", "Title", "Text", "03/15/2030 09:30:00", 7);
        // Polls every 50 ms, at most 100 times (about 5 s), until all seven ids are stored,
        // because this schedule is expected to finish off the calling thread.
        for (int i = 0; i < 100 && storedIds("week").size() < 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(7, storedIds("week").size());
        assertEquals(7, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aRescheduledNotificationPostsItsNewText() throws Exception {
        LLNotificationManager.LLNotificationInit();
        LLNotificationManager.LLNotificationScheduleLocalNotification("season", "1", "notification_icon", "Battle Stars", "Season 2 starts in a week", "06/01/2030 18:00:00", 1);
        // Cancelling and scheduling again under the same key and id must replace the stored text,
        // so the fired alarm posts the second text.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("season");
        LLNotificationManager.LLNotificationScheduleLocalNotification("season", "1", "notification_icon", "Battle Stars", "Season 2 starts now!", "06/01/2030 18:00:00", 1);

        // Cached importance counts as not foreground, so the fired alarm is allowed to post.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        fire(alarms.getScheduledAlarms().get(0));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Season 2 starts now!", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void alarmPostsTheNotificationOnlyWhenItCanShow() throws Exception {
        LLNotificationManager.LLNotificationInit();
        LLNotificationManager.LLNotificationScheduleLocalNotification("news", "1", "notification_icon", "Title", "Text", "03/15/2030 09:30:00", 2);
        LLNotificationManager.LLNotificationScheduleLocalNotification("lost", "2", "no_such_icon", "Title", "Text", "03/15/2030 09:30:00", 1);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();

        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fire(scheduled.get(0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        fire(scheduled.get(0));
        fire(scheduled.get(1));
        fire(scheduled.get(2));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Three alarms fired but only one notification is shown: the lost schedule posts nothing,
        // and both news days leave a single notification.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f02008e, notification.getSmallIcon().getResId());

        notifications.cancelAll();
        // After clearing, the second news alarm still posts on its own. Its PendingIntent differs
        // from the first day's, so each day has its own alarm.
        fire(scheduled.get(1));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNotEquals(scheduled.get(0).operation, scheduled.get(1).operation);
    }
}
