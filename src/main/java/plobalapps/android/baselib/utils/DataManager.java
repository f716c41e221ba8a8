/*
 * Holds plain fields with getters and setters; no method here saves or loads anything. getInstance
 * picks the store for the caller's application context. The static getSliders, getLastAddress and
 * setLastAddress go to the store made most recently, not to one looked up by context. The setters
 * for banners, sliders, cart and favourites turn null into an empty list.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.models.Address;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;

/**
 * The app's one local store, kept in memory: categories and their paging flags, home sliders and
 * banners, the cart, the favourites (wishlist) and the signed-in customer. The data service fills
 * it before it replies; the screens read it directly.
 * A new store is made for each application context, so every app run starts clean; a late call
 * from an earlier run's context gets that run's store and leaves the current one in place.
 */
public class DataManager {

    /**
     * The store made last. The static members read it, and it stays null until the first
     * getInstance call.
     */
    private static DataManager instance;
    /**
     * Weak keys: an entry goes away once its application context is no longer referenced
     * elsewhere, and its store goes with it.
     */
    private static final Map<Context, DataManager> stores = new WeakHashMap<Context, DataManager>();

    private final ArrayList<Category> categories = new ArrayList<Category>();
    private boolean paginationEnabled;
    private boolean categoriesLoaded;
    private boolean collectionsLoaded;

    private ArrayList<Banner> banners = new ArrayList<Banner>();
    private ArrayList<Banner> sliders = new ArrayList<Banner>();

    private ArrayList<CartItem> cartItems = new ArrayList<CartItem>();
    private ArrayList<CartItem> validateList;
    private Address lastAddress;

    private ArrayList<WishListItem> favourites = new ArrayList<WishListItem>();
    private boolean wishListUpdated;

    private String userId;

    private DataManager() {
    }

    /**
     * Synchronised on the class, like the static accessors, so two threads can't both make a store
     * for one context. The instance methods are not synchronised.
     */
    public static synchronized DataManager getInstance(Context ctx) {
        // Keying by the application context means every Activity or Service of one run shares a
        // store.
        Context appContext = ctx.getApplicationContext();
        DataManager store = stores.get(appContext);
        if (store == null) {
            store = new DataManager();
            stores.put(appContext, store);
            // Only a newly made store becomes instance; fetching an existing store leaves instance
            // as it is.
            instance = store;
        }
        return store;
    }

    // Categories: always the same list object, later pages are appended to it.

    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Pages are appended in arrival order with no check for duplicates, and getCategories hands
     * out this same list.
     */
    public void addCategories(List<Category> page) {
        categories.addAll(page);
    }

    public boolean isPaginationEnabled() {
        return paginationEnabled;
    }

    public void setPaginationEnabled(boolean paginationEnabled) {
        this.paginationEnabled = paginationEnabled;
    }

    public boolean areCategoriesLoaded() {
        return categoriesLoaded;
    }

    public void setCategoriesLoaded(boolean categoriesLoaded) {
        this.categoriesLoaded = categoriesLoaded;
    }

    public boolean areCollectionsLoaded() {
        return collectionsLoaded;
    }

    public void setCollectionsLoaded(boolean collectionsLoaded) {
        this.collectionsLoaded = collectionsLoaded;
    }

    // Home banners and sliders: never null.

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners != null ? banners : new ArrayList<Banner>();
    }

    /** The current store's sliders; an empty list when no store has been made yet. */
    public static synchronized ArrayList<Banner> getSliders() {
        // Before any store exists, each call returns a fresh empty list, so items added to it are
        // lost.
        return instance != null ? instance.sliders : new ArrayList<Banner>();
    }

    public void setSliders(ArrayList<Banner> sliders) {
        this.sliders = sliders != null ? sliders : new ArrayList<Banner>();
    }

    // Cart.

    public ArrayList<CartItem> getCartItems() {
        return cartItems;
    }

    public void setCartItems(ArrayList<CartItem> cartItems) {
        this.cartItems = cartItems != null ? cartItems : new ArrayList<CartItem>();
    }

    /** The cart items found unavailable by the last validation, or null. */
    public ArrayList<CartItem> getValidateList() {
        return validateList;
    }

    public void setValidateList(ArrayList<CartItem> validateList) {
        this.validateList = validateList;
    }

    /** The address last chosen for an order, kept on the current store; null when none. */
    public static synchronized Address getLastAddress() {
        return instance != null ? instance.lastAddress : null;
    }

    public static synchronized void setLastAddress(Address address) {
        // Without a store, the address is dropped.
        if (instance != null) {
            instance.lastAddress = address;
        }
    }

    // Favourites (wishlist), keyed by product id.

    /** Index of the product in the favourites, or -1 when it is absent or product is null. */
    public int getWishlistIndex(Product product) {
        if (product == null) {
            return -1;
        }
        for (int i = 0; i < favourites.size(); i++) {
            // Matches by id only, so two Product objects with the same id count as one favourite.
            // The scan is linear in the size of the list.
            if (product.getId().equals(favourites.get(i).getProduct().getId())) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<WishListItem> getFavourites() {
        return favourites;
    }

    public void setFavourites(ArrayList<WishListItem> favourites) {
        this.favourites = favourites != null ? favourites : new ArrayList<WishListItem>();
    }

    /**
     * Adds the product to the favourites when absent, removes it when present, and marks the
     * wishlist as updated. Returns true if the product is now a favourite.
     */
    public boolean toggleWishlist(Product product) {
        int index = getWishlistIndex(product);
        // The flag is set on both add and remove, and only setWishListUpdated(false) clears it.
        // Example: with favourites A and B, toggling B removes index 1 and returns false, and
        // toggling C appends C and returns true.
        wishListUpdated = true;
        if (index != -1) {
            favourites.remove(index);
            return false;
        }
        favourites.add(new WishListItem(product));
        return true;
    }

    public boolean isWishListUpdated() {
        return wishListUpdated;
    }

    public void setWishListUpdated(boolean wishListUpdated) {
        this.wishListUpdated = wishListUpdated;
    }

    // Session.

    /** The signed-in customer's id, or null when signed out. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isLoggedIn() {
        // Signed in means any non-null id, so setUserId(null) signs the customer out.
        return userId != null;
    }
}
