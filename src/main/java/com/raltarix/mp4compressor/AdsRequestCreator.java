/*
 * Builds AdMob ad requests that carry the "npa" network extra set to "1", which asks for
 * non-personalized ads. The test variant first registers a fixed test device ID in the global
 * MobileAds request configuration, then returns the same request.
 */
package com.raltarix.mp4compressor;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class AdsRequestCreator {

    private static String NPA_KEY = "npa";
    private static String NPA_VALUE = "1";

    public static AdRequest createNPA_Request() {
        Log.e("create adRequest","NPA request");
        Bundle extras = new Bundle();
        // The extra is attached to the AdMob adapter only.
        extras.putString(NPA_KEY, NPA_VALUE);
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public static AdRequest createTestNPA_Request(String unitID) {
        addTestDevice();
        Log.e("create adRequest","NPA request with test");
        return createNPA_Request();
    }

    public static void addTestDevice(){
        List<String> testDeviceIds = Arrays.asList("D2388E53C96B9CF2A0CDA1E40AF18F65");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // Replaces the process-wide request configuration, so it applies to every later ad
        // request, not just the next one.
        MobileAds.setRequestConfiguration(configuration);
    }
}
