/*
 * Parses the config JSON once into final fields. Whoever loads it stores the result in current,
 * where the rest of the app reads it. Missing strings become "" and missing flags become false, so
 * no getter returns null.
 */
package plobalapps.android.baselib.utils;

import org.json.JSONObject;

/**
 * The store's app configuration, read from the config JSON the store's server hands out.
 * {@link #current} holds the configuration of the running app (null until it is loaded).
 */
public class AppConfig {

    /**
     * A public static field with no synchronisation or setter. A reader before loading sees null,
     * and assigning a new object replaces the config for every later reader.
     */
    public static AppConfig current;

    private final String appId;
    private final String appName;
    private final String trackingLabel;
    private final String platform;
    private final boolean deepLinkEnabled;
    private final boolean myAccountWebView;
    private final boolean dependentOptions;
    private final String currency;

    public AppConfig(JSONObject config) {
        appId = config.optString("app_id");
        appName = config.optString("app_name");
        trackingLabel = config.optString("tracking_label");
        platform = config.optString("platform");
        // The JSON keys differ from the field names here: deep_link sets deepLinkEnabled and
        // my_account_webview sets myAccountWebView.
        deepLinkEnabled = config.optBoolean("deep_link", false);
        myAccountWebView = config.optBoolean("my_account_webview", false);
        dependentOptions = config.optBoolean("dependent_options", false);
        currency = config.optString("currency");
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }

    /** The store platform, e.g. "shopify" or "zepo"; "" when the config names none. */
    public String getPlatform() {
        return platform;
    }

    public boolean isDeepLinkEnabled() {
        return deepLinkEnabled;
    }

    public boolean isMyAccountWebView() {
        return myAccountWebView;
    }

    /** True when later product options are filtered by the values chosen for earlier ones. */
    public boolean hasDependentOptions() {
        return dependentOptions;
    }

    /** The currency symbol prices are shown with, e.g. "$". */
    public String getCurrency() {
        return currency;
    }
}
