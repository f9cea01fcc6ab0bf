// Stand-in for Google Play's billing service, which is not rebuilt here: the start command and the
// tests bind it through Robolectric for the Play Store's billing intent. One-time purchases are
// supported, no payment is ever taken, so every purchase is answered unpaid; only a test's own call
// to setPaid makes it answer that an item is owned.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;
    private final HashMap<String, String> owned = new HashMap<String, String>();

    /** For a test's own call only: the item is paid, and owned until it is consumed. */
    public void setPaid(String packageName, String sku) {
        owned.put(sku, "{\"orderId\":\"order-" + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}");
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        // No BUY_INTENT is ever given, unlike Play, which gives one for an unowned item.
        return response(owned.containsKey(sku) ? ALREADY_OWNED : USER_CANCELED);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        HashMap<String, String> items = "inapp".equals(type) ? owned : new HashMap<String, String>();
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items.keySet()));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(items.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            // Signatures are empty, unlike Play, which signs each purchase.
            signatures.add("");
        }
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken.replaceFirst("^token-", "")) != null ? OK : NOT_OWNED;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(BILLING_UNAVAILABLE);
    }

    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> skus, String sku, String type, String payload) {
        return response(BILLING_UNAVAILABLE);
    }

    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) {
        return response(BILLING_UNAVAILABLE);
    }

    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extra) {
        return response(BILLING_UNAVAILABLE);
    }

    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extra) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
