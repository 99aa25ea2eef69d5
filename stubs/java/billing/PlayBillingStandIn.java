package billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be reached here: every purchase
 * answers unpaid. Only test code sets {@link #paid}.
 */
public final class PlayBillingStandIn {

    static boolean paid = false;

    private PlayBillingStandIn() {
    }

    /**
     * Returns whether the subscription productId is paid for.
     */
    public static boolean purchaseSubscription(Activity activity, String productId) {
        return paid;
    }
}
