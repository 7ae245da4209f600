/*
 * Schedules local notifications as exact alarms whose broadcasts come back to this receiver, which
 * turns them into status-bar notifications. The static entry points use a single shared instance
 * and the activity returned by LLActivity.getSelfInstance(). A schedule parses the date and sets
 * one alarm per day for daysRepeat days, adding each alarm's int ID to a string set in preferences
 * stored under the prefix plus the caller's key. A cancel reads that set back, cancels the
 * matching PendingIntents and removes the entry. Long schedules run on a single-thread executor,
 * and every other schedule or cancel waits for it first. On Android O and later init must run
 * before notifications appear, because onReceive posts to the channel that init creates.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Alarm broadcasts are addressed to this class by explicit intent, so onReceive takes everything
 * it needs from the intent extras and uses no instance state.
 */
public class LLNotificationManager extends BroadcastReceiver {
    private final static String TAG = LLNotificationManager.class.getSimpleName();
    private static final boolean TEST = false;

    /**
     * Extra keys written by setLocalNotification and read back by onReceive. The key extra is also
     * copied onto each posted notification, so isNotificationActive can match on it.
     */
    private static final String NOTIFICATION_KEY = "com.beldavel.LLNotificationManager.EXTRA_KEY";
    private static final String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    private static final String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_ICON";
    private static final String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    private static final String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    private static final String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";

    /**
     * onReceive builds every notification on this channel ID, and init registers the channel under
     * the same ID.
     */
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "General";
    private static final String DEFAULT_ICON_RES_TYPE = "drawable";

    /**
     * Repeat counts below this run on the calling thread, and counts of this size or more are
     * queued on scheduleExecutor. For example, daysRepeat 3 runs inline and daysRepeat 7 is
     * queued.
     */
    private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;
    /**
     * Month, day and four-digit year, then 24-hour time with seconds. It is parsed with the
     * device's default locale and time zone.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * Long schedules run here one after another; short schedules and cancels wait for them first,
     * so the IDs of a key are stored before they are read again.
     */
    private static final ExecutorService scheduleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Filled on first use by getPreferencesPrefix.
     */
    private String preferencesPrefix = "";
    private Object activity;


    /**
     * Holder idiom: the shared instance is created when getInstance first touches this class, and
     * class initialization makes that creation happen once.
     */
    private static class Singleton {
        private static final LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {
            return instance;
        }
    }


    public LLNotificationManager(Activity activity) {
    }

    public LLNotificationManager() {
        LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
    }

    private static LLNotificationManager getInstance() {
        return Singleton.getInstance();
    }

    private static LLNotificationManager instanceTest;


