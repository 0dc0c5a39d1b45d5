/*
 * Shows the bundled privacy policy page and, when ConsentActivity.isEEA is set, a button that lets
 * the user reopen the consent form. Pressing it refreshes consent information through the User
 * Messaging Platform. When a form is available, loadForm loads it and shows it only if consent was
 * already obtained. Failures at each step are ignored without a message.
 */
package com.raltarix.mp4compressor;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class PrivacyPolicy extends AppCompatActivity {
    Button btnRevoke;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView webView = findViewById(R.id.webContent);
        // The page is read from the app's bundled assets rather than fetched over the network.
        webView.loadUrl("file:///android_asset/privacypolicy.html");
        btnRevoke = findViewById(R.id.btnRevoke);
        // INVISIBLE hides the button but keeps its space in the layout.
        if (ConsentActivity.isEEA){
            btnRevoke.setVisibility(View.VISIBLE);
        }else {
            btnRevoke.setVisibility(View.INVISIBLE);
        }
        btnRevoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is requested with the user marked as not under the age of consent.
                ConsentRequestParameters params = new ConsentRequestParameters
                        .Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();
                    consentInformation = UserMessagingPlatform.getConsentInformation(PrivacyPolicy.this);
                    // The fresh consent information decides whether a form exists; loadForm is
                    // called only then, and an update failure does nothing.
                    consentInformation.requestConsentInfoUpdate(
                            PrivacyPolicy.this,
                            params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    if (consentInformation.isConsentFormAvailable()) {
                                        loadForm();
                                    }
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                @Override
                                public void onConsentInfoUpdateFailure(FormError formError) {
                                }
                            });
            }
        });
    }
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                (consentForm) -> {
                    PrivacyPolicy.this.consentForm = consentForm;
                    // The form is shown only when consent was already obtained, so it acts as a
                    // way to change an earlier choice; this also sets the shared isEEA flag.
                    if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                        ConsentActivity.isEEA = true;
                        consentForm.show(
                                PrivacyPolicy.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // The success toast appears after dismissal only if the
                                        // status is still OBTAINED.
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                            Toast.makeText(PrivacyPolicy.this, R.string.sSucess, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                },
                (formError) -> {
                });
    }
}
