// Stand-in for the Google Mobile Ads SDK's global settings: with no ad service they change nothing.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
