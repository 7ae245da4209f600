// Stand-in for Play Games' AchievementBuffer: the loaded achievements, kept in a list rather than a
// DataHolder; release empties it.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer extends AbstractDataBuffer<Achievement> {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        super(null);
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public int getCount() {
        return achievements.size();
    }

    @Override
    public Achievement get(int position) {
        return achievements.get(position);
    }

    @Override
    public void release() {
        achievements.clear();
    }
}
