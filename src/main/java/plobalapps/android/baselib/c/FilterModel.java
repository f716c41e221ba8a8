/*
 * Holds one filter read from JSON, with a fixed name and value and a selection flag that stays
 * mutable for toggling after construction.
 */
package plobalapps.android.baselib.c;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A filter on a category's products: an option name and the value a product's variant must have.
 * Only the selected filters of a list narrow the products.
 */
public class FilterModel implements Serializable {

    private final String name;
    private final String value;
    /**
     * Starts false, so a newly parsed filter is unselected.
     */
    private boolean selected;

    public FilterModel(JSONObject json) {
        // optString yields an empty string, not null, when a key is missing.
        name = json.optString("name");
        value = json.optString("value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
