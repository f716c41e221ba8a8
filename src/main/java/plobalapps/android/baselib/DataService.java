/*
 * Serves every numbered request from the app's screens in one place. A screen binds, then sends a
 * Message with a what, a data bundle and its replyTo. handleRequest switches on what, calls
 * StoreServer, keeps DataManager's shared cart, favourites, categories and user id in step, and
 * sends one reply with the same what. Some requests send more: 5 also pushes filters (33); 35
 * answers twice and then with a summary (27); any request flagged send_order_details is followed
 * by a summary; and 6 answers on a later main-loop turn. Any exception becomes a reported error
 * and a failed status.
 */
package plobalapps.android.baselib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.normevo.store805.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.c.FilterModel;
import plobalapps.android.baselib.c.SortTypeModel;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.models.Address;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.OrderSummaryItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.ProductHelper;
import storeserver.StoreServer;

/**
 * Answers the screens' numbered requests: asks the store's server, updates
 * DataManager, then replies to the request's replyTo with the same what. Its handler runs on the
 * main looper.
 */
public class DataService extends Service {

    /**
     * Every reply carries its success under this key; the screens check it before reading anything
     * else.
     */
    private static final String STATUS = "REQUEST_STATUS";

    /**
     * Created in onCreate, so it exists before any request is handled.
     */
    private StoreServer server;
    private DataManager dataManager;
    /** The last category page served (4 and 39). */
    private int categoryPage;
    /** The coupon applied to the cart, null when none. */
    private String couponCode;

