/*
 * Gathers ad consent through the User Messaging Platform and then moves on to SplashScreen.
 * onCreate requests a consent information update and starts a TIME_OUT timer that calls goNext. If
 * a form is available it is loaded, and when consent is REQUIRED the timer is stopped and the form
 * shown, with its dismissal calling goNext. The isGoNext flag lets only the first caller of goNext
 * start SplashScreen, whether that is the timer, the form dismissal or a form load error.
 */
package com.raltarix.mp4compressor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentActivity extends AppCompatActivity {

    /**
     * Milliseconds to wait before moving on without an answer from consent gathering.
     */
    public static int TIME_OUT = 5000;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * Set true when a form is available and the status is REQUIRED or OBTAINED; never reset here,
     * so it holds for the rest of the process.
     */
    public static boolean isEEA = false;
    Handler handler;
    Runnable runnable;
    /**
     * Guard so that navigation happens at most once; volatile so a write is seen by any thread
     * that reads it.
     */
    volatile boolean isGoNext = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    Log.e("xxxxxxxx","Status"+consentInformation.getConsentStatus());
                    // With no form available, nothing more happens here and the timeout alone
                    // moves on; the same holds after an update error, whose callback is empty.
                    if (consentInformation.isConsentFormAvailable()){
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED){
                            isEEA = true;
                        }
                        loadForm();
                    }
                },
                error -> {
                });

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                goNext();
            }
        };
        // Fallback: after 5000 ms goNext runs even if the update or the form never answers.
        handler.postDelayed(runnable, TIME_OUT);
    }

    void goNext(){
        try {
            if (isGoNext) {
                isGoNext = false;
                Intent intent = new Intent();
                intent.setClass(ConsentActivity.this, SplashScreen.class);
                startActivity(intent);
                finish();
            }
            // Runs even when isGoNext was already false, removing any pending timeout; exceptions
            // from starting the activity are swallowed.
            stopTimeOut();
        } catch (Exception e){}
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so goNext cannot fire after the activity is destroyed.
        stopTimeOut();
        super.onDestroy();
    }

    private void  stopTimeOut(){
        if (handler != null) {
            handler.removeCallbacks(runnable);
            // Nulling the handler makes later calls do nothing.
            handler = null;
            runnable = null;
        }
    }

    public void loadForm() {

        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(this, consentForm -> {
                    this.consentForm = consentForm;
                    // When the status is not REQUIRED, the loaded form is only stored, and the
                    // timeout still moves on.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        // The timeout is stopped before showing the form, so the user is not sent
                        // away while it is on screen. From here on, the form's dismissal, with
                        // consent or with an error, calls goNext.
                        stopTimeOut();
                        consentForm.show(this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError)
                                    {
                                        goNext();
                                    }
                                });
                    }
                },
                loadError -> {
                    // A load failure skips the wait and moves on at once.
                    goNext();
                }
        );
    }
}
