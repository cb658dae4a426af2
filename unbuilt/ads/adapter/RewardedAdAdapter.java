/*
 * Wraps a Google Mobile Ads rewarded ad. loadAd requests one with the unit id from the adapter
 * callback and routes the outcome to the load callback of the RewardedAdListener built in the
 * constructor. show displays the held ad with that listener's reward listener, or reports an error
 * when no ad is held.
 */
package ads.adapter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.i_2;

import adcore.AdAdapterCallback;
import adcore.AdLoadCallback;
import adcore.AdShowable;

public class RewardedAdAdapter extends BaseAdAdapter<RewardedAd> implements AdShowable {
    public RewardedAdAdapter(
            Context context,
            QueryInfo queryInfo,
            AdAdapterCallback adapterCallback,
            d_2 errorHandler,
            i_2 rewardedListener) {
        super(context, adapterCallback, queryInfo,errorHandler);
        this.listenerWrapper = new RewardedAdListener(rewardedListener, this);
    }

    @Override
    public void show(Activity activity) {
        if (ad != null) {
            // The reward listener is passed at show time, so reward events go to the same
            // RewardedAdListener that handled the load.
            ad.show(activity, ((RewardedAdListener) listenerWrapper).getRewardListener());
        } else {
            errorHandler.handleError(b_2.a(callback));
        }
    }

    @Override
    protected void loadAd(
            AdRequest adRequest, AdLoadCallback adLoadCallback) {
        RewardedAd.load(
                context,
                callback.getAdUnitId(),
                adRequest,
                ((RewardedAdListener) listenerWrapper).getLoadCallback());
    }
}
