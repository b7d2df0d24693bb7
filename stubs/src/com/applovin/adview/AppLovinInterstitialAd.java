// A stand-in for AppLovin's interstitial (not served): no ad is ready unless setAdReady says so;
// showing one uses it up and counts it.
package com.applovin.adview;

import android.content.Context;

public class AppLovinInterstitialAd {
    private static boolean adReady;
    private static int shownCount;

    public static void setAdReady(boolean ready) {
        adReady = ready;
    }

    public static int getShownCount() {
        return shownCount;
    }

    public static boolean isAdReadyToDisplay(Context context) {
        return adReady;
    }

    public static void show(Context context) {
        if (adReady) {
            adReady = false;
            shownCount++;
        }
    }
}
