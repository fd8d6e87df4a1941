/*
 * Drives ADLLAudioEngine against a shadow AudioTrack that records each write, and checks the
 * stereo tone it streams, its response to headset broadcasts, and how release ends its thread and
 * track.
 */
package com.dalbetro.japppipe;

import android.content.Intent;
import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@Config(shadows = AudioEngineTest.Speaker.class)
public class AudioEngineTest extends AppTest {
	/** The device's part: the samples written to an audio track. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Synchronized because the engine's own thread writes batches while the test thread clears
		 * and copies the list.
		 */
		static final List<short[]> writes = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Copies only the written slice, so later changes to the caller's array do not alter
			// the recorded batch.
			writes.add(Arrays.copyOfRange(data, offset, offset + size));
			// Returning size reports that every sample was written, as a complete blocking write
			// would.
			return size;
		}
	}

	private ADLLAudioEngine audioEngine;
	private Constructor<ADLLAudioEngine> constructor;

	/** Creates the engine through its private constructor and sets its deputy, as the engine does. */
	@Before
	public void createAudioEngine() throws Exception {
		Speaker.writes.clear();
		constructor = ADLLAudioEngine.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		audioEngine = constructor.newInstance();
		audioEngine.setDeputy(9);
		// Polls every 10 ms, at most 1000 times (about 10 s), until five batches arrive; it does
		// not fail by itself, but a test reading five batches then fails on subList.
		for (int wait = 0; Speaker.writes.size() < 5 && wait < 1000; wait++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void trackReceivesTheEngineToneInterleavedInBatches() throws Exception {
		audioEngine.release();
		// The copy is a snapshot, so the loop never iterates the synchronized list while more
		// batches might still be added.
		for (short[] batch : new ArrayList<>(Speaker.writes).subList(0, 5)) {
			// Batches hold left and right samples in turn, so the length is even; 800 to 1300
			// shorts is 400 to 650 frames.
			assertTrue(batch.length >= 800 && batch.length <= 1300 && batch.length % 2 == 0);
			for (int i = 0; i < batch.length; i += 2) {
				// A delta of 1 allows for rounding: a right sample of 1001 expects 2002, so a left
				// sample of 2001 to 2003 passes.
				assertEquals("left is twice right", batch[i + 1] * 2, batch[i], 1);
			}
			// The left sample of the second frame must be nonzero, so a batch of silence fails.
			assertNotEquals(0, batch[2]);
		}
		assertTrue(engine().get(0).startsWith("nativeOutput(9, "));
	}

	private void headset(int state) {
		// Builds the broadcast the system sends on a headset change; state 1 means plugged in and
		// 0 unplugged, and the state 2 sent below must add no call.
		activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", state));
		idle();
	}

	@Test
	public void headsetEventsReachTheEngineUntilRelease() throws Exception {
		headset(1);
		headset(0);
		headset(2);
		audioEngine.stop();
		// stop leaves the track paused, not stopped, which lets play resume it.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, audioEngine.m_audioTrack.getPlayState());
		audioEngine.play();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audioEngine.m_audioTrack.getPlayState());

		MyAudioTrack track = audioEngine.m_audioTrack;
		audioEngine.release();
		// After release this plug must add nothing to the engine's calls.
		headset(1);
		audioEngine._thread.join(5000);
		assertFalse(audioEngine._thread.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		List<String> headsetCalls = new ArrayList<>(engine());
		// The audio thread logs an unpredictable number of nativeOutput calls, so they are dropped
		// before the headset calls are compared.
		headsetCalls.removeIf(call -> call.startsWith("nativeOutput"));
		assertEquals(Arrays.asList("nativeHeadphonesDidPlugIn(9)", "nativeHeadphonesDidUnplug(9)"), headsetCalls);
	}

	@Test
	public void releaseBeforeTheThreadMakesItsTrackEndsTheThreadWithNoTrack() throws Exception {
		audioEngine.release();
		// This engine is released at once, before its thread makes a track; the thread must still
		// end and leave m_audioTrack null.
		ADLLAudioEngine released = constructor.newInstance();
		released.release();
		released._thread.join(5000);
		assertFalse(released._thread.isAlive());
		assertNull(released.m_audioTrack);
	}
}
