/*
 * Reads one sort choice from a JSON object into four final strings and keeps them unchanged for
 * the life of the object, with a getter for each.
 */
package plobalapps.android.baselib.c;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A way to sort a category's products: its label, its value and the field and direction it sorts by.
 */
public class SortTypeModel implements Serializable {

    private final String name;
    private final String value;
    private final String orderBy;
    private final String orderDirection;

    /**
     * A missing key leaves its field as the empty string, because optString without a fallback
     * returns "", so no getter here returns null.
     */
    public SortTypeModel(JSONObject json) {
        name = json.optString("name");
        value = json.optString("value");
        orderBy = json.optString("order_by");
        orderDirection = json.optString("order_direction");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getOrderDirection() {
        return orderDirection;
    }
}
