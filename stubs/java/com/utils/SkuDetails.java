// Stand-in for the store billing helper's product details (com.utils.SkuDetails): what the store lists for a SKU.
package com.utils;

public class SkuDetails {
    private final String type;
    private final String price;
    private final String currencyCode;
    private final long priceMicros;

    SkuDetails(String type, String price, String currencyCode, long priceMicros) {
        this.type = type;
        this.price = price;
        this.currencyCode = currencyCode;
        this.priceMicros = priceMicros;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    // thousandths of the currency unit (IapManager divides by 1000 for the price)
    public long getPriceInCents() {
        return priceMicros / 1000;
    }
}
