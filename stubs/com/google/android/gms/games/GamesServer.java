// Stand-in for the game's Play Games server, in memory: the game's achievements and each player's
// progress on them, the scores submitted to its leaderboards and the players' saved games. A run
// sets up the achievements, as the game's developer does, and may submit other players' scores.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesServer {
    static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    /** Players' progress, by player id and achievement id. */
    static final Map<String, Achievement> progress = new HashMap<>();
    /** Every submission, by leaderboard id. */
    static final Map<String, List<LeaderboardScore>> scores = new HashMap<>();
    /** Saved games' contents, by player id and name. */
    static final Map<String, byte[]> savedGames = new HashMap<>();

    public static void defineAchievement(Achievement achievement) {
        achievements.put(achievement.getAchievementId(), achievement);
    }

    public static void submitScore(String leaderboardId, Player player, long score) {
        if (!scores.containsKey(leaderboardId)) {
            scores.put(leaderboardId, new ArrayList<LeaderboardScore>());
        }
        scores.get(leaderboardId).add(new LeaderboardScore(0, score, System.currentTimeMillis(), player));
    }
}