    /**
     * The handler runs on the main looper, so requests are handled one at a time. The fields above
     * are only touched there and from posts to the same looper.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleRequest(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        server = new StoreServer();
        // AppConfig.current is global; PriceFormatter.getAppDetails reads it and gives empty
        // details until this has run.
        AppConfig.current = new AppConfig(server.config());
        dataManager = DataManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out this messenger, which is where clients send their requests.
        return messenger.getBinder();
    }

    private String key(int resId) {
        return getString(resId);
    }

    private void handleRequest(Message request) {
        // getData never returns null. A request sent without a bundle therefore reads defaults: a
        // null TAG and false for send_order_details.
        Bundle data = request.getData();
        Messenger replyTo = request.replyTo;
        int what = request.what;
        // Each branch fills this reply. Branches that answer on their own (6 and 35) return before
        // the common send.
        Bundle reply = new Bundle();
        try {
            String tag = data.getString("TAG");
            switch (what) {
                case 1:
                    signIn(data, reply);
                    break;
                case 2:
                    // Sliders are stored and then read back through DataManager; an empty list
                    // gives a false status.
                    dataManager.setSliders(banners(server.sliders()));
                    reply.putBoolean(STATUS, !DataManager.getSliders().isEmpty());
                    break;
                case 3:
                    dataManager.setBanners(banners(server.banners()));
                    reply.putBoolean(STATUS, !dataManager.getBanners().isEmpty());
                    break;
                case 4:
                    // A fresh load: the shared list is cleared in place and the page counter is
                    // reset, so nextCategories asks for page 1. loadCategoriesLater then fetches
                    // the rest.
                    dataManager.getCategories().clear();
                    categoryPage = 0;
                    nextCategories(reply);
                    loadCategoriesLater();
                    break;
                case 5:
                    productPage(data, reply, replyTo);
                    break;
                case 6:
                    // The product to show arrives under the list key, and only its id is used.
                    JSONObject product = server.product(((Product) data.getSerializable(key(R.string.list))).getId());
                    if (product != null) {
                        // the variants the local cart holds are marked, so the page offers "Go to Cart"
                        Product details = new Product(product);
                        // Each cart line whose variant exists on the loaded product marks that
                        // variant. getVariantIndex returns -1 for a variant the product does not
                        // have, and that line is skipped.
                        for (CartItem item : dataManager.getCartItems()) {
                            int index = ProductHelper.getInstance(this).getVariantIndex(details, item.getVariantId());
                            if (index != -1) {
                                details.getVariants().get(index).setInCart(true);
                            }
                        }
                        reply.putSerializable(key(R.string.list), details);
                    }
                    reply.putBoolean(STATUS, product != null);
                    // In the app the product comes over the network, after the answers to the
                    // requests already sent: the product page builds first from its config (32).
                    final Bundle productReply = reply;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            send(replyTo, what, productReply);
                        }
                    });
                    // Returning here skips the common send and the send_order_details follow-up,
                    // so the posted reply is the only answer to request 6.
                    return;
                case 7:
                    // The keywords are echoed back with the page.
                    String keywords = (String) data.getSerializable(key(R.string.keywords));
                    reply.putString(key(R.string.keywords), keywords);
                    // The TAG cursor is the last page served, and nextPage turns it into the one
                    // to fetch.
                    putPage(reply, server.search(keywords, nextPage(tag)));
                    break;
                case 8:
                    reply.putString("TAG", tag);
                    reply.putBoolean(key(R.string.is_user_loged_in), dataManager.isLoggedIn());
                    // Only a TAG naming config adds the config; any TAG still gets a true status.
                    if (key(R.string.config).equalsIgnoreCase(tag)) {
                        reply.putString(key(R.string.config), server.config().toString());
                    }
                    reply.putBoolean(STATUS, true);
                    break;
                case 9:
                    reply.putString("TAG", tag);
                    // The TAG is echoed first, so the reply names the change it answers.
                    cart(tag, data, reply);
                    break;
                case 10:
                    wishlist(tag, data, reply);
                    break;
                case 11:
                    reply.putString("TAG", server.infoItems().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 12:
                    ArrayList<SortTypeModel> sortTypes = new ArrayList<SortTypeModel>();
                    for (JSONObject sortType : objects(server.sortTypes())) {
                        sortTypes.add(new SortTypeModel(sortType));
                    }
                    reply.putSerializable(key(R.string.avail_soting_type_list), sortTypes);
                    reply.putBoolean(STATUS, true);
                    break;
                case 14:
                    // The orders are fetched even when the customer is signed out, but the status
                    // is the sign-in state, so a signed-out screen gets a failure.
                    reply.putString("TAG", server.orders(dataManager.getUserId()).toString());
                    reply.putBoolean(STATUS, dataManager.isLoggedIn());
                    break;
                case 15:
                    JSONObject account = server.account();
                    reply.putBoolean(key(R.string.is_myaccount_avail), account.optBoolean("is_myaccount_avail"));
                    reply.putString("TAG", account.optString("url"));
                    reply.putBoolean(STATUS, true);
                    break;
                case 16:
                    // Request 16 picks its step by ID, not by TAG.
                    checkout(data.getString("ID"), reply);
                    break;
                case 17:
                    ArrayList<Address> addresses = new ArrayList<Address>();
                    for (JSONObject address : objects(server.addresses(dataManager.getUserId()))) {
                        addresses.add(new Address(address));
                    }
                    reply.putSerializable(key(R.string.list), addresses);
                    // As with orders, the status is the sign-in state, whatever the list holds.
                    reply.putBoolean(STATUS, dataManager.isLoggedIn());
                    break;
                case 18:
                    putPage(reply, server.homeProducts(nextPage(tag)));
                    // a store without home products ends the grid at once: its end, not an error
                    reply.putBoolean(STATUS, true);
                    break;
                case 19:
                    // One banner for the categories; always a success unless the server call
                    // throws.
                    reply.putSerializable(key(R.string.get_banners), new Banner(server.categoryBanner()));
                    reply.putBoolean(STATUS, true);
                    break;
                case 20:
                    // A missing address sends a null id to placeOrder.
                    Address address = (Address) data.getSerializable(key(R.string.add));
                    placeOrder(address == null ? null : address.getId(), reply);
                    break;
                case 21:
                    reply.putString("TAG", server.cashback(dataManager.getUserId()).toString());
                    reply.putBoolean(STATUS, dataManager.isLoggedIn());
                    break;
                case 22:
                    reply.putString("TAG", server.faq().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 23:
                    // Signing out clears only the user id; request 24 clears the cart and
                    // favourites.
                    dataManager.setUserId(null);
                    reply.putBoolean(key(R.string.is_user_loged_in), false);
                    reply.putBoolean(STATUS, true);
                    break;
                case 24:
                    dataManager.setCartItems(null);
                    dataManager.setFavourites(null);
                    // The coupon belongs to the cart it was applied to, so it goes when the cart
                    // does.
                    couponCode = null;
                    reply.putBoolean(STATUS, true);
                    break;
                case 25:
                    reply.putString("TAG", server.contact().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 26:
                    placeOrder(null, reply);
                    break;
                case 27:
                    // Replaces the reply bundle instead of filling it.
                    reply = summaryReply();
                    break;
                case 29:
                // 29 and 32 get the same config reply.
                case 32:
                    reply.putString(key(R.string.config), server.config().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 30:
                    reply.putString("TAG", key(R.string.list));
                    // The cart's own quantities capped at the stock; items out of stock are left
                    // out.
                    reply.putSerializable(key(R.string.list), inStock(dataManager.getCartItems(), "quantity"));
                    reply.putBoolean(STATUS, true);
                    break;
                case 31:
                    validate(reply);
                    break;
                case 34:
                    settings(tag, reply);
                    break;
                case 35:
                    // applyCoupon sends its own three replies, so the common send is skipped.
                    applyCoupon(data.getString(key(R.string.coupon)), replyTo);
                    return;
                case 38:
                    reply.putString("TAG", server.moreItems().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 39:
                    nextCategories(reply);
                    break;
                case 40:
                    // the store has no collections besides its categories
                    dataManager.setCollectionsLoaded(true);
                    // There are no collections, so the count is 0 with a true status and the
                    // collections are marked as loaded.
                    reply.putInt("collection_size", 0);
                    reply.putBoolean(STATUS, true);
                    break;
                case 42:
                    JSONObject description = server.description(((Product) data.getSerializable("product")).getId());
                    reply.putBoolean(key(R.string.is_desc_url), description.optBoolean("is_desc_url"));
                    reply.putString(key(R.string.bundle_pdp_desc), description.optString("description"));
                    reply.putBoolean(STATUS, true);
                    break;
                case 43:
                    JSONObject enquiry = new JSONObject();
                    // Each field is copied as a string. A missing one is null, and JSONObject.put
                    // with null leaves that key out of the enquiry.
                    for (String field : new String[]{"name", "email", "mobile", "message", "product_id", "option_id", "quantity"}) {
                        enquiry.put(field, data.getString(field));
                    }
                    server.enquiry(enquiry);
                    reply.putBoolean(STATUS, true);
                    break;
                default:
                    // Unknown numbers are answered with a failure rather than left unanswered.
                    reply.putBoolean(STATUS, false);
                    break;
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
            // The status becomes false, but any fields put before the exception stay in the reply.
            reply.putBoolean(STATUS, false);
        }
        send(replyTo, what, reply);
        // the cart screen asks for the order details with its cart changes: the new summary follows
        if (data.getBoolean("send_order_details")) {
            // Sent after the main reply, so the screen gets the change before the new totals. A
            // failure here is only reported, with no second reply.
            try {
                send(replyTo, 27, summaryReply());
            } catch (JSONException e) {
                new ExceptionReporter(this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /** The order summary of the cart (27): its lines under list, the coupon applied included. */
    private Bundle summaryReply() throws JSONException {
        Bundle summary = new Bundle();
        summary.putString("TAG", key(R.string.list));
        // Priced with couponCode, so the summary includes the discount once a coupon is applied.
        summary.putSerializable(key(R.string.list), summary(server.priceCart(lines(dataManager.getCartItems()), couponCode)));
        summary.putBoolean(STATUS, true);
        return summary;
    }

