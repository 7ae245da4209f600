/*
 * Drives in-app purchases end to end through StoreRun. A cancelled screen or an unknown SKU
 * reaches the failed callback as "sku,reward". Paid purchases reach the success callback, and a
 * consumable's data is cleared afterwards. A store answer of already owned also counts as success.
 * A purchase whose signature doesn't match the key the game set reaches the failed callback and
 * stores no data.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerPurchaseTest {
    @Test
    public void purchasesAreGrantedOnlyWhenPaidAndSigned() throws Exception {
        // Three "inapp" products in the catalog; only gems is made consumable on the next line.
        StoreRun run = new StoreRun("inapp", "{productId:gems}", "{productId:sword}", "{productId:shield}");
        LLStoreManagerSetConsumableProducts(new String[]{"gems"}, 1);
        // The payload goes into getBuyIntent and comes back in the signed purchase JSON, checked
        // for sword.
        LLStoreManagerSetDeveloperPayload("player-7");
        LLStoreManagerRequestProducts(new String[]{"gems", "sword", "shield"}, 3);
        // The products callback fires once per requested SKU.
        StoreRun.await(() -> run.products.calls.size() == 3);

        shadowOf(run.activity).receiveResult(run.screen("gems", "r1"), Activity.RESULT_CANCELED, null);
        StoreRun.await(() -> "gems,r1".equals(run.failed.last()));
        // nope is not in the catalog, so getBuyIntent answers ITEM_UNAVAILABLE.
        LLStoreManagerPurchaseProduct("nope", "r2");
        StoreRun.await(() -> "nope,r2".equals(run.failed.last()));

        // Purchased, and validation Invalid: the validation server is out of reach. The consumable is then consumed.
        run.pay(run.screen("gems", "r3"));
        // Empty purchase data for gems shows the consumable was consumed after being granted.
        StoreRun.await(() -> run.success.calls.size() == 1 && LLStoreManagerGetPurchaseData("gems").isEmpty());
        run.pay(run.screen("sword", "r4"));
        StoreRun.await(() -> run.success.calls.size() == 2);
        assertEquals("player-7", new JSONObject(LLStoreManagerGetPurchaseData("sword")).getString("developerPayload"));
        // The store answers that sword is already owned.
        LLStoreManagerPurchaseProduct("sword", "r5");
        StoreRun.await(() -> run.success.calls.size() == 3);
        // The third field is 1 for a purchase paid on the screen and 2 for an already-owned
        // answer.
        assertEquals(List.of("gems,r3,1,2", "sword,r4,1,2", "sword,r5,2,2"), run.success.calls);

        // A purchase signed with another key than the one the game set is not granted.
        LLStoreManagerSetPublicKey(new InAppBillingService(RuntimeEnvironment.getApplication()).publicKey());
        run.pay(run.screen("shield", "r6"));
        StoreRun.await(() -> "shield,r6".equals(run.failed.last()));
        assertEquals("", LLStoreManagerGetPurchaseData("shield"));
        assertEquals(3, run.success.calls.size());
    }
}
