// A stand-in of the Facebook Audience Network SDK for local runs and tests: only the members the app calls.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
