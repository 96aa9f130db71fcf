/*
 * Runnable that keeps a context, ad unit id and RewardedAdBase listener from its constructor.
 * run() builds a zzbxs from the context and id. Any IllegalStateException raised is passed to
 * zzbus.zza(context).zzf under the tag "RewardedAd.loadAdManager" and does not leave run().
 */
package ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbus;
import com.google.android.gms.internal.ads.zzbxs;

public final class AdManagerInitTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final RewardedAdBase listener;

    public AdManagerInitTask(Context context, String adUnitId, f2.a_2 adManagerAdRequest, RewardedAdBase rewardedAdLoadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = rewardedAdLoadCallback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        try {
            new zzbxs(context, adUnitId);
            throw null;
        } catch (IllegalStateException e) {
            zzbus.zza(context).zzf(e, "RewardedAd.loadAdManager");
        }
    }
}
