/*
 * Maps one leaderboard score to flat JSON fields: the raw long score under "score", its formatted
 * display text, the time in milliseconds, the rank and the holder's player ID.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.HashMap;
import java.util.Map;

public class LLLeaderboardScoreJSONConverter extends LLGPGSEntityJSONConverter<LeaderboardScore>
{
    private final static String SCORE = "score";
    private final static String TIMESTAMP_MILLIS = "timestampMillis";
    private final static String DISPLAY_SCORE = "displayScore";
    private final static String PLAYER_ID = "playerId";
    private final static String RANK = "rank";

    @Override
    protected Map<String, Object> getSingleEntityMapRepresentation(LeaderboardScore leaderboardScore)
    {
        Map<String, Object> scoreMap = new HashMap<>();
        scoreMap.put(SCORE, leaderboardScore.getRawScore());
        scoreMap.put(TIMESTAMP_MILLIS, leaderboardScore.getTimestampMillis());
        scoreMap.put(DISPLAY_SCORE, leaderboardScore.getDisplayScore());
        // The score holder is dereferenced without a check, so it must be present; only its player
        // ID is copied, not its name.
        scoreMap.put(PLAYER_ID, leaderboardScore.getScoreHolder().getPlayerId());
        scoreMap.put(RANK, leaderboardScore.getRank());
        return scoreMap;
    }
}
