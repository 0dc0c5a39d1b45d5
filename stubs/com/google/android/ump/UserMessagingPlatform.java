// Stand-in for Google's User Messaging Platform: no consent service is reached. Its answers come
// from the one ConsentInformation of the process, a user outside the EEA unless set otherwise.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /** Answers on the main thread: a form where one is available, else a load error. */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
                                       final OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (consentInformation.isConsentFormAvailable()) {
                    success.onConsentFormLoadSuccess(new ConsentForm(consentInformation));
                } else {
                    failure.onConsentFormLoadFailure(new FormError());
                }
            }
        });
    }
}
