/*
 * Loads and shows AdMob rewarded ads and forwards their events to native code through the deputy
 * handle. requestVideo starts only when no ad is held and no load is in flight, waits for consent,
 * then stores the loaded ad in mRewardedVideoAd. showAd installs the full-screen and reward
 * callbacks and shows the ad on the UI thread. After dismissal the field is cleared and
 * requestVideo runs again with the personalised flag remembered from the last request, so a fresh
 * ad starts loading.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class ADAdMobRewardedAd {
	private static final String LOG_TAG = "ADAdMobRewardedAd";
	

	/**
	 * 0 means no native receiver; each callback checks this before calling a native method.
	 */
	protected long _rewardedAdDeputy = 0;
    private RewardedAd mRewardedVideoAd = null;
	/**
	 * Changed only by setPublisherID, which ignores null arguments.
	 */
	private String _publisherID = "";
	/**
	 * Remembered so that the reload after dismissal repeats the same personalisation choice.
	 */
	private boolean personalised = false;
	/**
	 * Set true when the consent-gated runnable starts a load and reset by both load callbacks;
	 * together with mRewardedVideoAd it stops overlapping requests.
	 */
	public boolean isLoading = false;

	public ADAdMobRewardedAd() {
	}
	
	public void setDeputy(long deputy) {
		_rewardedAdDeputy = deputy;
	}

	public void setPublisherID(String publisherID) {
		if (publisherID != null) {
			_publisherID = publisherID;
		}
	}

	public String getPublisherID() {
		return _publisherID;
	}

	private void requestVideo(final boolean personalised) {
		// A second call while an ad is held or loading is ignored, and so is its personalised
		// argument.
		if (null == mRewardedVideoAd && !isLoading) {
			this.personalised = personalised;
			
			ADUserMessagingPlatformManager.runWhenCanRequestAds( ADMainActivity.getMainActivity(), new Runnable( ) {
		
				public void run() {
					isLoading = true;
					AdRequest.Builder builder = new AdRequest.Builder();
					if (!personalised) {
						Bundle extras = new Bundle();
						extras.putString("npa", "1");
						builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
					}
					AdRequest adRequest = builder.build();		
					String publisherID = ADAdMobRewardedAd.this.getPublisherID();
					RewardedAd.load( ADMainActivity.getMainActivity(), publisherID, adRequest, 
						new RewardedAdLoadCallback() {
							@Override
							public void onAdFailedToLoad(LoadAdError loadAdError) {
								ADLog.d(this, LOG_TAG, loadAdError.getMessage());

								mRewardedVideoAd = null;
								isLoading = false;
								super.onAdFailedToLoad(loadAdError);
								if(0 != _rewardedAdDeputy) {
									adAdMobRewardedAdDidFailToReceiveAd(_rewardedAdDeputy);
								}
							}
		
							@Override
							public void onAdLoaded(RewardedAd rewardedAd) {
								ADLog.d(this, LOG_TAG, "onAdLoaded");
								
								mRewardedVideoAd = rewardedAd;
								isLoading = false;
								super.onAdLoaded(rewardedAd);
								if(0 != _rewardedAdDeputy) {
									adAdMobRewardedAdDidReceiveAd(_rewardedAdDeputy);
								}
							}
						}
					);
				}
			});
		}
	}


	public void showAd() {
		
		// Without a loaded ad, showAd returns without calling any native method.
		if (mRewardedVideoAd == null) {
			Log.d("TAG", "The rewarded ad wasn't ready yet.");
			return;
		}
		mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				ADLog.d(this, LOG_TAG, "onAdShowedFullScreenContent");
				if(0 != _rewardedAdDeputy) {
					adAdMobRewardedAdDidStartPlaying(_rewardedAdDeputy);
				}
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				ADLog.d(this, LOG_TAG, "onAdFailedToShowFullScreenContent");
				// On a show failure the ad is dropped and a short toast appears, but no native
				// method is called and no reload starts.
				mRewardedVideoAd = null;
				Toast.makeText(ADMainActivity.getMainActivity(), "onAdFailedToShowFullScreenContent",
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onAdDismissedFullScreenContent() {
				mRewardedVideoAd = null;
				ADLog.d(this, LOG_TAG, "onAdDismissedFullScreenContent");
				
				if(0 != _rewardedAdDeputy) {
					adAdMobRewardedAdDidCloseAd(_rewardedAdDeputy);
				}
				
				// Reloading here keeps an ad on the way after each dismissal.
				requestVideo(personalised);
			}
		});
	
		// The activity and listener are captured before posting, so the UI-thread runnable uses
		// these same instances.
		final Activity activityContext = ADMainActivity.getMainActivity();
		final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem rewardItem) {
				Log.d("TAG", "The user earned the reward.");
				
				if(0 != _rewardedAdDeputy) {
					adAdMobRewardedAdUserDidWatchAd(_rewardedAdDeputy);
				}
			}
		};

		ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				// mRewardedVideoAd is read when the runnable runs, not when showAd was called.
				mRewardedVideoAd.show(activityContext, rewardListener);
			}
		});
	}


	public native void adAdMobRewardedAdDidFailToReceiveAd(long deputy);

	public native void adAdMobRewardedAdDidReceiveAd(long deputy);

	public native void adAdMobRewardedAdUserDidWatchAd(long deputy);

	public native void adAdMobRewardedAdDidStartPlaying(long deputy);

	public native void adAdMobRewardedAdDidCloseAd(long deputy);

	public native void adAdMobRewardedAdDidLeaveApp(long deputy);

	/**
	 * True only while a loaded ad is held; the ad is cleared on dismissal or show failure.
	 */
	public boolean canShowAd() {
		return mRewardedVideoAd != null;
	}
}
