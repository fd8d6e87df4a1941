/*
 * Base class for the tests: before each test Robolectric takes NCMainActivity through its whole
 * start-up, and the helpers read the calls logged under the engine's tag and run the main looper's
 * queued tasks.
 */
package com.dalbetro.japppipe;

import android.os.Looper;

import com.dalbetro.tictactoe.NCMainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts NCMainActivity as Android does before each test, and reads what the engine stand-in
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<NCMainActivity> controller;
	protected NCMainActivity activity;

	@Before
	public void startActivity() {
		controller = Robolectric.buildActivity(NCMainActivity.class).setup();
		activity = controller.get();
	}

	protected static List<String> engine() {
		// Messages come back in logging order, so tests compare them with an exact list.
		return ShadowLog.getLogsForTag("tictactoe-lib").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/**
	 * Runs only tasks already due on the main looper, so handler posts take effect before the next
	 * assert; delayed tasks need idleFor.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
