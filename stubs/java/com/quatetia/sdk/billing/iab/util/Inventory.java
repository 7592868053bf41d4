/*
 * Stand-in for the Google Play billing helper's Inventory (the Play store cannot be reached from
 * these machines): the purchases the store says are owned and not yet consumed.
 */
package com.quatetia.sdk.billing.iab.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
