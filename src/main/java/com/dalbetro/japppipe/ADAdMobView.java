/*
 * Hosts an AdMob banner inside the app's own view tree and passes its load results to native code
 * as ADAdView events. The constructor posts all view work to the main looper. There it attaches
 * itself to the root view, wraps a new AdView, picks the ad size from the size code, registers the
 * listener, reports adViewDidSetUp and starts the first non-personalised request. pause, resume,
 * destroy and refreshAd do nothing until that AdView exists. Static helpers send SDK start-up and
 * privacy-option queries through ADUserMessagingPlatformManager and store a GDPR consent flag in
 * Unity Ads metadata.
 */
package com.dalbetro.japppipe;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.unity3d.ads.metadata.MetaData;

public class ADAdMobView extends ADAdView {
	/**
	 * The body runs later on the main looper, so _adMobNativeView is still null right after
	 * construction. Any pause, resume, destroy or refreshAd called before that post runs does
	 * nothing.
	 */
	public ADAdMobView(String publisherID, int size, long deputy) {
		ADLog.i(this, "asapppipe", "ADDD ADAdMobView.java constructing\n");
		setAdViewDeputy(deputy);

		final ADAdView adViewToSet = this;

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(
			new Runnable() { public void run() {
				_mainActivity.getADRootView().addSubview(adViewToSet);
				_adMobNativeView = new AdView(ADMainActivity.getMainActivity());
				_adMobADView = new ADView(_adMobNativeView);

				_adMobNativeView.setAdUnitId(publisherID);
				// Size codes: 0 is BANNER, 1 is FULL_BANNER, 2 is LEADERBOARD, and any other value
				// gets an adaptive size from getAdAutoSize; in every case width and height wrap
				// content.
				if (0 == size) {
					_adMobNativeView.setAdSize(AdSize.BANNER);
					_adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
				} else if (2 == size) {
					_adMobNativeView.setAdSize(AdSize.LEADERBOARD);
					_adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
				} else if (1 == size) {
					_adMobNativeView.setAdSize(AdSize.FULL_BANNER);
					_adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
				} else {
					_adMobNativeView.setAdSize(getAdAutoSize());
					_adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
				}
				_adMobADView._layoutParams.height = LayoutParams.WRAP_CONTENT;
				
				_adMobNativeView.setLayoutParams(_adMobADView._layoutParams);
				_adMobNativeView.setBackgroundColor(Color.TRANSPARENT);
				// The listener forwards load results to the ADAdView callbacks.
				_adMobNativeView.setAdListener(new ADAdListener());

				addSubview(_adMobADView);
				_mainActivity.setAdView(adViewToSet);

				ADLog.i(this, "asapppipe", "ADDD ADAdMobView constructor on UI thread calling adViewDidSetUp");
				adViewDidSetUp(adType.ANDROID_AD_ADMOB.ordinal());			
				ADLog.i(this, "asapppipe", "ADDD ADAdMobView constructor on UI thread calling refreshAd");
				// The first request is always non-personalised.
				refreshAd(false);
			} }
		);
	}


