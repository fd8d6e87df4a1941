/*
 * Plays an asset sound through ADMediaPlayer on Robolectric's MediaPlayer shadow and checks its
 * transport controls, looping, end report and release, plus a missing asset and how pan splits the
 * volume.
 */
package com.dalbetro.japppipe;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaPlayerTest extends AppTest {
	@Before
	public void giveMediaInfo() {
		// Gives every data source a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void assetSoundPlaysWithItsControlsAndReportsItsEnd() {
		ADMediaPlayer player = new ADMediaPlayer("tone.wav");
		player.setDeputy(8);
		player.play();
		assertTrue(player.playing());
		// The 1000 ms duration is reported in seconds.
		assertEquals(1.0, player.duration(), 0);
		player.setTime(0.5);
		// Idling lets the seek to 500 ms complete before the position is read.
		idle();
		assertEquals(0.5, player.currentTime(), 0);
		player.pause();
		assertFalse(player.playing());
		player.play();
		assertTrue(player.playing());
		player.stop();
		assertFalse(player.playing());
		player.play();
		idle();
		assertTrue(player.playing());
		// After stop, play starts again from the beginning.
		assertEquals(0.0, player.currentTime(), 0);

		player.setNumberOfLoops(1);
		assertTrue(player._player.isLooping());
		player.setNumberOfLoops(0);
		assertFalse(player._player.isLooping());

		// Two seconds passes the one-second end, which sends DidFinishPlaying with deputy 8 and
		// true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("nativeMediaPlayerDidFinishPlaying(8, true)", engine().get(0));

		MediaPlayer mediaPlayer = player._player;
		player.releaseResources();
		// Releasing leaves the underlying MediaPlayer in its END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
	}

	@Test
	public void missingAssetDisablesThePlayerAndVolumeFollowsPan() {
		ADMediaPlayer missing = new ADMediaPlayer("missing.wav");
		missing.play();
		assertFalse(missing.playing());
		assertEquals(0.0, missing.duration(), 0);
		// The second message under this tag records the failed setup; play then does nothing and
		// duration is 0.
		assertEquals("exception during ADMediaPlayer setup", ShadowLog.getLogsForTag("asapppipe").get(1).msg);

		ADMediaPlayer player = new ADMediaPlayer("tone.wav");
		ShadowMediaPlayer shadow = shadowOf(player._player);
		player.setVolume(1.0f);
		assertEquals(1.0f, shadow.getLeftVolume(), 0);
		assertEquals(1.0f, shadow.getRightVolume(), 0);
		player.setPan(0.5f);
		// With volume 1 and pan 0.5, left becomes 1 - ln 50 / ln 100, about 0.1505, and right
		// becomes 1.5.
		assertEquals(1 - Math.log(50) / Math.log(100), shadow.getLeftVolume(), 1e-6);
		assertEquals(1.5f, shadow.getRightVolume(), 0);
	}
}
