/*
 * Holds one lazily created instance that initializes the InMobi SDK at most once and then pushes
 * GDPR consent updates. init builds a consent JSON object from the ConsentInstructor; its first
 * completed call initializes the SDK with the given account id, and later calls only update
 * consent. The static setConsent sends the same update directly, without touching the
 * initialization flag.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInitializer {
    private static InMobiInitializer mInstance;
    private boolean didInit = false;
    private static final String TAG = InMobiInitializer.class.getSimpleName();

    private InMobiInitializer() {
    }

    /**
     * The instance is created under the class lock on first use and shared by the banner and
     * interstitial providers.
     */
    public static InMobiInitializer instance() {
        if (mInstance == null)
            synchronized (InMobiInitializer.class) {
                if (mInstance == null) {
                    mInstance = new InMobiInitializer();
                }
            }
        return mInstance;
    }

    public void init(Activity context, String accountId) {
        try {
            JSONObject inmobiConsentObject = new JSONObject();
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            // "gdpr" is 0 when the current consent is NE and 1 otherwise, while
            // "gdpr_consent_available" is stored as the string "true" or "false".
            if (consentInstructor.getCurrentConsent() == ConsentInstructor.ConsentType.NE)
                inmobiConsentObject.put("gdpr", 0);
            else
                inmobiConsentObject.put("gdpr", 1);
            inmobiConsentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false");
            // After the first init, the accountId argument is ignored, so a later call with a
            // different account only updates consent.
            if (didInit) {
                InMobiSdk.updateGDPRConsent(inmobiConsentObject);
            } else {
                synchronized (this) {
                    // Rechecked under the lock, so two concurrent first calls initialize the SDK
                    // only once.
                    if (!didInit) {
                        didInit = true;
                        Log.v(TAG, "init:: accountId = " + accountId);
                        InMobiSdk.init(context, accountId, inmobiConsentObject);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error is printed and swallowed, so the SDK is neither initialized nor updated
            // on that call.
            e.printStackTrace();
        }
    }

    public static void setConsent(Activity context) {
        try {
            JSONObject inmobiConsentObject = new JSONObject();
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            if (consentInstructor.getCurrentConsent() == ConsentInstructor.ConsentType.NE)
                inmobiConsentObject.put("gdpr", 0);
            else
                inmobiConsentObject.put("gdpr", 1);
            inmobiConsentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false");
            InMobiSdk.updateGDPRConsent(inmobiConsentObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
