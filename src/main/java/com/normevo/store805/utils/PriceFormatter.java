/*
 * Holds helpers that the screens share. Price text comes from Utility.formatAmount. A bare Product
 * is built from a banner's or category's id and title. The app details are a JSON object taken
 * from AppConfig.current. The class keeps no state of its own, and getInstance hands every caller
 * the one instance, created on first use.
 */
package com.normevo.store805.utils;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.Utility;

/**
 * Price text in the store's currency, the product a banner or category of type product opens, and
 * the app details handed to web pages opened in the app.
 */
public class PriceFormatter {

    private static PriceFormatter instance;

    private PriceFormatter() {
    }

    /**
     * Synchronized, so two threads calling at first use cannot create two instances.
     */
    public static synchronized PriceFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new PriceFormatter();
        }
        return instance;
    }

    /** The amount as price text, e.g. "$1,299" or "$12.50"; a non-number comes back unchanged. */
    public String format(String amount) {
        return Utility.formatAmount(amount);
    }

    /**
     * The product a banner of type product opens: its id and title only, details not loaded. A
     * banner's id is the id of what it opens, as the screens read it for categories too.
     */
    public Product getProduct(Banner banner) {
        return productOf(banner.getId(), banner.getTitle());
    }

    /** The product a category of type product opens: its id and title only, details not loaded. */
    public Product getProduct(Category category) {
        return productOf(category.getId(), category.getTitle());
    }

    /** The app id, app name, platform and currency of the loaded config (empty before it loads). */
    public JSONObject getAppDetails() {
        Map<String, Object> details = new HashMap<String, Object>();
        // AppConfig.current is set when DataService is created; until then the returned object is
        // empty.
        AppConfig config = AppConfig.current;
        if (config != null) {
            details.put("app_id", config.getAppId());
            details.put("app_name", config.getAppName());
            details.put("platform", config.getPlatform());
            details.put("currency", config.getCurrency());
        }
        return new JSONObject(details);
    }

    /**
     * The product holds only an id and a title; none of its other fields are filled.
     */
    private Product productOf(String id, String title) {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("id", id);
        json.put("title", title);
        return new Product(new JSONObject(json));
    }
}
