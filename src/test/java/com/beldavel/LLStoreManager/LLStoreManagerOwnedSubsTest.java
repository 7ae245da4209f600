/*
 * Checks that the owned-subscriptions query uses a subscription cached in preferences only when
 * the store call fails. A cached purchase and its details are put in the
 * "LLStoreManager.CACHED_SUBS" and "LLStoreManager.CACHED_SUBS_DETAILS" preferences. A load that
 * the store answers normally returns nothing. After run.store.offline is set, the same load
 * reports the cached entry. Its dates are then checked against the product's trial and period.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;

import com.beldavel.LLActivity.util.LLCustomPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerOwnedSubsTest {
    @Test
    public void cachedSubscriptionIsUsedWhenTheQueryFails() throws Exception {
        StoreRun run = new StoreRun("subs");
        // Left by an earlier launch: a subscription renewed twice after its trial.
        LLCustomPreferences.putString(run.activity, "LLStoreManager.CACHED_SUBS",
                "{'orderId':'GPA.7..1','productId':'vip','purchaseTime':1000000,'purchaseToken':'t'}");
        LLCustomPreferences.putString(run.activity, "LLStoreManager.CACHED_SUBS_DETAILS",
                "{'productId':'vip','type':'subs','subscriptionPeriod':'P1W','freeTrialPeriod':'P3D'}");
        // The SKU array and its length are passed together, as in every other set call in these
        // tests.
        LLStoreManagerSetSubscriptions(new String[]{"vip"}, 1);
        LLStoreManagerLoadOwnedSubs();
        // The wait ends once the history callback has fired; LLStoreManagerTest shows it fires
        // when billing connects.
        StoreRun.await(() -> !run.history.calls.isEmpty());
        // The store answers that nothing is owned: the cache is not used.
        assertEquals("", LLStoreManagerLastSubscription());

        // Offline, getPurchases answers SERVICE_UNAVAILABLE, which is the failing query the cache
        // is meant for.
        run.store.offline = true;
        LLStoreManagerLoadOwnedSubs();
        StoreRun.await(() -> !LLStoreManagerLastSubscription().isEmpty());
        JSONObject sub = new JSONObject(LLStoreManagerSubscriptionForID("GPA.7"));
        // purchaseTime 1000000 ms becomes 1000.0 seconds exactly, so there is no tolerance.
        assertEquals(1000.0, sub.getDouble("purchaseDate"), 0);
        // 1000 + 259200 (P3D trial) + 1209600 (two P1W periods) = 1469800 seconds; 0.0005 allows
        // half a millisecond.
        assertEquals(1000 + 3 * 86400 + 2 * 7 * 86400, sub.getDouble("expirationDate"), 0.0005);
    }
}
