/*
 * Collects user consent through the UMP SDK and gates ad work on it. gatherConsentAndInitializeAds
 * and runWhenCanRequestAds post their work to the main thread. The first call requests a consent
 * info update, reports the mapped status to native code, tries MobileAds initialization, then
 * shows the consent form if required, and on dismissal marks gathering complete. Ad requests wait
 * in a static queue that is run once consent allows ads and MobileAds has finished initializing,
 * or discarded once gathering has completed without permission. Nothing here resets
 * consentGatheringStarted, so gathering starts only once, and the stored native deputy is told
 * about initialization a single time.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Map;

/**
 * Drives UMP consent collection, pushes a normalized consent status to native code, and holds
 * MobileAds initialization and queued ad requests until ads may be requested.
 */
public final class ADUserMessagingPlatformManager {
    /**
     * Receives one of the AP_CONSENT_STATUS_* values; inRevocable is true only when reporting
     * after the privacy options form.
     */
    private static native void didUpdateUMPConsentStatus(int inConsentStatus, boolean inRevocable);

    /**
     * Created lazily by ensureConsentInformation; while null, canRequestAds is false and the
     * mapped status is UNKNOWN.
     */
    private static ConsentInformation consentInformation;
    private static final ArrayList<Runnable> pendingAdRequests = new ArrayList<>();
    /**
     * Never reset, so only the first gatherConsentAndInitializeAds call sends a consent info
     * update.
     */
    private static boolean consentGatheringStarted;
    /**
     * Set by the form callback or the update failure callback; once true, a flush while ads are
     * still not allowed discards the queue.
     */
    private static boolean consentGatheringComplete;
    private static boolean mobileAdsInitialized;
    private static boolean mobileAdsInitializing;
    private static final String TAG = "ADUMP";
    /**
     * One-based position in the IABTCF_VendorConsents string, so hasConsent reads character 754.
     */
    private static final int GOOGLE_TCF_VENDOR_ID = 755;

    private static final int AP_CONSENT_STATUS_UNKNOWN = 0;
    private static final int AP_CONSENT_STATUS_CONSENTED = 1;
    private static final int AP_CONSENT_STATUS_DENIED = 2;
    private static final int AP_CONSENT_STATUS_NOT_REQUIRED = 3;

    /**
     * Native deputy told about MobileAds initialization once it has completed; reset to 0 after
     * it has been notified.
     */
    private static long adMobSdkDeputy;

    private ADUserMessagingPlatformManager() {
    }

