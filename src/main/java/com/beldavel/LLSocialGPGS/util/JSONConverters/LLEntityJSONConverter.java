package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Abstract class for converting Entities into JSON.
 *
 * @param <TEntity> Entity parameter. Can be any class.
 *
 */
abstract class LLEntityJSONConverter<TEntity>
{
    /**
     * One Gson instance per converter, shared by the single-entity and data-buffer overloads of
     * toJSON.
     */
    protected Gson _gson;

    public LLEntityJSONConverter()
    {
        _gson = new Gson();
    }

    /**
     * Returns entity JSON representation.
     *
     * @param entity The entity.
     * @return The entity JSON representation.
     */
    public String toJSON(TEntity entity)
    {
        // Subclasses decide the key set. The map is serialised as a single JSON object.
        Map<String, Object> entityMap = getSingleEntityMapRepresentation(entity);
        return _gson.toJson(entityMap);
    }


    /**
     * Returns entity representation as a Map object of values.
     *
     * @param entity The entity.
     * @return The entity repesented as a Map object.
     */
    protected abstract Map<String, Object> getSingleEntityMapRepresentation(TEntity entity);

}
