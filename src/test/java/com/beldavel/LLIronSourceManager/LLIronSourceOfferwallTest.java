/*
 * Checks the offerwall and consent calls. The first test registers three callbacks, runs init,
 * shows the offerwall and has credits earned twice, each time followed by a collect. The second
 * test sets consent both ways and reads it back from IronSource and four other networks, each in
 * the form that network stores it.
 */
package com.beldavel.LLIronSourceManager;

import static com.beldavel.LLIronSourceManager.LLIronSourceManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLIronSourceOfferwallTest {
    @Test
    public void offerwallReportsAvailabilityPresentAndTotalCredits() {
        Robolectric.buildActivity(LLActivity.class).setup();
        Callbacks init = new Callbacks(), credits = new Callbacks(), present = new Callbacks();
        // Registered before init, because the single "true" expected on init.calls is the ready
        // report that init produces.
        LLIronSourceSetOfferwallCallbacks(init.proxy, credits.proxy, present.proxy);
        LLIronSourceInit("appKey");
        shadowOf(Looper.getMainLooper()).idle();
        LLIronSourceShowOfferwall();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), init.calls);
        assertEquals(List.of("true"), present.calls);

        IronSource.userEarnsCredits(5);
        LLIronSourceReceiveCredits();
        shadowOf(Looper.getMainLooper()).idle();
        IronSource.userEarnsCredits(3);
        LLIronSourceReceiveCredits();
        shadowOf(Looper.getMainLooper()).idle();
        // Earning 5 and then 3 gives "5" and then "8", so each collect reports the running total,
        // with false as the second value.
        assertEquals(List.of("5,false", "8,false"), credits.calls);
    }

    @Test
    public void consentReachesEveryNetworkInItsForm() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        for (boolean consent : new boolean[]{true, false}) {
            LLIronSourceSetUserConsent(consent);
            assertEquals(consent, IronSource.getConsent());
            assertEquals(consent, AppLovinPrivacySettings.hasUserConsent(activity));
            assertEquals(consent, MetaData.getCommitted("gdpr.consent"));
            // Chartboost's flag runs the other way: consent true means data collection is not
            // restricted. Tapjoy instead takes the string "1" or "0".
            assertEquals(!consent, Chartboost.isDataCollectionRestricted());
            assertEquals(consent ? "1" : "0", Tapjoy.getUserConsent());
        }
    }
}
