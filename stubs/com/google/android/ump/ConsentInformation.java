// Stand-in for the User Messaging Platform's consent status. By default the user is outside the
// EEA: NOT_REQUIRED and no form. setConsentStatus gives another user (REQUIRED or OBTAINED have a form).
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private ConsentStatus consentStatus = ConsentStatus.NOT_REQUIRED;

    public enum ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** Answers on the main thread with the current status, as after a round trip to the service. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                success.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return consentStatus == ConsentStatus.REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
