/*
 * Checks that products requested before the billing service connects are answered once it does.
 * The request is made while purchases are still unavailable. After connection, the history
 * callback reports support, and the products callback fires once per SKU. The found product's
 * price, currency, title and description are then read back. An unknown SKU answers empty strings.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerTest {
    @Test
    public void billingConnectsAndAnswersProductsRequestedBeforeIt() throws Exception {
        StoreRun run = new StoreRun("inapp", "{productId:gems,price:'$0.99',price_amount_micros:990000,"
                + "price_currency_code:USD,title:Gems,description:'A bag of gems'}");
        LLStoreManagerRequestProducts(new String[]{"gems", "nope"}, 2);
        // Billing has not connected yet, so purchases are not possible at this point.
        assertFalse(LLStoreManagerCanMakePurchase());

        StoreRun.await(() -> run.products.calls.size() == 2);
        // The history callback fires once, with "true", on connection.
        assertEquals(List.of("true"), run.history.calls);
        assertTrue(LLStoreManagerCanMakePurchase());
        assertTrue(LLStoreManagerIsPurchaseHistorySupported());
        // The two product answers may arrive in either order, so they are compared as a set.
        assertEquals(Set.of("gems,true", "nope,false"), new HashSet<>(run.products.calls));
        assertTrue(LLStoreManagerIsAvailableProduct("gems"));
        assertFalse(LLStoreManagerIsAvailableProduct("nope"));
        assertEquals("$0.99", LLStoreManagerLocalizedPriceProduct("gems"));
        assertEquals("USD", LLStoreManagerPriceCurrencyCodeProduct("gems"));
        assertEquals("Gems", LLStoreManagerLocalizedTitleProduct("gems"));
        assertEquals("A bag of gems", LLStoreManagerLocalizedDescriptionProduct("gems"));
        // "0.99" is the amount that price_amount_micros 990000 stands for, 990000 over one
        // million.
        assertEquals("0.99", LLStoreManagerRealPriceProduct("gems"));
        // A SKU the store didn't return gives empty strings.
        assertEquals("", LLStoreManagerLocalizedPriceProduct("nope"));
    }
}
