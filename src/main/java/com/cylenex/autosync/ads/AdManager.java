/*
 * Puts ad serving behind the User Messaging Platform consent flow and starts the Mobile Ads SDK
 * once requesting ads is allowed. initialize stores the ConsentInformation in a static field and
 * requests a consent update. On success it may show the consent form, and both the form's
 * dismissal and an immediate check call initializeMobileAds when canRequestAds is true.
 * canLoadAds, buildAdRequest and isConsentFormAvailable read that stored field, so their answers
 * change once initialize has run. When SystemInfo reports that ads should not be shown, initialize
 * does nothing.
 */
package com.cylenex.autosync.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cylenex.megasync.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.cylenex.autosync.app.AppUpdateState;
import com.cylenex.autosync.util.SystemInfo;

import kotlin.collections.CollectionsKt;

import app.ui.AppContextHolder;
import app.ui.Logger;
import app.ui.MainThreadPoster;

public final class AdManager {
    public static final AdManager INSTANCE = new AdManager();
    /**
     * Stays null until initialize gets past its shouldShowAds check; the readers below treat null
     * as "no consent flow has run".
     */
    private static ConsentInformation consentInformation;

    private AdManager() {
    }

    /**
     * Starts the SDK muted at volume 0.2, registers the test device ids from resources, posts the
     * advertising id logging, and cancels any PreloadAdJob work. It can run from both the
     * dismissal callback and initialize, so each of these steps may happen more than once.
     */
    private final void initializeMobileAds(Context context) {
        if (!(SystemInfo.Companion.getInstance().shouldShowAds())) {
            return;
        } else {
            MobileAds.initialize(context);
            MobileAds.setAppMuted(true);
            MobileAds.setAppVolume(0.2F);
            String[] testDeviceIds = AppContextHolder.INSTANCE.getAppContext().getResources().getStringArray(R.array.testDeviceIds);
            RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(CollectionsKt.listOf(testDeviceIds)).build();
            MobileAds.setRequestConfiguration(configuration);
            MainThreadPoster.post(() -> runAdvertisingIdCheck());
            PreloadAdJob.Companion.unschedule();
            return;
        }
    }

    private static final void runAdvertisingIdCheck() {
        INSTANCE.logAdvertisingId();
    }

    /**
     * Any exception from the advertising id lookup is caught and logged, so it never reaches the
     * caller that posted this work.
     */
    private final void logAdvertisingId() {
        try {
            AdvertisingIdClient.Info advertisingId = AdvertisingIdClient
                    .getAdvertisingIdInfo(AppContextHolder.INSTANCE.getAppContext());
            
            Logger.info("Advertising ID: {}", advertisingId.getId());
            Logger.info("Limit ad tracking: {}", advertisingId.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Logger.error("Cannot determine advertising ID", e);
        }
    }

    /**
     * Called only after a successful update; the form is loaded and shown only when the platform
     * reports that consent is required.
     */
    private static final void onConsentInfoUpdated(final Activity activity) {
        Logger.info("Consent info update succeeded");
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> onConsentGatheringDismissed(activity, formError));
    }

    private static final void onConsentGatheringDismissed(Activity activity, FormError formError) {
        // A null formError is logged with null for both the code and the message.
        Logger.error("Consent gathering dismissed {}: {}", formError != null ? Integer.valueOf(formError.getErrorCode()) : null, formError != null ? formError.getMessage() : null);
        // initialize assigns this field before it requests the update, so it is non-null by the
        // time this callback runs.
        ConsentInformation consentInfo = AdManager.consentInformation;
        if (consentInfo.canRequestAds()) {
            INSTANCE.initializeMobileAds(activity);
        }
    }

    private static final void onConsentInfoUpdateFailed(FormError formError) {
        Logger.error("Consent info update failed {}: {}", formError.getErrorCode(), formError.getMessage());
    }

    private static final void showConsentForm(final Activity activity, ConsentForm consentForm) {
        consentForm.show(activity, formError -> logConsentFormDismissed(formError));
    }

    private static final void logConsentFormDismissed(FormError formError) {
        Logger.error("Consent gathering dismissed {}: {}", formError != null ? Integer.valueOf(formError.getErrorCode()) : null, formError != null ? formError.getMessage() : null);
    }

    private static final void logConsentFormLoadFailed(FormError formError) {
        Logger.error("Consent form cannot be loaded");
    }

    /**
     * With no consent info the result is true. Otherwise it is false unless canRequestAds is true.
     * In that case the last value saved in the "adcfg" preferences (default false) is used,
     * replaced by AppUpdateState's value whenever that instance exists and disagrees.
     */
    public final boolean canLoadAds() {
        ConsentInformation consentInfo = consentInformation;
        if (consentInfo == null)
            return true;
        boolean canLoadAds = false;
        if (consentInfo.canRequestAds()) {
            Context appContext = AppContextHolder.INSTANCE.getAppContext();
            SharedPreferences prefs = appContext.getSharedPreferences("adcfg", Context.MODE_PRIVATE);
            canLoadAds = prefs .getBoolean("canLoadAds", false);
            
            AppUpdateState state;
            state = AppUpdateState.Companion.getInstance();
            if (state != null) {
                if (canLoadAds != state.getCanLoadAds()) {
                    canLoadAds = state.getCanLoadAds();
                    // The fresh value is written back, so a later call made while AppUpdateState
                    // is unavailable still uses the latest known answer.
                    prefs.edit().putBoolean("canLoadAds", canLoadAds).apply();
                }
            }
        }

        return canLoadAds;
    }

    /**
     * When consentInformation is null, the request carries the AdMob "npa" extra set to "1", which
     * asks for non-personalized ads; after initialize the request is built without extras.
     */
    public final AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (consentInformation == null) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    public final boolean isConsentFormAvailable() {
        ConsentInformation consentInfo = consentInformation;
        return consentInfo != null && consentInfo.isConsentFormAvailable();
    }

    public final void preloadInterstitial() {
        InterstitialAds.Companion.getInstance().preloadIfNeeded();
    }

    public final void initialize(final Activity activity) {
        if (!(SystemInfo.Companion.getInstance().shouldShowAds()))
            return;

        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentDebugSettings debugConsentSettings = (new ConsentDebugSettings.Builder(activity)).build();
        ConsentRequestParameters consentRequestParams = (new ConsentRequestParameters.Builder())
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(debugConsentSettings)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        
        ConsentInformation consentInfo = consentInformation;
        // Both callbacks run later, asynchronously; the check just below does not wait for them.
        consentInfo.requestConsentInfoUpdate(activity, consentRequestParams,
                () -> onConsentInfoUpdated(activity),
                formError -> onConsentInfoUpdateFailed(formError));

        consentInfo = consentInformation;
        // Checked right away as well as in the dismissal callback, so the SDK can be started on
        // either path.
        if (consentInfo.canRequestAds()) {
            initializeMobileAds(activity);
        }
    }

    /**
     * Does nothing unless initialize has stored consent info and that info reports a form is
     * available; load errors are only logged.
     */
    public final void showPrivacyOptionsForm(final Activity activity) {
        if (!isConsentFormAvailable())
            return;
        else {
            UserMessagingPlatform.loadConsentForm(activity,
                    consentForm -> showConsentForm(activity, consentForm),
                    formError -> logConsentFormLoadFailed(formError));
        }
    }
}
