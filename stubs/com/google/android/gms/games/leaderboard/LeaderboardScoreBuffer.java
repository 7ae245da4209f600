// Stand-in for Play Games' LeaderboardScoreBuffer: the loaded scores, kept in a list rather than a
// DataHolder; release empties it.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer extends AbstractDataBuffer<LeaderboardScore> {
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        super(null);
        this.scores = new ArrayList<>(scores);
    }

    @Override
    public int getCount() {
        return scores.size();
    }

    @Override
    public LeaderboardScore get(int position) {
        return scores.get(position);
    }

    @Override
    public void release() {
        scores.clear();
    }
}