    /**
     * Preference names are this prefix plus the caller's key. For example, the key "daily" is
     * stored as "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if (preferencesPrefix.isEmpty()) {
            preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return preferencesPrefix;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to empty strings and ID 0. The package name has no default, so
        // its absence can be detected below.
        Bundle data = intent.getExtras();
        String notificationKey = data.getString(NOTIFICATION_KEY, "");
        int notificationId = data.getInt(NOTIFICATION_ID, 0);
        String notificationIconName = data.getString(NOTIFICATION_ICON, "");
        String notificationTitle = data.getString(NOTIFICATION_TITLE, "");
        String notificationText = data.getString(NOTIFICATION_TEXT, "");
        String notificationAppBundleId = data.getString(NOTIFICATION_APP_BUNDLE_ID);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is dropped if the package name is missing, if the app has a foreground
        // process, or if a notification with the same key is still shown.
        if (notificationAppBundleId == null ||
                isAppOnForeground(context) ||
                isNotificationActive(manager, notificationKey)) {
            return;
        }

        // The package is the app's own, as written by setLocalNotification, so tapping the
        // notification launches the app.
        Intent startApp = context.getPackageManager().getLaunchIntentForPackage(notificationAppBundleId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(startApp);
        // Every notification uses request code 0 with the same launch intent, so they share one
        // content PendingIntent. FLAG_UPDATE_CURRENT refreshes that PendingIntent on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startApp, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        // setExtras copies the alarm extras, including the key, onto the notification, which is
        // what isNotificationActive reads later.
        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setExtras(data);
        // getIdentifier returns 0 when no drawable has this name, and in that case nothing is
        // posted.
        int iconId = context.getResources().getIdentifier(notificationIconName, DEFAULT_ICON_RES_TYPE, context.getPackageName());
        if (iconId != 0) {
            builder.setSmallIcon(iconId);
            Notification notification = builder.build();
            // Posting with an ID that is already shown replaces that notification.
            manager.notify(notificationId, notification);
        } else {
            LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s", String.valueOf(notificationId), DEFAULT_ICON_RES_TYPE, notificationIconName));
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }


    /**
     * Channels exist only from Android O onward, so older versions skip this step.
     */
    private void init() {
        Activity activity = getCurrentActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LLCustomDebug.logDebug(TAG, "Create notifications channel " + DEFAULT_CHANNEL_NAME);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * An unparsable date logs the expected format and returns before any alarm or preference is
     * touched.
     */
    private void scheduleLocalNotification(final String key, final String id, final String iconName, final String title, final String text, String date, final int daysRepeat) {
        final Date fireDate;
        try {
            DateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            fireDate = format.parse(date);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + date + ". Expected format: " + DATE_FORMAT);
            return;
        }
        LLCustomDebug.logDebug(TAG, "Set local notification for " + date + ", with key - " + key +
                ", and id - " + id + ". Days repeat - " + daysRepeat);
        // The activity is captured on the calling thread, so queued work uses the activity that
        // was current when the call was made.
        final Activity activity = getCurrentActivity();
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Date nextFireDate = fireDate;
                // IDs stored by earlier schedules with this key are kept and the new ones are
                // added, so a single cancel removes them all.
                Set<String> notificationsIDs = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
                // Each pass adds one day. For example, with daysRepeat 3 and first time T, alarms
                // are set at T, T+1 day and T+2 days. A daysRepeat of zero or less sets no alarms
                // but still writes the set back.
                for (int i = 0; i < daysRepeat; i++) {
                    LLLocalNotification localNotification = new LLLocalNotification(key, id, iconName, title, text, nextFireDate);
                    setLocalNotification(localNotification, nextFireDate);
                    // The stored value is the request code the alarm's PendingIntent used, so
                    // cancelLocalNotifications can build a matching one.
                    notificationsIDs.add(String.valueOf(localNotification.getId()));
                    nextFireDate = new Date(nextFireDate.getTime() + AlarmManager.INTERVAL_DAY);
                }
                LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, notificationsIDs);
            }
        };
        if (daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC) {
            // Waiting first lets any queued long schedule finish writing its ID set before this
            // one reads a set.
            waitForScheduling();
            action.run();
        } else {
            scheduleExecutor.execute(action);
        }
    }

    private void cancelLocalNotifications(String key) {
        // Waiting first makes sure alarms and IDs from queued schedules exist before they are read
        // and cancelled.
        waitForScheduling();
        Activity activity = getCurrentActivity();
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Only the target class and the request code identify the PendingIntent here. Extras play
        // no part in PendingIntent matching, so this bare intent matches the alarms set with data.
        Intent intent = new Intent(getCurrentActivity(), LLNotificationManager.class);
        Set<String> notificationsIDsWithKey = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
        for (String localNotificationID : notificationsIDsWithKey) {
            // The IDs were stored with String.valueOf of an int, so they parse back to the
            // original request codes.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, Integer.valueOf(localNotificationID), intent, 0);
            manager.cancel(alarmIntent);
        }
        // Removing the entry means the next schedule with this key starts from an empty set.
        LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);
        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    /**
     * Submits an empty task and blocks until it finishes. The executor has one thread and runs
     * tasks in order, so this returns only after every earlier task is done. If the wait is
     * interrupted or fails, it is logged and the caller goes on without waiting. This must not be
     * called from the executor thread, where get would wait on itself.
     */
    private static void waitForScheduling() {
        try {
            scheduleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Wait for scheduling failed: " + e);
        }
    }

    private void setLocalNotification(LLLocalNotification localNotification, Date fireDate) {
        Activity activity = getCurrentActivity();

        Bundle data = new Bundle();
        data.putString(NOTIFICATION_KEY, localNotification.getKey());
        data.putInt(NOTIFICATION_ID, localNotification.getId());
        data.putString(NOTIFICATION_APP_BUNDLE_ID, activity.getPackageName());
        data.putString(NOTIFICATION_ICON, localNotification.getIconName());
        data.putString(NOTIFICATION_TEXT, localNotification.getText());
        data.putString(NOTIFICATION_TITLE, localNotification.getTitle());

        Intent notificationIntent = new Intent(activity, LLNotificationManager.class);
        notificationIntent.putExtras(data);

        // The notification ID is the request code, so notifications with equal IDs replace each
        // other's alarm, and FLAG_UPDATE_CURRENT gives the alarm the extras of the latest call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, localNotification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // From KitKat onward the plain set may be delivered late or batched with other alarms, so
        // setExact is used there. RTC_WAKEUP wakes the device at the wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent);
        }
        LLCustomDebug.logDebug(TAG, String.format("Notification has been setted with id - %s (%s) and date - %s",
                localNotification.getExternalId(),
                String.valueOf(localNotification.getId()),
                fireDate));
    }

    /**
     * A null process list counts as background. The match needs both foreground importance and a
     * process name equal to the package name.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
                return true;
            }
        }
        return false;
    }

    /**
     * Active notifications can only be listed from Android M onward. Below that this returns
     * false, so a repeat with the same key is posted again.
     */
    private boolean isNotificationActive(NotificationManager manager, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : activeNotifications) {
                Notification notification = statusBarNotification.getNotification();
                String keyActiveNotification = notification.extras.getString(NOTIFICATION_KEY, "");
                if (key.equals(keyActiveNotification)) {
                    LLCustomDebug.logDebug(TAG, "Notification with key " + key + " was active");
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Creates the notification channel on Android O and later, so it should run before any
     * notification is due.
     */
    public static void LLNotificationInit() {
        getInstance().init();
    }

    /**
     * The date must match DATE_FORMAT, and daysRepeat sets how many daily alarms are created from
     * that date.
     */
    public static void LLNotificationScheduleLocalNotification(String key, String id, String iconName, String title, String text, String date, int daysRepeat) {
        getInstance().scheduleLocalNotification(key, id, iconName, title, text, date, daysRepeat);
    }

    /**
     * Cancels every alarm recorded under this key by earlier schedules, including schedules still
     * waiting on the executor.
     */
    public static void LLNotificationCancelAllLocalNotificationWithKey(String key) {
        getInstance().cancelLocalNotifications(key);
    }
}
