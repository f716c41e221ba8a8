/*
 * Parses a product in one pass: first the single-value fields, then the images, options, variants
 * and validation messages arrays, each into its own model. Every list starts empty and stays empty
 * when its key is absent, so the list getters never return null. They return the live lists, so a
 * caller's changes show in the product. isOutOfStock works out stock from the parsed variants.
 */
package plobalapps.android.baselib.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product of the store, as the store's server describes it.
 */
public class Product implements Serializable {

    private String id;
    private String title;
    private String url;
    private String description;
    private String soldBy;
    private String sizeChart;
    private boolean enquiryOnly;
    private boolean detailsLoaded;
    private ArrayList<ProductImage> images = new ArrayList<ProductImage>();
    private ArrayList<ProductOption> options = new ArrayList<ProductOption>();
    private ArrayList<Variant> variants = new ArrayList<Variant>();
    private ArrayList<String> validationMessages = new ArrayList<String>();

    public Product(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        url = json.optString("url", null);
        description = json.optString("description", null);
        soldBy = json.optString("sold_by", null);
        // Any value under size_chart, even an object or an array, is kept as its JSON text.
        // Absence of the key gives null.
        sizeChart = json.has("size_chart") ? json.opt("size_chart").toString() : null;
        enquiryOnly = json.optBoolean("enquiry_only", false);
        detailsLoaded = json.optBoolean("details_loaded", false);
        JSONArray array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(new ProductImage(array.optJSONObject(i)));
        }
        array = json.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each option is given this product's id, read above, so an option can be traced back
            // to its product.
            options.add(new ProductOption(array.optJSONObject(i), id));
        }
        array = json.optJSONArray("variants");
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(new Variant(array.optJSONObject(i)));
        }
        array = json.optJSONArray("validation_messages");
        for (int i = 0; array != null && i < array.length(); i++) {
            validationMessages.add(array.optString(i));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /** True when no variant can be bought: every variant tracks its stock and has none left. */
    public boolean isOutOfStock() {
        // Returns false at the first variant that is untracked or has stock left. A tracked
        // variant without inventory_quantity holds -1 and counts as sold out. Example: one tracked
        // variant with 0 and one untracked variant gives false; two tracked variants with 0 each
        // give true.
        for (Variant variant : variants) {
            if (!variant.isInventoryTracked() || variant.getInventoryQuantity() > 0) {
                return false;
            }
        }
        // With no variants the loop never runs, and the product is not out of stock.
        return !variants.isEmpty();
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public ArrayList<Variant> getVariants() {
        return variants;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public ArrayList<String> getValidationMessages() {
        return validationMessages;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public String getSizeChart() {
        return sizeChart;
    }

    public String getSoldBy() {
        return soldBy;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnquiryOnly() {
        return enquiryOnly;
    }
}
