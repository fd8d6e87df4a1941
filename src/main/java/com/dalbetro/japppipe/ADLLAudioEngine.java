package com.dalbetro.japppipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams 44.1 kHz stereo 16-bit PCM pulled from native code on its own thread, and forwards
 * headset plug events. The thread starts in the constructor.
 */
public class ADLLAudioEngine extends BroadcastReceiver {
	volatile MyAudioTrack m_audioTrack;
	volatile boolean _runThread;
	Thread _thread;
	public int _latency;
	public long _difference;
	public volatile long _audioDeputy;
	
	private ADLLAudioEngine() {
		_runThread = true;
		_latency = 0;
		_difference = 0;
		_audioDeputy = 0;
		
		ADMainActivity.getMainActivity().registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		
		_thread = new Thread(new Runnable() {
			final int bufferSize = 176400;
			final short[] _left = new short[bufferSize];
			final short[] _right = new short[bufferSize];
			// Holds interleaved output, two shorts per frame, so 650 frames need 1300 entries.
			final short[] _single = new short[200000];
			int framesToWrite = 1024;
		    @Override  
		    public void run() {
		    	int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		    	// The track is made and started under the engine's lock, and not at all once release() ran.
		    	synchronized (ADLLAudioEngine.this) {
		    		if(!_runThread) {
		    			return;
		    		}
		    		m_audioTrack = new MyAudioTrack(AudioManager.STREAM_MUSIC, 
													44100, //sampling rate 
													AudioFormat.CHANNEL_OUT_STEREO,//channels 
													AudioFormat.ENCODING_PCM_16BIT, // data format 
													minBufferSize,
													AudioTrack.MODE_STREAM);
		    	

		    		m_audioTrack.play();
		    	}
		    	
		    	long previous = 0;
		    	
		    	int index = 0;
		    	
		    	long currentTime = 0;
		    	long currentNanoTime = 0;
		    	long min = 0;
		    	long max = 0;
		    	
		    	currentTime = System.currentTimeMillis();
		    	previous = System.nanoTime();

		    	minBufferSize = minBufferSize/8;
		    	while(_runThread) {

					currentTime = System.currentTimeMillis();
					currentNanoTime = System.nanoTime();

		    		long difference = currentNanoTime-previous;

					if(difference < min || 0 == min) {
						min = difference;
					}
					
					if(difference > max || 0 == max) {
						max = difference;
					}
		    		
					// elapsed nanoseconds converted to frames at 44.1 kHz
					difference = (long)(difference*0.000044100);
					
					// keep accumulating elapsed time until enough frames are due
					if(400 > difference)
						continue;
					// Caps one batch at 650 frames, about 14.7 ms; the 400-frame floor is about
					// 9.1 ms. For example, 10 ms elapsed gives 441 frames.
					if(650 <= difference)
						difference = 650;
					
					framesToWrite = (int)difference;

					if(0 <= framesToWrite) {
						// The loop ends for good once no deputy is set; release() clears it. The deputy
						// is read once, so native never gets the 0 that release() leaves.
						long deputy = _audioDeputy;
						if(0 == deputy) {
							break;
						}

						nativeOutput(deputy, framesToWrite, _left, _right);

						index = 0;
						for(int i=0; i<framesToWrite; i++) {
							_single[index] = _left[i];
							index++;
							_single[index] = _right[i];
							index++;
						}

						// Under the lock, release() can't release the track during a write.
						synchronized (ADLLAudioEngine.this) {
							if(null == m_audioTrack) {
								break;
							}
						
							try {
								// The length counts shorts, not frames, hence the factor of two.
								m_audioTrack.write(_single, 0, framesToWrite*2);
							}
							catch(Exception e) {

							}
						}

					}

					previous = currentNanoTime;
				}

		    }

		});


		_thread.setPriority(Thread.MAX_PRIORITY);
		_thread.start();

	}
	
	int latency() {
		return _latency+(int)_difference;
	}
	
	void writeFrames(int index, short[] left, short[] right) {
	}
	
	public void setDeputy(long deputy) {
		_audioDeputy = deputy;
	}
	
	void play() {
		m_audioTrack.play();
	}
	void stop() {
		m_audioTrack.pause();
	}
	/**
	 * Clearing the flag and the deputy stops the output thread. The track itself is released here,
	 * not by the thread; a thread that has not made its track yet makes none.
	 */
	synchronized void release() {
		_runThread = false;
		ADMainActivity.getMainActivity().unregisterReceiver(this);
		if(null != m_audioTrack) {
			m_audioTrack.flush();
			m_audioTrack.release();
		}
		m_audioTrack = null;
		_audioDeputy = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// State 0 means unplugged and 1 plugged in; other values are ignored.
		if( intent.hasExtra("state") ){
			if(intent.getIntExtra("state", 0) == 0){
			   nativeHeadphonesDidUnplug(_audioDeputy);
			}
			else if(1 == intent.getIntExtra("state", 0)){
			   nativeHeadphonesDidPlugIn(_audioDeputy);
			}
		}
	}
	
	public native void nativeOutput(long deputy, int buffersize, short[] left, short[] right);
	public native void nativeOutputSingleBuffer(long deputy, int buffersize, short[] output);
	public native void nativeHeadphonesDidUnplug(long deputy);
	public native void nativeHeadphonesDidPlugIn(long deputy);
}
