// Stand-in for the ads SDK's InitializationStatus: the game reads none of it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
