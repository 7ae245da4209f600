package com.beldavel.LLSocialGPGS.util;

/**
 * Google permissions the game checks and requests. The scripts pass the index, so the order is part
 * of their contract.
 */
public enum LLGooglePermission {
    Profile,
    DriveAppFolder,
    /**
     * Add new values at the end, because reordering changes the indices the scripts send.
     */
    GamesLite
}
