// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (the link a dynamic link resolved
// to). The stand-in FirebaseDynamicLinks never makes one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private Uri link;

    public Uri getLink() {
        return link;
    }
}
