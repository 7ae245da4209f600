/*
 * Parses a store SKU details JSON string once, at construction, into fields and keeps the raw text
 * for getOriginalJson and toString. Missing keys fall back to optString's empty string or
 * optLong's 0, so only malformed JSON throws JSONException. For subscription items the ISO 8601
 * period strings are kept too, and the two millis getters convert them on each call, measured from
 * the current date.
 */
package com.beldavel.LLStoreManager.util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 *
 */
public class LLSkuDetails
{
    private final String _itemType;
    private final String _sku;
    private final String _type;
    private final String _price;
    private final String _title;
    private final String _description;
    private final String _json;
    /**
     * Stays empty for non-subscription items, and convertPeriodToMillis turns empty into 0.
     */
    private String _subscriptionPeriod = "";
    private String _freeTrialPeriod = "";

    private final long _priceAmountMicros;
    private final String _priceCurrencyCode;

    public LLSkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        _itemType = itemType;
        _json = jsonSkuDetails;
        JSONObject o = new JSONObject(_json);
        _sku = o.optString("productId");
        _type = o.optString("type");
        _price = o.optString("price");

        // Price in micro-units, for example 1990000 for a price of 1.99.
        _priceAmountMicros = o.optLong("price_amount_micros");
        _priceCurrencyCode = o.optString("price_currency_code");

        _title = o.optString("title");
        _description = o.optString("description");

        // _itemType must be non-null, and the case-sensitive "subs" match is the only case that
        // reads the period fields.
        if(_itemType.equals("subs"))
        {
            _subscriptionPeriod = o.optString("subscriptionPeriod");
            _freeTrialPeriod = o.optString("freeTrialPeriod");
        }
    }

    public String getOriginalJson()
    {
        return _json;
    }
    public String getSku()
    {
        return _sku;
    }
    public String getType()
    {
        return _type;
    }
    public String getPrice()
    {
        return _price;
    }
    public long getPriceAmountMicros()
    {
        return _priceAmountMicros;
    }
    public String getPriceCurrencyCode()
    {
        return _priceCurrencyCode;
    }
    public String getTitle()
    {
        return _title;
    }
    public String getDescription()
    {
        return _description;
    }
    public long getSubscriptionPeriodInMillis()
    {
        return convertPeriodToMillis(_subscriptionPeriod);
    }
    public long getFreeTrialPeriodInMillis()
    {
        return convertPeriodToMillis(_freeTrialPeriod);
    }

    @Override
    public String toString()
    {
        return "LLSkuDetails:" + _json;
    }

    /**
     * Measures a period as the time between now and now plus the period on a Calendar, so months
     * and years get their real calendar lengths. For "P1W", only W matches: one week is added,
     * which gives 604800000 ms unless a clock change falls inside that week.
     */
    private long convertPeriodToMillis(String period)
    {
        long timestampNow = 0;
        if(!period.isEmpty())
        {
            // Drops the leading "P"; only the Y, M, W and D parts are read afterwards.
            String substring = period.substring(1);

            Calendar calendar = Calendar.getInstance();
            timestampNow = calendar.getTimeInMillis();

            //ISO 8601
            int useFlag = Calendar.YEAR;
            char iso8601symbol = 'Y';
            // The loop must follow the ISO designator order, because each match cuts the consumed
            // prefix before the next symbol is searched. For example, "1M3D" adds 1 month, leaving
            // "3D", which then adds 3 days.
            for(int i=0;i<4;i++)
            {
                switch (i)
                {
                    case 0:
                        useFlag = Calendar.YEAR;
                        iso8601symbol = 'Y';
                        break;
                    case 1:
                        useFlag = Calendar.MONTH;
                        iso8601symbol = 'M';
                        break;
                    case 2:
                        useFlag = Calendar.WEEK_OF_MONTH;
                        iso8601symbol = 'W';
                        break;
                    case 3:
                        useFlag = Calendar.DAY_OF_WEEK;
                        iso8601symbol = 'D';
                        break;
                }

                int[] indexAndNumber = findNextIndexAndParseNumber(substring, iso8601symbol);
                calendar.add(useFlag, indexAndNumber[1]);
                // When a symbol is absent, 0 was added and the remainder stays unchanged.
                if(indexAndNumber[0] != -1)
                {
                    substring = substring.substring(indexAndNumber[0]);
                }
            }

            long timestampAfter = calendar.getTimeInMillis();
            timestampNow = timestampAfter - timestampNow;
        }
        return timestampNow;
    }

    /**
     * Returns {index just past key, number before key}, or {-1, 0} when the key is absent; for
     * "1M3D" with 'M' this gives {2, 1}. Any text before the key must be digits, or parseInt
     * throws NumberFormatException.
     */
    private int[] findNextIndexAndParseNumber(String str, char key)
    {
        int[] indexAndNumber = {str.indexOf(key), 0};
        if(indexAndNumber[0] != -1)
        {
            indexAndNumber[1] = Integer.parseInt(str.substring(0, indexAndNumber[0]));
            indexAndNumber[0]++;
        }
        return indexAndNumber;
    }
}
