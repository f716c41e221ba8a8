/*
 * Each screen builds a Utility around its own Context, reads the theme colour and the signed-in
 * user through that context, and checks form input. Price text goes through the static
 * formatAmount, which reads the loaded store config, so prices need no instance. The format first
 * rounds the amount to whole cents, then picks the decimal pattern from the cents, so a value that
 * rounds to a whole number shows no fraction.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Helpers the screens share: theme colour, analytics, price text, the signed-in user and input
 * checks. The analytics server the screen and event tracking was meant for can't be had, so
 * trackScreen and trackEvent only log through android.util.Log.
 */
public class Utility {

    private static final String ANALYTICS_TAG = "Analytics";

    /**
     * Used for theme lookup and the DataManager call; a new Utility is made for every getInstance
     * call, so nothing is shared between screens.
     */
    private final Context context;

    private Utility(Context context) {
        this.context = context;
    }

    /** A helper for the given context (the theme colour is read from that context's theme). */
    public static Utility getInstance(Context context) {
        return new Utility(context);
    }

    /** The theme's colorPrimary. */
    public int getThemeColor() {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a colour given as a reference is followed to its value;
        // value.data then holds the packed ARGB int.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public void trackScreen(String screenName) {
        Log.i(ANALYTICS_TAG, "screen: " + screenName);
    }

    /**
     * The value is logged as given; nothing is sent or stored.
     */
    public void trackEvent(String category, String action, String label, long value) {
        Log.i(ANALYTICS_TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackEvent(String category, String action, String label, long value, String tag) {
        Log.i(ANALYTICS_TAG, "event: " + category + " / " + action + " / " + label + " / " + value + " [" + tag + "]");
    }

    /** The amount as price text, formatted as {@link #formatAmount(String)} does. */
    public String formatPrice(String amount) {
        return formatAmount(amount);
    }

    /**
     * The one price format of the app: the store currency symbol (AppConfig.current's, "" when no
     * config is loaded) and the amount with thousands separators, with two decimals when it has a
     * fraction and none when it is whole, e.g. "$1,299" or "$12.50". A non-number comes back
     * unchanged.
     */
    public static String formatAmount(String amount) {
        long cents;
        try {
            // Rounds to whole cents first. "12.5" becomes 1250 and "1299" becomes 129900.
            cents = Math.round(Double.parseDouble(amount) * 100);
        } catch (NumberFormatException e) {
            return amount;
        }
        // 129900 % 100 == 0 picks "#,##0", so the result is "1,299". 1250 % 100 == 50 picks
        // "#,##0.00", so the result is "12.50".
        String pattern = cents % 100 == 0 ? "#,##0" : "#,##0.00";
        // US symbols give a comma for grouping and a dot for decimals whatever the device locale
        // is.
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        String currency = AppConfig.current != null ? AppConfig.current.getCurrency() : "";
        // BigDecimal.valueOf(cents, 2) turns the cents back into an exact two-place decimal,
        // avoiding double rounding in the formatter.
        return currency + format.format(BigDecimal.valueOf(cents, 2));
    }

    /** The signed-in customer's id, or null when signed out. */
    public String getUserId() {
        // Delegates to the DataManager shared by this context, so the answer follows the latest
        // sign-in or sign-out.
        return DataManager.getInstance(context).getUserId();
    }

    public boolean isValidEmail(String email) {
        // TextUtils.isEmpty covers both null and "", so the pattern is never run on null.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A mobile number is valid when it is exactly 10 digits, optionally preceded by a country
     * code of "+" and 1 to 3 digits (e.g. "9876543210" or "+919876543210"); no spaces or dashes.
     */
    public boolean isValidMobile(String mobile) {
        // String.matches must match the whole string, so "98765 43210" or a trailing newline
        // fails.
        return mobile != null && mobile.matches("(\\+\\d{1,3})?\\d{10}");
    }
}
