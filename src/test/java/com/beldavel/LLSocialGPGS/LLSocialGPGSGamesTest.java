/*
 * Checks achievements and leaderboards against GamesServer, which each test fills with definitions
 * or other players' scores before calling the manager. Unlock, increment and submit answer true or
 * false, and loads answer with a JSON array string. The show-UI calls start a screen for result
 * with request code 4999 and the matching Play Games action. When signed out, every call is
 * refused and no screen opens.
 */
package com.beldavel.LLSocialGPGS;

import static com.beldavel.LLSocialGPGS.GPGSRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSocialGPGSGamesTest {
    /**
     * Ints for the second and third arguments of LLSocialGPGSLoadScores. TOP and ALL_TIME share
     * the value 2 but feed different parameters.
     */
    private static final int CURRENT_PLAYER = 0, CENTERED = 1, TOP = 2, ALL_TIME = 2;

    private static void assertShown(LLActivity activity, String action) {
        // Idles first, so the screen the manager queued has been started before it is read.
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4999, shown.requestCode);
        assertEquals(action, shown.intent.getAction());
    }

    @Test
    public void achievementsAreUnlockedIncrementedAndLoaded() throws Exception {
        LLActivity activity = GPGSRun.start(null);
        GPGSRun.signIn(activity, "cat@example.com");
        // The last argument is the step total: veteran needs 10, while first_win and secret, with
        // 0, are not incremental.
        GamesServer.defineAchievement(new Achievement("first_win", "First win", "Win a battle", 5, 0));
        GamesServer.defineAchievement(new Achievement("veteran", "Veteran", "Win 10 battles", 50, 10));
        GamesServer.defineAchievement(new Achievement("secret", "Secret", "Find the cave", 10, 0).withoutImages());
        Callbacks unlocked = new Callbacks(), incremented = new Callbacks(), loaded = new Callbacks();
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", unlocked.proxy);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("veteran", 3, incremented.proxy);
        LLSocialGPGS.LLSocialGPGSLoadAchievements(loaded.proxy);
        // All three calls are asked before one idle, and the load still sees both the unlock and
        // the three steps.
        idle();
        assertEquals(List.of("true"), unlocked.calls);
        assertEquals(List.of("true"), incremented.calls);

        JSONArray achievements = new JSONArray(loaded.last());
        JSONObject firstWin = achievements.getJSONObject(0), veteran = achievements.getJSONObject(1);
        assertEquals(Achievement.STATE_UNLOCKED, firstWin.getInt("state"));
        // Step fields are expected only on incremental achievements.
        assertFalse(firstWin.has("currentSteps"));
        assertEquals(Achievement.STATE_REVEALED, veteran.getInt("state"));
        assertEquals(3, veteran.getInt("currentSteps"));
        assertEquals(10, veteran.getInt("totalSteps"));
        // Image URIs are expected to be content URIs built from the achievement id and state.
        assertEquals("content://com.google.android.gms.games/achievements/veteran/revealed", veteran.getString("revealedImageUri"));
        JSONObject secret = achievements.getJSONObject(2);
        assertEquals("Secret", secret.getString("name"));
        // An achievement defined without images is expected to carry neither image field.
        assertFalse(secret.has("revealedImageUri") || secret.has("unlockedImageUri"));

        LLSocialGPGS.LLSocialGPGSShowAchievementsUI();
        assertShown(activity, "com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    @Test
    public void scoresAreSubmittedAndLoadedPerTable() throws Exception {
        LLActivity activity = GPGSRun.start(null);
        GPGSRun.signIn(activity, "dan@example.com");
        // Thirty other players score from 100 to 3000, in steps of 100.
        for (int i = 1; i <= 30; i++) {
            GamesServer.submitScore("arena", new Player("other" + i, "Other " + i), i * 100);
        }
        Callbacks submitted = new Callbacks(), top = new Callbacks(), centered = new Callbacks(), current = new Callbacks();
        // 1550 falls between 1500 and 1600, so fifteen scores beat it and its rank is 16.
        LLSocialGPGS.LLSocialGPGSSubmitScore(1550, "arena", submitted.proxy);
        // Asking for 40 top scores yields 25 of the 31, so the load is expected to cap at 25.
        LLSocialGPGS.LLSocialGPGSLoadScores("arena", TOP, ALL_TIME, 40, top.proxy);
        // A centered window of 3 puts the player in the middle, between 1600 and 1500.
        LLSocialGPGS.LLSocialGPGSLoadScores("arena", CENTERED, ALL_TIME, 3, centered.proxy);
        // Although 10 are asked for, the current-player query returns only the player's own entry.
        LLSocialGPGS.LLSocialGPGSLoadScores("arena", CURRENT_PLAYER, ALL_TIME, 10, current.proxy);
        idle();
        assertEquals(List.of("true"), submitted.calls);

        JSONArray topScores = new JSONArray(top.last());
        assertEquals(25, topScores.length());
        assertEquals(3000, topScores.getJSONObject(0).getLong("score"));
        JSONArray centeredScores = new JSONArray(centered.last());
        assertEquals(3, centeredScores.length());
        assertEquals(1550, centeredScores.getJSONObject(1).getLong("score"));
        assertEquals(16, centeredScores.getJSONObject(1).getLong("rank"));
        JSONArray currentScores = new JSONArray(current.last());
        assertEquals(1, currentScores.length());
        // Both tables give the same player id, which shows the centered middle entry is the
        // signed-in player.
        assertEquals(centeredScores.getJSONObject(1).getString("playerId"), currentScores.getJSONObject(0).getString("playerId"));

        LLSocialGPGS.LLSocialGPGSShowLeaderboardUI();
        assertShown(activity, "com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    @Test
    public void signedOutGamesCallsAreRefused() {
        LLActivity activity = GPGSRun.start(null);
        // Signed out straight after start, before any sign-in has happened.
        LLSocialGPGS.LLSocialGPGSSignOut();
        Callbacks unlocked = new Callbacks(), incremented = new Callbacks(), submitted = new Callbacks();
        Callbacks achievements = new Callbacks(), scores = new Callbacks();
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", unlocked.proxy);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("veteran", 1, incremented.proxy);
        LLSocialGPGS.LLSocialGPGSSubmitScore(10, "arena", submitted.proxy);
        LLSocialGPGS.LLSocialGPGSLoadAchievements(achievements.proxy);
        LLSocialGPGS.LLSocialGPGSLoadScores("arena", TOP, ALL_TIME, 10, scores.proxy);
        LLSocialGPGS.LLSocialGPGSShowAchievementsUI();
        LLSocialGPGS.LLSocialGPGSShowLeaderboardUI();
        idle();
        // Refused writes answer false, and refused loads answer with an empty string.
        assertEquals(List.of("false", "false", "false", "", ""), List.of(unlocked.last(), incremented.last(), submitted.last(), achievements.last(), scores.last()));
        // Neither show-UI call starts a screen while signed out.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
