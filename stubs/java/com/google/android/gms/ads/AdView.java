// Stand-in for Google Mobile Ads' banner view (not served by the registries here). It measures to
// its ad size, shows as a plain solid box in place of an ad, reports a click to its listener, and
// loads as AdRequest.load answers. pause, resume and destroy are logged under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        request.load(adUnitId,
                () -> {
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                },
                error -> {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                });
    }

    public void pause() {
        Log.i("Ads", "AdView pause");
    }

    public void resume() {
        Log.i("Ads", "AdView resume");
    }

    public void destroy() {
        Log.i("Ads", "AdView destroy");
    }

    @Override
    public boolean performClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF2E7D32);
    }
}
