/*
 * Parses one variant of a product: its prices, stock counters, shipping charge, option values and
 * images. Only inCart changes after parsing, and only when a caller sets it. Product.isOutOfStock
 * reads inventoryTracked and inventoryQuantity.
 */
package plobalapps.android.baselib.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchasable variant of a product: its option values, prices, stock and shipping charge.
 */
public class Variant implements Serializable {

    private String id;
    private String sku;
    private float price;
    private float mrp;
    private int inventoryQuantity;
    private boolean inventoryTracked;
    private float shippingCharge;
    private ArrayList<ProductOption> options = new ArrayList<ProductOption>();
    private ArrayList<ProductImage> images = new ArrayList<ProductImage>();
    private boolean inCart;

    public Variant(JSONObject json) {
        id = json.optString("id");
        sku = json.optString("sku");
        price = (float) json.optDouble("price", 0);
        // With no mrp key, the MRP equals the price, so getDiscountPercent returns 0.
        mrp = (float) json.optDouble("mrp", price);
        inventoryTracked = json.optBoolean("inventory_tracked", false);
        // -1 is the value whenever the key is missing, even for a tracked variant.
        inventoryQuantity = json.optInt("inventory_quantity", -1);
        shippingCharge = (float) json.optDouble("shipping_charge", 0);
        JSONArray values = json.optJSONArray("options");
        for (int i = 0; values != null && i < values.length(); i++) {
            ProductOption option = new ProductOption();
            option.setName(values.optString(i));
            // Each value becomes an option whose name holds the value and whose position counts
            // from 1 in array order.
            option.setPosition(i + 1);
            options.add(option);
        }
        JSONArray imageArray = json.optJSONArray("images");
        for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
            images.add(new ProductImage(imageArray.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public float getPrice() {
        return price;
    }

    public float getMrp() {
        return mrp;
    }

    /** Whole percent off the MRP, 0 when the price is not below it. */
    public float getDiscountPercent() {
        // Example: an MRP of 200 and a price of 150 give 50 * 100 / 200 = 25. The result is
        // rounded to a whole number before it is returned as a float.
        return mrp > price ? Math.round((mrp - price) * 100 / mrp) : 0;
    }

    /** Units in stock; -1 when the store does not count them. */
    public int getInventoryQuantity() {
        return inventoryQuantity;
    }

    public boolean isInventoryTracked() {
        return inventoryTracked;
    }

    public boolean isShippingChargeEnabled() {
        // Any charge above 0 counts as enabled; a missing key gives 0.
        return shippingCharge > 0;
    }

    public float getShippingCharge() {
        return shippingCharge;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }
}
