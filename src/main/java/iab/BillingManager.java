package iab;

import android.app.Activity;

/**
 * The "IN_APP_BILLING" plugin that Game registers with the store's public key; no code calls into
 * it.
 */
public class BillingManager {
    private final Activity mActivity;
    private final String mPublicKey;

    public BillingManager(Activity activity, String publicKey) {
        mActivity = activity;
        mPublicKey = publicKey;
    }
}
