/*
 * Builds the client object for a Google Play services API: buildClient casts its options to the
 * expected type, then creates a zzv from the context, looper, client settings and both callbacks.
 */
package app.phone.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.f_2;
import com.google.android.gms.common.api.internal.n_2;
import com.google.android.gms.common.internal.d_2;
import com.google.android.gms.internal.auth_api_phone.zzv;

final class PhoneClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 buildClient(Context context, Looper looper, d_2 settings, Object options,
            f_2 callbacks, n_2 failedListener) {
        // the options are only checked for their type, the client does not use them
        com.google.android.gms.common.api.a_2.d_2.a_3 apiOptions = (com.google.android.gms.common.api.a_2.d_2.a_3) options;
        // Each call creates a new client, and the callbacks and failure listener are handed to it
        // unchanged.
        return new zzv(context, looper, settings, callbacks, failedListener);
    }
}
