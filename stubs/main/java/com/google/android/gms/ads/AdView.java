// Stand-in for the ads SDK's banner AdView: it reads its ad unit id from the layout, draws a plain
// banner placeholder and answers loads by the device's network state (AdRequest).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The SDK's AdView is a ViewGroup; this is a plain TextView.
 */
public class AdView extends TextView {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            if ("adUnitId".equals(attrs.getAttributeName(i))) {
                int rid = attrs.getAttributeResourceValue(i, 0);
                adUnitId = rid != 0 ? context.getString(rid) : attrs.getAttributeValue(i);
            }
        }
        setBackgroundColor(0xff2a3f5f);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);
        setText("Ad banner");
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        request.answer(getContext(), listener);
    }
}
