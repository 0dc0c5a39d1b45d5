/*
 * Follows the launch from ConsentActivity through SplashScreen to MainMenu on Robolectric's clock
 * in three cases. In the first no consent is needed, in the second the consent form obtains
 * consent, and in the third the form ends in an error. ConsentForm.setShowError and
 * setConsentStatus set what the consent form and status report here. The @Before method resets
 * both, together with the static isEEA.
 */
package com.raltarix.mp4compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @Before
    public void outsideEea() {
        ConsentActivity.isEEA = false;
        ConsentForm.setShowError(null);
        UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
                .setConsentStatus(ConsentInformation.ConsentStatus.NOT_REQUIRED);
    }

    @Test
    public void noConsentNeeded_timeOutLeadsThroughSplashToMainMenu() {
        Activity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // Just short of TIME_OUT nothing has started, so follow returns the same screen.
        assertSame(consent, AppStart.follow(consent, Duration.ofMillis(ConsentActivity.TIME_OUT - 100)));

        // The last 100 ms reach TIME_OUT. The consent screen then starts SplashScreen and
        // finishes, and isNonePA copies isEEA, which stays false.
        Activity splash = AppStart.follow(consent, Duration.ofMillis(100));
        assertTrue(splash instanceof SplashScreen);
        assertTrue(consent.isFinishing());
        assertFalse(SplashScreen.isNonePA);

        // SPLASH_TIME is the delay SplashScreen posts before it starts MainMenu and finishes.
        Activity menu = AppStart.follow(splash, Duration.ofMillis(SplashScreen.SPLASH_TIME));
        assertTrue(menu instanceof MainMenu);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void consentRequired_formObtainsItAndSplashOpensOnce() {
        UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
                .setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        Activity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();

        // Once consent is required, the form decides rather than the timer. Within 10 ms, long
        // before TIME_OUT, the splash is open, isEEA is set, and the non-personalised request
        // carries npa "1".
        Activity splash = AppStart.follow(consent, Duration.ofMillis(10));
        assertTrue(splash instanceof SplashScreen);
        assertTrue(ConsentActivity.isEEA);
        assertTrue(SplashScreen.isNonePA);
        assertEquals("1", AdsRequestCreator.createNPA_Request()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(consent).getConsentStatus());

        // Running to twice the time-out must start nothing more, so the timer does not open a
        // second splash after the form has opened one.
        AppStart.follow(consent, Duration.ofMillis(ConsentActivity.TIME_OUT * 2L));
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void consentFormEndingInError_stillLeadsToSplash() {
        UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
                .setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        // The form reports an error here, yet the flow must still reach the splash.
        ConsentForm.setShowError(new FormError());
        Activity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(AppStart.follow(consent, Duration.ofMillis(10)) instanceof SplashScreen);
    }
}
