/*
 * Wraps a Google Mobile Ads interstitial. loadAd requests one with the unit id from the adapter
 * callback and hands the result to the load callback of the InterstitialAdListener built in the
 * constructor. show displays the ad held in the inherited ad field, or reports an error when that
 * field is null.
 */
package ads.adapter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.h_2;

import adcore.AdAdapterCallback;
import adcore.AdLoadCallback;
import adcore.AdShowable;

public class InterstitialAdAdapter extends BaseAdAdapter<InterstitialAd> implements AdShowable {
    public InterstitialAdAdapter(
            Context context,
            QueryInfo queryInfo,
            AdAdapterCallback adapterCallback,
            d_2 errorHandler,
            h_2 interstitialListener) {
        super(context, adapterCallback, queryInfo,errorHandler);
        this.listenerWrapper = new InterstitialAdListener(interstitialListener,this);
    }

    @Override
    public void show(Activity activity) {
        // When ad is null, the error handler receives a value built from callback and no show is
        // attempted.
        if (ad != null) {
            ad.show(activity);
        } else {
            errorHandler.handleError(b_2.a(callback));
        }
    }

    @Override
    protected void loadAd(
            AdRequest adRequest, AdLoadCallback adLoadCallback) {

        InterstitialAd.load(
                context,
                callback.getAdUnitId(),
                adRequest,
                ((InterstitialAdListener) listenerWrapper).getLoadCallback());
    }
}
