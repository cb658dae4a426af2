/*
 * Stand-in for the purchase-check SDK (iap.IapManager): no server checks purchases here, so every
 * verifyPurchase is answered not verified (Listener.onFailure) on the main looper, unless a test
 * itself has marked that order id verified with markVerified.
 */
package iap;

import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public final class IapManager {
    public interface Listener {
        void onFailure(int code, IapResult result);

        void onSuccess(IapResult result);
    }

    /** The onFailure code for a purchase that is not verified. */
    public static final int NOT_VERIFIED = 1;

    private static final IapManager instance = new IapManager();
    private final Set<String> verifiedOrders = new HashSet<>();
    private Handler handler;
    private Listener listener;

    public static IapManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** For tests only: answers the purchase with this order id verified from now on. */
    public synchronized void markVerified(String orderId) {
        verifiedOrders.add(orderId);
    }

    public synchronized void verifyPurchase(String type, String sku, String price, long priceAmountMicros,
                                            String currency, String orderId, String purchaseToken,
                                            long purchaseTime, String payload) {
        final Listener target = listener;
        final boolean verified = verifiedOrders.contains(orderId);
        final IapResult result = new IapResult(orderId);
        handler.post(() -> {
            if (target == null) return;
            if (verified) target.onSuccess(result);
            else target.onFailure(NOT_VERIFIED, result);
        });
    }
}
