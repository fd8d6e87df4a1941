package com.dalbetro.tictactoe;

import android.os.Looper;

import com.dalbetro.japppipe.ADAdMobView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: Robolectric, as the Android host, launches NCMainActivity (create, start,
 * resume), which loads the engine stand-in. The engine's first calls, starting ads and showing a
 * banner, are played here as it would make them through JNI, and what the engine received is
 * printed. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Robolectric.buildActivity(NCMainActivity.class).create().start().resume();
		ADAdMobView.initAdMobSDK("tictactoe", 1);
		new ADAdMobView("ca-app-pub-3940256099942544/6300978111", 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.getLogsForTag("tictactoe-lib").forEach(log -> System.out.println("engine received " + log.msg));
	}
}
