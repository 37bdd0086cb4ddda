// Stand-in for the ads SDK's AdListener: the events that the game listens to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdClosed() {}
}
