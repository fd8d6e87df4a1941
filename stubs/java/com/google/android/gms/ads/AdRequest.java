// Stand-in for Google Mobile Ads (not served by the registries here). A request keeps the extras
// bundle given per adapter class. Loading one logs the extras it sends under the tag "Ads" and
// answers on the main thread: loaded for an ad unit id that isn't empty, failed for an empty one.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AdRequest {
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Map<String, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public void load(String adUnitId, Runnable onLoaded, Consumer<LoadAdError> onFailed) {
        Log.i("Ads", "load " + adUnitId + " extras " + networkExtras);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && !adUnitId.isEmpty()) {
                onLoaded.run();
            } else {
                onFailed.accept(new LoadAdError(1, "Invalid request: no ad unit id", "com.google.android.gms.ads"));
            }
        });
    }

    public static class Builder {
        private final Map<String, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
