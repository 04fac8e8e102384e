/*
 * Stand-in: the store's billing service (not rebuilt), answering as a store where nothing was
 * paid: billing is supported, there are no price details and no purchases, and every buy is
 * refused with RESPONSE_CODE 4 (item unavailable). Only a test's own call to own() makes it own
 * a product. The host hands it to the app as the answer to the kiosk's billing bind.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private final List<String[]> owned = new ArrayList<>();

    /** Tests only: the store then owns the product, bought at purchaseTime. */
    public synchronized void own(String type, String productId, String purchaseToken, long purchaseTime) {
        // The purchase data holds only productId, purchaseToken and purchaseTime, whereas the
        // store's also carries fields such as orderId, packageName and purchaseState.
        owned.add(new String[]{type, productId, "{\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken) + ",\"purchaseTime\":" + purchaseTime + "}"});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 4);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                items.add(purchase[1]);
                data.add(purchase[2]);
            }
        }
        // Unlike the store, this gives no INAPP_DATA_SIGNATURE_LIST or INAPP_CONTINUATION_TOKEN,
        // and continuationToken is ignored.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }
}
