/*
 * Wraps in-app billing behind static entry points that share one lazily created instance, and
 * keeps product details, owned purchases and purchase history in memory. Each store operation
 * becomes an IBillingRequest. It starts at once when the queue is empty and otherwise waits, and
 * every finished listener calls runNextRequest, so operations run one after another. Results flow
 * from the helper's listeners into shared sets and inventories, then out through the registered
 * callback proxies. Purchases pass an HTTP validation step before success is reported, and a
 * restore ends when every owned item is reported or a delayed timeout fires.
 */
package com.beldavel.LLStoreManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLIabResult;
import com.beldavel.LLStoreManager.util.LLInterfaces;
import com.beldavel.LLStoreManager.util.LLInventory;
import com.beldavel.LLStoreManager.util.LLPurchase;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LLStoreManager {
    /**
     * Keys of the JSON that getJSONSubscriptionResult builds for the subscription queries.
     */
    private static final String SUBS_PRODUCT_ID = "productID";
    private static final String SUBS_ORDER_ID = "orderID";
    private static final String SUBS_PURCHASE_DATE = "purchaseDate"; // unix seconds
    private static final String SUBS_EXPIRATION_DATE = "expirationDate"; // unix seconds
    /**
     * Preference key suffixes, stored after the class's simple name and a dot, as in
     * "LLStoreManager.CACHED_SUBS". One subscription and its details are kept at a time.
     */
    private static final String CACHED_SUBS_KEY = "CACHED_SUBS";
    private static final String CACHED_SUBS_DETAILS_KEY = "CACHED_SUBS_DETAILS";
    /**
     * Upper bound on consecutive product detail queries that productsRefreshUpdate issues for IDs
     * still neither received nor invalid.
     */
    private static final int MAX_ATTEMPTS_TO_PRODUCTS_REQUEST = 3;
    private static final String TAG = LLStoreManager.class.getSimpleName();
    private static final boolean TEST = false;
    /**
     * Product and reward of the last launched purchase flow; the purchase listener reads it to
     * attach the reward ID, then sets it back to null.
     */
    private class CurrentPurchaseInfo{
        String ProductId;
        String RewardId;
        CurrentPurchaseInfo(String _productId, String _rewardId){
            ProductId = _productId;
            RewardId = _rewardId;
        }
    }
    /**
     * Field names of the JSON POST body that validatePurchaseAndCallback sends.
     */
    private class PurchaseValidationConsts{
        static final String REQUEST_URL = "https://purchase-validation.example/stable/android-inapp-validation";
        static final String POST_BODY_FIELD_TYPE = "type";
        static final String POST_BODY_FIELD_PACKAGE_NAME = "packageName";
        static final String POST_BODY_FIELD_PRODUCT_ID = "productId";
        static final String POST_BODY_FIELD_TOKEN = "token";
    }
    /**
     * Callbacks receive ordinal() of these constants rather than their names, so reordering them
     * changes the numbers callers get: Failed 0, Purchased 1, RePurchased 2, Restored 3.
     */
    private enum LLTransactionState
    {
        Failed,
        Purchased,
        RePurchased,
        Restored
    }
    /**
     * Also sent as ordinal(): Undefined 0, Valid 1, Invalid 2, EmptyInApp 3.
     */
    private enum LLPurchaseValidationState
    {
        Undefined,
        Valid,
        Invalid,
        EmptyInApp
    }

    /**
     * A deferred billing operation; Run returns false when the operation could not start, which
     * makes tryRunRequest queue it.
     */
    @FunctionalInterface
    interface IBillingRequest{ boolean Run(); }

    private Object _activity;
    private LLIabHelper _iabHelper;
    /**
     * IDs ever passed to makeProductsRequest; the set only grows, so later requests add to earlier
     * ones.
     */
    private Set<String> _productsToRequest;
    /**
     * IDs the store returned without details; they are left out of retries and reported as
     * unavailable once.
     */
    private Set<String> _invalidIDs;
    /**
     * IDs whose details were stored; the inventory listener skips any ID already here, and
     * restorePurchases removes owned ones so they are processed again.
     */
    private Set<String> _receivedIDs;
    private Set<String> _consumableProducts;
    private Set<String> _subscriptions;
    /**
     * Details and currently owned purchases; the price, title, signature and data getters all read
     * from here.
     */
    private LLInventory _receivedProducts;
    /**
     * Replaced wholesale by the history query and added to on each successful purchase;
     * isSubscriptionTrial uses it to tell whether a product was bought before.
     */
    private LLInventory _purchaseHistory;
    private CurrentPurchaseInfo _currentPurchaseInfo;
    /**
     * FIFO of operations that could not start, or that arrived while others were waiting; drained
     * one at a time by runNextRequest.
     */
    private Queue<IBillingRequest> _requestQueue;
    private BeldaVelCallbackProxy _callbackProductRequest;
    private BeldaVelCallbackProxy _callbackPurchaseSuccess;
    private BeldaVelCallbackProxy _callbackPurchaseFailed;
    private BeldaVelCallbackProxy _callbackRestoreComplete;
    private BeldaVelCallbackProxy _callbackHistoryLoaded;
    /**
     * Set only by a successful setup and cleared by onDestroy; canMakeRequest also requires the
     * helper to exist.
     */
    private boolean _isIabConnected;
    /**
     * Set when products or owned subs are requested before setup finished; the setup listener
     * replays the request and clears the flag.
     */
    private boolean _isRequestProductsAwaiting;
    /**
     * True while an owned-subscriptions query is outstanding; it makes the inventory listener
     * accept only "subs" items, cache them and skip product callbacks.
     */
    private boolean _isLoadingOwnedSubs;
    private boolean _isLoadOwnedSubsAwaiting;
    /**
     * Read and written by the inventory listener, the validation completion and the delayed
     * restore timeout; _restoreInProgressLock guards the decision to finish a restore so it is
     * reported once.
     */
    private volatile boolean _isRestoringProducts;
    private volatile int _countProductsToRestore;
    /**
     * Consecutive product query attempts since the last makeProductsRequest; reset to zero when
     * nothing is left or the cap is reached.
     */
    private int _productsRequestNumber;
    /**
     * Null until set; purchaseProduct replaces null with an empty string when it launches.
     */
    private String _purchaseDeveloperPayload;
    private final Object _restoreInProgressLock = new Object();

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once. The constructor calls LLActivity.getSelfInstance(),
     * so the first static entry call must come after that activity exists.
     */
    private static class Singleton {
        private static final LLStoreManager instance = new LLStoreManager();

        private static LLStoreManager getInstance() {
            return instance;
        }
    }
    private static LLStoreManager getInstance(){ return Singleton.getInstance(); }
    private static LLStoreManager _instanceTest;
    public LLStoreManager(Activity activity) {
    }
    /**
     * Registers with the host activity first, so purchase results and teardown reach the helper,
     * then builds state and starts billing setup.
     */
    private LLStoreManager (){
        LLCustomDebug.logDebug(TAG, "Start LLStoreManager");
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only request code 5000, the one passed to launchPurchase, is forwarded; the two
                // numbers must stay equal or the helper never sees purchase results. Returns false
                // while disconnected.
                return canMakeRequest() && requestCode == 5000 && _iabHelper.handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onDestroy() {
                // After disposal canMakeRequest returns false, so later purchases and restores
                // report failure at once instead of reaching a disposed helper.
                if (_iabHelper != null) {
                    _iabHelper.disposeWhenFinished();
                    _iabHelper = null;
                    _isIabConnected = false;
                }
            }
        });
        // Uses the host activity from LLActivity.getSelfInstance(), the same one purchases are
        // launched from.
        initialize(getCurrentActivity());
    }

    /**
     * Every collection is created before startSetup, because the setup listener goes on into
     * product, owned-subs and history requests that read them.
     */
    private void initialize(Activity activity) {
        _productsToRequest = new HashSet<>();
        _receivedIDs = new HashSet<>();
        _invalidIDs = new HashSet<>();
        _receivedProducts = new LLInventory();
        _requestQueue = new LinkedList<>();
        _consumableProducts = new HashSet<>();
        _subscriptions = new HashSet<>();
        _purchaseHistory = new LLInventory();
        _iabHelper = new LLIabHelper(activity);
        _iabHelper.startSetup(_iabSetupFinishedListener);
    }

    /**
     * The proxy fields stay null until this runs and the listeners call them without null checks,
     * so callbacks must be registered before any billing result arrives. Each call replaces all
     * five proxies.
     */
    private void setCallbacks(ILLLibSetCallback callbackProductRequest, ILLLibSetCallback callbackPurchaseSuccess,
                              ILLLibSetCallback callbackPurchaseFailed, ILLLibSetCallback callbackRestoreComplete,
                              ILLLibSetCallback callbackHistoryLoaded){
        _callbackProductRequest = new BeldaVelCallbackProxy(callbackProductRequest, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseSuccess = new BeldaVelCallbackProxy(callbackPurchaseSuccess, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseFailed = new BeldaVelCallbackProxy(callbackPurchaseFailed, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackRestoreComplete = new BeldaVelCallbackProxy(callbackRestoreComplete, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackHistoryLoaded = new BeldaVelCallbackProxy(callbackHistoryLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Adds the IDs and restarts the attempt counter; without a connection it only marks the
     * request as awaiting, and the setup listener later runs productsRefreshUpdate.
     */
    private void makeProductsRequest(List<String> productIDs){
        _productsToRequest.addAll(productIDs);
        _productsRequestNumber = 0;
        if (_isIabConnected) {
            productsRefreshUpdate();
        }
        else{
            LLCustomDebug.logDebug(TAG, "makeProductsRequest Waiting connect");
            _isRequestProductsAwaiting = true;
        }
    }
    /**
     * Queries the IDs still missing, computed as requested minus received minus invalid, for up to
     * three attempts. Example: requested {a,b,c}, received {a}, invalid {b} gives {c} on attempt
     * 1. The inventory listener calls this again after each plain product query, which forms the
     * retry loop; when nothing is left or the cap is hit the counter returns to zero.
     */
    private void productsRefreshUpdate(){
        if(!_receivedIDs.equals(_productsToRequest)){
            Set<String> restProductIDs = new HashSet<>(_productsToRequest);
            restProductIDs.removeAll(_receivedIDs);
            restProductIDs.removeAll(_invalidIDs);
            if(restProductIDs.size() > 0 && _productsRequestNumber < MAX_ATTEMPTS_TO_PRODUCTS_REQUEST){
                _productsRequestNumber++;
                requestProducts(new ArrayList<>(restProductIDs));
            }
            else
                _productsRequestNumber = 0;
        }
    }
    private void setPublicKey(String key){
        _iabHelper.setPublicKey(key);
    }
    /**
     * Replaces the whole set; the inventory and validation paths check it to decide what to
     * consume.
     */
    private void setConsumableProducts(List<String> consumableProducts){
        _consumableProducts.clear();
        _consumableProducts.addAll(consumableProducts);
        LLCustomDebug.logDebug(TAG, "Consumable products:\n" + _consumableProducts.toString());
    }
    /**
     * Replaces the whole set; membership picks the "subs" purchase type and splits subscription
     * IDs from in-app IDs in product queries.
     */
    private void setSubscriptions(List<String> subscriptions){
        _subscriptions.clear();
        _subscriptions.addAll(subscriptions);
        LLCustomDebug.logDebug("LLStoreManager", "Subscriptions:\n" + _subscriptions.toString());
    }

    /**
     * False before setup succeeds and after onDestroy disposes the helper.
     */
    private boolean canMakeRequest(){
        return ( _iabHelper != null && _isIabConnected );
    }
    private Activity getCurrentActivity(){
        return LLActivity.getSelfInstance();
    }
    /**
     * Runs at most one queued request per call; each finished listener calls this, so the queue
     * drains one operation per completion.
     */
    private void runNextRequest(){
        if (canMakeRequest() && !_requestQueue.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "Run query from queue");
            _requestQueue.poll().Run();
        }
    }
    /**
     * A new request starts at once only when nothing is queued, which keeps queued operations in
     * arrival order. If Run reports it could not start, the request waits in the queue for the
     * next completion.
     */
    private void tryRunRequest(IBillingRequest request){
        if (_requestQueue.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "Try run request");
            if(!request.Run()) {
                LLCustomDebug.logDebug(TAG, "Run unsuccessfully, add request to queue");
                _requestQueue.add(request);
            }
            else {
                LLCustomDebug.logDebug(TAG, "...successful");
            }
        } else {
            LLCustomDebug.logDebug(TAG, "Add request to queue");
            _requestQueue.add(request);
        }
    }
    /**
     * Without a connection or history support, the history callback fires with false at once;
     * otherwise the result arrives through the history listener.
     */
    private void requestPurchaseHistory(){
        if (canMakeRequest() && _iabHelper.isPurchaseHistorySupported()) {
            LLCustomDebug.logDebug(TAG, "Start request PurchaseHistory");
            IBillingRequest request = () -> {
                boolean isCorrectStart = true;
                try {
                    _iabHelper.queryPurchaseHistoryAsync(_iabQueryPurchaseHistoryFinishedListener);
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isCorrectStart = false;
                }
                return isCorrectStart;
            };
            tryRunRequest(request);
        }
        else
            _callbackHistoryLoaded.OnCallback(false);
    }
    /**
     * When not connected nothing is queued and no callback fires; makeProductsRequest covers that
     * case by deferring instead.
     */
    private void requestProducts(List<String> productIDs){
        if (canMakeRequest()) {
            LLCustomDebug.logDebug(TAG, "Start request products: \n" + productIDs);
            IBillingRequest request = () -> {
                boolean isCorrectStart = true;
                try {
                    // Subscription IDs are removed from the in-app list and passed as a separate
                    // list. This changes the caller's list in place; productsRefreshUpdate passes
                    // a fresh copy.
                    if (productIDs != null)
                        productIDs.removeAll(_subscriptions);
                    _iabHelper.queryInventoryAsync(true, productIDs, new ArrayList<>(_subscriptions), _iabQueryInventoryFinishedListener);
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isCorrectStart = false;
                }
                return isCorrectStart;
            };
            tryRunRequest(request);
        }
    }
    private void requestOwnedSubs(){
        if (canMakeRequest()) {
            LLCustomDebug.logDebug(TAG, "Start request OwnedSubs");
            IBillingRequest request = () -> {
                boolean isCorrectStart = true;
                try {
                    // Both lists are null here, and the flag is set only after the query started,
                    // so a failed start leaves the listener in normal mode.
                    _iabHelper.queryInventoryAsync(true, null, null,
                            _iabQueryInventoryFinishedListener);
                    _isLoadingOwnedSubs = true;
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isCorrectStart = false;
                }
                return isCorrectStart;
            };
            tryRunRequest(request);
        }

    }
    private void restorePurchases(){
        if (canMakeRequest()) {
            LLCustomDebug.logDebug(TAG, "Start restore");
            IBillingRequest request = () -> {
                boolean isCorrectStart = true;
                try {
                    // Owned SKUs are dropped from the received set so the listener treats them as
                    // new and takes the restore branch for each; the listener fills in the owned
                    // count.
                    _iabHelper.queryInventoryAsync(true, null, null,
                            _iabQueryInventoryFinishedListener);
                    _receivedIDs.removeAll(_receivedProducts.getAllOwnedSkus());
                    _isRestoringProducts = true;
                    _countProductsToRestore = 0;
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isCorrectStart = false;
                }
                return isCorrectStart;
            };
            tryRunRequest(request);
        }
        else
            _callbackRestoreComplete.OnCallback(false);
    }
    /**
     * Details must already have been fetched by a product request; when they are missing, or there
     * is no connection, the failure callback fires at once with the given IDs.
     */
    private void purchaseProduct(String productId, String rewardId){
        if (canMakeRequest()) {
            LLCustomDebug.logDebug(TAG, "Start purchase for id =" + productId + " and reward = " + rewardId);
            if (_receivedProducts.hasDetails(productId)) {
                IBillingRequest request = () -> {
                    boolean isCorrectStart = true;
                    try {
                        // Membership set by setSubscriptions decides whether the helper gets
                        // "subs" or "inapp".
                        String purchaseType = _subscriptions.contains(productId) ?
                                "subs" : "inapp";
                        // A null payload becomes an empty string and stays in the field for later
                        // purchases.
                        if (_purchaseDeveloperPayload == null) {
                            _purchaseDeveloperPayload = "";
                        }
                        _iabHelper.launchPurchase(getCurrentActivity(), productId, purchaseType,
                                5000, _iabPurchaseFinishedListener, _purchaseDeveloperPayload);
                        // Recorded after the launch call returns; the purchase listener reads it
                        // to pair the result with the reward ID.
                        _currentPurchaseInfo = new CurrentPurchaseInfo(productId, rewardId);
                    } catch (Exception e) {
                        // Any other exception leaves the start counted as done, so the request is
                        // neither queued nor followed by a failure callback.
                        LLCustomDebug.logDebug(TAG, "Purchase error: " + e.getMessage());
                        // another async operation in progress: report failure so the request gets queued
                        isCorrectStart = !(e.getClass() == LLIabHelper.IIabAsyncInProgressException.class);
                    }
                    return isCorrectStart;
                };
                tryRunRequest(request);
            }
            else {
                LLCustomDebug.logDebug(TAG, "Purchase failed");
                _callbackPurchaseFailed.OnCallback(productId, rewardId);
            }
        }
        else
            _callbackPurchaseFailed.OnCallback(productId, rewardId);
    }
    /**
     * Consumes only purchases that are held in _receivedProducts and listed as consumable; the
     * consume listener removes the purchase on success. A null purchase or a missing connection
     * does nothing.
     */
    private void consumeProduct(LLPurchase purchase){
        if (canMakeRequest() && purchase != null) {
            if ( _receivedProducts.hasPurchase(purchase.getSku()) && _consumableProducts.contains(purchase.getSku()) ) {
                LLCustomDebug.logDebug(TAG, "Start consume for id =" + purchase.getSku());
                IBillingRequest request = () -> {
                    boolean isCorrectStart = true;
                    try {
                        _iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);
                    } catch (Exception e) {
                        // A start failure queues the consume until the next completion.
                        isCorrectStart = false;
                    }
                    return isCorrectStart;
                };
                tryRunRequest(request);
            }
            else{
                LLCustomDebug.logDebug(TAG, "Consume not started");
            }
        }
    }

    /**
     * True once details for the ID were stored, by an inventory query or the cached-subscription
     * fallback; a purchase alone does not store details.
     */
    private boolean isAvailableProduct(String productId){
        return _receivedProducts.hasDetails(productId);
    }
    /**
     * This getter and the ones after it return an empty string when no details or purchase are
     * stored for the ID.
     */
    private String localizedPriceProduct(String productId){
        String locPrice = "";
        LLSkuDetails data = _receivedProducts.getSkuDetails(productId);
        if (data != null)
            locPrice = data.getPrice();
        return locPrice;
    }
    private String priceCurrencyCodeProduct(String productId){
        String currencyCode = "";
        LLSkuDetails data = _receivedProducts.getSkuDetails(productId);
        if (data != null)
            currencyCode = data.getPriceCurrencyCode();
        return currencyCode;
    }
    private String localizedTitleProduct(String productId){
        String locTitle = "";
        LLSkuDetails data = _receivedProducts.getSkuDetails(productId);
        if (data != null)
            locTitle = data.getTitle();
        return locTitle;
    }
    private String localizedDescriptionProduct(String productId){
        String locDescription = "";
        LLSkuDetails data = _receivedProducts.getSkuDetails(productId);
        if (data != null)
            locDescription = data.getDescription();
        return locDescription;
    }
    /**
     * Converts micro-units through float, e.g. 1990000 micros gives 1.99f and "1.99". Float
     * precision and formatting apply, so amounts of ten million or more print in exponent form.
     */
    private String realPriceProduct(String productId){
        String realPrice = "";
        LLSkuDetails data = _receivedProducts.getSkuDetails(productId);
        if (data != null)
            realPrice = String.valueOf(((float) data.getPriceAmountMicros()) / 1000000);
        return realPrice;
    }
    /**
     * Reads the purchase stored in _receivedProducts, which a successful consume removes.
     */
    private String getPurchaseSignature(String productId){
        String signature = "";
        LLPurchase purchase = _receivedProducts.getPurchase(productId);
        if (purchase != null)
            signature = purchase.getSignature();
        return signature;
    }
    private String getPurchaseData(String productId){
        String data = "";
        LLPurchase purchase = _receivedProducts.getPurchase(productId);
        if (purchase != null)
            data = purchase.getOriginalJson();
        return data;
    }

    /**
     * Without a connection the request is remembered and replayed by the setup listener.
     */
    private void loadOwnedSubs(){
        if (_isIabConnected)
            requestOwnedSubs();
        else {
            _isLoadOwnedSubsAwaiting = true;
            LLCustomDebug.logDebug(TAG, "loadOwnedSubs Waiting connect");
        }
    }
    /**
     * Stores a pair only when both the purchase and its details are of type "subs"; each call
     * overwrites the previous pair, so the cache holds the last subscription seen.
     */
    private void cacheOwnedSubs(LLPurchase subs, LLSkuDetails cachedSubsDetails)
    {
        if (subs == null || cachedSubsDetails == null ||
                !(subs.getItemType().equals("subs") && cachedSubsDetails.getType().equals("subs")))
            return;
        LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, subs.getOriginalJson());
        LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, cachedSubsDetails.getOriginalJson());
        LLCustomDebug.logDebug(TAG, "Subscription has been cached. Id: " + subs.getSku());
    }
    /**
     * An empty stored string means nothing is cached and gives null; a JSON error is logged and
     * also gives null. The type is fixed to "subs" because only subscriptions are cached.
     */
    private LLPurchase getCachedSubs() {
        LLPurchase res = null;
        String jsonSubs = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, "");
        if (!jsonSubs.isEmpty()) {
            try {
                res = new LLPurchase("subs", jsonSubs, "");
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG, "Error creating subs " + e);
            }
        }

        return res;
    }
    private LLSkuDetails getCachedSubsDetails() {
        LLSkuDetails res = null;
        String jsonSubsDetails = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, "");
        if (!jsonSubsDetails.isEmpty()) {
            try {
                res = new LLSkuDetails("subs", jsonSubsDetails);
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG, "Error creating subsDetails " + e);
            }
        }

        return res;
    }
    /**
     * Returns the first owned subscription whose order ID begins with the given ID, so renewal IDs
     * with a ".." suffix also match: "X" matches "X..2". Gives "" when none matches.
     */
    private String subscriptionForID(String originalTransactionOrderId){
        String res = "";
        List<String> subscriptionIDs = _receivedProducts.getAllOwnedSkus("subs");
        LLPurchase purchase;
        for(String itemID : subscriptionIDs){
            purchase = _receivedProducts.getPurchase(itemID);
            if (purchase.getOrderId().startsWith(originalTransactionOrderId)) {
                res = getJSONSubscriptionResult(purchase, _receivedProducts.getSkuDetails(itemID));
                break;
            }
        }
        return res;
    }
    /**
     * Adds 3 seconds to the asked time, then returns the first owned subscription whose start is
     * at or before it and whose computed expiration is at or after it. Example: start 100 s,
     * expiration 200 s, asked 198 s becomes 201 s, which is outside, so "" unless another
     * subscription covers it.
     */
    private String subscriptionForDate(double unixTimestampDateInSeconds){
        String res = "";
        List<String> subscriptionIDs = _receivedProducts.getAllOwnedSkus("subs");
        double itemStartDate;
        double itemEndDate;
        LLPurchase purchase;
        LLSkuDetails skuDetails;
        unixTimestampDateInSeconds += 3;
        for(String itemID : subscriptionIDs){
            purchase = _receivedProducts.getPurchase(itemID);
            skuDetails = _receivedProducts.getSkuDetails(itemID);
            itemStartDate = purchase.getPurchaseTime() / 1000.0;
            if (itemStartDate <= unixTimestampDateInSeconds) {
                itemEndDate = calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0;
                if (unixTimestampDateInSeconds <= itemEndDate){
                    res = getJSONSubscriptionResult(purchase, skuDetails);
                    break;
                }
            }
        }
        return res;
    }
    /**
     * Chooses by sorted SKU string, not by date: with "sub_month" and "sub_year" owned, "sub_year"
     * is returned. An empty list gives "".
     */
    private String lastSubscription(){
        String res = "";
        List<String> subscriptionIDs = _receivedProducts.getAllOwnedSkus("subs");
        if(subscriptionIDs.size() > 0) {
            Collections.sort(subscriptionIDs);
            String lastID = subscriptionIDs.get(subscriptionIDs.size() - 1);
            res = getJSONSubscriptionResult(_receivedProducts.getPurchase(lastID), _receivedProducts.getSkuDetails(lastID));
        }
        return res;
    }
    /**
     * True only when history is supported, the product is absent from purchase history, its
     * details are stored and its free trial period is non-zero; any missing piece gives false.
     */
    private boolean isSubscriptionTrial(String productId){
        boolean result = false;
        if (_iabHelper.isPurchaseHistorySupported()) {
            result = !_purchaseHistory.hasPurchase(productId);
            LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
            if (skuDetails != null) {
                result &= !(skuDetails.getFreeTrialPeriodInMillis() == 0);
            } else
                result = false;
        }
        return result;
    }
    /**
     * Times are divided by 1000.0, so a purchase time of 1500 ms becomes 1.5 in the JSON. A
     * JSONException leaves the object partly filled instead of failing.
     */
    private String getJSONSubscriptionResult(LLPurchase purchase, LLSkuDetails skuDetails){
        String res;
        JSONObject obj = new JSONObject();
        try {
            obj.put(SUBS_PRODUCT_ID, purchase.getSku());
            obj.put(SUBS_ORDER_ID, purchase.getOrderId());
            obj.put(SUBS_PURCHASE_DATE,purchase.getPurchaseTime() / 1000.0);
            obj.put(SUBS_EXPIRATION_DATE, calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0);
        } catch (JSONException e) {
        }
        res = obj.toString();
        if (res == null){
            res = "";
        }
        return res;
    }
    /**
     * Start time, plus the trial period if there is one or else one subscription period, plus one
     * period per renewal read after the last ".." in the order ID. Example: no trial, period P,
     * order "X..2" gives 2+1=3 renewals, so start + P + 3P = start + 4P. An order ID without ".."
     * adds no renewals; an unparsable suffix counts as one.
     */
    private long calculateExpirationDateInMillis(LLPurchase purchase, LLSkuDetails skuDetails){
        long expirationDate = purchase.getPurchaseTime();
        LLCustomDebug.logDebug(TAG, "Start date subscription " + skuDetails.getSku() + ": " + new Date(expirationDate));
        if(skuDetails.getFreeTrialPeriodInMillis() != 0)
            expirationDate += skuDetails.getFreeTrialPeriodInMillis();
        else
            expirationDate += skuDetails.getSubscriptionPeriodInMillis();
        int numReSubscription = 0;
        int dotsPos = purchase.getOrderId().lastIndexOf("..");
        if (dotsPos != -1) {
            try {
                numReSubscription = Integer.parseInt(purchase.getOrderId().substring(dotsPos + 2));
            } catch (Exception e) {
            }
            numReSubscription++;
        }
        expirationDate += skuDetails.getSubscriptionPeriodInMillis() * numReSubscription;
        LLCustomDebug.logDebug(TAG, "Expiration date subscription: " + new Date(expirationDate));
        return expirationDate;
    }
    /**
     * Stored as given; purchaseProduct turns null into "" when it launches.
     */
    private void setPurchaseDeveloperPayload(String devPayload){
        _purchaseDeveloperPayload = devPayload;
        LLCustomDebug.logDebug(TAG, "Purchase Developer Payload : "  + _purchaseDeveloperPayload);
    }
    /**
     * Builds the POST body from the purchase, then starts the HTTP task from the UI thread, as
     * AsyncTask requires, running it on the shared thread pool. Status 200 means Valid and any
     * other code Invalid; a consumable is consumed after reporting either way.
     */
    private void validatePurchaseAndCallback(final LLPurchase purchase, final String rewardId, final LLTransactionState transactionState){
        HttpRequest httpRequest = new HttpRequest(PurchaseValidationConsts.REQUEST_URL);
        httpRequest.setPostBody(getPurchaseValidationPostBody(purchase).getBytes());
        httpRequest.setContentType("application/json");
        httpRequest.setConnectTimeout(5000);
        httpRequest.setReadTimeout(4000);

        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {

                new HttpTask().setCompleteListener(new HttpTask.OnCompleteListener() {
                    @Override
                    public void onComplete(int resultCode, String responseBody) {
                        LLPurchaseValidationState validationres = LLPurchaseValidationState.Invalid;
                        if (resultCode == 200) {
                            validationres = LLPurchaseValidationState.Valid;
                        }
                        LLCustomDebug.logDebug(TAG, "Purchase " + purchase.getSku() + ", state: "
                                + String.valueOf(transactionState) + ", validation: " + String.valueOf(validationres));
                        // Outside a restore, results that are not Restored go straight to the
                        // success callback. While a restore runs, only Restored results are
                        // reported, under the lock, so the count and completion cannot race with
                        // the timeout.
                        if (!_isRestoringProducts && transactionState != LLTransactionState.Restored)
                            _callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId,
                                    transactionState.ordinal(), validationres.ordinal());
                        else {
                            synchronized (_restoreInProgressLock) {
                                if (_isRestoringProducts && transactionState == LLTransactionState.Restored){
                                    _callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId,
                                            LLTransactionState.Restored.ordinal(), validationres.ordinal());
                                    // Counts down from the owned total set by the inventory
                                    // listener; at zero or below the restore ends with true, and
                                    // the pending timeout then finds nothing left to do.
                                    _countProductsToRestore--;
                                    if (_countProductsToRestore <= 0){
                                        LLCustomDebug.logDebug(TAG, "restore complete with true");
                                        _isRestoringProducts = false;
                                        _callbackRestoreComplete.OnCallback(true);
                                    }
                                }
                            }
                        }
                        // consumeProduct checks again that the purchase is stored and consumable
                        // before starting.
                        if (_consumableProducts.contains(purchase.getSku())) {
                            consumeProduct(purchase);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
            }
        });
    }
    /**
     * The type is upper-cased, so "inapp" becomes "INAPP" and "subs" becomes "SUBS"; a
     * JSONException leaves fields out.
     */
    private String getPurchaseValidationPostBody(LLPurchase purchase){
        String res;
        JSONObject obj = new JSONObject();
        try {
            obj.put(PurchaseValidationConsts.POST_BODY_FIELD_TYPE, purchase.getItemType().toUpperCase());
            obj.put(PurchaseValidationConsts.POST_BODY_FIELD_PACKAGE_NAME, purchase.getPackageName());
            obj.put(PurchaseValidationConsts.POST_BODY_FIELD_PRODUCT_ID, purchase.getSku());
            obj.put(PurchaseValidationConsts.POST_BODY_FIELD_TOKEN,purchase.getToken());
        } catch (JSONException e) {

        }
        res = obj.toString();
        if (res == null){
            res = "";
        }
        return res;
    }

    /**
     * On success the connection flag is set before deferred work is replayed, because the replayed
     * requests check canMakeRequest. Owned subs go first, then history, then products, each
     * through tryRunRequest, which queues a request whose start fails. On failure only a log is
     * written, so canMakeRequest stays false.
     */
    private LLInterfaces.ILLIabSetupFinishedListener _iabSetupFinishedListener = new LLInterfaces.ILLIabSetupFinishedListener() {
        public void onIabSetupFinished(LLIabResult result) {
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "Success setup billing");
                _isIabConnected = true;
                if (_isLoadOwnedSubsAwaiting){
                    _isLoadOwnedSubsAwaiting = false;
                    loadOwnedSubs();
                }
                requestPurchaseHistory();
                if(_isRequestProductsAwaiting) {
                    _isRequestProductsAwaiting = false;
                    productsRefreshUpdate();
                }
            } else {
                LLCustomDebug.logDebug(TAG, "Problem setting up In-app Billing: " + result);
            }
        }
    };
    /**
     * Replaces the history inventory only on success, always reports the outcome, and lets the
     * next queued request run.
     */
    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryPurchaseHistoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener() {
        @Override
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "Query PurchaseHistory successful");
                _purchaseHistory = inventory;
            } else {
                LLCustomDebug.logDebug(TAG, "Failed to query purchase history: " + result);
            }
            _callbackHistoryLoaded.OnCallback(result.isSuccess());
            runNextRequest();
        }
    };
    /**
     * Shared by product, owned-subs and restore queries, which the _isLoadingOwnedSubs and
     * _isRestoringProducts flags tell apart. Each new SKU with details is stored, then reported or
     * restored; its purchase is stored, cached for subs and consumed if consumable. SKUs without
     * details are marked invalid once.
     */
    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryInventoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener() {
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "Query inventory successful");
                List<String> retreivedIDs = inventory.getAllSkus();
                LLCustomDebug.logDebug(TAG,  String.valueOf(retreivedIDs.size())
                        + " SKUs received: " + retreivedIDs.toString());
                // A restore expects one validation per owned SKU; this count drives both
                // completion in validatePurchaseAndCallback and the timeout length.
                if (_isRestoringProducts)
                    _countProductsToRestore = inventory.getAllOwnedSkus().size();
                for (int i = 0; i < retreivedIDs.size(); ++i){
                    String productId = retreivedIDs.get(i);
                    // IDs already received are skipped, which is why restorePurchases clears owned
                    // ones first. In owned-subs mode only "subs" items pass.
                    if (!_receivedIDs.contains(productId) &&
                            (!_isLoadingOwnedSubs ||
                            inventory.getSkuDetails(productId).getType().equals("subs"))){
                        if (inventory.hasDetails(productId)){
                            LLCustomDebug.logDebug(TAG, "valid ID: " + productId);
                            _receivedIDs.add(productId);
                            _receivedProducts.putSkuDetails(inventory.getSkuDetails(productId));
                            // During a restore an owned item is reported through validation as
                            // Restored, not through the product callback.
                            if (_isRestoringProducts && inventory.hasPurchase(productId)){
                                LLCustomDebug.logDebug(TAG, "start restore " + productId);
                                validatePurchaseAndCallback(inventory.getPurchase(productId), "", LLTransactionState.Restored);
                            }
                            else if(!_isLoadingOwnedSubs){
                                _callbackProductRequest.OnCallback(productId, true);
                            }
                            // Purchases are stored in every mode, so the purchase getters see them
                            // right away.
                            if(inventory.hasPurchase(productId)){
                                LLCustomDebug.logDebug(TAG, "Add purchase to owned SKUs");
                                _receivedProducts.putPurchase(inventory.getPurchase(productId));
                                if (_isLoadingOwnedSubs){
                                    cacheOwnedSubs(inventory.getPurchase(productId), inventory.getSkuDetails(productId));
                                }
                                if(_consumableProducts.contains(productId)) {
                                    LLCustomDebug.logDebug(TAG, "This purchase is consumable!");
                                    consumeProduct(inventory.getPurchase(productId));
                                }
                            }
                        }
                        else{
                            if (!_invalidIDs.contains(productId)) {
                                LLCustomDebug.logDebug(TAG, "invalid ID: " + productId);
                                _invalidIDs.add(productId);
                                // Product do not exist in store
                                if(!_isLoadingOwnedSubs)
                                    _callbackProductRequest.OnCallback(productId, false);
                            }
                        }
                    }
                }
                // Timeout of 5000 ms plus 1000 ms per owned item, so 3 owned items give 8000 ms.
                // If the validations have not finished by then, the restore ends with false; a
                // count of zero waits 5000 ms.
                if (_isRestoringProducts){
                    int delay = 5000 + _countProductsToRestore * 1000;
                    // new Handler() binds to the calling thread's Looper, so the timeout runs on
                    // the thread that delivered this result.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LLCustomDebug.logDebug(TAG, "Restore in progress: " + _isRestoringProducts);
                            synchronized (_restoreInProgressLock) {
                                if (_isRestoringProducts) {
                                    LLCustomDebug.logDebug(TAG, "Restore complete with false");
                                    _countProductsToRestore = 0;
                                    _isRestoringProducts = false;
                                    _callbackRestoreComplete.OnCallback(false);
                                }
                            }
                        }
                    }, delay);
                }
                else if(_isLoadingOwnedSubs)
                    _isLoadingOwnedSubs = false;
                else
                    productsRefreshUpdate();
            } else {
                // On failure a running restore ends with false at once, and an owned-subs query
                // falls back to the cached subscription pair when both parts can be read.
                LLCustomDebug.logDebug(TAG, "Failed to query inventory: " + result);
                if(_isRestoringProducts){
                    _isRestoringProducts = false;
                    _countProductsToRestore = 0;
                    _callbackRestoreComplete.OnCallback(false);
                }
                if(_isLoadingOwnedSubs){
                    _isLoadingOwnedSubs = false;
                    LLPurchase cachedSubs = getCachedSubs();
                    LLSkuDetails cachedSubsDetails = getCachedSubsDetails();
                    if (cachedSubs != null && cachedSubsDetails != null) {
                        _receivedProducts.putPurchase(cachedSubs);
                        _receivedProducts.putSkuDetails(cachedSubsDetails);
                        LLCustomDebug.logDebug(TAG, "Received subscription from cache.");
                    } else {
                        LLCustomDebug.logDebug(TAG, "Do not have a cache of subscription.");
                    }
                }
            }
            // Runs after success and failure alike, so queued work continues after a failed query
            // too.
            runNextRequest();
        }
    };
    /**
     * Pairs the result with the recorded purchase info, using empty IDs when none was recorded.
     */
    private LLInterfaces.ILLIabPurchaseFinishedListener _iabPurchaseFinishedListener = new LLInterfaces.ILLIabPurchaseFinishedListener(){
        public void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase) {
            LLCustomDebug.logDebug(TAG, "LLPurchase finished: " + result
                    + ", purchase: " + purchase);
            if (_currentPurchaseInfo == null){
                _currentPurchaseInfo = new CurrentPurchaseInfo("", "");
            }
            // A success is stored in both inventories; the reward ID is attached only when the SKU
            // matches the launched product, else an empty reward is sent.
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "LLPurchase successful");
                _receivedProducts.putPurchase(purchase);
                _purchaseHistory.putPurchase(purchase);
                if(purchase.getItemType().equals("subs")){
                    cacheOwnedSubs(purchase, _receivedProducts.getSkuDetails(purchase.getSku()));
                }
                if (purchase.getSku().equals(_currentPurchaseInfo.ProductId))
                    validatePurchaseAndCallback(purchase, _currentPurchaseInfo.RewardId, LLTransactionState.Purchased);
                else
                    validatePurchaseAndCallback(purchase, "", LLTransactionState.Purchased);
            }
            else {
                LLCustomDebug.logDebug(TAG, "Error purchasing: " + result);
                LLCustomDebug.logDebug(TAG, "Id: " + _currentPurchaseInfo.ProductId
                        + ", reward: "  + _currentPurchaseInfo.RewardId);
                // Response 7 is handled as a repurchase: a stored purchase is validated again and
                // reported as RePurchased, and without one the success callback gets RePurchased
                // with Undefined validation. Every other failure goes to the failed callback.
                if(result.getResponse() == 7 ){
                    if (purchase != null && purchase.isInvalid()){
                        _currentPurchaseInfo.ProductId = purchase.getSku();
                    }
                    LLCustomDebug.logDebug(TAG, "Repurchasing with id: " + _currentPurchaseInfo.ProductId);
                    if (_receivedProducts.hasPurchase(_currentPurchaseInfo.ProductId)){
                        LLPurchase test = _receivedProducts.getPurchase(_currentPurchaseInfo.ProductId);
                        validatePurchaseAndCallback(test, _currentPurchaseInfo.RewardId, LLTransactionState.RePurchased);
                    }
                    else{
                        _callbackPurchaseSuccess.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId,
                                LLTransactionState.RePurchased.ordinal(), LLPurchaseValidationState.Undefined.ordinal());
                    }
                }
                else
                    _callbackPurchaseFailed.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId);
            }
            // Cleared on every outcome, so a later result without a launch falls back to empty
            // IDs.
            _currentPurchaseInfo = null;
            runNextRequest();
        }
    };
    /**
     * A successful consume removes the purchase from the owned set, so consumeProduct refuses it
     * until a new purchase is stored.
     */
    private LLInterfaces.ILLIabConsumeFinishedListener _iabConsumeFinishedListener = new LLInterfaces.ILLIabConsumeFinishedListener() {
        public void onConsumeFinished(LLPurchase purchase, LLIabResult result) {
            LLCustomDebug.logDebug(TAG, "Consume finished: " + result
                    + ", purchase: " + purchase);
            if (result.isSuccess()) {
                _receivedProducts.removePurchase(purchase.getSku());
            }
            runNextRequest();
        }
    };

    /**
     * Each static entry point forwards to the shared instance; whichever runs first creates it and
     * starts billing setup.
     */
    public static void LLStoreManagerRegisterCallbacks(ILLLibSetCallback callbackProductRequest, ILLLibSetCallback callbackPurchaseSuccess,
                                                     ILLLibSetCallback callbackPurchaseFailed, ILLLibSetCallback callbackRestoreComplete, ILLLibSetCallback callbackHistoryLoaded){
        getInstance().setCallbacks(callbackProductRequest, callbackPurchaseSuccess, callbackPurchaseFailed, callbackRestoreComplete, callbackHistoryLoaded);
    }
    /**
     * Copies the first size entries; a size above the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void LLStoreManagerRequestProducts(String[] productIDs, int size){
        List<String> ids = new ArrayList<>();
        for(int i = 0; i < size; ++i) ids.add(productIDs[i]);
        getInstance().makeProductsRequest(ids);
    }
    public static void LLStoreManagerSetPublicKey(String key){
        getInstance().setPublicKey(key);
    }
    /**
     * Copies the whole array into a mutable list before replacing the consumable set.
     */
    public static void LLStoreManagerSetConsumableProducts(String[] productIDs, int size){
        List<String> ids = new ArrayList<>(Arrays.asList(productIDs));
        getInstance().setConsumableProducts(ids);
    }
    public static void LLStoreManagerSetSubscriptions(String[] subs, int size){
        List<String> subscriptions = new ArrayList<>(Arrays.asList(subs));
        getInstance().setSubscriptions(subscriptions);
    }
    /**
     * A null reward becomes "", so callbacks and logs get an empty string instead.
     */
    public static void LLStoreManagerPurchaseProduct(String productId, String rewardId){
        if (rewardId == null)
            rewardId = "";
        getInstance().purchaseProduct(productId, rewardId);
    }
    public static boolean LLStoreManagerIsAvailableProduct(String productId){
        return getInstance().isAvailableProduct(productId);
    }
    public static String LLStoreManagerLocalizedPriceProduct(String productId){
        return getInstance().localizedPriceProduct(productId);
    }
    public static String LLStoreManagerPriceCurrencyCodeProduct(String productId){
        return getInstance().priceCurrencyCodeProduct(productId);
    }
    public static String LLStoreManagerLocalizedTitleProduct(String productId){
        return getInstance().localizedTitleProduct(productId);
    }
    public static String LLStoreManagerLocalizedDescriptionProduct(String productId){
        return getInstance().localizedDescriptionProduct(productId);
    }
    public static String LLStoreManagerRealPriceProduct(String productId){
        return getInstance().realPriceProduct(productId);
    }
    public static void LLStoreManagerRestorePurchases(){ getInstance().restorePurchases(); }
    /**
     * Reports the connection state only; it does not check that product details are loaded.
     */
    public static boolean LLStoreManagerCanMakePurchase(){
        return getInstance().canMakeRequest();
    }
    public static String LLStoreManagerGetPurchaseSignature(String productId){
        return getInstance().getPurchaseSignature(productId);
    }
    public static String LLStoreManagerGetPurchaseData(String productId){
        return getInstance().getPurchaseData(productId);
    }
    public static void LLStoreManagerLoadOwnedSubs(){ getInstance().loadOwnedSubs(); }
    public static String LLStoreManagerSubscriptionForID(String originalTransactionOrderId){ return getInstance().subscriptionForID(originalTransactionOrderId); }
    /**
     * Takes the time in seconds as a double, matching the seconds in the returned JSON.
     */
    public static String LLStoreManagerSubscriptionForDate(double unixTimestampDateInSeconds){ return getInstance().subscriptionForDate(unixTimestampDateInSeconds); }
    public static String LLStoreManagerLastSubscription(){ return getInstance().lastSubscription(); }
    public static boolean LLStoreManagerIsSubscriptionTrial(String productId){ return getInstance().isSubscriptionTrial(productId); }
    public static boolean LLStoreManagerIsPurchaseHistorySupported() { return getInstance()._iabHelper.isPurchaseHistorySupported(); }
    public static void LLStoreManagerSetDeveloperPayload(String devPayload) { getInstance().setPurchaseDeveloperPayload(devPayload); }



}
