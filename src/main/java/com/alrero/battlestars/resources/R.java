package com.alrero.battlestars.resources;

public final class R {

    public static final class drawable {
        public static final int notification_icon = 2130837646;
    }
}
