package ru.garvetor.mysender.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store holds for this user, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the store reported no purchase of that SKU.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // A second purchase of the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
