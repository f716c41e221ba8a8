/*
 * Holds an image URL and its position. From JSON, url is null and position is 0 when absent; the
 * no-argument constructor and setUrl build an image without JSON.
 */
package plobalapps.android.baselib.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An image of a product, a variant or a banner.
 */
public class ProductImage implements Serializable {

    private String url;
    private int position;

    public ProductImage() {
    }

    public ProductImage(JSONObject json) {
        url = json.optString("url", null);
        position = json.optInt("position", 0);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }
}
