/*
 * Holds one coin's listing data, read once from a JSONObject in the constructor and exposed
 * through getters only. CoinRankAdapter reads these values to fill its rows and to build the
 * extras it sends when a row is clicked.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class Coin {
    private double priceCny;
    private double priceUsd;
    private String updateTime;
    private int rank;
    private String code;
    private String name;
    private String fullName;
    private String logo;
    private String market;
    private String platform;
    private String platformName;
    private double changePercent;
    private double marketValue;
    private double volume;
    private long supply;

    public Coin(JSONObject jsonObject) {
        // Each price prefers the current_ key and falls back to the other key. has() is true even
        // for a JSON null, and optDouble gives NaN when the chosen key is missing or not a number.
        if (jsonObject.has("current_price")) {
            priceCny = jsonObject.optDouble("current_price");
        } else {
            priceCny = jsonObject.optDouble("price_cny");
        }

        if (jsonObject.has("current_price_usd")) {
            priceUsd = jsonObject.optDouble("current_price_usd");
        } else {
            priceUsd = jsonObject.optDouble("price_usd");
        }

        // optInt gives 0 when rank is missing or not a number, and CoinRankAdapter hides the rank
        // view for 0.
        rank = jsonObject.optInt("rank");
        updateTime = jsonObject.optString("update_time");

        code = jsonObject.optString("code");
        name = jsonObject.optString("name");
        fullName = jsonObject.optString("fullname");
        logo = jsonObject.optString("logo");
        market = jsonObject.optString("market");
        platform = jsonObject.optString("platform");
        platformName = jsonObject.optString("platform_name");

        // Same fallback pattern as the prices: change_percent is read first, then change.
        if (jsonObject.has("change_percent")) {
            changePercent = jsonObject.optDouble("change_percent");
        } else {
            changePercent = jsonObject.optDouble("change");
        }

        marketValue = jsonObject.optDouble("market_value");
        volume = jsonObject.optDouble("vol");

        // optLong gives 0 when supply is missing or not a number.
        supply = jsonObject.optLong("supply");
    }

    public double getPriceCny() {
        return priceCny;
    }

    public double getPriceUsd() {
        return priceUsd;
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

    public String getFullName() {
        return fullName;
    }

    public String getLogo() {
        return logo;
    }

    public String getMarket() {
        return market;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformName() {
        return platformName;
    }

    public double getChangePercent() {
        return changePercent;
    }

    public double getMarketValue() {
        return marketValue;
    }

    public double getVolume() {
        return volume;
    }

    public long getSupply() {
        return supply;
    }

    public int getRank() {
        return rank;
    }
}
