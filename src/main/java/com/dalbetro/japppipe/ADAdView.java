package com.dalbetro.japppipe;

import android.widget.FrameLayout;

/**
 * The container an ad view lives in. Its events reach the engine through the deputy handle.
 * pause, resume and destroy follow the activity and do nothing until a subclass holds an ad.
 */
public class ADAdView extends ADView {
	public enum adType {
		ANDROID_AD_ADMOB
	}

	protected ADMainActivity _mainActivity;
	private long _adViewDeputy = 0;

	public ADAdView() {
		super(new FrameLayout(ADMainActivity.getMainActivity()));
		_mainActivity = ADMainActivity.getMainActivity();
	}

	public void setAdViewDeputy(long deputy) {
		_adViewDeputy = deputy;
	}

	public void adViewDidSetUp(int adType) {
		nativeAdViewDidSetUp(_adViewDeputy, adType);
	}

	public void adViewDidReceiveAd(int adType) {
		nativeAdViewDidReceiveAd(_adViewDeputy, adType);
	}

	public void adViewDidFailToReceiveAd(int adType) {
		nativeAdViewDidFailToReceiveAd(_adViewDeputy, adType);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	public native void nativeAdViewDidSetUp(long deputy, int adType);
	public native void nativeAdViewDidReceiveAd(long deputy, int adType);
	public native void nativeAdViewDidFailToReceiveAd(long deputy, int adType);
}
