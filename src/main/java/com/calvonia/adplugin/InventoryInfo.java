/*
 * A plain record of public fields with no logic; sku_priceIncents carries the price as a whole
 * number beside the formatted text.
 */
package com.calvonia.adplugin;

/**
 * What the store told of one SKU: its formatted price, currency code and price in cents.
 */
public class InventoryInfo {
    public String sku_name;
    public String sku_price;
    public String sku_currencycode;
    public long sku_priceIncents;
}
