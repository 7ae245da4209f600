package com.beldavel.LLStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the host, the device and the user for one store run: launches LLActivity, hands the bind the
 * billing stand-in, registers the callbacks as the game's scripts do and answers the purchase screen.
 */
class StoreRun {
    /**
     * Field initializers run before the constructor, so the activity is set up before the billing
     * bind is rerouted and the callbacks are registered.
     */
    final LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
    final InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
    final Callbacks products = new Callbacks(), success = new Callbacks(), failed = new Callbacks(),
            restored = new Callbacks(), history = new Callbacks();

    StoreRun(String type, String... catalog) throws Exception {
        for (String product : catalog) {
            store.addProduct(type, product);
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), store);
        LLStoreManager.LLStoreManagerRegisterCallbacks(products.proxy, success.proxy, failed.proxy, restored.proxy, history.proxy);
        LLStoreManager.LLStoreManagerSetPublicKey(store.publicKey());
    }

    /** Runs the main looper, its clock going step by step, until done holds; billing and validation work on other threads meanwhile. */
    static void await(Duration step, BooleanSupplier done) throws InterruptedException {
        // The loop stops after 20 s of real time, polling every 5 ms while the looper clock moves
        // one step per pass.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        // A timeout fails the test here rather than letting it continue on stale state.
        assertTrue(done.getAsBoolean());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(Duration.ofMillis(5), done);
    }

    /** Asks to buy and returns the purchase screen, started for result with request code 5000. */
    Intent screen(String sku, String reward) throws InterruptedException {
        LLStoreManager.LLStoreManagerPurchaseProduct(sku, reward);
        // The screen starts asynchronously, after getBuyIntent answers on the billing side.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The store manager starts the purchase screen with request code 5000.
        assertEquals(5000, screen.requestCode);
        return screen.intent;
    }

    /** The user pays on the screen. */
    void pay(Intent screen) throws Exception {
        // The result is RESULT_OK even when pay() answers ITEM_ALREADY_OWNED. The response code
        // travels in the data.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, store.pay(screen));
        // The result is handled on the main looper, so the looper is drained before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
