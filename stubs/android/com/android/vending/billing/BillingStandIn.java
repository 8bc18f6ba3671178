/*
 * Stand-in for the store's billing service, which can't be had here. It answers unpaid: every
 * purchase flow ends as cancelled by the user. Only a test's own call to setPaid(true) makes it
 * hand out a purchase: its buy intent carries the data that the store's purchase activity returns.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private boolean mPaid;
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private int mOrders;

    public BillingStandIn(Context context) {
        mContext = context;
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always OK in this stub, whatever the version or type; the store's service can refuse.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!mPaid) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        String token = packageName + "." + sku + "." + (++mOrders);
        mOwned.put(token, "{\"orderId\":\"standin." + mOrders + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"" + token + "\"}");
        // the store's purchase activity answers with these extras
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("RESPONSE_CODE", RESULT_OK);
        intent.putExtra("INAPP_PURCHASE_DATA", mOwned.get(token));
        intent.putExtra("INAPP_DATA_SIGNATURE", "");
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        // Type and continuation token are ignored: all owned purchases come in one page.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < mOwned.size(); i++) {
            signatures.add("");
        }
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
