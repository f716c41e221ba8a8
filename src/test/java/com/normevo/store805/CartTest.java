/*
 * End-to-end Robolectric tests of the store app's cart, sign-in, coupon and checkout screens, run
 * on the store data. Each test starts the home activity with HomeTest.start and fills the cart
 * through the same service request the product page sends. It then taps views, dialogs and started
 * activities, calling TestHost.idle after each step so queued work and service replies land before
 * anything is checked. Expected texts are never fixed prices: they are worked out by a fresh
 * StoreServer for the same lines and formatted the way the screens format them. Tests needing
 * other stock or config call useStore before starting, and restoreData runs after every test.
 */
package com.normevo.store805;

import static com.normevo.store805.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.LoginActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.MyAddressesActivity;
import com.normevo.store805.activities.OrderConfirmationActivity;
import com.normevo.store805.activities.ThankYouActivity;
import com.normevo.store805.categories.ProfilePageFragment;
import com.normevo.store805.utils.PriceFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.DataManager;
import storeserver.StoreServer;

/**
 * The cart, sign-in, coupons and placing an order, from the app's start on the store data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CartTest {

    /**
     * JUnit runs this after every test, failing ones included. It closes the app started by
     * HomeTest.start and clears the store.data system property.
     */
    @After
    public void restoreData() {
        HomeTest.close();
        System.clearProperty("store.data");
    }

    // ---- helpers ----

    /** Puts a variant in the cart with the request the product page sends (9, TAG add). */
    private static void addToCart(HostActivity activity, String productId, String variantId, int quantity) {
        // The item carries the server's own product JSON wrapped in a Product, plus the chosen
        // variant and quantity.
        CartItem item = new CartItem();
        item.setProduct(new Product(new StoreServer().product(productId)));
        item.setVariantId(variantId);
        item.setQuantity(quantity);
        // The Bundle keys are read from string resources, so they stay equal to whatever keys the
        // app uses for this request.
        Bundle data = new Bundle();
        data.putString("TAG", activity.getString(R.string.add));
        data.putSerializable(activity.getString(R.string.cart_item), item);
        activity.sendServiceRequest(9, data, null);
        // Idling here lets the request finish before the caller opens the cart.
        TestHost.idle();
    }

    private static RecyclerView openCart(MainMenuTypeThree activity) {
        // The list is looked up after the tab tap, on the activity that now shows the cart.
        tap(activity, R.id.tab_cart);
        return (RecyclerView) activity.findViewById(R.id.layout_shopping_cart_items);
    }

    /** The cart list's row at position (the footer is the last), laid out. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView only has view holders for laid-out positions, so the row is scrolled into
        // view and laid out first. Without this, findViewHolderForAdapterPosition can return null
        // and the .itemView call would throw.
        list.scrollToPosition(position);
        TestHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View footer(RecyclerView list) {
        // The footer is always the adapter's last item. With two cart lines the count is 3 and the
        // footer sits at position 2; with one line it sits at 1.
        return row(list, list.getAdapter().getItemCount() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window's decor view, so views outside the cart list, such as the item
        // count and total, are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Cart lines as the store takes them: variant id, quantity, variant id, quantity... */
    private static JSONArray lines(Object... idsAndQuantities) throws Exception {
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last i + 1. For example, lines("10102", 2) gives one object with variant_id "10102"
        // and quantity 2.
        JSONArray lines = new JSONArray();
        for (int i = 0; i < idsAndQuantities.length; i += 2) {
            lines.put(new JSONObject().put("variant_id", idsAndQuantities[i]).put("quantity", idsAndQuantities[i + 1]));
        }
        return lines;
    }

    private static String price(double amount) {
        // The amount is rounded to two decimals first (19.99 stays "19.99", 2 × 19.99 gives
        // "39.98"), then passed through the app's PriceFormatter, so the text matches what the
        // screens print.
        return PriceFormatter.getInstance(null).format(String.format("%.02f", amount));
    }

    /** The cart's total line for these lines and coupon, as the store prices them. */
    private static String cartTotal(Activity activity, JSONArray lines, String coupon) throws Exception {
        // Prices the lines on a fresh StoreServer (coupon null for none), takes its "total",
        // formats it, and fills the msg_total_tems_count string with it, giving the exact text the
        // cart's total view should hold.
        return activity.getString(R.string.msg_total_tems_count, price(new StoreServer().priceCart(lines, coupon).getDouble("total")));
    }

    /** Taps a cart row's Remove and confirms. */
    private static void remove(RecyclerView list, int position) {
        // Remove only opens a confirmation AlertDialog; the row goes away after its positive
        // button is clicked and the idle lets the cart update.
        row(list, position).findViewById(R.id.txt_remove_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    /** The activity started for a result last, by its intent. */
    private static Intent startedForResult(Activity activity) {
        // Robolectric removes the intent from its queue when it is read, so a second call returns
        // the next activity started for a result, or throws on null if there is none.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Uses, from the next start on, the shipped store data with a variant's stock set (variantId
     * null: none) and config values changed (name, value, name, value...).
     */
    private static void useStore(String variantId, int stock, Object... config) throws Exception {
        // Edits a copy of the shipped data read from TestHost.storeData, so the shipped data
        // itself is never changed.
        JSONObject data = new JSONObject(TestHost.storeData());
        for (int i = 0; i < config.length; i += 2) {
            // Config pairs are applied in order, so a later pair with the same name overwrites an
            // earlier one.
            data.getJSONObject("config").put((String) config[i], config[i + 1]);
        }
        // Every variant whose id matches gets the new inventory_quantity. With variantId null,
        // equals is false for every id, so no stock changes and the stock argument is ignored.
        for (int i = 0; i < data.getJSONArray("products").length(); i++) {
            JSONArray variants = data.getJSONArray("products").getJSONObject(i).getJSONArray("variants");
            for (int j = 0; j < variants.length(); j++) {
                if (variants.getJSONObject(j).getString("id").equals(variantId)) {
                    variants.getJSONObject(j).put("inventory_quantity", stock);
                }
            }
        }
        TestHost.useStoreData(data.toString());
    }

    /** Fills in the sign-in screen started by intent and taps the button. */
    private static LoginActivity signIn(Intent intent, String email, String password) {
        // A new LoginActivity is built on each call from the same intent. setup runs it to
        // resumed, so the caller can check field errors, toasts, isFinishing and the result it
        // set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        TestHost.idle();
        return login;
    }

    /** Hands the finished screen's result back to the activity that started it for a result. */
    private static void returnResult(Activity from, Activity to, Intent request) {
        // Robolectric does not deliver results between activities by itself. receiveResult calls
        // the starter's onActivityResult with the finished screen's code and data, matched by the
        // request intent.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        TestHost.idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Reads and removes the next started intent, checks that it targets the expected class,
        // and builds that screen from it. This is how each test walks from one screen to the next.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        TestHost.idle();
        return activity;
    }

    /** Taps the first address of the address list started for a result. */
    private static MyAddressesActivity pickAddress(Activity cart, Intent request) {
        // The controller is built without setup so the calling activity can be set before onCreate
        // runs. Otherwise getCallingActivity would be null in the address screen.
        ActivityController<MyAddressesActivity> controller = Robolectric.buildActivity(MyAddressesActivity.class, request);
        shadowOf(controller.get()).setCallingActivity(cart.getComponentName());
        MyAddressesActivity addresses = controller.setup().get();
        TestHost.idle();
        ListView list = (ListView) addresses.findViewById(R.id.addresses_list);
        // The first row's view comes from the adapter, with position 0 and id 0, as a real tap on
        // the first address would pass them.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestHost.idle();
        return addresses;
    }

    /** Types a code into the coupon field of the cart's footer and taps Apply. */
    private static void applyCoupon(RecyclerView list, String code) {
        ((EditText) footer(list).findViewById(R.id.shopping_apply_coupon_et)).setText(code);
        // Each footer() call scrolls to and returns the footer row's current view before clicking.
        footer(list).findViewById(R.id.shopping_apply_coupon_tv).performClick();
        TestHost.idle();
    }

    /** Opens a row's edit dialog and returns its quantity spinner. */
    private static Spinner editQuantity(View row) {
        // Spinner positions start at 0 for quantity 1, so position 3 means quantity 4.
        row.findViewById(R.id.txt_edit_item).performClick();
        return (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_product_quantity);
    }

    // ---- one test a job ----

    @Test
    public void cartShowsItemsSummaryAndTotalsAndFollowsEditAndRemove() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        addToCart(activity, "106", "10603", 1);
        RecyclerView list = openCart(activity);

        // Rows keep the order in which items were added, so the shirt added first is at position
        // 0.
        View shirt = row(list, 0);
        assertEquals("Classic Cotton T-Shirt", text(shirt, R.id.txtview_product_name));
        assertEquals("Red / M", text(shirt, R.id.shopping_cart_item_variant_option_1));
        assertEquals(activity.getString(R.string.msg_quantity, "2"), text(shirt, R.id.txt_item_qty_value));
        assertEquals(price(19.99), text(shirt, R.id.txt_price_discounted));
        // The item count adds up quantities, not lines: 2 + 1 = 3.
        assertEquals(activity.getString(R.string.msg_items_count, "3"), text(activity, R.id.txtview_item_count));
        assertEquals(cartTotal(activity, lines("10102", 2, "10603", 1), null), text(activity, R.id.txtview_total));

        // Position 3 picks quantity 4, so the count becomes 4 + 1 = 5 and the total is re-priced
        // for 4 shirts.
        editQuantity(row(list, 0)).setSelection(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_edited_item).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.msg_items_count, "5"), text(activity, R.id.txtview_item_count));
        assertEquals(cartTotal(activity, lines("10102", 4, "10603", 1), null), text(activity, R.id.txtview_total));

        // Removing position 1 drops the second line, leaving one row plus the footer, hence an
        // adapter count of 2.
        remove(list, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(cartTotal(activity, lines("10102", 4), null), text(activity, R.id.txtview_total));

        // Once the last line is removed, the empty-cart layout shows and the place-order bar is
        // hidden.
        remove(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_place_order).getVisibility());
    }

    @Test
    public void signInChecksTheFieldsAndRecordsTheLogin() {
        MainMenuTypeThree activity = HomeTest.start();
        tap(activity, R.id.tab_more);
        // While signed out, this More-tab entry opens the sign-in screen.
        activity.findViewById(R.id.layout_logout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        // An empty password is caught on the screen itself, as an error on the password field.
        LoginActivity login = signIn(intent, "alice@example.com", "");
        assertEquals(login.getString(R.string.login_enter_password), ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        // A wrong password shows the server's own refusal message as a toast, and the screen stays
        // open for another try.
        login = signIn(intent, "alice@example.com", "wrong");
        assertEquals(new StoreServer().signIn("alice@example.com", "wrong").optString("message"), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // A good sign-in finishes the screen with a login extra of 10 in its result, and the More
        // tab then offers logout.
        login = signIn(intent, "alice@example.com", "alice123");
        assertTrue(login.isFinishing());
        assertEquals(10, shadowOf(login).getResultIntent().getIntExtra("login", 0));
        tap(activity, R.id.tab_more);
        assertEquals(activity.getString(R.string.logout), text(activity, R.id.txtview_logout));
    }

    @Test
    public void couponAsksForSignInThenAppliesAndTheTotalsFollow() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        RecyclerView list = openCart(activity);
        // The user is not signed in, so Apply starts sign-in for a result instead of pricing the
        // coupon.
        applyCoupon(list, "SAVE10");

        Intent request = startedForResult(activity);
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        // Once the sign-in result is handed back, the code typed earlier is applied without
        // tapping Apply again.
        returnResult(signIn(request, "alice@example.com", "alice123"), activity, request);

        JSONObject coupon = new StoreServer().priceCart(lines("10102", 2), "SAVE10").getJSONObject("coupon");
        View footer = footer(list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.shopping_cart_applied_coupon_view).getVisibility());
        assertEquals("SAVE10", text(footer, R.id.shopping_cart_applied_coupon_code_tv));
        assertEquals(coupon.getString("message"), text(footer, R.id.shopping_cart_applied_coupon_code_success_status_tv));
        assertEquals(cartTotal(activity, lines("10102", 2), "SAVE10"), text(activity, R.id.txtview_total));
    }

    @Test
    public void webCheckoutEndsOnAReturnUrlWithTheOrderRecordedAndTheCartEmptied() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        openCart(activity);
        // Under the default config, place order opens the web checkout inside
        // MainActivityContainer.
        tap(activity, R.id.btn_place_order);

        MainActivityContainer checkout = follow(activity, MainActivityContainer.class);
        StoreServer store = new StoreServer();
        WebView web = (WebView) checkout.findViewById(R.id.webview_1_webview);
        // The page loaded is the store's checkout URL for exactly the cart's lines.
        assertEquals(store.checkoutUrl(lines("10102", 2)), shadowOf(web).getLastLoadedUrl());

        // Simulates the page moving to the store's thank-you URL. That return URL ends the
        // checkout screen and starts the thank-you screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, store.config().getString("store_url") + "/checkout/thank_you");
        assertTrue(checkout.isFinishing());
        ThankYouActivity thanks = follow(checkout, ThankYouActivity.class);
        // A fresh StoreServer given the same arguments gives the same order id and total the app
        // recorded, which the two checks below rely on.
        JSONObject order = store.placeOrder(null, lines("10102", 2), null, null);
        assertEquals(thanks.getString(R.string.thank_you_order, order.getString("id")), text(thanks, R.id.thank_you_order));
        assertEquals(thanks.getString(R.string.thank_you_amount, price(order.getDouble("total"))), text(thanks, R.id.thank_you_amount));
        // The cart is emptied after the web order.
        openCart(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).getVisibility());
    }

    @Test
    public void nativeCheckoutSignsInPicksAnAddressAndPlacesTheOrder() throws Exception {
        // Switches checkout to native before start, so place order goes through sign-in, the
        // address list and the confirmation screen instead of the web page.
        useStore(null, 0, "checkout_type", "native");
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        openCart(activity);
        // The first tap, while signed out, asks for sign-in. The second tap at the next step, now
        // signed in, opens the address list for a result.
        tap(activity, R.id.btn_place_order);
        Intent request = startedForResult(activity);
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        returnResult(signIn(request, "alice@example.com", "alice123"), activity, request);

        tap(activity, R.id.btn_place_order);
        request = startedForResult(activity);
        MyAddressesActivity addresses = pickAddress(activity, request);
        // The address screen returns cartValid as the string "true" or "false", not a boolean.
        assertEquals("true", shadowOf(addresses).getResultIntent().getStringExtra(activity.getString(R.string.cartValid)));

        StoreServer store = new StoreServer();
        OrderConfirmationActivity confirm = follow(addresses, OrderConfirmationActivity.class);
        // The confirmation shows the first saved address of the signed-in account.
        assertTrue(text(confirm, R.id.confirm_address).contains(store.addresses("501").getJSONObject(0).getString("address1")));
        // The expected total is priced with the same account, lines and address ids the app uses.
        JSONObject order = store.placeOrder("501", lines("10102", 2), "601", null);
        assertEquals(confirm.getString(R.string.confirm_total, price(order.getDouble("total"))), text(confirm, R.id.confirm_total));
        confirm.findViewById(R.id.confirm_button).performClick();
        TestHost.idle();

        ThankYouActivity thanks = follow(confirm, ThankYouActivity.class);
        assertEquals(thanks.getString(R.string.thank_you_order, order.getString("id")), text(thanks, R.id.thank_you_order));
        // Placing the order empties the stored cart, checked directly on DataManager.
        assertTrue(DataManager.getInstance(activity).getCartItems().isEmpty());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void summaryShowsTheStoreLinesWithFreeShippingAndAddsThemUp() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        addToCart(activity, "112", "11202", 3);
        RecyclerView list = openCart(activity);

        JSONObject priced = new StoreServer().priceCart(lines("10102", 2, "11202", 3), null);
        JSONArray summary = priced.getJSONArray("summary");
        LinearLayout rows = (LinearLayout) footer(list).findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        // The footer has one row per store summary line, in the same order.
        assertEquals(summary.length(), rows.getChildCount());
        for (int i = 0; i < summary.length(); i++) {
            JSONObject line = summary.getJSONObject(i);
            // A shipping line worth 0 is shown as the Free label, not as a formatted zero price.
            boolean free = line.getString("name").equals(activity.getString(R.string.shipping_charges)) && line.getDouble("value") == 0;
            assertEquals(line.getString("name"), text(rows.getChildAt(i), R.id.order_details_item_name_textview));
            assertEquals(free ? activity.getString(R.string.label_free) : price(line.getDouble("value")),
                    text(rows.getChildAt(i), R.id.order_details_item_value_textview));
        }
        assertEquals(price(priced.getDouble("total")), text(footer(list), R.id.txt_edit_total_value));
    }

    @Test
    public void quantityChoicesFollowTheTrackedStockAndAChangeWithinItLeavesNoStockMark() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 2);
        addToCart(activity, "105", "10501", 1);
        RecyclerView list = openCart(activity);

        // 10102 has tracked stock, so its spinner offers one choice per available unit, as the
        // store reports for that variant.
        Spinner tracked = editQuantity(row(list, 0));
        assertEquals(new StoreServer().priceCart(lines("10102", 1), null).getJSONArray("lines").getJSONObject(0).getInt("available"),
                tracked.getAdapter().getCount());
        // Quantity 2 shows as position 1.
        assertEquals(1, tracked.getSelectedItemPosition());
        // Position 5 means quantity 6. This is within the stock, so after saving the row shows 6
        // and the stock mark stays hidden.
        tracked.setSelection(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_edited_item).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.msg_quantity, "6"), text(row(list, 0), R.id.txt_item_qty_value));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_availability_textview).getVisibility());

        // 10501 has untracked stock, and its spinner falls back to 100 choices.
        assertEquals(100, editQuantity(row(list, 1)).getAdapter().getCount());
        // Cancel closes the dialog without changing the line.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_edit_item).performClick();
    }

    @Test
    public void aRefusedCouponTakesOffTheOneAppliedAndShowsTheStoresMessage() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        // Signing in first lets Apply price the coupon at once rather than starting sign-in.
        signIn(new Intent(activity, LoginActivity.class), "bob@example.com", "bob123");
        addToCart(activity, "101", "10102", 2);
        RecyclerView list = openCart(activity);
        applyCoupon(list, "SAVE10");
        assertEquals(cartTotal(activity, lines("10102", 2), "SAVE10"), text(activity, R.id.txtview_total));

        // A refused code also removes the coupon already applied: the store's message shows as a
        // toast and in the footer, the entry field returns, and the total drops back to the price
        // without a coupon.
        applyCoupon(list, "NOPE");
        String message = new StoreServer().priceCart(lines("10102", 2), "NOPE").getJSONObject("coupon").getString("message");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        View footer = footer(list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.shopping_cart_enter_coupon_view).getVisibility());
        assertEquals(message, text(footer, R.id.shopping_cart_coupon_code_status_tv));
        assertEquals(cartTotal(activity, lines("10102", 2), null), text(activity, R.id.txtview_total));
    }

    @Test
    public void stockSoldMeanwhileComesBackFromValidationAndTheCartFollows() throws Exception {
        // Native checkout is needed, since only that path validates the cart before placing the
        // order.
        useStore(null, 0, "checkout_type", "native");
        MainMenuTypeThree activity = HomeTest.start();
        signIn(new Intent(activity, LoginActivity.class), "alice@example.com", "alice123");
        addToCart(activity, "101", "10102", 5);
        addToCart(activity, "110", "11001", 1);
        // the app starts again (its cart and sign-in kept) on the store's stock, meanwhile sold down to 2
        HomeTest.close();
        useStore("10102", 2, "checkout_type", "native");
        activity = HomeTest.start();
        RecyclerView list = openCart(activity);
        // On the new start the row already warns that only 2 are left, from the store's lowered
        // stock.
        assertEquals(activity.getString(R.string.msg_only_product_available, 2), text(row(list, 0), R.id.item_availability_textview));

        // Already signed in, place order goes straight to the address list.
        tap(activity, R.id.btn_place_order);
        Intent request = startedForResult(activity);
        MyAddressesActivity addresses = pickAddress(activity, request);
        // Validation fails because 5 were asked for and only 2 remain, so cartValid comes back
        // "false".
        assertEquals("false", shadowOf(addresses).getResultIntent().getStringExtra(activity.getString(R.string.cartValid)));
        // Handing back the false result opens the update-cart dialog, which lists only the lines
        // the store changed.
        returnResult(addresses, activity, request);

        Dialog updated = ShadowDialog.getLatestDialog();
        ListView items = (ListView) updated.findViewById(R.id.updatecart_listview);
        View item = items.getAdapter().getView(0, null, items);
        // The store's validation of the old lines is asked again, for the message the dialog
        // should repeat.
        JSONObject changed = new StoreServer().validateCart(lines("10102", 5, "11001", 1)).getJSONArray("changed").getJSONObject(0);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Classic Cotton T-Shirt", text(item, R.id.productname_textview));
        assertEquals(changed.getString("message"), text(item, R.id.validate_textview));
        // Accepting the dialog cuts the shirt line to 2, and the total is re-priced for 2 shirts
        // and the other line.
        updated.findViewById(R.id.header_msg_Button).performClick();
        assertEquals(activity.getString(R.string.msg_quantity, "2"), text(row(list, 0), R.id.txt_item_qty_value));
        assertEquals(cartTotal(activity, lines("10102", 2, "11001", 1), null), text(activity, R.id.txtview_total));

        // asked again, the cart is checked again (31) and now goes on to the confirmation
        tap(activity, R.id.btn_place_order);
        // After the fix, validation passes and place order opens the confirmation screen directly.
        assertEquals(OrderConfirmationActivity.class.getName(), startedForResult(activity).getComponent().getClassName());
    }

    @Test
    public void aRowWithUntrackedStockLeavesTheStockMarkOnTheRowsAfterIt() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        // The untracked line is added first, so the tracked shirt sits after it at position 1.
        addToCart(activity, "105", "10501", 1);
        addToCart(activity, "101", "10102", 5);
        HomeTest.close();
        useStore("10102", 2);
        activity = HomeTest.start();
        RecyclerView list = openCart(activity);
        // The untracked row before it does not stop the shirt's row from showing its only-2-left
        // mark.
        assertEquals(activity.getString(R.string.msg_only_product_available, 2), text(row(list, 1), R.id.item_availability_textview));
    }

    @Test
    public void checkoutPageEndsOnlyOnAReturnUrlAndHandsOnPhoneMailAndCertificateTrouble() throws Exception {
        // With checkout_backpress false, the checkout toolbar gets no navigation icon.
        useStore(null, 0, "checkout_backpress", false);
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "109", "10901", 1);
        openCart(activity);
        tap(activity, R.id.btn_place_order);
        MainActivityContainer checkout = follow(activity, MainActivityContainer.class);
        assertNull(((Toolbar) checkout.findViewById(R.id.toolbar)).getNavigationIcon());

        WebView web = (WebView) checkout.findViewById(R.id.webview_1_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Store pages other than the return URL load inside the web view: nothing is overridden,
        // finished or started.
        assertFalse(client.shouldOverrideUrlLoading(web, new StoreServer().config().getString("store_url") + "/checkout/payment"));
        assertFalse(checkout.isFinishing());
        assertNull(shadowOf(checkout).getNextStartedActivity());

        // Phone links are taken out of the web view and handed to a dial intent with the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
        Intent dial = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // Mail links are handed on in the same way, keeping their data string unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@store805.example"));
        assertEquals("mailto:help@store805.example", shadowOf(checkout).getNextStartedActivity().getDataString());

        // Even when called with null handler and error, a certificate error shows a dialog with
        // the ssl_error text.
        client.onReceivedSslError(web, null, null);
        Dialog ssl = ShadowDialog.getLatestDialog();
        assertEquals(checkout.getString(R.string.ssl_error), text(ssl.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void favouritesLinkSwitchesTabOrOpensAContainerAndTheContainerHandsTheSignInBack() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        addToCart(activity, "101", "10102", 1);
        // In the main activity, the footer's favourites link switches the main container to
        // ProfilePageFragment.
        footer(openCart(activity)).findViewById(R.id.shopping_cart_faviorite_view).performClick();
        TestHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProfilePageFragment);

        // A container built with the cart's feature name and container_id 2 shows the same cart,
        // read from the stored items.
        JSONObject feature = new JSONObject().put("feature_name", activity.getString(R.string.title_shopping_cart)).put("container_id", "2");
        Intent intent = new Intent(activity, MainActivityContainer.class).putExtra("feature_details", feature.toString());
        MainActivityContainer container = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        TestHost.idle();
        RecyclerView list = (RecyclerView) container.findViewById(R.id.layout_shopping_cart_items);
        assertEquals("Classic Cotton T-Shirt", text(row(list, 0), R.id.txtview_product_name));
        footer(list).findViewById(R.id.shopping_cart_faviorite_view).performClick();
        // Inside the container there is no tab to switch, so the link starts another container
        // with container_id 5.
        Intent favourites = shadowOf(container).getNextStartedActivity();
        assertEquals("5", new JSONObject(favourites.getStringExtra("feature_details")).getString("container_id"));

        // The container asks for sign-in itself and applies the coupon once the result is handed
        // back to it.
        applyCoupon(list, "SAVE10");
        Intent request = startedForResult(container);
        returnResult(signIn(request, "alice@example.com", "alice123"), container, request);
        assertEquals("SAVE10", text(footer(list), R.id.shopping_cart_applied_coupon_code_tv));
    }

    @Test
    public void theAppliedCouponStaysShownWhenTheCartScreenIsCreatedAgain() throws Exception {
        MainMenuTypeThree activity = HomeTest.start();
        signIn(new Intent(activity, LoginActivity.class), "bob@example.com", "bob123");
        addToCart(activity, "101", "10102", 2);
        JSONObject feature = new JSONObject().put("feature_name", activity.getString(R.string.title_shopping_cart)).put("container_id", "2");
        Intent intent = new Intent(activity, MainActivityContainer.class).putExtra("feature_details", feature.toString());
        // The controller is kept so the same screen can be recreated later.
        ActivityController<MainActivityContainer> container = Robolectric.buildActivity(MainActivityContainer.class, intent).setup();
        TestHost.idle();
        // Already signed in, so the coupon is applied straight away.
        applyCoupon((RecyclerView) container.get().findViewById(R.id.layout_shopping_cart_items), "SAVE10");

        // Recreate destroys and rebuilds the activity. The footer shows the applied coupon again
        // afterwards, so that state outlives the screen.
        container.recreate();
        TestHost.idle();
        View footer = footer((RecyclerView) container.get().findViewById(R.id.layout_shopping_cart_items));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.shopping_cart_applied_coupon_view).getVisibility());
        assertEquals("SAVE10", text(footer, R.id.shopping_cart_applied_coupon_code_tv));
    }
}
