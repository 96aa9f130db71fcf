// Stand-in for Google Mobile Ads' AdListener (ad events; the stand-in AdView raises none).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }
}
