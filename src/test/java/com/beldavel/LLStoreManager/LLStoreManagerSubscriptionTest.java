/*
 * Checks subscriptions: trial status from product details, purchase data and signatures, and
 * lookups by order ID and by date. vip is weekly with a three-day free trial, and pro is monthly.
 * After both are bought, the trial flag clears and pro's data is found in the CACHED_SUBS
 * preference. vip's order ID yields an expiration at the end of its trial. Finally, a date lookup
 * shows its three-second allowance.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLStoreManager.util.LLSecurity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerSubscriptionTest {
    @Test
    public void boughtSubscriptionsAreFoundByIdAndDate() throws Exception {
        StoreRun run = new StoreRun("subs", "{productId:vip,subscriptionPeriod:P1W,freeTrialPeriod:P3D}",
                "{productId:pro,subscriptionPeriod:P1M}");
        LLStoreManagerSetSubscriptions(new String[]{"vip", "pro"}, 2);
        LLStoreManagerRequestProducts(new String[]{"vip", "pro"}, 2);
        StoreRun.await(() -> run.products.calls.size() == 2);
        // A trial is reported from freeTrialPeriod in the details, before anything is bought; pro
        // has none.
        assertTrue(LLStoreManagerIsSubscriptionTrial("vip"));
        assertFalse(LLStoreManagerIsSubscriptionTrial("pro"));

        run.pay(run.screen("vip", "a"));
        run.pay(run.screen("pro", "b"));
        StoreRun.await(() -> run.success.calls.size() == 2);
        // Once vip is bought, its trial no longer counts as available.
        assertFalse(LLStoreManagerIsSubscriptionTrial("vip"));
        String data = LLStoreManagerGetPurchaseData("vip");
        // The stored data and signature verify with the key of the store that signed them.
        assertTrue(LLSecurity.verifyPurchase(run.store.publicKey(), data, LLStoreManagerGetPurchaseSignature("vip")));
        JSONObject vip = new JSONObject(data);
        JSONObject pro = new JSONObject(LLStoreManagerGetPurchaseData("pro"));
        // pro, bought last, is the one held in the CACHED_SUBS preference, which
        // LLStoreManagerOwnedSubsTest seeds by hand.
        assertEquals(LLStoreManagerGetPurchaseData("pro"), LLCustomPreferences.getString(run.activity, "LLStoreManager.CACHED_SUBS", ""));

        // The first period of a subscription with a free trial is the trial; dates are seconds to the millisecond.
        JSONObject sub = new JSONObject(LLStoreManagerSubscriptionForID(vip.getString("orderId")));
        assertEquals("vip", sub.getString("productID"));
        // For example, purchaseTime 5000 ms gives 5.0 + 259200 = 259205.0 seconds; the tolerance
        // is half a millisecond.
        assertEquals(vip.getLong("purchaseTime") / 1000.0 + 3 * 86400, sub.getDouble("expirationDate"), 0.0005);
        assertEquals("vip", new JSONObject(LLStoreManagerLastSubscription()).getString("productID"));

        // A date is matched with a three-second allowance, whatever the number of subscriptions owned.
        double first = Math.min(vip.getLong("purchaseTime"), pro.getLong("purchaseTime")) / 1000.0;
        // With first = 100.0, 96.5 lies outside the three-second allowance and 97.5 inside it.
        assertEquals("", LLStoreManagerSubscriptionForDate(first - 3.5));
        assertNotEquals("", LLStoreManagerSubscriptionForDate(first - 2.5));
    }
}
