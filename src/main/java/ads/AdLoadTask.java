/*
 * Runnable that keeps a context, ad unit id, e2.f_2 request and RewardedAdBase listener, and on
 * run passes the result of request.a() and the listener to a zzbxs built from the context and id.
 * An IllegalStateException raised there goes to zzbus.zza(context).zzf with the tag
 * "RewardedAd.load" and does not leave run().
 */
package ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbus;
import com.google.android.gms.internal.ads.zzbxs;

public final class AdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final e2.f_2 request;
    public final RewardedAdBase listener;

    public AdLoadTask(Context context, String adUnitId, e2.f_2 adRequest, RewardedAdBase rewardedAdLoadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = adRequest;
        this.listener = rewardedAdLoadCallback;
    }
    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        e2.f_2 adRequest = this.request;
        RewardedAdBase rewardedAdLoadCallback = this.listener;
        // Only IllegalStateException is caught; any other exception propagates out of run() to the
        // thread executing the task.
        try {
            new zzbxs(context, adUnitId).zza(adRequest.a(), rewardedAdLoadCallback);
        } catch (IllegalStateException e) {
            zzbus.zza(context).zzf(e, "RewardedAd.load");
        }
    }
}
