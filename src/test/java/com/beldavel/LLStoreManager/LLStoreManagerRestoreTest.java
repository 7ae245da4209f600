/*
 * Checks restoring purchases. With nothing owned, the restored callback gets "false". After sword
 * is paid for, the restored callback gets "true" and the success callback is called again for
 * sword. That call has an empty reward and 3 in its third field.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerRestoreTest {
    @Test
    public void restoreGivesBackOwnedProducts() throws Exception {
        StoreRun run = new StoreRun("inapp", "{productId:sword}");
        LLStoreManagerRequestProducts(new String[]{"sword"}, 1);
        StoreRun.await(() -> run.products.calls.size() == 1);

        LLStoreManagerRestorePurchases();
        // The main looper's clock moves one second per step here instead of the usual 5 ms.
        StoreRun.await(Duration.ofSeconds(1), () -> !run.restored.calls.isEmpty());
        assertEquals(List.of("false"), run.restored.calls);

        run.pay(run.screen("sword", "r1"));
        StoreRun.await(() -> run.success.calls.size() == 1);
        LLStoreManagerRestorePurchases();
        StoreRun.await(() -> run.restored.calls.size() == 2);
        assertEquals(List.of("false", "true"), run.restored.calls);
        // The restored entry has no reward, and 3 marks it as restored rather than bought (1).
        assertEquals(List.of("sword,r1,1,2", "sword,,3,2"), run.success.calls);
    }
}
