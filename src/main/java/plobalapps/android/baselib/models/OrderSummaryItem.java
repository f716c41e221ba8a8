/*
 * An immutable line of an order summary. value carries the amount and isAddition carries the
 * direction, telling whether the amount is added to the total or taken from it.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

/**
 * One line of the order summary: a name and an amount that adds to or takes from the total.
 */
public class OrderSummaryItem implements Serializable {

    private final String name;
    private final float value;
    private final boolean addition;

    public OrderSummaryItem(String name, float value, boolean addition) {
        this.name = name;
        this.value = value;
        this.addition = addition;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }

    public boolean isAddition() {
        return addition;
    }
}
