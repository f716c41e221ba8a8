/*
 * Parses a category and, recursively, every category nested under "children", so one constructor
 * call builds the whole subtree. After parsing, only the url can be changed.
 */
package plobalapps.android.baselib.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category (or collection) of the store's category tree.
 */
public class Category implements Serializable {

    private String id;
    private String type;
    private String title;
    private String url;
    private String parentId;
    private String sortOrder;
    private ArrayList<Category> children = new ArrayList<Category>();

    public Category(JSONObject json) {
        id = json.optString("id");
        // type, url, parentId and sortOrder fall back to null when absent, while id and title
        // become "".
        type = json.optString("type", null);
        title = json.optString("title");
        url = json.optString("url", null);
        parentId = json.optString("parent_id", null);
        sortOrder = json.optString("sort_order", null);
        JSONArray array = json.optJSONArray("children");
        // The null check in the loop condition leaves children empty, never null, when the key is
        // missing or does not hold an array.
        for (int i = 0; array != null && i < array.length(); i++) {
            children.add(new Category(array.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParentId() {
        return parentId;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
