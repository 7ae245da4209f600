// Stand-in for Play Games' Achievement: one of the game's achievements, with a player's progress.
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final String name;
    private final String description;
    private final long xpValue;
    private final int totalSteps;
    private final int currentSteps;
    private final boolean unlocked;
    private final long lastUpdatedTimestamp;
    private final boolean hasImages;

    /** The achievement as the game's developer sets it up: incremental when it has steps. */
    public Achievement(String id, String name, String description, long xpValue, int totalSteps) {
        this(id, name, description, xpValue, totalSteps, 0, false, -1, true);
    }

    private Achievement(String id, String name, String description, long xpValue, int totalSteps, int currentSteps, boolean unlocked, long lastUpdatedTimestamp, boolean hasImages) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.xpValue = xpValue;
        this.totalSteps = totalSteps;
        this.currentSteps = currentSteps;
        this.unlocked = unlocked;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.hasImages = hasImages;
    }

    /** The same achievement set up with no images, for which Play Games gives null image URIs. */
    public Achievement withoutImages() {
        return new Achievement(id, name, description, xpValue, totalSteps, currentSteps, unlocked, lastUpdatedTimestamp, false);
    }

    /** Unlocking an incremental achievement completes its steps. */
    public Achievement unlock(long timestamp) {
        return new Achievement(id, name, description, xpValue, totalSteps, totalSteps, true, timestamp, hasImages);
    }

    /** Steps stop at the total, which unlocks it; a standard achievement has no steps to add. */
    public Achievement increment(int steps, long timestamp) {
        if (getType() != TYPE_INCREMENTAL) {
            return this;
        }
        int newSteps = Math.min(totalSteps, currentSteps + steps);
        return new Achievement(id, name, description, xpValue, totalSteps, newSteps, newSteps == totalSteps, timestamp, hasImages);
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getXpValue() {
        return xpValue;
    }

    public int getType() {
        return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    /**
     * Never STATE_HIDDEN; the real class also reports hidden achievements.
     */
    public int getState() {
        return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public Uri getRevealedImageUri() {
        return hasImages ? Uri.parse("content://com.google.android.gms.games/achievements/" + id + "/revealed") : null;
    }

    public Uri getUnlockedImageUri() {
        return hasImages ? Uri.parse("content://com.google.android.gms.games/achievements/" + id + "/unlocked") : null;
    }
}
