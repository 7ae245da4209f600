// Stand-in for Play Games' LeaderboardsClient: submits to and ranks the scores in GamesServer; the
// leaderboards screen is an intent to start for result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        GamesServer.submitScore(leaderboardId, player, score);
    }

    /**
     * leaderboardCollection is ignored in this stub and every player's score is ranked, unlike
     * Play Games, which limits the results to the chosen collection.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(leaderboardId, span, maxResults, false);
    }

    /** A player without a score in the time span gets the top page. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(leaderboardId, span, maxResults, true);
    }

    /** Each player's best score submitted in the time span, best first. */
    private Task<AnnotatedData<LeaderboardScores>> load(String leaderboardId, int span, int maxResults, boolean centered) {
        // Daily and weekly spans here are rolling windows of the last 24 hours and 7 days, while
        // Play Games resets those leaderboards at fixed times.
        long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY_MILLIS
                : span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY_MILLIS : Long.MIN_VALUE;
        Map<String, LeaderboardScore> best = new HashMap<>();
        List<LeaderboardScore> submitted = GamesServer.scores.get(leaderboardId);
        for (LeaderboardScore score : submitted != null ? submitted : new ArrayList<LeaderboardScore>()) {
            LeaderboardScore playerBest = best.get(score.getScoreHolder().getPlayerId());
            if (score.getTimestampMillis() >= since && (playerBest == null || score.getRawScore() > playerBest.getRawScore())) {
                best.put(score.getScoreHolder().getPlayerId(), score);
            }
        }
        List<LeaderboardScore> ranked = new ArrayList<>(best.values());
        Collections.sort(ranked, (a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));

        int from = 0;
        for (int i = 0; centered && i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(player.getPlayerId())) {
                from = Math.max(0, Math.min(i - maxResults / 2, ranked.size() - maxResults));
            }
        }
        List<LeaderboardScore> page = new ArrayList<>();
        for (int i = from; i < Math.min(ranked.size(), from + maxResults); i++) {
            LeaderboardScore score = ranked.get(i);
            page.add(new LeaderboardScore(i + 1, score.getRawScore(), score.getTimestampMillis(), score.getScoreHolder()));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(page))));
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }
}
