package com.beldavel.LLStoreManager.util;

/**
 * Listeners of LLIabHelper's operations, each answered on the main thread.
 */
public class LLInterfaces
{
    public interface ILLIabSetupFinishedListener
    {
        /**
         * Not called when the connection arrives after disposal.
         */
        void onIabSetupFinished(LLIabResult result);
    }

    public interface ILLIabQueryInventoryFinishedListener
    {
        /**
         * @param inventory the purchases and product details found; partial when the query failed
         */
        void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory);
    }

    public interface ILLIabPurchaseFinishedListener
    {
        /**
         * @param purchase the purchase made; null when the purchase failed
         */
        void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase);
    }

    public interface ILLIabConsumeFinishedListener
    {
        /**
         * The purchase comes first and the result second, the reverse of the purchase listener's
         * order.
         */
        void onConsumeFinished(LLPurchase purchase, LLIabResult result);
    }
}
