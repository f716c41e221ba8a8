/*
 * A mutable option model with two ways in. The JSON constructor builds a product's own option with
 * its values list. The empty constructor plus setters is what Variant uses to make one option per
 * variant value. The values list starts empty and is null only if setValues is given null.
 */
package plobalapps.android.baselib.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product option (name and the values it takes). A variant's options carry the variant's value
 * for each option under the name.
 */
public class ProductOption implements Serializable {

    private String id;
    private String name;
    private int position;
    private String productId;
    private String type;
    private ArrayList<String> values = new ArrayList<String>();

    public ProductOption() {
    }

    /**
     * productId comes from the caller, not from the JSON. position becomes 0 and type becomes null
     * when absent.
     */
    public ProductOption(JSONObject json, String productId) {
        id = json.optString("id");
        name = json.optString("name");
        position = json.optInt("position");
        type = json.optString("type", null);
        this.productId = productId;
        JSONArray array = json.optJSONArray("values");
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show here.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
