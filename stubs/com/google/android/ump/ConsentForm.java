// Stand-in for the User Messaging Platform's consent form: shown, it ends at once with the
// user's consent OBTAINED, or with the error set by setShowError and the status unchanged, and
// calls the dismissed listener on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    private static FormError showError;
    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    /** For tests: forms shown from now on end with this error (null: with consent). */
    public static void setShowError(FormError error) {
        showError = error;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FormError error = showError;
                if (error == null) {
                    consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                }
                listener.onConsentFormDismissed(error);
            }
        });
    }
}
