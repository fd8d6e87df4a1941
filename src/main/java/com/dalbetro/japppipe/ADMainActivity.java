package com.dalbetro.japppipe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The activity the native game runs in. It holds the root view that ad views are added to and the
 * banner that follows its pause, resume and destroy, and allows HTTP requests while it runs.
 */
public class ADMainActivity extends Activity {
	public static boolean AD_DEBUG = false;

	private static ADMainActivity _mainActivity;
	private ADView _rootView;
	private ADAdView _adView;
	public boolean _bannerPressed = false;

	public static ADMainActivity getMainActivity() {
		return _mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_mainActivity = this;
		_rootView = new ADView(new FrameLayout(this));
		setContentView(_rootView._view);
		ADURLConnection._activityRunning = true;
	}

	public ADView getADRootView() {
		return _rootView;
	}

	public void setAdView(ADAdView adView) {
		_adView = adView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != _adView) {
			_adView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != _adView) {
			_adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		ADURLConnection._activityRunning = false;
		if (null != _adView) {
			_adView.destroy();
		}
		super.onDestroy();
	}
}
