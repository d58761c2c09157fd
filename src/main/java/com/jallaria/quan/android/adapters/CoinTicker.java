/*
 * Holds one market ticker for a coin on one platform, parsed once from a JSONObject and read
 * through getters. BourseAdapter uses it to build each row.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class CoinTicker {
    private double price;
    private double priceCny;
    private double changePercent;
    private double volume24h;
    private double amount;
    private String updateTime;
    private String code;
    private String name;
    private String platform;
    private String platformName;
    private String market;
    private String logo;

    /**
     * Numeric fields become NaN when their key is missing or not a number.
     * BourseAdapter.trimDecimal throws NumberFormatException on a NaN price or priceCny. A NaN
     * amount or volume fails both thresholds there and prints as a plain NaN value. The volume key
     * is read exactly as volum_24h.
     */
    public CoinTicker(JSONObject jsonObject) {
        price = jsonObject.optDouble("current_price");
        priceCny = jsonObject.optDouble("current_price_cny");
        changePercent = jsonObject.optDouble("change_percent");
        volume24h = jsonObject.optDouble("volum_24h");
        amount = jsonObject.optDouble("amount");
        updateTime = jsonObject.optString("update_time");
        code = jsonObject.optString("code");
        name = jsonObject.optString("name");
        platform = jsonObject.optString("platform");
        platformName = jsonObject.optString("platform_name");
        market = jsonObject.optString("market");
        logo = jsonObject.optString("logo");
    }

    public double getPrice() {
        return price;
    }

    public double getPriceCny() {
        return priceCny;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getMarket() {
        return market;
    }

    public String getLogo() {
        return logo;
    }

    public double getChangePercent() {
        return changePercent;
    }

    public double getVolume24h() {
        return volume24h;
    }

    public double getAmount() {
        return amount;
    }
}
