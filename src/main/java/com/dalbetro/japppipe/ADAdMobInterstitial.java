/*
 * Loads and shows one AdMob interstitial at a time and reports its lifecycle to native code
 * through the deputy handle. requestAd waits until consent allows ad requests, builds a request
 * (non-personalised when asked) and stores the loaded ad in mInterstitialAd. showAd later displays
 * that ad on the UI thread. The load, dismiss and show-failure callbacks set or clear
 * mInterstitialAd, and they call the native methods only after setAdDeputy has given a non-zero
 * handle.
 */
package com.dalbetro.japppipe;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ADAdMobInterstitial {
	private final static String LOG_TAG = "ADAdMobInterstitial";
	
	/**
	 * Native handle passed back to each native callback; 0 means no receiver, and every callback
	 * checks for 0 before calling out.
	 */
	private long _adDeputy = 0;
	private String _publisherID = null;
	
	private static final String testUnitID = "ca-app-pub-3940256099942544/1033173712";
	
	public ADAdMobInterstitial(String unitID) {
		setPublisherID(unitID);
	}

	/**
	 * A null argument keeps the current ID, and testUnitID is used only when no ID has ever been
	 * set. For example, new ADAdMobInterstitial(null) stores testUnitID, and a later
	 * setPublisherID(null) leaves it unchanged.
	 */
	public void setPublisherID(String unitID) {
		if (unitID != null) {
			_publisherID = unitID;
		} 
		if (_publisherID != null) {
			return;
		}
		_publisherID = testUnitID;	
	}
	
	/**
	 * Holds the loaded ad from onAdLoaded until dismissal or failure; isReady reports readiness
	 * from this field alone.
	 */
	public InterstitialAd mInterstitialAd;
	
	public void requestAd(final boolean personalised) {
		ADLog.i(this, "asapppipe", "asked to requestAd");
		
		ADUserMessagingPlatformManager.runWhenCanRequestAds( ADMainActivity.getMainActivity(), new Runnable( ) {
			public void run() {
				AdRequest.Builder builder = new AdRequest.Builder();
				// The npa extra asks the AdMob adapter for non-personalised ads.
				if (!personalised) {
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				}
				AdRequest adRequest = builder.build();
		
				InterstitialAd.load(
						ADMainActivity.getMainActivity(), 
						_publisherID, 
						adRequest, 
						new InterstitialAdLoadCallback() {
							
							@Override
							public void onAdLoaded(InterstitialAd iad) {
								mInterstitialAd = iad;
								ADLog.d(this, LOG_TAG, "onAdLoaded");
								
								if (0 != _adDeputy) {
									nativeAdMobInterstitialDidLoad(_adDeputy);
								}
								
								mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdClicked() {
										// Called when a click is recorded for an ad.
										ADLog.d(this, LOG_TAG, "Ad was clicked.");
									}

									@Override
									public void onAdDismissedFullScreenContent() {
										// Called when ad is dismissed.
										ADLog.d(this, LOG_TAG, "Ad dismissed fullscreen content.");
										// Clearing the ad after dismissal means showAd does
										// nothing until a new requestAd loads another.
										mInterstitialAd = null;

										if (0 != _adDeputy) {
											nativeAdMobInterstitialDidDismiss(_adDeputy);
										}
									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										// Called when ad fails to show.
										ADLog.d(this, LOG_TAG, "Ad failed to show fullscreen content.");
										mInterstitialAd = null;
										
										if (0 != _adDeputy) {
											nativeAdMobInterstitialDidFailToShow(_adDeputy);
										}
									}

									@Override
									public void onAdImpression() {
										// Called when an impression is recorded for an ad.
										ADLog.d(this, LOG_TAG, "Ad recorded an impression.");
									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Called when ad is shown.
										ADLog.d(this, LOG_TAG, "Ad showed fullscreen content.");
									}
								});
							}
							
							@Override
							public void onAdFailedToLoad(LoadAdError adError) {
								// handle the error.
								ADLog.d(this, LOG_TAG, adError.toString());
								mInterstitialAd = null;
								
								if (0 != _adDeputy) {
									nativeAdMobInterstitialDidFailToLoad(_adDeputy);
								}
							}
						}
				);
			}
		
		});
	}

	public void showAd() {
	
		// The ad must be shown on the UI thread; if no ad is held, nothing is shown and no native
		// callback fires.
		ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitialAd != null) {
					if (mInterstitialAd != null) {
						mInterstitialAd.show(ADMainActivity.getMainActivity());
					} else {
						if (_adDeputy != 0) {
							nativeAdMobInterstitialDidDismiss(_adDeputy);
						}
					}
				}
			}
		});
		
	}

	@Deprecated
	public boolean isReady() {
		return (mInterstitialAd != null);
	}
	/**
	 * Set this before requestAd so that load results reach native code; with a deputy of 0 every
	 * callback stays local.
	 */
	public void setAdDeputy(long adDeputy) {
		_adDeputy = adDeputy;
	}
	public native void nativeAdMobInterstitialDidFailToLoad(long adDeputy);
	public native void nativeAdMobInterstitialDidLoad(long adDeputy);
	public native void nativeAdMobInterstitialDidDismiss(long adDeputy);
	public native void nativeAdMobInterstitialDidLeaveApplication(long adDeputy);
	public native void nativeAdMobInterstitialDidFailToShow(long adDeputy);
}
