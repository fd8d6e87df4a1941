/*
 * Starts ads twice with no GDPR preferences stored, then checks what the engine received, that no
 * privacy options are offered, and where the consent choice is saved.
 */
package com.dalbetro.japppipe;

import android.content.Context;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AdsStartTest extends AppTest {
	@Test
	public void outsideTheGdprAdsStartOnceWithoutConsent() {
		ADAdMobView.initAdMobSDK("tictactoe", 4);
		idle();
		ADAdMobView.initAdMobSDK("tictactoe", 0);
		idle();

		// Both calls report consent, but only one didInitSDK arrives, and it carries the first
		// call's 4, not the second's 0.
		assertEquals(Arrays.asList("didUpdateUMPConsentStatus(3, false)", "didUpdateUMPConsentStatus(3, false)",
				"didInitSDK(4)"), engine());
		assertFalse(ADAdMobView.isPrivacyOptionsRequired());
		assertFalse(ADAdMobView.showPrivacyOptionsForm());

		ADAdMobView.updatePersonalisedAdsConsent(true);
		// Each choice overwrites gdpr.consent in the unityads-metadata preferences with the string
		// true or false.
		assertEquals("true", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
		ADAdMobView.updatePersonalisedAdsConsent(false);
		assertEquals("false", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
	}
}
