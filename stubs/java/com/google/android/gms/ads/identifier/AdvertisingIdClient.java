// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier): answers
// the all-zero id that Play services gives when ad personalisation is off.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    /**
     * This stub answers at once on any thread, while Play services throws IllegalStateException
     * when this is called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }
    }
}