    private void signIn(Bundle data, Bundle reply) {
        JSONObject result = server.signIn(data.getString("email"), data.getString("password"));
        // On success the user id is stored, and the later per-customer requests (orders,
        // addresses, cashback, wishlist) use it. On failure the store's message is passed on.
        if (result.optBoolean("ok")) {
            dataManager.setUserId(result.optJSONObject("customer").optString("id"));
            reply.putString("name", result.optJSONObject("customer").optString("name"));
        } else {
            reply.putString(key(R.string.message), result.optString("message"));
        }
        // Read back from DataManager, so a failed attempt while already signed in still reports
        // signed in.
        reply.putBoolean(key(R.string.is_user_loged_in), dataManager.isLoggedIn());
        reply.putBoolean(STATUS, result.optBoolean("ok"));
    }

    /**
     * The next page of the category tree, appended to the one list DataManager hands out. Once the
     * last page is in, asking for more fails.
     */
    private void nextCategories(Bundle reply) throws JSONException {
        // A page count of 0 means a fresh load, which always fetches, even if an earlier load had
        // finished.
        if (categoryPage > 0 && dataManager.areCategoriesLoaded()) {
            reply.putBoolean(STATUS, false);
            return;
        }
        // The counter goes up before the call. For example, after a reset the first call asks for
        // page 1 and the next for page 2.
        JSONObject page = server.categories(++categoryPage);
        ArrayList<Category> categories = new ArrayList<Category>();
        for (JSONObject category : objects(page.getJSONArray("categories"))) {
            categories.add(new Category(category));
        }
        dataManager.addCategories(categories);
        // The server's end flag decides when loading stops, both here and in loadCategoriesLater.
        dataManager.setCategoriesLoaded(page.getBoolean("end"));
        reply.putInt("collection_size", categories.size());
        // An empty page is a failure, even when end is false.
        reply.putBoolean(STATUS, !categories.isEmpty());
        // The broadcast carries the total so far, not this page's size. For example, pages of 20
        // and 15 send 20, then 35.
        sendBroadcast(new Intent("category_broadcast").putExtra("type", key(R.string.category))
                .putExtra("size", dataManager.getCategories().size()));
    }

