// Stand-in for Google Mobile Ads' AdMob adapter, which the registries here do not serve: only the
// class that ad requests key their network extras by.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
