/*
 * Turns one Play Games Player into a map for JSON with ID, name, title and image URIs as text.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.Map;

public class LLPlayerJSONConverter extends LLGPGSEntityJSONConverter<Player>
{
    private final static String ID = "id";
    private final static String NAME = "name";
    private final static String DISPLAY_NAME = "displayName";
    private final static String TITLE = "title";
    private final static String ICON_IMAGE_URI = "iconImageUri";
    private final static String HI_RES_IMAGE_URI = "hiResImageUri";

    @Override
    protected Map<String, Object> getSingleEntityMapRepresentation(Player player)
    {
        Map<String, Object> playerInfoMap = new HashMap<>();
        playerInfoMap.put(ID, player.getPlayerId());
        // Both name and displayName take getDisplayName, so the two keys always carry the same
        // value.
        playerInfoMap.put(NAME, player.getDisplayName());
        playerInfoMap.put(DISPLAY_NAME, player.getDisplayName());
        playerInfoMap.put(TITLE, player.getTitle());
        // Each image key is added only when the player reports having that image, so consumers see
        // the key missing rather than null.
        if(player.hasIconImage())
        {
            playerInfoMap.put(ICON_IMAGE_URI, player.getIconImageUri().toString());
        }
        if(player.hasHiResImage())
        {
            playerInfoMap.put(HI_RES_IMAGE_URI, player.getHiResImageUri().toString());
        }
        return playerInfoMap;
    }
}
