// Stand-in for the ads SDK's LoadAdError: the code of a failed load (2 is the network error).
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
