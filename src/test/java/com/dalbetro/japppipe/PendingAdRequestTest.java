/*
 * Checks that an ad request queued before ads start runs after the SDK starts, and only once
 * across two start calls.
 */
package com.dalbetro.japppipe;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class PendingAdRequestTest extends AppTest {
	@Test
	public void adRequestMadeBeforeTheStartRunsOnceAdsHaveStarted() {
		AtomicInteger runs = new AtomicInteger();
		ADUserMessagingPlatformManager.runWhenCanRequestAds(activity, runs::incrementAndGet);
		assertEquals(0, runs.get());

		ADAdMobView.initAdMobSDK("tictactoe", 4);
		idle();
		ADAdMobView.initAdMobSDK("tictactoe", 5);
		idle();
		assertEquals(1, runs.get());
	}
}
