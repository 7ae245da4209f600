/*
 * Every operation needs startSetup first, which binds the service and records which billing kinds
 * it supports. Each query or consume claims the single operation slot with flagStartAsync, makes
 * its service calls on a new thread and frees the slot in finishAsync on the main thread just
 * before the listener runs. A purchase holds the slot from launchPurchase until
 * handleActivityResult gets the matching activity result or the launch fails, so the activity must
 * forward its results. disposeWhenFinished defers unbinding until the slot is freed.
 */
package com.beldavel.LLStoreManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.beldavel.LLActivity.util.LLCustomDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's In-app Billing v3 service: binds to it, queries purchases, product details and
 * purchase history, launches the purchase screen and consumes purchases. Each purchase's signature is
 * checked with LLSecurity against the key given to setPublicKey; unverified purchases are not reported.
 * One asynchronous operation runs at a time; starting another meanwhile throws
 * IIabAsyncInProgressException. Service calls run on a worker thread and listeners are answered on the
 * main thread.
 */
public class LLIabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // LLIabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String TAG = "LLIabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Keys of the Bundles exchanged with the billing service; they must match the service's own
     * names exactly.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Thrown when an operation is started while another one is still running.
     */
    public static class IIabAsyncInProgressException extends Exception
    {
        public IIabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    /**
     * One query's service calls, run on the worker thread by queryAsync; it returns a response
     * code and may leave the inventory partly filled.
     */
    private interface IInventoryQuery
    {
        int fill(LLInventory inventory) throws RemoteException, JSONException;
    }

    private final Context _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because the connection callbacks write it on the main thread while worker threads
     * read it.
     */
    private volatile IInAppBillingService _service;
    private ServiceConnection _serviceConnection;
    private volatile String _signatureBase64;
    /**
     * Checked by checkSetupDone before each operation; set only once in-app billing has been
     * reported supported.
     */
    private boolean _setupDone;
    private boolean _disposed;
    /**
     * Set when disposal is asked for during an operation; flagEndAsync disposes when that
     * operation ends.
     */
    private boolean _disposeAfterAsync;
    private volatile boolean _subscriptionsSupported;
    private boolean _purchaseHistorySupported;
    /**
     * The operation slot claimed by flagStartAsync; _asyncOperation names its holder for the
     * exception message.
     */
    private boolean _asyncInProgress;
    private String _asyncOperation = "";
    private int _requestCode;
    private String _purchasingItemType;
    /**
     * Non-null only while a purchase waits for its activity result; finishPurchase takes and
     * clears it.
     */
    private LLInterfaces.ILLIabPurchaseFinishedListener _purchaseListener;

    public LLIabHelper(Activity activity)
    {
        // Keeps the application context, so the helper and its binding hold no reference to the
        // activity itself.
        _context = activity.getApplicationContext();
    }

    public void setPublicKey(String base64PublicKey)
    {
        _signatureBase64 = base64PublicKey;
    }

    public boolean isPurchaseHistorySupported()
    {
        return _purchaseHistorySupported;
    }

    /**
     * Binds to the billing service and checks which billing it supports; the listener gets the result.
     */
    public void startSetup(final LLInterfaces.ILLIabSetupFinishedListener listener)
    {
        _serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                _service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // then never answered.
                if (_disposed)
                    return;
                _service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = _context.getPackageName();
                int response;
                try
                {
                    // A null binder counts as billing unavailable; otherwise API version 3 is
                    // asked about in-app items.
                    response = _service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : _service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        // Subscriptions and purchase history are probed only when in-app billing
                        // works; history is probed at API version 6, which queryPurchases uses for
                        // history.
                        _subscriptionsSupported = _service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        _purchaseHistorySupported = _service.isBillingSupported(6, packageName, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                        // Set last, so a RemoteException in either probe turns the response into
                        // IABHELPER_REMOTE_EXCEPTION and leaves the helper not set up.
                        _setupDone = true;
                    }
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Service connection callbacks run on the main thread, so the listener is answered
                // there directly.
                listener.onIabSetupFinished(new LLIabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // The intent names the Play Store package, since binding to a service needs an explicit
        // intent on recent Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // After a failed bind no connection callback comes, so the listener is answered here,
        // posted to the main thread like the connected case.
        if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE))
        {
            _mainHandler.post(() -> listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
        }
    }

    /**
     * Queries the owned items and, with querySkuDetails, the details of those and of the given SKUs.
     * SKUs the store does not know stay in the inventory's getAllSkus without details.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus,
                                    LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        // The combined list seeds the inventory, so every asked SKU is in getAllSkus; null lists
        // count as empty.
        List<String> askedSkus = new ArrayList<>(itemSkus != null ? itemSkus : Collections.emptyList());
        askedSkus.addAll(subsSkus != null ? subsSkus : Collections.emptyList());
        queryAsync("refresh inventory", askedSkus, inventory -> {
            // Each step runs only while all earlier ones returned OK, so the first failure code is
            // the result and the inventory keeps what was filled so far; subscription steps are
            // skipped when setup found them unsupported.
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP, false);
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                response = querySkuDetails(inventory, ITEM_TYPE_INAPP, itemSkus);
            if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported)
                response = queryPurchases(inventory, ITEM_TYPE_SUBS, false);
            if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported && querySkuDetails)
                response = querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus);
            return response;
        }, listener);
    }

    /**
     * Queries the latest purchase of each item ever bought (billing API 6), consumed ones included.
     */
    public void queryPurchaseHistoryAsync(LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        queryAsync("query purchase history", Collections.emptyList(), inventory -> {
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP, true);
            if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported)
                response = queryPurchases(inventory, ITEM_TYPE_SUBS, true);
            return response;
        }, listener);
    }

    /**
     * Opens the purchase screen, started for result with requestCode on the given activity; its result
     * must be handed to handleActivityResult, which answers the listener.
     */
    public void launchPurchase(Activity activity, String sku, String itemType, int requestCode,
                               LLInterfaces.ILLIabPurchaseFinishedListener listener, String developerPayload) throws IIabAsyncInProgressException
    {
        // A failed check throws IllegalStateException before the slot is claimed, so no operation
        // is left running.
        checkSetupDone("launchPurchase");
        flagStartAsync("launchPurchase");
        // Stored before the service call, so that finishPurchase, reached on any error below,
        // finds the listener.
        _requestCode = requestCode;
        _purchasingItemType = itemType;
        _purchaseListener = listener;
        int response;
        try
        {
            Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, itemType, developerPayload);
            response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // The slot stays claimed after this return and is freed only when
                // handleActivityResult gets this request code.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (RemoteException e)
        {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        catch (IntentSender.SendIntentException e)
        {
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        // Reached on a non-OK buy intent answer or an exception; for example, response 7 (item
        // already owned) from getBuyIntent goes straight to the listener and frees the slot
        // without showing the purchase screen.
        finishPurchase(new LLIabResult(response, "Unable to buy item " + sku), null);
    }

    /**
     * Handles the purchase screen's result.
     * @return false when requestCode is not the one of a running purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A foreign request code, or no purchase waiting, leaves the result to other handlers.
        if (requestCode != _requestCode || _purchaseListener == null)
            return false;
        LLIabResult result;
        LLPurchase purchase = null;
        // A result without extras reads as OK here, so the data and signature checks below decide.
        int response = getResponseCode(data != null ? data.getExtras() : null);
        // RESULT_OK with response OK needs both purchase data and a verified signature; RESULT_OK
        // with another code passes that code on; RESULT_CANCELED maps to IABHELPER_USER_CANCELLED
        // and any other result code to IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data != null ? data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
            String dataSignature = data != null ? data.getStringExtra(RESPONSE_INAPP_SIGNATURE) : null;
            if (purchaseData == null || dataSignature == null)
                result = new LLIabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature in the result.");
            else if (!LLSecurity.verifyPurchase(_signatureBase64, purchaseData, dataSignature))
                result = new LLIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed: " + purchaseData);
            else
            {
                try
                {
                    purchase = new LLPurchase(_purchasingItemType, purchaseData, dataSignature);
                    result = new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                catch (JSONException e)
                {
                    result = new LLIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK)
            result = new LLIabResult(response, "Problem purchasing item.");
        else if (resultCode == Activity.RESULT_CANCELED)
            result = new LLIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        else
            result = new LLIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        finishPurchase(result, purchase);
        // True even for a failed purchase, because the result belonged to this purchase and its
        // listener has been answered.
        return true;
    }

    /**
     * Consumes a purchase, so that the item can be bought again.
     */
    public void consumeAsync(final LLPurchase purchase, final LLInterfaces.ILLIabConsumeFinishedListener listener) throws IIabAsyncInProgressException
    {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(() -> {
            int response;
            try
            {
                // An empty token is refused with IABHELPER_MISSING_TOKEN without calling the
                // service.
                response = purchase.getToken().isEmpty() ? IABHELPER_MISSING_TOKEN
                        : _service.consumePurchase(3, _context.getPackageName(), purchase.getToken());
            }
            catch (RemoteException e)
            {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            LLIabResult result = new LLIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ?
                    "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            finishAsync(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * Unbinds from the billing service, at once or when the running operation has finished.
     */
    public synchronized void disposeWhenFinished()
    {
        // Synchronized like flagStartAsync and flagEndAsync, so disposal either happens now or is
        // picked up when the running operation frees the slot.
        if (_asyncInProgress)
            _disposeAfterAsync = true;
        else
            dispose();
    }

    private void dispose()
    {
        // _disposed also makes finishAsync drop pending answers and makes onServiceConnected
        // ignore a late connection.
        _setupDone = false;
        _disposed = true;
        if (_serviceConnection != null)
            _context.unbindService(_serviceConnection);
        _serviceConnection = null;
        _service = null;
        _purchaseListener = null;
    }

    private void checkSetupDone(String operation)
    {
        if (!_setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private synchronized void flagStartAsync(String operation) throws IIabAsyncInProgressException
    {
        // Checks and claims the slot under one lock, so two threads cannot both start an
        // operation.
        if (_asyncInProgress)
            throw new IIabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + _asyncOperation + ") is in progress.");
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    private synchronized void flagEndAsync()
    {
        _asyncOperation = "";
        _asyncInProgress = false;
        // Disposal deferred by disposeWhenFinished happens here, on the main thread, as the
        // operation ends.
        if (_disposeAfterAsync)
            dispose();
    }

    /**
     * Ends the running operation and answers its listener on the main thread, so that the listener may
     * start the next one.
     */
    private void finishAsync(Runnable answer)
    {
        // Freeing the slot and answering run in one posted task on the main thread, in that order.
        _mainHandler.post(() -> {
            flagEndAsync();
            // A disposal done by flagEndAsync just above sets _disposed, so that operation's
            // listener is not answered.
            if (!_disposed)
                answer.run();
        });
    }

    private void finishPurchase(LLIabResult result, LLPurchase purchase)
    {
        // Taken into a local and cleared before posting, so a second result with the same request
        // code makes handleActivityResult return false.
        LLInterfaces.ILLIabPurchaseFinishedListener listener = _purchaseListener;
        _purchaseListener = null;
        LLCustomDebug.logDebug(TAG, "Purchase finished: " + result);
        finishAsync(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    private void queryAsync(String operation, Collection<String> askedSkus, IInventoryQuery query,
                            LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        checkSetupDone(operation);
        flagStartAsync(operation);
        new Thread(() -> {
            // A fresh inventory for each query, seeded with the asked SKUs; the listener gets it
            // even when the query fails.
            LLInventory inventory = new LLInventory(askedSkus);
            int response;
            try
            {
                response = query.fill(inventory);
            }
            catch (RemoteException e)
            {
                // Service and parse exceptions become helper codes, so these failures still reach
                // the listener and free the slot.
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            catch (JSONException e)
            {
                response = IABHELPER_BAD_RESPONSE;
            }
            LLIabResult result = new LLIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ?
                    "Success: " : "Error: ") + operation);
            finishAsync(() -> listener.onIabQueryInventoryFinished(result, inventory));
        }).start();
    }

    /**
     * Puts the owned items of a type, or with history the latest purchase of each item ever bought,
     * into the inventory, page by page. Purchases whose signature does not verify are left out.
     */
    private int queryPurchases(LLInventory inventory, String itemType, boolean history) throws RemoteException, JSONException
    {
        // Null asks the service for the first page.
        String continuationToken = null;
        do
        {
            // History uses API version 6 with an empty extra-parameters Bundle; owned items use
            // version 3.
            Bundle owned = history ?
                    _service.getPurchaseHistory(6, _context.getPackageName(), itemType, continuationToken, new Bundle()) :
                    _service.getPurchases(3, _context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null)
                return IABHELPER_BAD_RESPONSE;
            // Data and signature lists are read at the same index, one pair per purchase.
            for (int i = 0; i < dataList.size(); ++i)
            {
                if (LLSecurity.verifyPurchase(_signatureBase64, dataList.get(i), signatureList.get(i)))
                    inventory.putPurchase(new LLPurchase(itemType, dataList.get(i), signatureList.get(i)));
                else
                    LLCustomDebug.logDebug(TAG, "Purchase signature verification failed, not added: " + dataList.get(i));
            }
            // A missing or empty token ends paging; a page that carries a token leads to another
            // call with that token.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Puts the details of the owned items of a type and of the given SKUs into the inventory.
     */
    private int querySkuDetails(LLInventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException
    {
        // Owned SKUs come first, then the given ones not already listed, so each is asked once;
        // for example, owned [a] and given [a, b] asks for [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skus.contains(sku))
                    skus.add(sku);
            }
        }
        // With nothing to ask, the service is not called and the step counts as OK.
        if (skus.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        Bundle details = _service.getSkuDetails(3, _context.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A non-OK code is returned as is; an OK answer without a details list becomes
        // IABHELPER_BAD_RESPONSE.
        if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null)
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        for (String json : detailsList)
            inventory.putSkuDetails(new LLSkuDetails(itemType, json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The response code of a service answer; an answer without one means OK.
     */
    private static int getResponseCode(Bundle answer)
    {
        Object code = answer != null ? answer.get(RESPONSE_CODE) : null;
        // Any Number is accepted, so Integer and Long codes read the same; a value of another type
        // also falls back to OK.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
