package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature made over that JSON.
 */
public class LLPurchase
{
    private final String _itemType;
    private final String _json;
    private final String _signature;
    private final String _orderId;
    private final String _packageName;
    private final String _sku;
    private final long _purchaseTime;
    private final String _token;

    /**
     * itemType ("inapp" or "subs") comes from the caller, not the JSON. Missing keys become "" or
     * 0, so only malformed JSON throws.
     */
    public LLPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        _itemType = itemType;
        _json = jsonPurchaseInfo;
        _signature = signature;
        // The JSON is parsed before the remaining final fields are set, so malformed JSON throws
        // and no half-built purchase exists.
        JSONObject o = new JSONObject(_json);
        _orderId = o.optString("orderId");
        _packageName = o.optString("packageName");
        _sku = o.optString("productId");
        _purchaseTime = o.optLong("purchaseTime");
        _token = o.optString("purchaseToken");
    }

    public String getItemType()
    {
        return _itemType;
    }
    public String getOrderId()
    {
        return _orderId;
    }
    public String getPackageName()
    {
        return _packageName;
    }
    public String getSku()
    {
        return _sku;
    }
    public long getPurchaseTime()
    {
        return _purchaseTime;
    }
    public String getToken()
    {
        return _token;
    }
    /**
     * This is the exact string the signature covers. Re-serialising the parsed JSON could change
     * its bytes and fail verification.
     */
    public String getOriginalJson()
    {
        return _json;
    }
    public String getSignature()
    {
        return _signature;
    }

    /**
     * True for a record without a purchase token, which can be neither validated nor consumed.
     */
    public boolean isInvalid()
    {
        // The token is "" only when the JSON had no purchaseToken key, because optString turns a
        // missing key into "".
        return _token.isEmpty();
    }

    @Override
    public String toString()
    {
        // Prints the whole purchase JSON, token included.
        return "LLPurchase(type:" + _itemType + "):" + _json;
    }
}
