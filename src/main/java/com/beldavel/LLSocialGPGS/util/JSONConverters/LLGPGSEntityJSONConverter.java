/*
 * Adds a list form of toJSON for Play Games data buffers. Each buffered entity goes through the
 * subclass's getSingleEntityMapRepresentation, and Gson serialises all the maps as one JSON array,
 * so an empty buffer gives [].
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class LLGPGSEntityJSONConverter<TEntity> extends LLEntityJSONConverter<TEntity>
{
    public LLGPGSEntityJSONConverter()
    {
        super();
    }

    public String toJSON(AbstractDataBuffer<TEntity> entities)
    {
        List<Map<String, Object>> entityMaps = new ArrayList<>();
        for(int i=0; i<entities.getCount(); i++)
        {
            Map<String, Object> entityMap = getSingleEntityMapRepresentation(entities.get(i));
            entityMaps.add(entityMap);
        }
        return _gson.toJson(entityMaps);
    }
}
