package com.beldavel.LLStoreManager.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Product details and purchases, by SKU, as an inventory query found them.
 */
public class LLInventory
{
    /**
     * A LinkedHashSet keeps the SKUs in the order they were asked and drops repeats, so getAllSkus
     * lists each asked SKU once, asked ones first.
     */
    private final Set<String> _askedSkus = new LinkedHashSet<>();
    private final Map<String, LLSkuDetails> _skuMap = new HashMap<>();
    private final Map<String, LLPurchase> _purchaseMap = new HashMap<>();

    public LLInventory()
    {
    }

    /**
     * @param askedSkus the SKUs a query asked for; those the store does not know stay in
     *                  getAllSkus without details
     */
    LLInventory(Collection<String> askedSkus)
    {
        _askedSkus.addAll(askedSkus);
    }

    /**
     * The SKUs asked for, then those with details or a purchase.
     */
    public List<String> getAllSkus()
    {
        Set<String> skus = new LinkedHashSet<>(_askedSkus);
        skus.addAll(_skuMap.keySet());
        skus.addAll(_purchaseMap.keySet());
        return new ArrayList<>(skus);
    }
    /**
     * Follows HashMap order, not the order purchases were added.
     */
    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<>(_purchaseMap.keySet());
    }
    /**
     * Matches itemType exactly, such as "inapp" or "subs"; gives an empty list when no purchase
     * matches.
     */
    public List<String> getAllOwnedSkus(String itemType)
    {
        List<String> result = new ArrayList<>();
        for (LLPurchase purchase : _purchaseMap.values())
        {
            if (purchase.getItemType().equals(itemType))
                result.add(purchase.getSku());
        }
        return result;
    }
    public boolean hasDetails(String sku)
    {
        return _skuMap.containsKey(sku);
    }
    public boolean hasPurchase(String sku)
    {
        return _purchaseMap.containsKey(sku);
    }
    public LLSkuDetails getSkuDetails(String sku)
    {
        return _skuMap.get(sku);
    }
    public LLPurchase getPurchase(String sku)
    {
        return _purchaseMap.get(sku);
    }
    /**
     * Details for a SKU already present replace the earlier ones.
     */
    public void putSkuDetails(LLSkuDetails details)
    {
        _skuMap.put(details.getSku(), details);
    }
    /**
     * A later purchase of the same SKU replaces the earlier one. A purchase whose JSON has no
     * productId is kept under "".
     */
    public void putPurchase(LLPurchase purchase)
    {
        _purchaseMap.put(purchase.getSku(), purchase);
    }
    /**
     * Removing a SKU with no purchase does nothing. The SKU stays in getAllSkus if it was asked
     * for or has details.
     */
    public void removePurchase(String sku)
    {
        _purchaseMap.remove(sku);
    }
}
