/*
 * Resolves which of a product's variants a screen should show, from a string that may hold a
 * variant id or a list position. One shared instance serves every caller, and it keeps no state
 * between calls, so the two lookups can run in any order. Both methods walk product.getVariants()
 * in list order and match ids with equals.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.Variant;

/**
 * Finds a product's variants by id or position.
 */
public class ProductHelper {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ProductHelper instance;

    private ProductHelper() {
    }

    /**
     * synchronized, so two threads calling at once still get one instance. The context argument is
     * not used.
     */
    public static synchronized ProductHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ProductHelper();
        }
        return instance;
    }

    /**
     * The variant whose id is selectedVariantId; else, when selectedVariantId is a position within
     * the variant list (the product page starts with a position, e.g. "0" or "-1"), the variant
     * at that position; else the first variant, or null when the product has none.
     */
    public Variant getVariant(Product product, String selectedVariantId) {
        ArrayList<Variant> variants = product.getVariants();
        for (Variant variant : variants) {
            // Ids are matched first, so an id made only of digits never falls through to the
            // position lookup.
            if (variant.getId().equals(selectedVariantId)) {
                return variant;
            }
        }
        try {
            // A null or non-numeric id makes parseInt throw NumberFormatException, which lands in
            // the catch below.
            int index = Integer.parseInt(selectedVariantId);
            // Example with three variants: "2" returns the third one, while "-1" or "3" fail this
            // check and fall to the first variant.
            if (index >= 0 && index < variants.size()) {
                return variants.get(index);
            }
        } catch (NumberFormatException e) {
            // Not a position: fall back to the first variant.
        }
        return variants.isEmpty() ? null : variants.get(0);
    }

    /** The position of the variant with the given id, or -1. */
    public int getVariantIndex(Product product, String variantId) {
        ArrayList<Variant> variants = product.getVariants();
        // The first match wins, so with duplicate ids the lower position is returned.
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).getId().equals(variantId)) {
                return i;
            }
        }
        return -1;
    }
}
