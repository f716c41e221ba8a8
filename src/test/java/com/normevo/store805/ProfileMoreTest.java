/*
 * Drives the profile, favourites, account and More screens under Robolectric, mostly starting each
 * test from HomeTest.start and reading results from views, started intents, dialogs, toasts, the
 * log and DataManager. Store data comes from the shipped JSON unless a test first calls useData,
 * which must run before the app starts and is undone by the @After method. Taps and requests are
 * followed by a main-looper run, so assertions see the state after queued replies. Started intents
 * are read in the order they were started, and each read consumes one. The static needsRefresh
 * flag is reset before each test because it outlives any activity.
 */
package com.normevo.store805;

import static com.normevo.store805.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store805.activities.CashbackActivity;
import com.normevo.store805.activities.ContactUsActivity;
import com.normevo.store805.activities.FAQActivity;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.LoginActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.MyAddressesActivity;
import com.normevo.store805.activities.MyOrdersActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.activities.SettingsActivity;
import com.normevo.store805.activities.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.Utility;
import storeserver.StoreServer;

/**
 * Favourites, account and the More page, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileMoreTest {

    /**
     * Changes the parsed store data in place before the app reads it; it is declared to throw
     * Exception so lambdas can call JSONObject methods that throw the checked JSONException.
     */
    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * needsRefresh is static, so a logout in one test would leave it true for the next; clearing
     * it first lets the logout test show that the logout itself set it.
     */
    @Before
    public void resetFlags() {
        MainMenuTypeThree.needsRefresh = false;
    }

    /**
     * Drops the store.data override so that a test's edited data never reaches later tests, which
     * then read the shipped file again.
     */
    @After
    public void restoreData() {
        System.clearProperty("store.data");
    }

    /** Runs the app on a copy of the shipped store data changed by edit. */
    private static void useData(Edit edit) throws Exception {
        // Parses a fresh copy on each call, so edits never touch the shipped file; the data only
        // applies to activities started afterwards, so callers run this before HomeTest.start.
        JSONObject data = new JSONObject(TestHost.storeData());
        edit.apply(data);
        TestHost.useStoreData(data.toString());
    }

    /** Signs in as the app does, through request 1 of the host. */
    private static void signIn(HostActivity host, String email, String password) {
        Bundle request = new Bundle();
        request.putString("email", email);
        request.putString("password", password);
        // Request 1 carries the credentials in a Bundle, with null as the third argument; the
        // reply arrives on the main looper, so idle() runs it before the caller checks the
        // signed-in state.
        host.sendServiceRequest(1, request, null);
        TestHost.idle();
    }

    /** Taps the heart of the Home grid's product at index. */
    private static void favouriteFromHome(MainMenuTypeThree home, int index) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the grid is
        // scrolled down and the looper run before the lookup.
        grid.scrollBy(0, 700);
        TestHost.idle();
        // Adapter positions run one ahead of the product index: index 0 is read from adapter
        // position 1.
        grid.findViewHolderForAdapterPosition(index + 1).itemView.findViewById(R.id.imageview_wish_icon).performClick();
        TestHost.idle();
    }

    private static View favouriteRow(Activity host, int position) {
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclelist_layout_favorite);
        // The one-pixel scroll and the idle run give the list a layout pass, so the row at
        // position is bound before the lookup; an unbound row would make the lookup return null.
        list.scrollBy(0, 1);
        TestHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> favouriteIds(Context context) {
        List<String> ids = new ArrayList<String>();
        // Keeps DataManager's order, so tests compare ordered lists; for example, a local
        // favourite followed by synced ones reads 101, 103, 110.
        for (WishListItem item : DataManager.getInstance(context).getFavourites()) {
            ids.add(item.getProduct().getId());
        }
        return ids;
    }

    private static List<String> cartVariantIds(Context context) {
        List<String> ids = new ArrayList<String>();
        // These are variant ids, not product ids: adding the candle gives 11001, and adding the
        // Green S dress gives 10303.
        for (CartItem item : DataManager.getInstance(context).getCartItems()) {
            ids.add(item.getVariantId());
        }
        return ids;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns one text per direct child, in child order, each read from the view with id inside
     * that child; a child without such a view fails with a NullPointerException.
     */
    private static List<String> texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(text(rows.getChildAt(i), id));
        }
        return texts;
    }

    private static Intent started(Activity from) {
        // Robolectric hands out started intents in order and removes each one it returns, so two
        // calls see two different starts, and an earlier unread intent comes back before a later
        // one.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the activity last started. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = started(from);
        // Fails fast if some other screen was started, then builds the activity from that same
        // intent and runs it up to resumed.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.idle();
        return next;
    }

    /** The values the variant chooser offers for the option in row. */
    private static ViewGroup optionValues(Dialog chooser, int row) {
        // Each child of the options layout is one option of the product, in order (row 0 is colour
        // and row 1 is size in these tests); its flow layout holds one view per value on offer.
        ViewGroup rows = (ViewGroup) chooser.findViewById(R.id.activity_product_options_LinearLayout);
        return (ViewGroup) rows.getChildAt(row).findViewById(R.id.action_product_details_option_1_FlowLayout);
    }

    private static List<String> values(Dialog chooser, int row) {
        return texts(optionValues(chooser, row), R.id.product_options_textView);
    }

    private static void choose(Dialog chooser, int row, String value) {
        // The value must be on offer: otherwise indexOf gives -1, getChildAt(-1) gives null and
        // the click throws.
        optionValues(chooser, row).getChildAt(values(chooser, row).indexOf(value)).performClick();
    }

    // ---- one test a job ----

    @Test
    public void favouritesShowTheProductWithItsPriceOpenItAndRemoveItAfterConfirming() throws Exception {
        // The expected title and price come from StoreServer's product 101, so the assertions
        // follow the data rather than fixed strings.
        JSONObject tshirt = new StoreServer().product("101");
        MainMenuTypeThree home = HomeTest.start();
        // Favouriting the first Home product works without signing in, so the favourites list
        // holds only this product, at row 0.
        favouriteFromHome(home, 0);
        tap(home, R.id.tab_profile);

        View row = favouriteRow(home, 0);
        assertEquals(tshirt.getString("title"), text(row, R.id.txtView_product_name));
        // The expected price is the first variant's price passed through Utility.formatAmount, so
        // the row must show exactly that formatted string.
        assertEquals(Utility.formatAmount(tshirt.getJSONArray("variants").getJSONObject(0).getString("price")), text(row, R.id.txt_price_discounted));
        row.findViewById(R.id.layout_favorite_item).performClick();
        Intent details = started(home);
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the Product itself as a serializable extra under the key
        // TAG.
        assertEquals("101", ((Product) details.getSerializableExtra("TAG")).getId());

        // Removal waits for the confirmation dialog, and only its positive button removes the
        // product; with the list then empty, the empty-state layout is shown.
        row.findViewById(R.id.imgView_remove_product).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(favouriteIds(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_page_fav_empty_RelativeLayout).getVisibility());
    }

    @Test
    public void favouritesLinkOfTheCartInAContainerShowsTheFavouritesAlone() {
        MainMenuTypeThree home = HomeTest.start();
        // Signing in syncs the customer's saved favourites into the list, as 103 then 110.
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);
        assertEquals(Arrays.asList("103", "110"), favouriteIds(home));
        // the candle has only the default option: it goes to the cart at once and leaves the list
        favouriteRow(home, 1).findViewById(R.id.btn_add_to_cart).performClick();
        TestHost.idle();
        assertEquals(Arrays.asList("11001"), cartVariantIds(home));
        assertEquals(Arrays.asList("103"), favouriteIds(home));

        favouriteRow(home, 0).findViewById(R.id.layout_favorite_item).performClick();
        // The remaining dress opens its details page; from there the cart opens, then the cart's
        // favourites link, each in a new MainActivityContainer.
        Activity details = follow(home, ProductDetailsActivity.class);
        // the cart action of the product page's action bar
        ((View) details.findViewById(R.id.cart_custom_menu_textView).getParent()).performClick();
        Activity cart = follow(details, MainActivityContainer.class);
        ((RecyclerView) cart.findViewById(R.id.layout_shopping_cart_items)).scrollBy(0, 2000);
        TestHost.idle();
        tap(cart, R.id.shopping_cart_faviorite_view);
        Activity favourites = follow(cart, MainActivityContainer.class);

        assertEquals("Summer Dress", text(favouriteRow(favourites, 0), R.id.txtView_product_name));
        // In this container the list stands alone: the profile's button bar is gone, whereas the
        // signed-in profile tab shows it.
        assertEquals(View.GONE, favourites.findViewById(R.id.layout_buttons).getVisibility());
    }

    @Test
    public void accountMenuOpensTheCustomersOrdersCashbackAddressesAndSettings() throws Exception {
        StoreServer store = new StoreServer();
        MainMenuTypeThree home = HomeTest.start();
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);
        // Signed in, the profile tab shows the button bar, and the My Account entry then reveals
        // the account menu whose rows are tapped below.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_buttons).getVisibility());
        tap(home, R.id.txtView_My_Account);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_my_account).getVisibility());

        tap(home, R.id.layout_my_orders);
        MyOrdersActivity orders = follow(home, MyOrdersActivity.class);
        // Orders are read from StoreServer for customer 501, the account signed in here, and the
        // screen must show one row per order, with the one at index 0 first.
        JSONArray aliceOrders = store.orders("501");
        LinearLayout orderRows = (LinearLayout) orders.findViewById(R.id.my_orders_list);
        assertEquals(aliceOrders.length(), orderRows.getChildCount());
        JSONObject latest = aliceOrders.getJSONObject(0);
        // Each row's title joins id and status; for example, id 1001 with status Paid gives "Order
        // #1001: Paid". The row's body lists item lines and ends with the formatted total.
        assertEquals("Order #" + latest.getString("id") + ": " + latest.getString("status"), text(orderRows.getChildAt(0), R.id.info_row_title));
        String details = text(orderRows.getChildAt(0), R.id.info_row_text);
        assertTrue(details, details.contains("1 × Summer Dress (Yellow / M)"));
        assertTrue(details, details.endsWith("Total: " + Utility.formatAmount(latest.getString("total"))));

        tap(home, R.id.layout_my_cashback);
        CashbackActivity cashback = follow(home, CashbackActivity.class);
        JSONObject aliceCashback = store.cashback("501");
        assertEquals("Cashback balance: " + Utility.formatAmount(aliceCashback.getString("balance")), text(cashback, R.id.cashback_balance));
        assertEquals(aliceCashback.getJSONArray("entries").length(), ((LinearLayout) cashback.findViewById(R.id.cashback_list)).getChildCount());

        tap(home, R.id.layout_my_addresses);
        // Only the start of the addresses screen is checked here; its content is covered by the
        // signed-out test further down.
        assertEquals(MyAddressesActivity.class.getName(), started(home).getComponent().getClassName());
        tap(home, R.id.layout_my_settings);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        assertEquals("Store 805, version 1.0", text(settings, R.id.settings_version));
    }

    @Test
    @Config(qualifiers = "w360dp-h1100dp") // taller than the page: the scroll view stretches it
    public void morePageShowsTheStoresItemsAndOpensThemTheFaqAndTheContactDetails() throws Exception {
        StoreServer store = new StoreServer();
        MainMenuTypeThree home = HomeTest.start();
        tap(home, R.id.tab_more);
        // idleFor advances the looper clock by 100 ms, so delayed work queued by opening the tab
        // also runs; idle() alone runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int row : new int[]{R.id.layout_contact_us, R.id.layout_faq, R.id.layout_manage_orders, R.id.layout_logout, R.id.layout_rate_us, R.id.layout_share_app}) {
            // Each row must be both shown and laid out with a real height; the resource entry name
            // labels whichever row fails.
            assertTrue(home.getResources().getResourceEntryName(row), home.findViewById(row).isShown() && home.findViewById(row).getHeight() > 0);
        }

        assertEquals(store.morePage().getString("tag_info_title"), text(home, R.id.txtview_info));
        LinearLayout info = (LinearLayout) home.findViewById(R.id.more_info_LinearLayout);
        JSONArray infoItems = store.infoItems();
        assertEquals(infoItems.length(), info.getChildCount());
        assertEquals(infoItems.getJSONObject(0).getString("title"), text(info.getChildAt(0), R.id.more_list_item_TextView));
        // The info section has one row per info item, titled in order; the separate more section
        // has one row per more item.
        assertEquals(store.moreItems().length(), ((LinearLayout) home.findViewById(R.id.more_LinearLayout)).getChildCount());

        info.getChildAt(0).performClick();
        // The first info item has a url, so it opens as an ACTION_VIEW intent on that url rather
        // than as a page inside the app.
        Intent customTab = started(home);
        assertEquals(Intent.ACTION_VIEW, customTab.getAction());
        assertEquals(infoItems.getJSONObject(0).getString("url"), customTab.getDataString());
        info.getChildAt(1).performClick();
        // The second item opens in MainActivityContainer, titled with the item's title and showing
        // its body_html through loadDataWithBaseURL in the container's WebView.
        MainActivityContainer page = follow(home, MainActivityContainer.class);
        assertEquals(infoItems.getJSONObject(1).getString("title"), page.getTitle().toString());
        assertEquals(infoItems.getJSONObject(1).getString("body_html"),
                shadowOf((WebView) page.findViewById(R.id.container_webview)).getLastLoadDataWithBaseURL().data);

        tap(home, R.id.layout_faq);
        FAQActivity faq = follow(home, FAQActivity.class);
        LinearLayout questions = (LinearLayout) faq.findViewById(R.id.faq_list);
        assertEquals(store.faq().length(), questions.getChildCount());
        assertEquals(store.faq().getJSONObject(0).getString("answer"), text(questions.getChildAt(0), R.id.info_row_text));

        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_contact_us).getVisibility());
        tap(home, R.id.layout_contact_us);
        ContactUsActivity contact = follow(home, ContactUsActivity.class);
        assertEquals("Email: " + store.contact().getString("email"), text(contact, R.id.contact_email));
    }

    @Test
    public void loginRowOpensLoginThenReadsLogoutAndLogoutAsksThenSignsOut() {
        // The activity is built by hand, with the service registered first, instead of through
        // HomeTest.start, so the test keeps the controller and can pause and resume the activity
        // later.
        TestHost.registerService();
        ActivityController<MainMenuTypeThree> controller = Robolectric.buildActivity(MainMenuTypeThree.class).setup();
        MainMenuTypeThree home = controller.get();
        TestHost.idle();
        tap(home, R.id.tab_more);
        assertEquals(home.getString(R.string.login), text(home, R.id.txtview_logout));
        tap(home, R.id.layout_logout);
        Intent login = started(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default is true, so the assertion fails if the extra is missing as well as if it is
        // true.
        assertFalse(login.getBooleanExtra("is_guest_login", true));

        signIn(home, "bob@example.com", "bob123");
        // Pausing and resuming lets the activity refresh on resume before the row's label is
        // checked again.
        controller.pause().resume();
        TestHost.idle();
        assertEquals(home.getString(R.string.logout), text(home, R.id.txtview_logout));

        tap(home, R.id.layout_logout);
        // Logout asks first; the positive button signs out, turns the row's label back to login
        // and sets the static needsRefresh flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(DataManager.getInstance(home).isLoggedIn());
        assertEquals(home.getString(R.string.login), text(home, R.id.txtview_logout));
        assertTrue(MainMenuTypeThree.needsRefresh);
    }

    @Test
    public void rateOpensTheStorePageAndShareSendsTheShareTextEachCountedOnce() {
        StoreServer store = new StoreServer();
        MainMenuTypeThree home = HomeTest.start();
        tap(home, R.id.tab_more);
        String storePage = home.getString(R.string.play_store_base_url) + home.getPackageName();

        // Each row is tapped twice. Because started() reads intents in order, a second rate start
        // would be read below in place of the share intent; the log check likewise expects one
        // event per row.
        tap(home, R.id.layout_rate_us);
        tap(home, R.id.layout_rate_us);
        Intent rate = started(home);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storePage, rate.getDataString());
        tap(home, R.id.layout_share_app);
        tap(home, R.id.layout_share_app);
        // Sharing goes through a chooser, and the intent being shared travels as the chooser's
        // EXTRA_INTENT.
        Intent share = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
        // the shipped config has deep links on
        assertEquals(store.config().optString("share_app") + "\n\n" + home.getString(R.string.deep_link_host), share.getStringExtra(Intent.EXTRA_TEXT));

        // the analytics events of the taps, one each
        String events = ShadowLog.getLogsForTag("Analytics").toString();
        // Counts matches by splitting on either event name: a log text holding each name once
        // splits into three pieces, giving 3 - 1 = 2.
        assertEquals(2, events.split("rate_app_init_click|app_shared_init_click").length - 1);
        assertTrue(events.contains("rate_app_init_click") && events.contains("app_shared_init_click"));
    }

    // ---- rules ----

    @Test
    public void syncMergesTheCustomersSavedFavouritesWithTheLocalOnes() {
        MainMenuTypeThree home = HomeTest.start();
        // The product favourited before signing in is kept and comes first, and the customer's
        // saved 103 and 110 follow it.
        favouriteFromHome(home, 0);
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);

        assertEquals(Arrays.asList("101", "103", "110"), favouriteIds(home));
        assertEquals("Scented Candle", text(favouriteRow(home, 2), R.id.txtView_product_name));
        // the sync has ended: moving to the cart is no longer refused
        favouriteRow(home, 0).findViewById(R.id.btn_add_to_cart).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void previewLogoutResetsTheAppAndWelcomeStartsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: in the preview app the launcher is the preview's main activity
        ComponentName preview = new ComponentName(app.getPackageName(), "com.normevo.store805.PreviewMainActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Moving the launcher filter from MainMenuTypeThree to PreviewMainActivity makes the
        // package manager report the preview activity as the app's launcher, which sends logout
        // down the reset path checked below.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, MainMenuTypeThree.class));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(preview);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(preview, main);
        MainMenuTypeThree home = HomeTest.start();
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);
        tap(home, R.id.tab_more);
        // Rating stores isAppRate in the app's preferences, which gives the reset something to
        // clear.
        tap(home, R.id.layout_rate_us);
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isAppRate", false));
        assertEquals(Arrays.asList("103", "110"), favouriteIds(home));

        tap(home, R.id.layout_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The reset must sign out, empty the favourites and every preference, finish Home and
        // start WelcomeActivity; Welcome's start button then starts Home again and finishes
        // itself.
        assertFalse(DataManager.getInstance(home).isLoggedIn());
        assertTrue(favouriteIds(home).isEmpty());
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(home.isFinishing());
        WelcomeActivity welcome = follow(home, WelcomeActivity.class);
        tap(welcome, R.id.welcome_start_button);
        assertEquals(MainMenuTypeThree.class.getName(), started(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void onZepoTheFavouritesDoNotSyncAndOfferShareInsteadOfTheCart() throws Exception {
        // With the platform set to zepo, signing in adds none of the customer's saved favourites,
        // so only the locally favourited 101 remains.
        useData(data -> data.getJSONObject("config").put("platform", "zepo"));
        MainMenuTypeThree home = HomeTest.start();
        favouriteFromHome(home, 0);
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);

        assertEquals(Arrays.asList("101"), favouriteIds(home));
        View row = favouriteRow(home, 0);
        // The cart button is hidden; sharing sends the product title, a blank line, then the deep
        // link host followed by /product/ and the id.
        assertEquals(View.GONE, row.findViewById(R.id.btn_add_to_cart).getVisibility());
        row.findViewById(R.id.imageview_share_icon).performClick();
        String text = ((Intent) started(home).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Classic Cotton T-Shirt.\n\n" + home.getString(R.string.deep_link_host) + "/product/101"));
    }

    @Test
    public void chooserNarrowsLaterOptionsNamesAnUnchosenOneAndOnlyAnAddedFavouriteLeaves() throws Exception {
        useData(data -> {
            // Product index 2 is the Summer Dress; its fourth variant is removed and its second is
            // left without stock, so Green comes only in S and Yellow M cannot be bought.
            JSONArray variants = data.getJSONArray("products").getJSONObject(2).getJSONArray("variants");
            variants.remove(3); // Summer Dress Green / M
            variants.getJSONObject(1).put("inventory_quantity", 0); // Yellow / M
        });
        MainMenuTypeThree home = HomeTest.start();
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);
        favouriteRow(home, 0).findViewById(R.id.btn_add_to_cart).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Both sizes, S and M, are offered at first.
        assertEquals(Arrays.asList("S", "M"), values(chooser, 1));
        choose(chooser, 1, "M");
        // The combination reached by picking M has no stock, so the add is refused with a toast
        // starting "Sorry" and the dress stays a favourite.
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        TestHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Sorry"));
        assertEquals(Arrays.asList("103", "110"), favouriteIds(home));

        favouriteRow(home, 0).findViewById(R.id.btn_add_to_cart).performClick();
        chooser = ShadowDialog.getLatestDialog();
        // Choosing Green narrows only the later options: the colours keep Yellow and Green, while
        // the sizes drop to S because Green M is gone.
        choose(chooser, 0, "Green");
        assertEquals(Arrays.asList("Yellow", "Green"), values(chooser, 0));
        assertEquals(Arrays.asList("S"), values(chooser, 1));
        addsGreenSmallOnceTheSizeIsChosen(home, chooser);
    }

    /** Add names the size while only Green is chosen; with S too, Green S goes to the cart. */
    private static void addsGreenSmallOnceTheSizeIsChosen(MainMenuTypeThree home, Dialog chooser) {
        // The chooser is freshly opened here, so no size is chosen yet and Add names the missing
        // option.
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());

        choose(chooser, 1, "S");
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        TestHost.idle();
        // Green S is variant 10303; once it is in the cart, the dress leaves the favourites and
        // the candle, 110, stays.
        assertEquals(Arrays.asList("10303"), cartVariantIds(home));
        assertEquals(Arrays.asList("110"), favouriteIds(home));
    }

    @Test
    public void withoutDependentOptionsTheChooserAddsTheChosenVariant() throws Exception {
        // With dependent_options off, the chooser must still refuse Add until a size is chosen,
        // and then add the chosen Green S.
        useData(data -> data.getJSONObject("config").put("dependent_options", false));
        MainMenuTypeThree home = HomeTest.start();
        signIn(home, "alice@example.com", "alice123");
        tap(home, R.id.tab_profile);
        favouriteRow(home, 0).findViewById(R.id.btn_add_to_cart).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        choose(chooser, 0, "Green");
        addsGreenSmallOnceTheSizeIsChosen(home, chooser);
    }

    @Test
    public void moreItemsOpenTheirUrlElseBodyHtmlElseBodyAndTheConfigHidesRows() throws Exception {
        useData(data -> {
            // Four items test the order of preference: url over body_html and body, body_html over
            // body, body alone, and an empty url with nothing else, which gets no row.
            data.put("info_items", new JSONArray()
                    .put(new JSONObject().put("title", "Url").put("url", "https://store805.example/u").put("body_html", "<p>no</p>").put("body", "no"))
                    .put(new JSONObject().put("title", "Html").put("body_html", "<p>html</p>").put("body", "no"))
                    .put(new JSONObject().put("title", "Body").put("body", "plain body"))
                    .put(new JSONObject().put("title", "Empty").put("url", "")));
            data.put("more_items", new JSONArray());
            // Emptying the more items and turning off the contact, show-your-love and login flags
            // hides the More header and those three rows.
            data.getJSONObject("config").put("is_contact_us", false).put("is_show_your_love", false).put("is_login_btn_req", false);
        });
        MainMenuTypeThree home = HomeTest.start();
        tap(home, R.id.tab_more);

        LinearLayout info = (LinearLayout) home.findViewById(R.id.more_info_LinearLayout);
        assertEquals(Arrays.asList("Url", "Html", "Body"), texts(info, R.id.more_list_item_TextView));
        info.getChildAt(0).performClick();
        assertEquals("https://store805.example/u", started(home).getDataString());
        info.getChildAt(1).performClick();
        MainActivityContainer html = follow(home, MainActivityContainer.class);
        assertEquals("<p>html</p>", shadowOf((WebView) html.findViewById(R.id.container_webview)).getLastLoadDataWithBaseURL().data);
        info.getChildAt(2).performClick();
        MainActivityContainer body = follow(home, MainActivityContainer.class);
        assertEquals("plain body", shadowOf((WebView) body.findViewById(R.id.container_webview)).getLastLoadDataWithBaseURL().data);

        assertEquals(View.GONE, home.findViewById(R.id.txtview_more).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_contact_us).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_show_yor_love).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_logout).getVisibility());
    }

    @Test
    public void ordersCashbackAndAddressesAskASignedOutCustomerToLogInAndFollowTheLoginState() {
        MainMenuTypeThree home = HomeTest.start();
        tap(home, R.id.tab_profile);
        tap(home, R.id.txtView_My_Account);
        tap(home, R.id.layout_my_cashback);
        // Signed out, cashback and addresses each show a message asking the customer to log in,
        // and the addresses message opens LoginActivity when tapped.
        assertEquals(home.getString(R.string.login_to_see_cashback), text(follow(home, CashbackActivity.class), R.id.cashback_message));
        tap(home, R.id.layout_my_addresses);
        MyAddressesActivity addresses = follow(home, MyAddressesActivity.class);
        assertEquals(home.getString(R.string.login_to_see_addresses), text(addresses, R.id.addresses_empty));
        tap(addresses, R.id.addresses_empty);
        assertEquals(LoginActivity.class.getName(), started(addresses).getComponent().getClassName());
        tap(home, R.id.layout_my_orders);
        // The orders screen is built by hand from the started intent so its controller can be
        // paused and resumed later.
        ActivityController<MyOrdersActivity> controller = Robolectric.buildActivity(MyOrdersActivity.class, started(home)).setup();
        MyOrdersActivity orders = controller.get();
        TestHost.idle();
        assertEquals(home.getString(R.string.login_to_see_orders), text(orders, R.id.my_orders_message));
        tap(orders, R.id.my_orders_message);
        assertEquals(LoginActivity.class.getName(), started(orders).getComponent().getClassName());

        // Signs in through the orders screen itself, which also sends service requests; the resume
        // then loads the signed-in customer's single order.
        signIn(orders, "bob@example.com", "bob123");
        controller.pause().resume();
        TestHost.idle();
        LinearLayout rows = (LinearLayout) orders.findViewById(R.id.my_orders_list);
        assertEquals(Arrays.asList("Order #1003: Processing"), texts(rows, R.id.info_row_title));
        assertEquals(View.GONE, orders.findViewById(R.id.my_orders_message).getVisibility());

        orders.sendServiceRequest(23, null, null); // signed out, as the More page does
        TestHost.idle();
        controller.pause().resume();
        // After signing out and resuming, the list is emptied and the log-in message is shown
        // again, so the screen follows the login state in both directions.
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.my_orders_message).getVisibility());
    }

    @Test
    public void accountWebViewSettingLoadsTheStoresAccountPage() throws Exception {
        // With my_account_webview on, My Account swaps the profile scroll view for a WebView that
        // loads the config's account_url.
        useData(data -> data.getJSONObject("config").put("my_account_webview", true));
        MainMenuTypeThree home = HomeTest.start();
        tap(home, R.id.tab_profile);
        tap(home, R.id.txtView_My_Account);

        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_page_my_account_RelativeLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.profile_page_scrollview).getVisibility());
        assertEquals(new StoreServer().config().getString("account_url"),
                shadowOf((WebView) home.findViewById(R.id.profile_page_my_account_webview)).getLastLoadedUrl());
    }
}