    /**
     * Loads the rest of the category tree after the first page, a page at a time on the main
     * looper; each page is announced by the category_broadcast, which redraws the lists.
     */
    private void loadCategoriesLater() {
        // Each page is a separate post, so other requests are handled between pages instead of
        // waiting for the whole tree. The chain stops once end is true or a JSON error breaks it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!dataManager.areCategoriesLoaded()) {
                    try {
                        nextCategories(new Bundle());
                        loadCategoriesLater();
                    } catch (JSONException e) {
                        new ExceptionReporter(DataService.this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                }
            }
        });
    }

    /**
     * A page of a category's products, sorted by the chosen sort type and filtered by the selected
     * filters of the list. The first page also pushes the category's filters (33).
     */
    @SuppressWarnings("unchecked")
    private void productPage(Bundle data, Bundle reply, Messenger replyTo) throws JSONException {
        String categoryId = data.getString("ID");
        ArrayList<FilterModel> filterList = (ArrayList<FilterModel>) data.getSerializable(key(R.string.filter));
        JSONArray filters = new JSONArray();
        // Only selected filters are sent, each as a name and value pair.
        for (int i = 0; filterList != null && i < filterList.size(); i++) {
            if (filterList.get(i).isSelected()) {
                filters.put(new JSONObject().put("name", filterList.get(i).getName()).put("value", filterList.get(i).getValue()));
            }
        }
        // A TAG of "0" and an empty or missing TAG both mean the first page.
        int page = nextPage("0".equals(data.getString("TAG")) ? "" : data.getString("TAG"));
        putPage(reply, server.products(categoryId, page, data.getString("SORT_ORDER"), filters));
        // an empty first page is the screen's empty state (nothing in the category or the filter)
        reply.putBoolean(STATUS, true);
        // True only when at least one selected filter was sent.
        reply.putBoolean(key(R.string.filter), filters.length() > 0);
        // The push is sent here, so it reaches the screen before the page itself, which goes out
        // after productPage returns.
        if (page == 1) {
            ArrayList<FilterModel> available = new ArrayList<FilterModel>();
            for (JSONObject filter : objects(server.filters(categoryId))) {
                available.add(new FilterModel(filter));
            }
            Bundle push = new Bundle();
            push.putString("TAG", key(R.string.list));
            push.putSerializable(key(R.string.list), available);
            push.putBoolean(STATUS, true);
            send(replyTo, 33, push);
        }
    }

    private void settings(String tag, Bundle reply) throws JSONException {
        JSONObject config = server.config();
        // TAG chooses which settings go back. A TAG matching none still gets a true status, with
        // no settings.
        if (key(R.string.category).equalsIgnoreCase(tag) || key(R.string.search).equalsIgnoreCase(tag)) {
            // Pagination is also stored in DataManager, as well as being put in the reply.
            dataManager.setPaginationEnabled(config.optBoolean("pagination"));
            reply.putBoolean(key(R.string.is_pagination), config.optBoolean("pagination"));
        } else if (key(R.string.more_page).equalsIgnoreCase(tag)) {
            JSONObject more = server.morePage();
            reply.putBoolean(key(R.string.is_contact_us), more.optBoolean("is_contact_us"));
            reply.putBoolean(key(R.string.is_show_your_love), more.optBoolean("is_show_your_love"));
            for (int id : new int[]{R.string.tag_more_title, R.string.tag_info_title, R.string.tag_show_love_title, R.string.tag_showContactUs_title}) {
                // Only titles present on the more page are copied into the reply.
                if (more.has(key(id))) {
                    reply.putString(key(id), more.getString(key(id)));
                }
            }
        } else if (key(R.string.cart).equalsIgnoreCase(tag) || key(R.string.cart_order_details).equalsIgnoreCase(tag)) {
            reply.putBoolean(key(R.string.coupon), config.optBoolean("coupon"));
            if (key(R.string.cart_order_details).equalsIgnoreCase(tag)) {
                reply.putBoolean(key(R.string.cart_order_details), true);
            }
        } else if (key(R.string.product).equalsIgnoreCase(tag)) {
            reply.putBoolean(key(R.string.filter), config.optBoolean("filter"));
        }
        reply.putBoolean(STATUS, true);
    }

    /**
     * Cart changes, chosen by TAG: add, update (quantity under "ID"), delete, and list, whose reply
     * is the stock view of the cart. The message goes under the key named by the TAG.
     */
    private void cart(String tag, Bundle data, Bundle reply) throws JSONException {
        // The shared cart list from DataManager is changed in place; no setter is called.
        ArrayList<CartItem> cart = dataManager.getCartItems();
        CartItem item = (CartItem) data.getSerializable(key(R.string.cart_item));
        if (key(R.string.list).equalsIgnoreCase(tag)) {
            // The list reply uses the available stock rather than the cart quantity; see inStock.
            reply.putSerializable(key(R.string.list), inStock(cart, "available"));
            reply.putBoolean(STATUS, true);
            return;
        }
        CartItem line = null;
        // Lines are matched by variant id, so adding a variant already in the cart raises that
        // line's quantity instead of adding a line.
        for (CartItem cartItem : cart) {
            if (cartItem.getVariantId().equals(item.getVariantId())) {
                line = cartItem;
            }
        }
        if (key(R.string.delete).equalsIgnoreCase(tag)) {
            // Removing a line that is not found leaves the cart as it is and reports failure.
            cart.remove(line);
            reply.putString(key(R.string.delete), "The item was removed from your cart.");
            reply.putBoolean(STATUS, line != null);
            return;
        }
        // Update sets the quantity sent under ID; add sums the new and existing quantities. For
        // example, adding 2 to a line of 3 checks the stock for 5.
        int quantity = key(R.string.update).equalsIgnoreCase(tag) ? data.getInt("ID")
                : item.getQuantity() + (line == null ? 0 : line.getQuantity());
        // The whole resulting quantity is checked before the cart changes, so a refused change
        // leaves the cart as it was.
        if (!inStock(item.getVariantId(), quantity)) {
            // The refusal goes under the TAG's own key, as the success messages do.
            reply.putString(tag, "Sorry, " + key(R.string.no_quantity) + " for this item.");
            reply.putBoolean(STATUS, false);
            return;
        }
        if (line == null) {
            // A new line is the item as sent, with its variant id as the line id and the variant's
            // position in its product.
            line = item;
            line.setId(item.getVariantId());
            line.setVariantPosition(ProductHelper.getInstance(this).getVariantIndex(item.getProduct(), item.getVariantId()));
            cart.add(line);
        }
        line.setQuantity(quantity);
        if (key(R.string.add).equalsIgnoreCase(tag)) {
            reply.putString(key(R.string.add), "Added to your cart.");
            reply.putSerializable(key(R.string.cart_item), line);
        } else {
            reply.putString(key(R.string.update), "Your cart is updated.");
        }
        reply.putBoolean(STATUS, true);
    }

    private boolean inStock(String variantId, int quantity) throws JSONException {
        JSONArray lines = new JSONArray().put(new JSONObject().put("variant_id", variantId).put("quantity", quantity));
        // The store prices at most what it has, so a lower quantity comes back when stock falls
        // short. For example, asking for 5 with 3 left returns 3, and the check fails.
        return server.priceCart(lines, null).getJSONArray("lines").getJSONObject(0).getInt("quantity") == quantity;
    }

    /**
     * The cart's items in stock, each with the quantity the store prices under field: "quantity"
     * is the cart's own capped at the stock (30); "available" is the stock itself (9 list: the stock
     * the cart screen compares its rows with, which stays right when a quantity is changed), -1 when
     * the store does not count it, and then the cart's own is kept. Items out of stock are left out.
     */
    private ArrayList<CartItem> inStock(ArrayList<CartItem> cart, String field) throws JSONException {
        // Priced lines are read by index, so they must come back in the cart's order, one per cart
        // line.
        JSONArray priced = server.priceCart(lines(cart), null).getJSONArray("lines");
        ArrayList<CartItem> items = new ArrayList<CartItem>();
        for (int i = 0; i < cart.size(); i++) {
            int quantity = priced.getJSONObject(i).getInt(field);
            // A value of 0 drops the item, -1 keeps the cart's quantity, and any positive number
            // replaces it. For example, a cart quantity of 1 with 10 in stock gives 1 under
            // quantity and 10 under available.
            if (quantity != 0) {
                // Copies are returned, so the cart's own lines keep their quantities.
                CartItem item = copy(cart.get(i), cart.get(i).getProduct());
                item.setQuantity(quantity > 0 ? quantity : item.getQuantity());
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A new CartItem with the same line fields and the given product. validate uses it to attach a
     * product that carries the store's message.
     */
    private static CartItem copy(CartItem item, Product product) {
        CartItem copy = new CartItem();
        copy.setId(item.getId());
        copy.setProduct(product);
        copy.setVariantId(item.getVariantId());
        copy.setVariantPosition(item.getVariantPosition());
        copy.setQuantity(item.getQuantity());
        return copy;
    }

    /**
     * The line format the store takes: a variant id and a quantity per cart line, in cart order.
     */
    private static JSONArray lines(ArrayList<CartItem> cart) throws JSONException {
        JSONArray lines = new JSONArray();
        for (CartItem item : cart) {
            lines.put(new JSONObject().put("variant_id", item.getVariantId()).put("quantity", item.getQuantity()));
        }
        return lines;
    }

    private static ArrayList<OrderSummaryItem> summary(JSONObject priced) throws JSONException {
        ArrayList<OrderSummaryItem> summary = new ArrayList<OrderSummaryItem>();
        for (JSONObject line : objects(priced.getJSONArray("summary"))) {
            // Each line keeps its name, its value and whether it adds to or takes off the total;
            // OrderConfirmationActivity sums the lines by that flag.
            summary.add(new OrderSummaryItem(line.getString("name"), (float) line.getDouble("value"), line.getBoolean("addition")));
        }
        return summary;
    }

    /**
     * Toggles a product in the wishlist (TAG add), or merges the given list with the customer's
     * saved one (TAG list, whose reply alone carries "wishlistUpdated").
     */
    @SuppressWarnings("unchecked")
    private void wishlist(String tag, Bundle data, Bundle reply) throws JSONException {
        JSONArray ids = new JSONArray();
        if (key(R.string.list).equalsIgnoreCase(tag)) {
            // The local list's product ids are sent, and the merged list the store returns
            // replaces the favourites.
            for (WishListItem item : (ArrayList<WishListItem>) data.getSerializable(key(R.string.wish_list))) {
                ids.put(item.getProduct().getId());
            }
            ArrayList<WishListItem> merged = new ArrayList<WishListItem>();
            for (JSONObject product : objects(server.syncWishlist(dataManager.getUserId(), ids))) {
                merged.add(new WishListItem(new Product(product)));
            }
            dataManager.setFavourites(merged);
            reply.putBoolean("wishlistUpdated", true);
        } else {
            // the customer's saved list changes by this one product, whatever the local list holds
            Product product = (Product) data.getSerializable(key(R.string.wish_list));
            // The result says whether the product is now in the local list. The saved list is
            // rebuilt without the product, and the product is added back only if it was added.
            boolean added = dataManager.toggleWishlist(product);
            // The saved list is read by syncing with no ids, and every id except this product's is
            // kept.
            for (JSONObject saved : objects(server.syncWishlist(dataManager.getUserId(), new JSONArray()))) {
                if (!saved.getString("id").equals(product.getId())) {
                    ids.put(saved.getString("id"));
                }
            }
            if (added) {
                ids.put(product.getId());
            }
            // The whole list is saved each time, not just the one change.
            server.saveWishlist(dataManager.getUserId(), ids);
        }
        reply.putBoolean(STATUS, true);
    }

    /**
     * Checkout plumbing, chosen by ID: the config, the checkout URL of the cart, the return-URL
     * markers, and whether checkout is a web page (true) or the app's own address and order flow.
     */
    private void checkout(String id, Bundle reply) throws JSONException {
        // ID is echoed, so the reply names the step it answers.
        reply.putString("ID", id);
        if (key(R.string.config).equalsIgnoreCase(id)) {
            reply.putString(key(R.string.config), server.config().toString());
        } else if (key(R.string.get_url).equalsIgnoreCase(id)) {
            reply.putString("TAG", server.checkoutUrl(lines(dataManager.getCartItems())));
        } else if (key(R.string.call_back).equalsIgnoreCase(id)) {
            ArrayList<String> markers = new ArrayList<String>();
            // The markers are copied into a list of strings, which is what the reply carries.
            for (int i = 0; i < server.returnUrlMarkers().length(); i++) {
                markers.add(server.returnUrlMarkers().getString(i));
            }
            reply.putSerializable(key(R.string.call_back), markers);
        } else if (key(R.string.get_view_type).equalsIgnoreCase(id)) {
            // Here TAG holds a boolean: true when the config's checkout_type is "web", and false
            // for any other or missing value.
            reply.putBoolean("TAG", "web".equals(server.config().optString("checkout_type")));
            reply.putBoolean(key(R.string.is_user_loged_in), dataManager.isLoggedIn());
        }
        reply.putBoolean(STATUS, true);
    }

    /**
     * Checks the cart against the stock. Changed items come back with the store's message and go to
     * DataManager's validate list. The reply's TAG is validate whatever the request's was.
     */
    private void validate(Bundle reply) throws JSONException {
        // The cart itself is left unchanged; only the validate list records what changed.
        ArrayList<CartItem> cart = dataManager.getCartItems();
        JSONObject result = server.validateCart(lines(cart));
        ArrayList<CartItem> changed = new ArrayList<CartItem>();
        // Each changed line is matched to cart lines by variant id. Its product is loaded again
        // with the store's message under validation_messages, so the message travels with that
        // item.
        for (JSONObject line : objects(result.getJSONArray("changed"))) {
            for (CartItem item : cart) {
                if (item.getVariantId().equals(line.getString("variant_id"))) {
                    JSONObject product = server.product(item.getProduct().getId());
                    product.put("validation_messages", new JSONArray().put(line.getString("message")));
                    changed.add(copy(item, new Product(product)));
                }
            }
        }
        // No changes clears the validate list with null rather than storing an empty list.
        dataManager.setValidateList(changed.isEmpty() ? null : changed);
        reply.putString("TAG", key(R.string.validate));
        // Sent as the text "true" or "false"; MyAddressesActivity compares it with "true".
        reply.putString(key(R.string.cartValid), String.valueOf(result.getBoolean("valid")));
        reply.putSerializable(key(R.string.list), changed);
        reply.putBoolean(STATUS, true);
    }

    /**
     * Places the order of the cart for the signed-in customer (the address given, or none for a web
     * checkout that the store has taken). Items out of stock stay out of the order and go to the
     * validate list; the cart is emptied.
     */
    private void placeOrder(String addressId, Bundle reply) throws JSONException {
        ArrayList<CartItem> cart = dataManager.getCartItems();
        // Stock is checked before the order is placed, and lines priced at 0 are the unavailable
        // ones.
        JSONArray priced = server.priceCart(lines(cart), null).getJSONArray("lines");
        ArrayList<CartItem> unavailable = new ArrayList<CartItem>();
        for (int i = 0; i < cart.size(); i++) {
            if (priced.getJSONObject(i).getInt("quantity") == 0) {
                unavailable.add(cart.get(i));
            }
        }
        // The full cart and the applied coupon are sent, with the address id, which is null for a
        // web checkout.
        JSONObject order = server.placeOrder(dataManager.getUserId(), lines(cart), addressId, couponCode);
        // A null order leaves the cart, the coupon and the validate list untouched, so the order
        // can be tried again.
        if (order != null) {
            reply.putString("orderId", order.getString("id"));
            reply.putFloat("payment_amount", (float) order.getDouble("total"));
            dataManager.setCartItems(null);
            dataManager.setValidateList(unavailable.isEmpty() ? null : unavailable);
            couponCode = null;
        }
        // The unavailable list is sent back whether or not the order was placed.
        reply.putSerializable(key(R.string.list), unavailable);
        reply.putBoolean(STATUS, order != null);
    }

    /**
     * Applies a coupon: a reply with TAG coupon, one with TAG tag_details, then the new summary (27).
     */
    private void applyCoupon(String code, Messenger replyTo) throws JSONException {
        // The coupon is checked by pricing the current cart with the code, and only the coupon
        // part of the answer is used.
        JSONObject coupon = server.priceCart(lines(dataManager.getCartItems()), code).getJSONObject("coupon");
        String status = coupon.getString("status");
        // Only status_coupon_fail counts as not applied; partial_success still applies the code.
        boolean applied = !"status_coupon_fail".equals(status);
        // A failed coupon also drops any coupon applied before it.
        couponCode = applied ? coupon.getString("code") : null;
        Bundle first = new Bundle();
        first.putString("TAG", key(R.string.coupon));
        first.putString(key(R.string.message), coupon.getString("message"));
        first.putBoolean(STATUS, applied);
        // The first reply carries only the message and the status.
        send(replyTo, 35, first);
        Bundle details = new Bundle();
        details.putString("TAG", key(R.string.tag_details));
        details.putString(key(R.string.status), status);
        details.putString("couponCode", applied ? couponCode : "");
        details.putString("success_status", applied ? coupon.getString("message") : "");
        // The partial-success note is the only failure text; otherwise it is empty.
        details.putString("failure_status", "partial_success".equals(status) ? "Some items in your cart are not eligible for this coupon." : "");
        details.putString(key(R.string.message), coupon.getString("message"));
        details.putBoolean("remove_coupon_code", !applied);
        details.putBoolean(STATUS, applied);
        send(replyTo, 35, details);
        // The summary goes last, priced with the new couponCode.
        send(replyTo, 27, summaryReply());
    }

    private void send(Messenger replyTo, int what, Bundle reply) {
        // A request without replyTo is still handled, but nobody is answered.
        if (replyTo == null) {
            return;
        }
        // A new Message for each send, with the reply bundle as its data.
        Message message = Message.obtain(null, what);
        message.setData(reply);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            new ExceptionReporter(this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The page after the cursor a screen sends back: "" or "0" means none served yet.
     */
    static int nextPage(String cursor) {
        // For example, "" gives 1, "0" parses to 0 and gives 1, and "3" gives 4. A cursor that is
        // not a number throws, and handleRequest turns that into a failed reply.
        return TextUtils.isEmpty(cursor) ? 1 : Integer.parseInt(cursor) + 1;
    }

    /**
     * A page of products: its list, end flag and cursor (the page served). The page after the last
     * one comes back empty with products_end, which is when the screens show their end text. A
     * first page with no products at all is a failure, so that no screen asks again for ever.
     */
    private void putPage(Bundle reply, JSONObject page) throws JSONException {
        ArrayList<Product> products = products(page.getJSONArray("products"));
        reply.putSerializable(key(R.string.product_list), products);
        // Any empty page sets products_end, so an empty first page also ends the list.
        reply.putBoolean("products_end", products.isEmpty());
        // The cursor is the page number the store says it served; the screen sends it back to get
        // the next page.
        reply.putString("TAG", String.valueOf(page.getInt("page")));
        // For example, an empty page 1 fails and an empty page 3 succeeds. Requests 5 and 18
        // overwrite this status with true afterwards.
        reply.putBoolean(STATUS, !products.isEmpty() || page.getInt("page") > 1);
    }

    private static ArrayList<Product> products(JSONArray array) throws JSONException {
        ArrayList<Product> products = new ArrayList<Product>();
        for (int i = 0; i < array.length(); i++) {
            products.add(new Product(array.getJSONObject(i)));
        }
        return products;
    }

    /**
     * Keeps the array's order. getJSONObject throws for an element that is not an object, which
     * fails the whole request.
     */
    private static ArrayList<JSONObject> objects(JSONArray array) throws JSONException {
        ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static ArrayList<Banner> banners(JSONArray array) throws JSONException {
        ArrayList<Banner> banners = new ArrayList<Banner>();
        for (int i = 0; i < array.length(); i++) {
            banners.add(new Banner(array.getJSONObject(i)));
        }
        return banners;
    }
}
