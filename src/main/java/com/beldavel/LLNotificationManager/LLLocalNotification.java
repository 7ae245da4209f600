package com.beldavel.LLNotificationManager;

import java.util.Date;

/**
 * One day's alarm of a scheduled local notification.
 */
public class LLLocalNotification {
    private final String key;
    private final String externalId;
    private final String iconName;
    private final String title;
    private final String text;
    /**
     * Must not be null, because getId reads its time.
     */
    private final Date fireDate;

    /**
     * Two notifications with equal key, id and fireDate get the same getId, so their alarms cannot
     * be told apart.
     */
    public LLLocalNotification(String key, String id, String iconName, String title, String text, Date fireDate) {
        this.key = key;
        // The caller's id is kept as externalId, and getId derives a different int from it.
        this.externalId = id;
        this.iconName = iconName;
        this.title = title;
        this.text = text;
        this.fireDate = fireDate;
    }

    public String getKey() { return key; }

    /**
     * @return the alarm's request code: the same for the same key, id and date, so each day of a
     * schedule has its own alarm and can be cancelled by it.
     */
    public int getId() { return (key + "|" + externalId + "|" + fireDate.getTime()).hashCode(); }

    /**
     * @return the id the caller gave.
     */
    public String getExternalId() { return externalId; }

    public String getIconName() { return iconName; }

    public String getTitle() { return title; }

    public String getText() { return text; }
}
