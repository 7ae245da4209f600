// Stand-in for Play Games' AchievementsClient: the player's progress on the game's achievements in
// GamesServer; the achievements screen is an intent to start for result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {
    private final Player player;

    AchievementsClient(Player player) {
        this.player = player;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        Achievement achievement = progress(id);
        if (achievement != null) {
            GamesServer.progress.put(player.getPlayerId() + "/" + id, achievement.unlock(System.currentTimeMillis()));
        }
    }

    public void increment(String id, int numSteps) {
        Achievement achievement = progress(id);
        if (achievement != null) {
            GamesServer.progress.put(player.getPlayerId() + "/" + id, achievement.increment(numSteps, System.currentTimeMillis()));
        }
    }

    /**
     * forceReload is ignored in this stub, unlike Play Games, where true makes the load skip
     * locally cached data; here every load reads GamesServer's current in-memory data.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (String id : GamesServer.achievements.keySet()) {
            achievements.add(progress(id));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    private Achievement progress(String id) {
        Achievement achievement = GamesServer.progress.get(player.getPlayerId() + "/" + id);
        return achievement != null ? achievement : GamesServer.achievements.get(id);
    }
}
