/*
 * Exercises AdMob interstitials and rewarded ads: loading, showing, dismissal and rewards, and how
 * failures to load or show reach the engine, with each kind reporting under its own deputy.
 */
package com.dalbetro.japppipe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FullScreenAdsTest extends AppTest {
	@Before
	public void startAds() {
		ADAdMobView.initAdMobSDK("tictactoe", 1);
		idle();
		// Clears the start-up log so assertions see only what the ads produce.
		ShadowLog.clear();
	}

	/** The engine calls the private requestVideo through JNI. */
	private static void requestVideo(ADAdMobRewardedAd ad, boolean personalised) throws Exception {
		Method requestVideo = ADAdMobRewardedAd.class.getDeclaredMethod("requestVideo", boolean.class);
		requestVideo.setAccessible(true);
		requestVideo.invoke(ad, personalised);
		idle();
	}

	@Test
	public void interstitialLoadsShowsAndIsDismissed() {
		// With a null id the interstitial loads the unit named in the assertion below.
		ADAdMobInterstitial interstitial = new ADAdMobInterstitial(null);
		interstitial.setAdDeputy(3);
		// Passing false adds npa=1 to the request extras, as the logged load shows.
		interstitial.requestAd(false);
		idle();
		assertTrue(interstitial.isReady());
		interstitial.showAd();
		idle();
		// Showing an interstitial uses it up, so isReady turns false.
		assertFalse(interstitial.isReady());

		assertEquals("load ca-app-pub-3940256099942544/1033173712 extras {com.google.ads.mediation.admob.AdMobAdapter=Bundle[{npa=1}]}",
				ShadowLog.getLogsForTag("Ads").get(0).msg);
		assertEquals(Arrays.asList("nativeAdMobInterstitialDidLoad(3)", "nativeAdMobInterstitialDidDismiss(3)"), engine());
	}

	@Test
	public void rewardedAdLoadsShowsRewardsClosesAndReloads() throws Exception {
		ADAdMobRewardedAd rewarded = new ADAdMobRewardedAd();
		rewarded.setPublisherID("ca-app-pub-3940256099942544/5224354917");
		rewarded.setDeputy(6);
		requestVideo(rewarded, true);
		assertTrue(rewarded.canShowAd());
		rewarded.showAd();
		idle();

		// After the ad closes it loads again, so canShowAd is true and a second DidReceiveAd ends
		// the list.
		assertTrue(rewarded.canShowAd());
		assertEquals(Arrays.asList("adAdMobRewardedAdDidReceiveAd(6)", "adAdMobRewardedAdDidStartPlaying(6)",
				"adAdMobRewardedAdUserDidWatchAd(6)", "adAdMobRewardedAdDidCloseAd(6)", "adAdMobRewardedAdDidReceiveAd(6)"), engine());
	}

	@Test
	public void failuresReachTheEngineAsEachAdKindReportsThem() throws Exception {
		ADAdMobInterstitial interstitial = new ADAdMobInterstitial("");
		interstitial.setAdDeputy(3);
		// Showing before any load sends nothing to the engine.
		interstitial.showAd();
		interstitial.requestAd(true);
		idle();
		interstitial.setPublisherID("unit");
		// With deputy 0 the successful load sends no call to the engine, yet the ad stays loaded
		// for the show after finish.
		interstitial.setAdDeputy(0);
		interstitial.requestAd(true);
		idle();
		interstitial.setAdDeputy(3);

		ADAdMobRewardedAd rewarded = new ADAdMobRewardedAd();
		rewarded.setDeputy(6);
		// A rewarded show before any load also sends nothing.
		rewarded.showAd();
		// No publisher id is set yet, so this load fails.
		requestVideo(rewarded, true);
		rewarded.setPublisherID("unit");
		requestVideo(rewarded, true);

		// After finish the interstitial reports DidFailToShow(3), while the rewarded show reports
		// nothing but still leaves canShowAd false.
		activity.finish();
		interstitial.showAd();
		rewarded.showAd();
		idle();
		assertFalse(rewarded.canShowAd());
		assertEquals(Arrays.asList("nativeAdMobInterstitialDidFailToLoad(3)", "adAdMobRewardedAdDidFailToReceiveAd(6)",
				"adAdMobRewardedAdDidReceiveAd(6)", "nativeAdMobInterstitialDidFailToShow(3)"), engine());
	}
}