    /**
     * initializeMobileAdsSdkIfAllowed runs both after the update and after the form, so MobileAds
     * may be initialized before any form is shown when the updated info already allows requests.
     */
    public static void gatherConsentAndInitializeAds(Activity inActivity, long inAdMobSdkDeputy) {
        runOnMainThread(() -> {
            if (inActivity == null) {
                return;
            }
            // Overwritten on every call, including repeats, so only the latest deputy not yet
            // notified receives didInitSDK.
            adMobSdkDeputy = inAdMobSdkDeputy;
            ensureConsentInformation(inActivity);
            // A repeat call skips the update; if MobileAds is already initialized, this notifies
            // the new deputy at once.
            if (consentGatheringStarted) {
                initializeMobileAdsSdkIfAllowed(inActivity);
                return;
            }

            consentGatheringStarted = true;
            consentGatheringComplete = false;
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            consentInformation.requestConsentInfoUpdate(
                    inActivity,
                    params,
                    () -> {
                        syncNativeConsentStatus(inActivity, false);
                        initializeMobileAdsSdkIfAllowed(inActivity);
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                inActivity,
                                formError -> {
                                    // Marked complete before flushing so that, if consent still
                                    // forbids ads, the queued requests are dropped rather than
                                    // kept.
                                    consentGatheringComplete = true;
                                    if (formError != null) {
                                        Log.w(TAG, "UMP form dismissed with error: " + formError.getMessage());
                                    }
                                    syncNativeConsentStatus(inActivity, false);
                                    initializeMobileAdsSdkIfAllowed(inActivity);
                                    flushPendingAdRequestsIfAllowed(inActivity);
                                }
                        );
                    },
                    formError -> {
                        // A failed update also ends gathering, running the same sync, initialize
                        // and flush steps as a dismissed form.
                        consentGatheringComplete = true;
                        Log.w(TAG, "UMP consent info update failed: " + formError.getMessage());
                        syncNativeConsentStatus(inActivity, false);
                        initializeMobileAdsSdkIfAllowed(inActivity);
                        flushPendingAdRequestsIfAllowed(inActivity);
                    }
            );
        });
    }

    /**
     * If gathering never started, the request starts it with the stored deputy, which is 0 unless
     * one is still awaiting notification; a 0 deputy gets no didInitSDK call.
     */
    public static void runWhenCanRequestAds(Activity inActivity, Runnable inRunnable) {
        runOnMainThread(() -> {
            if (inActivity == null || inRunnable == null) {
                return;
            }
            ensureConsentInformation(inActivity);
            if (canRequestAds() && mobileAdsInitialized) {
                inRunnable.run();
                return;
            }

            pendingAdRequests.add(inRunnable);
            if (!consentGatheringStarted) {
                gatherConsentAndInitializeAds(inActivity, adMobSdkDeputy);
            } else {
                // Gathering already started: retrying initialization may run the queue, including
                // the request just added.
                initializeMobileAdsSdkIfAllowed(inActivity);
                flushPendingAdRequestsIfAllowed(inActivity);
            }
        });
    }

    /**
     * Not posted to the main thread; reads the cached consent information on the caller's thread.
     */
    public static boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }

    public static boolean isPrivacyOptionsRequired(Activity inActivity) {
        if (inActivity == null) {
            return false;
        }
        ensureConsentInformation(inActivity);
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Returns true once the form is scheduled, not when it is shown or dismissed; its callback
     * reports status with inRevocable set to true.
     */
    public static boolean showPrivacyOptionsForm(Activity inActivity) {
        if (!isPrivacyOptionsRequired(inActivity)) {
            return false;
        }
        runOnMainThread(() -> UserMessagingPlatform.showPrivacyOptionsForm(
                inActivity,
                formError -> {
                    if (formError != null) {
                        Log.w(TAG, "UMP privacy options form dismissed with error: " + formError.getMessage());
                    }
                    syncNativeConsentStatus(inActivity, true);
                    initializeMobileAdsSdkIfAllowed(inActivity);
                    flushPendingAdRequestsIfAllowed(inActivity);
                }
        ));
        return true;
    }

    private static void syncNativeConsentStatus(Activity inActivity, boolean inRevocable) {
        int appPipeConsentStatus = appPipeConsentStatus(inActivity);
        didUpdateUMPConsentStatus(appPipeConsentStatus, inRevocable);
    }

    /**
     * NOT_REQUIRED maps to 3 and UNKNOWN to 0. Any other status is refined by TCF data: where
     * IABTCF_gdprApplies is 1 the result is 1 or 2 from the purpose and vendor checks, and outside
     * GDPR a status that still allows ad requests counts as 3, otherwise 0.
     */
    private static int appPipeConsentStatus(Activity inActivity) {
        if (consentInformation == null) {
            return AP_CONSENT_STATUS_UNKNOWN;
        }

        int sdkConsentStatus = consentInformation.getConsentStatus();
        if (sdkConsentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return AP_CONSENT_STATUS_NOT_REQUIRED;
        }
        if (sdkConsentStatus == ConsentInformation.ConsentStatus.UNKNOWN) {
            return AP_CONSENT_STATUS_UNKNOWN;
        }

        if (isGdprApplies(inActivity)) {
            return canServePersonalizedAdsForGoogle(inActivity)
                    ? AP_CONSENT_STATUS_CONSENTED
                    : AP_CONSENT_STATUS_DENIED;
        }
        if (consentInformation.canRequestAds()) {
            return AP_CONSENT_STATUS_NOT_REQUIRED;
        }
        return AP_CONSENT_STATUS_UNKNOWN;
    }

    private static boolean isGdprApplies(Activity inActivity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inActivity);
        // A missing key defaults to 0, so absent TCF data is treated as GDPR not applying.
        return getIntPreference(sharedPreferences, "IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Purposes 1, 3 and 4 need consent; purposes 2, 7, 9 and 10 accept consent or legitimate
     * interest; vendor 755 needs consent. Missing strings read as empty, so every check fails and
     * the mapped status is DENIED.
     */
    private static boolean canServePersonalizedAdsForGoogle(Activity inActivity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inActivity);
        String purposeConsents = getStringPreference(sharedPreferences, "IABTCF_PurposeConsents");
        String purposeLegitimateInterests = getStringPreference(sharedPreferences, "IABTCF_PurposeLegitimateInterests");
        String vendorConsents = getStringPreference(sharedPreferences, "IABTCF_VendorConsents");

        return hasConsent(purposeConsents, 1)
                && hasConsentOrLegitimateInterest(purposeConsents, purposeLegitimateInterests, 2)
                && hasConsent(purposeConsents, 3)
                && hasConsent(purposeConsents, 4)
                && hasConsentOrLegitimateInterest(purposeConsents, purposeLegitimateInterests, 7)
                && hasConsentOrLegitimateInterest(purposeConsents, purposeLegitimateInterests, 9)
                && hasConsentOrLegitimateInterest(purposeConsents, purposeLegitimateInterests, 10)
                && hasConsent(vendorConsents, GOOGLE_TCF_VENDOR_ID);
    }

    private static boolean hasConsentOrLegitimateInterest(String inPurposeConsents, String inPurposeLegitimateInterests, int inPurposeId) {
        return hasConsent(inPurposeConsents, inPurposeId) || hasConsent(inPurposeLegitimateInterests, inPurposeId);
    }

    /**
     * Indexes start at 1: for "0101", index 2 reads charAt(1) = '1' and is true, while index 5
     * exceeds the length of 4 and is false. An empty string is false for every index.
     */
    private static boolean hasConsent(String inConsentString, int inOneBasedIndex) {
        return inConsentString != null
                && inConsentString.length() >= inOneBasedIndex
                && inConsentString.charAt(inOneBasedIndex - 1) == '1';
    }

    /**
     * Reads an int preference. When the key holds a value of another type
     * ({@link ClassCastException}), its string form is parsed instead, falling back to the
     * default value when that is empty or not a number.
     */
    private static int getIntPreference(SharedPreferences inSharedPreferences, String inKey, int inDefaultValue) {
        try {
            return inSharedPreferences.getInt(inKey, inDefaultValue);
        } catch (ClassCastException ignored) {
            String stringValue = getStringPreference(inSharedPreferences, inKey);
            if (stringValue == null || stringValue.length() == 0) {
                return inDefaultValue;
            }
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException ignoredAlso) {
                return inDefaultValue;
            }
        }
    }

    /**
     * Reads a string preference, returning an empty string when it is missing. A value stored
     * with another type is returned in its string form.
     */
    private static String getStringPreference(SharedPreferences inSharedPreferences, String inKey) {
        try {
            String value = inSharedPreferences.getString(inKey, "");
            return value != null ? value : "";
        } catch (ClassCastException ignored) {
            Object raw = inSharedPreferences.getAll().get(inKey);
            return raw != null ? raw.toString() : "";
        }
    }

    private static void ensureConsentInformation(Activity inActivity) {
        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(inActivity);
        }
    }

    /**
     * Ads not allowed means nothing happens. If MobileAds is already initialized, any waiting
     * deputy is notified once and the queue is flushed. If initialization is in flight, both steps
     * are left to its callback. Otherwise initialization starts.
     */
    private static void initializeMobileAdsSdkIfAllowed(Activity inActivity) {
        if (!canRequestAds()) {
            return;
        }
        if (mobileAdsInitialized) {
            if (adMobSdkDeputy != 0) {
                ADAdMobView.didInitSDK(adMobSdkDeputy);
                adMobSdkDeputy = 0;
            }
            flushPendingAdRequestsIfAllowed(inActivity);
            return;
        }
        if (mobileAdsInitializing) {
            return;
        }
        mobileAdsInitializing = true;
        // Once initialization completes, the callback marks it done, notifies the deputy and
        // resets it to 0 so it is told only once, then flushes the queue.
        MobileAds.initialize(inActivity, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                Log.d(TAG, String.format(
                        "Adapter name: %s, Description: %s, Latency: %d, Initialization: %s",
                        adapterClass,
                        status.getDescription(),
                        status.getLatency(),
                        status.getInitializationState()));
            }
            mobileAdsInitialized = true;
            mobileAdsInitializing = false;
            if (adMobSdkDeputy != 0) {
                ADAdMobView.didInitSDK(adMobSdkDeputy);
                adMobSdkDeputy = 0;
            }
            flushPendingAdRequestsIfAllowed(inActivity);
        });
    }

    private static void flushPendingAdRequestsIfAllowed(Activity inActivity) {
        if (canRequestAds() && mobileAdsInitialized) {
            // Copied and cleared before running, so a request that queues another through
            // runWhenCanRequestAds does not change the list being iterated, and none runs twice.
            ArrayList<Runnable> requests = new ArrayList<>(pendingAdRequests);
            pendingAdRequests.clear();
            for (Runnable request : requests) {
                request.run();
            }
        } else if (consentGatheringComplete && !canRequestAds()) {
            pendingAdRequests.clear();
        }
    }

    /**
     * Runs inline when already on the main thread, so callers there act synchronously; from other
     * threads the work is posted and runs later.
     */
    private static void runOnMainThread(Runnable inRunnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            inRunnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(inRunnable);
        }
    }
}
