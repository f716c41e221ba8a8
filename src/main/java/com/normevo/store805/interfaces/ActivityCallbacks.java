package com.normevo.store805.interfaces;

/**
 * Implemented by the activities that host the app's fragments.
 */
public interface ActivityCallbacks {

    /** The customer signed in or out. */
    void onLoginStateChanged();

    /** The cart changed: redraw the cart count. */
    void updateCartCount();

    /** A fragment asks its host to do something, e.g. switch to the favourites tab. */
    void onAction(String feature, String action);
}
