// Stand-in for Google's ad consent SDK's ConsentInformation: the real one asks Google's consent server
// whether the request comes from the EEA or an unknown place. That server is not rebuilt: what it answers
// and how long it takes are set by a run (setServerAnswer). A request needs the device online; the answer
// reaches the listener on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private static boolean serverInEeaOrUnknown = true;
    private static long serverDelayMillis;

    private final Context context;
    // Unknown until the server has answered.
    private boolean requestLocationInEeaOrUnknown = true;

    private ConsentInformation(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    public static void setServerAnswer(boolean inEeaOrUnknown, long delayMillis) {
        serverInEeaOrUnknown = inEeaOrUnknown;
        serverDelayMillis = delayMillis;
    }

    /**
     * publisherIds is ignored here; the real SDK sends them to the consent server with the
     * request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onFailedToUpdateConsentInfo("Could not reach the consent server");
                return;
            }
            requestLocationInEeaOrUnknown = serverInEeaOrUnknown;
            listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        }, serverDelayMillis);
    }

    public boolean isRequestLocationInEeaOrUnknown() { return requestLocationInEeaOrUnknown; }
}
