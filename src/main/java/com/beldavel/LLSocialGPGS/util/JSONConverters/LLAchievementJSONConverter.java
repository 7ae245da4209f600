/*
 * Flattens one Play Games Achievement into a string-keyed map, which the inherited toJSON methods
 * serialise with Gson, either alone or as one element of a buffer's JSON array. Fixed keys always
 * appear, while step counts and image URIs appear only when they apply.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.achievement.Achievement;

import java.util.HashMap;
import java.util.Map;

public class LLAchievementJSONConverter extends LLGPGSEntityJSONConverter<Achievement>
{
    private final static String ID = "id";
    private final static String NAME = "name";
    private final static String DESCRIPTION = "description";
    private final static String XP_VALUE = "xpValue";
    private final static String STATE = "state";
    private final static String TYPE = "type";
    private final static String LAST_UPDATED_TIMESTAMP = "lastUpdatedTimestamp";
    private final static String CURRENT_STEPS = "currentSteps";
    private final static String TOTAL_STEPS = "totalSteps";
    private final static String REVEALED_IMAGE_URI = "revealedImageUri";
    private final static String UNLOCKED_IMAGE_URI = "unlockedImageUri";

    @Override
    protected Map<String, Object> getSingleEntityMapRepresentation(Achievement achievement)
    {
        Map<String, Object> achievementMap = new HashMap<>();
        achievementMap.put(ID, achievement.getAchievementId());
        achievementMap.put(NAME, achievement.getName());
        achievementMap.put(DESCRIPTION, achievement.getDescription());
        achievementMap.put(XP_VALUE, achievement.getXpValue());
        // State and type are stored as the library's int codes, not names, so readers of the JSON
        // must map the numbers themselves.
        achievementMap.put(STATE, achievement.getState());
        achievementMap.put(TYPE, achievement.getType());
        achievementMap.put(LAST_UPDATED_TIMESTAMP, achievement.getLastUpdatedTimestamp());
        // Only incremental achievements have step counts, so for any other type both currentSteps
        // and totalSteps are absent from the JSON rather than zero.
        if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
        {
            achievementMap.put(CURRENT_STEPS, achievement.getCurrentSteps());
            achievementMap.put(TOTAL_STEPS, achievement.getTotalSteps());
        }
        // URIs are stored as strings so the JSON holds the URI text. An image the achievement has
        // not got has a null URI, and its key is left out.
        if (achievement.getRevealedImageUri() != null)
        {
            achievementMap.put(REVEALED_IMAGE_URI, achievement.getRevealedImageUri().toString());
        }
        if (achievement.getUnlockedImageUri() != null)
        {
            achievementMap.put(UNLOCKED_IMAGE_URI, achievement.getUnlockedImageUri().toString());
        }
        return achievementMap;
    }
}
