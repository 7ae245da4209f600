// Stand-in for Google Play's In-app Billing v3 service interface, which an app compiles from the
// IInAppBillingService.aidl that Google ships: only the calls LLIabHelper makes. It is kept here, with the
// billing service stand-in, as the service's side of the contract. In-process only: Stub.asInterface hands
// back the service object behind a local binder (queryLocalInterface), with no Parcel marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle: "ITEM_ID_LIST"; answers "RESPONSE_CODE" and "DETAILS_LIST" (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answers "RESPONSE_CODE" and "BUY_INTENT", the PendingIntent of the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Owned items: "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST", "INAPP_CONTINUATION_TOKEN". */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** API 6: the latest purchase of each item ever bought, in the same lists as getPurchases. */
    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder from another process gives null here. The AIDL-generated Stub instead wraps
            // such a binder in a marshalling proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
