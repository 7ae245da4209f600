// Stand-in for the Google Play Store's In-app Billing v3 service, the one an app binds to with the action
// com.android.vending.billing.InAppBillingService.BIND: the catalog that a run puts in and the items owned,
// kept in memory, each purchase signed with this stand-in's own RSA key, made when it is created. It answers
// unpaid: nothing is owned, and its purchase screen is an activity started for result that the run answers;
// only pay(), a test's own call, buys an item. A run hands its binder to the bind.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0, SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    // By SKU: {purchase JSON, signature, purchase token}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final Map<String, String[]> history = new LinkedHashMap<>();
    private int orders;
    private int screens;
    /** The Play Store can't reach its server: every call but isBillingSupported answers SERVICE_UNAVAILABLE. */
    public volatile boolean offline;

    public InAppBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** The app's licence key, as the Play Console gives it: the Base64 X.509 form of the public key. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Puts a product of type "inapp" or "subs" in the catalog: its details JSON (productId, price, title...). */
    public synchronized void addProduct(String type, String details) throws JSONException {
        JSONObject product = new JSONObject(details).put("type", type);
        catalog.put(product.getString("productId"), product);
    }

    /** The user pays on a purchase screen that getBuyIntent gave: the item is bought. Returns the screen's result data. */
    public synchronized Intent pay(Intent screen) throws JSONException, GeneralSecurityException {
        String sku = screen.getStringExtra("sku");
        if (owned.containsKey(sku)) {
            return new Intent().putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        }
        String token = UUID.randomUUID().toString();
        // No autoRenewing field is written here. The Play service puts that field in subscription
        // purchase data.
        String json = new JSONObject()
                .put("orderId", String.format(Locale.US, "GPA.3377-4102-6631-%05d", ++orders))
                .put("packageName", screen.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        String[] purchase = {json, Base64.getEncoder().encodeToString(signature.sign()), token};
        owned.put(sku, purchase);
        history.put(sku, purchase);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && apiVersion <= 6 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (offline) {
            return answer(SERVICE_UNAVAILABLE);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (isOfType(sku, type)) {
                details.add(catalog.get(sku).toString());
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        int response = offline ? SERVICE_UNAVAILABLE : !isOfType(sku, type) ? ITEM_UNAVAILABLE
                : owned.containsKey(sku) ? ITEM_ALREADY_OWNED : OK;
        Bundle answer = answer(response);
        if (response == OK) {
            Intent screen = new Intent(ACTION_PURCHASE).setPackage(PACKAGE).putExtra("packageName", packageName)
                    .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++screens, screen, 0));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is set, so everything owned
        // comes in one page. The Play service pages long lists.
        return purchases(owned, type);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (offline) {
            return SERVICE_UNAVAILABLE;
        }
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            if (item.getValue()[2].equals(purchaseToken)) {
                owned.remove(item.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return purchases(history, type);
    }

    private boolean isOfType(String sku, String type) {
        return catalog.containsKey(sku) && catalog.get(sku).optString("type").equals(type);
    }

    private Bundle purchases(Map<String, String[]> items, String type) {
        if (offline) {
            return answer(SERVICE_UNAVAILABLE);
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> item : items.entrySet()) {
            if (isOfType(item.getKey(), type)) {
                skus.add(item.getKey());
                data.add(item.getValue()[0]);
                signatures.add(item.getValue()[1]);
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }
}
