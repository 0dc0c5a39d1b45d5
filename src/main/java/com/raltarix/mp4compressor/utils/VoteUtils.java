package com.raltarix.mp4compressor.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class VoteUtils {

    /** Opens the app's page in the store. */
    public static void openApp(String packageName, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }
}
