// Stand-in for Google Mobile Ads' InitializationStatus (the state of the ad adapters after
// MobileAds.initialize).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
