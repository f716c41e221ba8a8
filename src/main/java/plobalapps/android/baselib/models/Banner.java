/*
 * Built from one JSON object, with the optional image and category objects parsed into their own
 * models. The getters return the fields as parsed.
 */
package plobalapps.android.baselib.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A slider or banner picture and what a tap on it opens: a category, a product or a web page.
 */
public class Banner implements Serializable {

    private String id;
    private String type;
    private String title;
    private String link;
    private ProductImage image;
    private Category categoryModel;

    public Banner(JSONObject json) {
        id = json.optString("id");
        // type and link fall back to null, unlike id and title, which become "" when absent.
        type = json.optString("type", null);
        title = json.optString("title");
        link = json.optString("link", null);
        // image and categoryModel stay null unless the JSON holds an object under that key. The
        // category is parsed together with its whole child tree.
        if (json.optJSONObject("image") != null) {
            image = new ProductImage(json.optJSONObject("image"));
        }
        if (json.optJSONObject("category") != null) {
            categoryModel = new Category(json.optJSONObject("category"));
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

    public String getLink() {
        return link;
    }

    public ProductImage getImage() {
        return image;
    }

    public Category getCategoryModel() {
        return categoryModel;
    }
}
