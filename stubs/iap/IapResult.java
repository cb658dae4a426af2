/*
 * Stand-in for the purchase-check SDK's result (iap.IapResult): the order the answer is about.
 */
package iap;

public class IapResult {
    public final String orderId;

    IapResult(String orderId) {
        this.orderId = orderId;
    }
}
