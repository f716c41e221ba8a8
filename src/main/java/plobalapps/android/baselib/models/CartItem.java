/*
 * A plain mutable holder, filled through setters by the code that builds the cart. Every field
 * starts at its Java default (null, 0 or false) and holds whatever its setter last received. No
 * check ties one field to another.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

/**
 * A line of the cart: one variant of a product and its quantity.
 */
public class CartItem implements Serializable {

    private String id;
    private Product product;
    /**
     * Stored as given, next to variantId; nothing in this class looks up either value in the
     * product's variants.
     */
    private int variantPosition;
    private String variantId;
    private int quantity;
    private boolean outOfStock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getVariantPosition() {
        return variantPosition;
    }

    public void setVariantPosition(int variantPosition) {
        this.variantPosition = variantPosition;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }
}
