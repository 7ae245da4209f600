// Stand-in for Play Games' Player: a player's id and name. Players here have no title or images.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        return null;
    }

    public boolean hasIconImage() {
        return false;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public boolean hasHiResImage() {
        return false;
    }

    public Uri getHiResImageUri() {
        return null;
    }
}
