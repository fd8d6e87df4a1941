/*
 * Checks that start-up registers the activity and shows its root view, that native calls reach the
 * engine, and that destroying the activity turns off the running flag.
 */
package com.dalbetro.japppipe;

import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void activityStartsWithItsRootViewAndAllowsRequestsUntilDestroyed() {
		assertSame(activity, ADMainActivity.getMainActivity());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The root view is the first child of the content frame that setContentView fills.
		assertSame(activity.getADRootView()._view, content.getChildAt(0));
		assertTrue(ADURLConnection._activityRunning);

		new ADURLConnection().nativeConnectionDidStartLoading(7);
		assertEquals("the engine library is loaded", "nativeConnectionDidStartLoading(7)", engine().get(0));

		controller.pause().stop().destroy();
		// onDestroy sets the flag back to false.
		assertFalse(ADURLConnection._activityRunning);
	}
}
