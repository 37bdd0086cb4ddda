// Stand-in for the ads SDK's AdRequest (the ad service is not rebuilt here): a request is answered
// by the device's network state, as the SDK's network error would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    // Tells the listener on the main thread: loaded when the device reports an active network,
    // else failed with code 2, the network error. Returns whether it loads.
    boolean answer(Context context, final AdListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        final boolean loaded = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(new LoadAdError(2));
                }
            }
        });
        return loaded;
    }
}
