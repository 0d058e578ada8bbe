/* Part of the in-app billing helper stand-in (see IabHelper). */
package com.lantetor.navexplorer.purchasing;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String token;
    private final String developerPayload;

    Purchase(String sku, int purchaseState, String token, String developerPayload) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
