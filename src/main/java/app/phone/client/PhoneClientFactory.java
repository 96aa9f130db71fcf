package app.phone.client;

import android.content.Context;

import com.google.android.gms.internal.auth_api_phone.zzu;

/**
 * Factory class for creating {@link PhoneClient} instances.
 */
public abstract class PhoneClientFactory {
    /**
     * Each call builds a new client bound to the given context; nothing is cached between calls.
     */
    public static PhoneClient newClient(Context context) {
        return new zzu(context);
    }
}
