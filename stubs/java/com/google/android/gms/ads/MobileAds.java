// Stand-in for Google Mobile Ads (not served by the registries here). initialize starts the one
// adapter this stand-in has, AdMob's, and reports it on the main thread with the time it took.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, AdapterStatus> adapters = new HashMap<>();
            adapters.put(AdMobAdapter.class.getName(), new AdapterStatus(AdapterStatus.State.READY,
                    "Started for " + context.getPackageName(), (int) (SystemClock.uptimeMillis() - start)));
            listener.onInitializationComplete(new InitializationStatus(adapters));
        });
    }
}
