/*
 * Plays one bundled asset through an Android MediaPlayer for native code, tracking the player's
 * state in _state so that each call reaches MediaPlayer only in states where it is accepted. The
 * constructor opens and prepares the asset; if that fails, _didInit stays false and the guarded
 * methods do nothing. Volume and pan are combined into separate left and right gains, and playback
 * completion is passed on to native code through the deputy handle.
 */
package com.dalbetro.japppipe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class ADMediaPlayer implements MediaPlayer.OnCompletionListener {
	MediaPlayer _player;
	float _volume;
	float _pan;
	int _loops;
	boolean _didInit;
	long _mediaPlayerDeputy;
	
	public static enum ADMediaPlayerState {
		ADMediaPlayerState_Idle,
		ADMediaPlayerState_Initialized,
		ADMediaPlayerState_Prepared,
		ADMediaPlayerState_Started,
		ADMediaPlayerState_Stopped,
		ADMediaPlayerState_Paused,
		ADMediaPlayerState_PlaybackCompleted,
		ADMediaPlayerState_End
	}
	
	/**
	 * Changed only by this class's own calls and by onCompletion.
	 */
	ADMediaPlayerState _state;
	
	public ADMediaPlayer(String path) {
		ADLog.i(this, "asapppipe", "ADMediaPlayer created " + path);
		_mediaPlayerDeputy = 0;
		_didInit = false;
		_volume = 1.0f;
		_pan = 0.0f;
		_loops = 0;
		_state = ADMediaPlayerState.ADMediaPlayerState_Idle;
		
		_player = new MediaPlayer();
		_player.setOnCompletionListener(this);
		
		try {
			//set up MediaPlayer    
			AssetFileDescriptor fd = ADMainActivity.getMainActivity().getAssets().openFd(path);
			_player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			_state = ADMediaPlayerState.ADMediaPlayerState_Initialized;
			fd.close();
	        
			_player.prepare();
			_state = ADMediaPlayerState.ADMediaPlayerState_Prepared;
			_didInit = true;
		} 
		catch (IOException e) {
			// An IOException from openFd or prepare leaves _didInit false, so every guarded method
			// does nothing for this instance.
			ADLog.e(this, "asapppipe", "exception during ADMediaPlayer setup");
		}  
	}
	
	/**
	 * After release, _player is null and _didInit is false, so the guarded methods return early,
	 * while volume() and pan() still return their stored values.
	 */
	public void releaseResources() {
		_player.release();
		_player = null;
		_didInit = false;
		_state = ADMediaPlayerState.ADMediaPlayerState_End;
	}
	
	public void setDeputy(long deputy) {
		ADLog.i(this, "asapppipe", "setting ADMediaPlayer deputy...");
		_mediaPlayerDeputy = deputy;
	}
	
	/**
	 * Only the Initialized and Stopped states need preparing; preparing also rewinds to 0, so play
	 * after stop starts from the beginning.
	 */
	private void prepare() {
		if( ADMediaPlayerState.ADMediaPlayerState_Initialized != _state && 
			ADMediaPlayerState.ADMediaPlayerState_Stopped != _state) {
			return;
		}
		
		try {
			_player.prepare();
			_state = ADMediaPlayerState.ADMediaPlayerState_Prepared;
			setTime(0.0);
		} 
		catch (IOException e) {
			ADLog.e(this, "asapppipe", "exception during ADMediaPlayer prepare");
		} 
	}
	
	public void play() {
		if(!_didInit)
			return;
		
		prepare();

		if( ADMediaPlayerState.ADMediaPlayerState_Prepared == _state ||
			ADMediaPlayerState.ADMediaPlayerState_Paused == _state||
			ADMediaPlayerState.ADMediaPlayerState_Started == _state||
			ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {
			
			// Gains are applied again before each start.
			balanceVolume();
			_player.start();
			_state = ADMediaPlayerState.ADMediaPlayerState_Started;
		}
	}
	
	public void stop() {
		if(!_didInit)
			return;
		
		if( ADMediaPlayerState.ADMediaPlayerState_Prepared == _state ||
			ADMediaPlayerState.ADMediaPlayerState_Paused == _state||
			ADMediaPlayerState.ADMediaPlayerState_Started == _state||
			ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {
			
			_player.stop();
			_state = ADMediaPlayerState.ADMediaPlayerState_Stopped;
		}
	}
	public void pause() {
		if(!_didInit)
			return;
		
		if( ADMediaPlayerState.ADMediaPlayerState_Started == _state||
			ADMediaPlayerState.ADMediaPlayerState_Paused == _state) {
			
			_player.pause();
		}
	}
	public boolean playing() {
		if(!_didInit)
			return false;
		
		return _player.isPlaying();
	}
	public double currentTime() {
		if(!_didInit)
			return 0.0;
		
		// Converts milliseconds to seconds: 2500 ms gives 2.5.
		return _player.getCurrentPosition()/1000.0;
	}
	public void setTime(double time) {
		if(!_didInit)
			return;
		
		if( ADMediaPlayerState.ADMediaPlayerState_Started == _state||
			ADMediaPlayerState.ADMediaPlayerState_Paused == _state||
			ADMediaPlayerState.ADMediaPlayerState_Prepared == _state||
			ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {
			
			// Converts seconds to milliseconds and truncates: 1.2345 s seeks to 1234 ms.
			time *= 1000.0;
			_player.seekTo((int)time);
		}
	}
	public double duration() {
		if(!_didInit)
			return 0.0;
		
		return _player.getDuration()/1000.0;
	}
	public float volume() {
		return _volume;
	}
	public void setVolume(float volume) {
		if(!_didInit)
			return;
		
		_volume = volume;
		
		balanceVolume();
	}
	public float pan() {
		return _pan;
	}
	public void setPan(float pan) {
		if(!_didInit)
			return;
		
		_pan = pan;
		
		balanceVolume();
	}
	public int numberOfLoops() {
		if(!_didInit)
			return 0;
		
		return _loops;
	}
	public void setNumberOfLoops(int numberOfLoops) {
		if(!_didInit)
			return;
		
		_loops = numberOfLoops;
		// Any nonzero count turns looping on; the count itself is only stored for numberOfLoops.
		_player.setLooping(0 != _loops);
	}
	
	
	private void balanceVolume() {
		if(!_didInit)
			return;
		
		float MIN_VOLUME = 0.0f;
		float MAX_VOLUME = 1.0f;
		float center = 0.5f;
		
		// Maps pan from -1..1 to finalPan 0..1, then scales each side's gain by volume. With pan 0
		// and volume 0.5, both raw gains are 0.5.
		float finalPan = _pan/2.0f + center;
		float leftVolume = 2*(MAX_VOLUME - finalPan)*_volume;
		float rightVolume = 2*finalPan*_volume;    
		
		
		// A gain strictly between 0 and 1 goes through a log curve, so 0.5 becomes 1 -
		// log(50)/log(100), about 0.15. Values of exactly 0 or 1 pass unchanged.
		if(MIN_VOLUME < leftVolume && MAX_VOLUME > leftVolume) {
			leftVolume = (float)(1 - (Math.log(100 - (leftVolume * 100)) / Math.log(100)));
		}
		if(MIN_VOLUME < rightVolume && MAX_VOLUME > rightVolume) {
			rightVolume = (float)(1 - (Math.log(100 - (rightVolume * 100)) / Math.log(100)));
		}
		
		_player.setVolume(leftVolume, rightVolume);
	}
	
	public native void nativeMediaPlayerDidFinishPlaying(long deputy, boolean successfully);

	@Override
	public void onCompletion(MediaPlayer mp) {
		_state = ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted;
		
		// Completion is always reported as successful, and only once a deputy has been set.
		if(0 != _mediaPlayerDeputy) {
			nativeMediaPlayerDidFinishPlaying(_mediaPlayerDeputy, true);
		}
		
	} 
	
	
	
}
