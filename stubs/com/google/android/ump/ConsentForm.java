// Stand-in for the User Messaging Platform's consent form: shown, it ends at once with the
// user's consent OBTAINED and calls the dismissed listener on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
