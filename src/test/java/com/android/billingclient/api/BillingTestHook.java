package com.android.billingclient.api;

/**
 * Test-only switch for the billing stand-in (stubs/com/android/billingclient/api/BillingClient): with paid on, the
 * purchase sheet offers "Buy", which completes the purchase and keeps it in the account for later queries. It lies
 * among the tests alone, so main code can't make billing paid. Tests that use it call setPaid(false) when done.
 */
public final class BillingTestHook {
    private BillingTestHook() {
    }

    /**
     * Turns payment on or off; off also empties the account's purchases.
     */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
        if (!paid)
            BillingClient.owned.clear();
    }
}