	private class ADAdListener extends AdListener {
		@Override
		public void onAdLoaded() { 
			ADLog.i(this, "asapppipe", "ADDD onReceiveAd");

			// Raising the AdView after each load keeps it above sibling views.
			_adMobNativeView.bringToFront();
			adViewDidReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
		}
		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			ADLog.i(this, "asapppipe", "ADDD onFailedToReceiveAd with error " + error.toString());
			adViewDidFailToReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
		}
		@Override
		public void onAdImpression() {
		}
		@Override
		public void onAdOpened() {
			ADLog.i(this, "asapppipe", "ADDD onAdOpened");
		}
		@Override
		public void onAdClicked() {
			// A click only sets the activity's _bannerPressed flag; nothing is sent to native
			// code.
			ADMainActivity.getMainActivity()._bannerPressed = true;
		}
		@Override
		public void onAdClosed() {
			ADLog.i(this, "asapppipe", "ADDD onAdClosed");
		}
	}

	/**
	 * Converts the screen width from pixels to density-independent units, as the adaptive size
	 * call expects. For example, 1080 px at density 2.625 gives 411 dp, and the SDK then picks a
	 * height for that width in the current orientation.
	 */
	public AdSize getAdAutoSize() {	
		Display display = ADMainActivity.getMainActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		float density  = outMetrics.density;
		int adWidth = (int) (outMetrics.widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ADMainActivity.getMainActivity(), adWidth);
	}
	public void pause() {
		if (null != _adMobNativeView) {
			ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					_adMobNativeView.pause();
				}
			});
		}
	}
	
	public void resume() {
		if (null != _adMobNativeView) {
			ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					_adMobNativeView.resume();
					// After restarting the AdView, resume also raises this whole view to the
					// front.
					bringToFront();
				}				
			});
		}
	}
	
	public void destroy() {
		if (null != _adMobNativeView) {
			ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					_adMobNativeView.destroy();
				}				
			});
		}
	}

	public void refreshAd(final boolean personalisedFinal) {
		if (_adMobNativeView != null) {
			ADLog.i(this, "asapppipe", "actually refreshing ad");
			ADUserMessagingPlatformManager.runWhenCanRequestAds( ADMainActivity.getMainActivity(), new Runnable( ) {
				public void run() {
					AdRequest.Builder builder = new AdRequest.Builder();
					if (!personalisedFinal) {
						Bundle extras = new Bundle();
						extras.putString("npa", "1");
						builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
					}
					AdRequest adRequest = builder.build();		
					
					// A load that throws is reported as a failure, in the same way as
					// onAdFailedToLoad.
					try {
						_adMobNativeView.loadAd(adRequest);
					} catch (Exception exception) {
						adViewDidFailToReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
					}
				}
			});
		}
	}
	
	public void removeFromSuperview() {		
		if (_adMobNativeView != null) {
			_mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Detaching the listener first stops late load callbacks from reaching this
					// view once the AdView is destroyed.
					_adMobNativeView.setAdListener(null);
					_adMobNativeView.destroy();
				}
			});
		}
		// This runs at once, while the AdView teardown is still queued on the UI thread.
		super.removeFromSuperview();
	}


	public void setFrame(int x, int y, int width, int height) {
		//nothing really to do here other than to call this version of the function;
		//rest taken care of by main setFrame
		super.setFrame(x, y, width, height);
	}
	
	/**
	 * Consent is gathered before the SDK starts; the deputy is handed to
	 * ADUserMessagingPlatformManager for the completion report.
	 */
	public static void initAdMobSDK(String gameIdentifier, long initListenerDeputy) {
		ADUserMessagingPlatformManager.gatherConsentAndInitializeAds( ADMainActivity.getMainActivity(), initListenerDeputy);
	}


	public static boolean isPrivacyOptionsRequired() {
		return ADUserMessagingPlatformManager.isPrivacyOptionsRequired(ADMainActivity.getMainActivity());
	}

	public static boolean showPrivacyOptionsForm() {
		return ADUserMessagingPlatformManager.showPrivacyOptionsForm(ADMainActivity.getMainActivity());
	}

	/**
	 * Writes the flag under the gdpr.consent key of Unity Ads metadata; commit stores it.
	 */
	public static void updatePersonalisedAdsConsent(boolean personalised) {
		MetaData gdprMetaData = new MetaData(ADMainActivity.getMainActivity());
		gdprMetaData.set("gdpr.consent", personalised);
		gdprMetaData.commit();
	}

	/**
	 * _adMobADView wraps _adMobNativeView and carries its layout params; both are assigned only in
	 * the constructor's posted runnable.
	 */
	private ADView _adMobADView;
	private AdView _adMobNativeView;
	
	public final static long FailedRequestTime = 30000L; //30 seconds
	public final static long SuccessRequestTime = 90000L; //90 seconds
	
	public static native void didInitSDK(long initListenerDeputy);

	public void refreshConsentMetaData(boolean refreshAd) {}
	private static final String testUnitID = "ca-app-pub-3940256099942544/6300978111";
}
