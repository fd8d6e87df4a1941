/*
 * Stores IAB TCF consent strings in the default preferences, starts ads under the GDPR, and checks
 * the consent status reported to the engine as purposes and the vendor bit change.
 */
package com.dalbetro.japppipe;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConsentStatusTest extends AppTest {
	/**
	 * Of the 755 vendor bits, only the last is set, the one the test name calls Google's.
	 */
	private static final String GOOGLE_CONSENTED = "0".repeat(754) + "1";

	private void consent(String purposes, String vendors) {
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		preferences.putInt("IABTCF_gdprApplies", 1);
		preferences.putString("IABTCF_PurposeConsents", purposes);
		preferences.putString("IABTCF_PurposeLegitimateInterests", "0100001011");
		// commit writes the preferences synchronously, so the next ads call already reads them.
		preferences.putString("IABTCF_VendorConsents", vendors).commit();
	}

	@Test
	public void underTheGdprTheStatusFollowsPurposesAndGooglesVendorConsent() {
		consent("1011000000", GOOGLE_CONSENTED);
		ADAdMobView.initAdMobSDK("tictactoe", 4);
		idle();
		assertTrue(ADAdMobView.isPrivacyOptionsRequired());

		// Clearing every vendor bit changes the status reported by the next
		// showPrivacyOptionsForm.
		consent("1011000000", "0".repeat(755));
		assertTrue(ADAdMobView.showPrivacyOptionsForm());
		// Here the first purpose is withdrawn while the vendor bit is set again.
		consent("0011000000", GOOGLE_CONSENTED);
		ADAdMobView.showPrivacyOptionsForm();
		consent("1011001011", GOOGLE_CONSENTED);
		ADAdMobView.showPrivacyOptionsForm();

		// Each form call adds one report whose boolean is true, while the two start-up reports
		// carry false.
		assertEquals(Arrays.asList("didUpdateUMPConsentStatus(1, false)", "didUpdateUMPConsentStatus(1, false)",
				"didInitSDK(4)", "didUpdateUMPConsentStatus(2, true)", "didUpdateUMPConsentStatus(2, true)",
				"didUpdateUMPConsentStatus(1, true)"), engine());
	}
}
