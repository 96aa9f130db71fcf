// Stand-in for Google Play Billing's Purchase: an owned, acknowledged purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** 1 = purchased */
    public int getPurchaseState() {
        // This stub always answers 1, while Play Billing also reports 2 for a pending purchase and
        // 0 when the state is unspecified.
        return 1;
    }

    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public boolean isAcknowledged() {
        return true;
    }
}
