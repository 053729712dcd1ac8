// A stand-in of the Facebook Audience Network SDK for local runs and tests: a banner showing a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * A load shows the text "Ad" on the main thread; a placement a test makes fail hides the view.
 */
public class AdView extends TextView {
    private static final Set<String> failingPlacements = new HashSet<>();

    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failingPlacements.contains(placementId)) {
                setVisibility(View.GONE);
            } else {
                setText("Ad");
            }
        });
    }

    public void destroy() {
        setText(null);
    }

    /** Test hook: every later load of this placement fails. */
    public static void failPlacementForTest(String placementId) {
        failingPlacements.add(placementId);
    }

    /** Test hook: all placements load again. */
    public static void resetForTest() {
        failingPlacements.clear();
    }
}
