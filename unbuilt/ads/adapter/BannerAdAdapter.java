package ads.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.g_2;

import adcore.AdAdapterCallback;
import adcore.AdLoadCallback;

/**
 * Hosts one AdView inside the given container. The view is created once in the constructor and
 * reused on every load.
 */
public class BannerAdAdapter extends BaseAdAdapter<AdView> {
    private RelativeLayout container;
    private int adWidth;
    private int adHeight;
    private AdView adView;

    public BannerAdAdapter(
            Context context,
            QueryInfo queryInfo,
            RelativeLayout container,
            AdAdapterCallback adapterCallback,
            int adWidth,
            int adHeight,
            d_2 errorHandler,
            g_2 bannerListener) {
        super(context, adapterCallback, queryInfo,errorHandler);
        this.container = container;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.adView = new AdView(this.context);
        this.listenerWrapper = new AdListenerWrapper(bannerListener, this);

    }

    @Override
    protected  void loadAd(AdRequest adRequest, AdLoadCallback adLoadCallback) {
        if (container != null && adView != null) {

            if (adView.getParent() == null) {
                container.addView(adView);
            }
            // Size, unit id and listener must all be set before loadAd, because the AdView reads
            // them when the request starts. Size and unit id can be set only once, so a reload
            // keeps them.
            if (adView.getAdSize() == null) {
                adView.setAdSize(new AdSize(adWidth, adHeight));
                adView.setAdUnitId(callback.getAdUnitId());
            }
            adView.setAdListener(((AdListenerWrapper) listenerWrapper).getAdListener());
            adView.loadAd(adRequest);
        }
    }

    public void destroy() {
        // Detaches the view from the container and destroys it. Does nothing when either one is
        // null.
        if (container != null && adView != null) {

            container.removeView(adView);
            adView.destroy();
        }
    }
}
