package com.raltarix.mp4compressor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Shown after the consent screen. It picks the kind of ad request from the consent outcome, loads
 * the interstitial that the other screens show, then opens MainMenu.
 */
public class SplashScreen extends AppCompatActivity {

    /** Set for a user in the EEA: banners and interstitials then use the non-personalised request. */
    public static boolean isNonePA = false;
    public static int SPLASH_TIME = 2000;
    // Google's published sample interstitial unit.
    private static final String INTER_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";
    private static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        isNonePA = ConsentActivity.isEEA;
        loadInterAds(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, MainMenu.class));
                finish();
            }
        }, SPLASH_TIME);
    }

    private static void loadInterAds(Context context) {
        AdRequest request = isNonePA ? AdsRequestCreator.createNPA_Request() : new AdRequest.Builder().build();
        InterstitialAd.load(context, INTER_AD_UNIT, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    /** Shows the loaded interstitial, if there is one, and loads the next. */
    public static void showInterAds(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterAds(activity.getApplicationContext());
        }
    }
}
