/*
 * Builds AdMob banners the way the engine does and checks where they are attached, which requests
 * and engine calls each one produces, how size codes map to ad sizes, and how a banner follows
 * setFrame, clicks, the activity's lifecycle and removal.
 */
package com.dalbetro.japppipe;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BannerTest extends AppTest {
	@Before
	public void startAds() {
		ADAdMobView.initAdMobSDK("tictactoe", 1);
		idle();
		// The log is cleared after start-up so each test sees only the calls its own banners make.
		ShadowLog.clear();
	}

	private static ADAdMobView banner(String unitId, int sizeCode) {
		// Deputy 5 appears as the first number in every engine call these banners produce.
		ADAdMobView banner = new ADAdMobView(unitId, sizeCode, 5);
		idle();
		return banner;
	}

	private static AdView adView(ADAdMobView banner) {
		// The banner's view is a container whose first child is the AdView.
		return (AdView) ((ViewGroup) banner._view).getChildAt(0);
	}

	private static List<String> ads() {
		return ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void bannerLandsInTheRootViewAndLoads() {
		ADAdMobView banner = banner("ca-app-pub-3940256099942544/6300978111", 0);
		assertSame(activity.getADRootView()._view, banner._view.getParent());
		// Passing true reloads with empty extras, while the first load carried npa=1.
		banner.refreshAd(true);
		idle();
		// An empty unit id still reports set-up, then a failed load.
		banner("", 0);

		assertEquals(Arrays.asList("nativeAdViewDidSetUp(5, 0)", "nativeAdViewDidReceiveAd(5, 0)",
				"nativeAdViewDidReceiveAd(5, 0)", "nativeAdViewDidSetUp(5, 0)", "nativeAdViewDidFailToReceiveAd(5, 0)"), engine());
		assertEquals(Arrays.asList(
				"load ca-app-pub-3940256099942544/6300978111 extras {com.google.ads.mediation.admob.AdMobAdapter=Bundle[{npa=1}]}",
				"load ca-app-pub-3940256099942544/6300978111 extras {}", "load  extras {com.google.ads.mediation.admob.AdMobAdapter=Bundle[{npa=1}]}"), ads());
	}

	@Test
	public void sizeCodesChooseTheAdSize() {
		assertSame(AdSize.BANNER, adView(banner("unit", 0)).getAdSize());
		assertSame(AdSize.FULL_BANNER, adView(banner("unit", 1)).getAdSize());
		assertSame(AdSize.LEADERBOARD, adView(banner("unit", 2)).getAdSize());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Code 7 gives an ad as wide as the screen in dp; for example 1080 px at density 2.625
		// gives 411.
		assertEquals((int) (metrics.widthPixels / metrics.density), adView(banner("unit", 7)).getAdSize().getWidth());
	}

	@Test
	public void bannerIsPlacedFollowsTheActivityAndIsRemoved() {
		ADAdMobView banner = banner("unit", 0);
		banner.setFrame(10, 20, 300, 60);
		// Idling lets layout run, so the view's left, top, width and height reflect the margins
		// and size just set.
		idle();
		View view = banner._view;
		assertEquals(Arrays.asList(10, 20, 300, 60), Arrays.asList(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()));

		adView(banner).performClick();
		assertTrue(activity._bannerPressed);

		controller.pause();
		controller.resume();
		idle();
		// Removal logs one AdView destroy; the activity's later pause and destroy still reach the
		// AdView, giving the last two entries.
		banner.removeFromSuperview();
		idle();
		assertFalse(view.isAttachedToWindow());
		controller.pause().stop().destroy();
		idle();
		assertEquals(Arrays.asList("load unit extras {com.google.ads.mediation.admob.AdMobAdapter=Bundle[{npa=1}]}",
				"AdView pause", "AdView resume", "AdView destroy", "AdView pause", "AdView destroy"), ads());
	}
}
