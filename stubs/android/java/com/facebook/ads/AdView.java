// A stand-in of the Facebook Audience Network SDK for local runs and tests: a banner showing a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * A load shows the text "Ad" on the main thread.
 */
public class AdView extends TextView {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> setText("Ad"));
    }

    public void destroy() {
        setText(null);
    }
}
