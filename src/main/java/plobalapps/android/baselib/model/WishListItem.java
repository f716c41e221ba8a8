/*
 * Wraps one product for the favourites list. DataManager makes one per added product and matches
 * these items by the product's id.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

import plobalapps.android.baselib.models.Product;

/**
 * A product in the customer's favourites.
 */
public class WishListItem implements Serializable {

    private final Product product;

    public WishListItem(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }
}
