// Stand-in for Google's ad consent SDK's ConsentInfoUpdateListener: the answer to a consent info update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
    void onFailedToUpdateConsentInfo(String errorDescription);
}
