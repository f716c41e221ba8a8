/*
 * Exercises the product page end to end. Each test starts the main menu with the data service
 * registered, finds a product in the Home grid by id, taps its row and builds
 * ProductDetailsActivity from the intent that tap started. Expected values come from a StoreServer
 * over the same data. Some tests first rewrite the store data, either as text through useDataWith
 * or as a parsed JSON copy. Option chips are driven through their tags; dialogs, toasts and
 * started intents through Robolectric shadows; the cart and favourites through DataManager. Sent
 * enquiries are read from the running service's own server, reached by reflection.
 */
package com.normevo.store805;

import static com.normevo.store805.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.activities.ProductFullScreenActivity;
import com.normevo.store805.activities.WebViewTitleActivity;
import com.normevo.store805.categories.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plobalapps.android.baselib.DataService;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.Utility;
import storeserver.StoreServer;

/**
 * The product page (ProductDetailsActivity) and the screens it opens, each reached from the app's
 * start by tapping a product in the Home grid, on the shipped store data (or a changed copy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProductDetailsTest {

    /**
     * The service instance registered by start(). server() reads its private field to see what the
     * app sent.
     */
    private DataService service;
    /**
     * The main menu that product pages are opened from. open() needs start() to have set it.
     */
    private MainMenuTypeThree main;

    @After
    public void restoreData() {
        System.clearProperty("store.data");
    }

    private void start() {
        service = TestHost.registerService();
        main = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        TestHost.idle();
    }

    /** Taps the product in the Home grid (scrolling on to load later pages) and opens its page. */
    private ProductDetailsActivity open(String productId) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // -1 means not found yet. Each try scans the loaded products and, if the id is absent,
        // scrolls to the footer to load another page, giving up after ten tries. If the id never
        // appears, index stays -1 and the tap below targets adapter position 0, the header.
        int index = -1;
        for (int tries = 0; index < 0 && tries < 10; tries++) {
            for (int i = 0; i < HomeFragment.productList.size(); i++) {
                if (HomeFragment.productList.get(i).getId().equals(productId)) {
                    index = i;
                }
            }
            if (index < 0) {
                grid.scrollBy(0, 10000);
                TestHost.idle();
            }
        }
        // adapter position 0 is the header
        grid.scrollToPosition(index + 1);
        // scrollToPosition only requests a position. Measuring and laying out the grid at its
        // current size makes the RecyclerView bind that row, so findViewHolderForAdapterPosition
        // has a holder to return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        grid.findViewHolderForAdapterPosition(index + 1).itemView.performClick();
        // The click only records the intent on the shadow. The page is built from that intent, so
        // it receives exactly the extras the grid row passed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProductDetailsActivity page = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        TestHost.idle();
        return page;
    }

    /** Runs on a copy of the store data with pieces of text replaced: text, replacement, ... */
    private static void useDataWith(String... replacements) throws Exception {
        String json = TestHost.storeData();
        // Arguments come in pairs of search text and replacement. Each search text must occur in
        // the data, so a change to the shipped data fails here, with that text as the message,
        // instead of leaving the copy unchanged. replace swaps every occurrence, not just the
        // first.
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], json.contains(replacements[i]));
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        TestHost.useStoreData(json);
    }

    /** The store's server the running data service works on (it records enquiries). */
    private StoreServer server() throws Exception {
        // The field is private, so reflection reads the exact instance the service answers from.
        // Only that instance holds the enquiries the app sent.
        Field field = DataService.class.getDeclaredField("server");
        field.setAccessible(true);
        return (StoreServer) field.get(service);
    }

    private static JSONObject product(String id) {
        // Builds a new StoreServer on each call to look up the product's JSON as the store holds
        // it.
        return new StoreServer().product(id);
    }

    private static JSONObject variant(String productId, String variantId) {
        // Scans the variants by id. An unknown id fails the test with that id as the message
        // instead of returning null.
        JSONArray variants = product(productId).optJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.optJSONObject(i).optString("id").equals(variantId)) {
                return variants.optJSONObject(i);
            }
        }
        throw new AssertionError(variantId);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the option chip showing this value. */
    private static void choose(ProductDetailsActivity page, String value) {
        // Searches every option row for the tag, so a value shared by two options matches the
        // first view found. The idle lets the page's reaction, such as a new price or narrowed
        // rows, land before the caller asserts.
        page.findViewById(R.id.activity_product_options_LinearLayout).findViewWithTag(value).performClick();
        TestHost.idle();
    }

    /** The values offered for the option in this row. */
    private static List<String> offered(ProductDetailsActivity page, int row) {
        ViewGroup options = (ViewGroup) page.findViewById(R.id.activity_product_options_LinearLayout);
        // Each option row holds its chips in a flow layout. Their tags are the option values, read
        // in display order.
        ViewGroup chips = (ViewGroup) options.getChildAt(row).findViewById(R.id.action_product_details_option_1_FlowLayout);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            values.add((String) chips.getChildAt(i).getTag());
        }
        return values;
    }

    private static void fill(Dialog form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Taps the form's send button; returns the message shown. */
    private static String submit(Dialog form) {
        // Reads the latest toast shown, so if this submit showed none, an earlier message would be
        // returned.
        form.findViewById(R.id.editaddressactivity_submit_button).performClick();
        TestHost.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int iconResource(ImageView icon) {
        // Compares the resource the icon's bitmap was created from. This needs the icon to hold a
        // BitmapDrawable, or the cast fails.
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static void confirmLatestDialog() {
        // Presses the positive button of the last alert dialog, then idles so the cart change or
        // toast that follows lands.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    // ---- one test a job ----

    @Test
    public void pageShowsTheProductWithPricesShippingInfoAndDescription() {
        start();
        // Expected values come from the first variant, which the page shows before any option is
        // chosen.
        JSONObject shoes = product("106");
        JSONObject first = shoes.optJSONArray("variants").optJSONObject(0);

        ProductDetailsActivity page = open("106");

        assertEquals(shoes.optString("title"), page.getTitle().toString());
        assertEquals(shoes.optString("title"), text(page, R.id.txt_product_title));
        ViewPager images = (ViewPager) page.findViewById(R.id.viewpager_product_images);
        assertEquals(shoes.optJSONArray("images").length(), images.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearlayout_indicator).getVisibility());
        assertEquals(Utility.formatAmount(first.optString("price")), text(page, R.id.txt_price_discounted));
        assertEquals(Utility.formatAmount(first.optString("mrp")), text(page, R.id.txt_price_mrp));
        // Hard-coded to the shipped data for product 106, not derived here from price and mrp.
        assertEquals("18% off", text(page, R.id.txt_discount_percent));
        assertEquals(View.VISIBLE, page.findViewById(R.id.shipping_charges_product_details_relative_layout).getVisibility());
        assertEquals(Utility.formatAmount(first.optString("shipping_charge")),
                text(page, R.id.shipping_charges_product_details_value_textview));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_more_info).getVisibility());
        assertEquals("Product code: " + first.optString("sku"), text(page, R.id.txt_product_code));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_product_sold_by).getVisibility());
        assertEquals("Sold by: " + shoes.optString("sold_by"), text(page, R.id.txt_product_sold_by));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_description).getVisibility());
        WebView description = (WebView) page.findViewById(R.id.txt_description_value);
        // Only the start is compared, so whatever the page loads after the description text is not
        // checked.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.startsWith(shoes.optString("description")));
    }

    @Test
    public void descriptionWithAHashIsLoadedWhole() throws Exception {
        // &#35; is the HTML entity for a hash. The check is that text past it still reaches the
        // WebView.
        String withHash = "<p>Our &#35;1 running shoe, light and cushioned.</p>";
        useDataWith("<p>Light, cushioned running shoes with a breathable mesh upper.</p>", withHash);
        start();
        ProductDetailsActivity page = open("106");
        WebView description = (WebView) page.findViewById(R.id.txt_description_value);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.startsWith(withHash));
    }

    @Test
    public void chosenOptionsPickTheVariantAndLaterOptionsNarrowToMatchingVariants() {
        start();
        JSONObject blueXl = variant("101", "10107");
        ProductDetailsActivity page = open("101");
        // Before a colour is chosen, sizes offer S, M and L. Choosing Blue adds XL, so XL exists
        // only among blue variants.
        assertEquals(Arrays.asList("Red", "Blue"), offered(page, 0));
        assertEquals(Arrays.asList("S", "M", "L"), offered(page, 1));

        choose(page, "Blue");
        assertEquals(Arrays.asList("S", "M", "L", "XL"), offered(page, 1));
        choose(page, "XL");
        assertEquals(Utility.formatAmount(blueXl.optString("price")), text(page, R.id.txt_price_discounted));
        assertEquals("Product code: " + blueXl.optString("sku"), text(page, R.id.txt_product_code));
        // The image pager moves to the chosen variant's image, which is index 1 for Blue XL.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager_product_images)).getCurrentItem());
        assertTrue(page.findViewById(R.id.btn_add_to_cart).isEnabled());

        // Switching back to Red narrows the sizes again. Red L is tracked with quantity 0 in the
        // shipped data, so both add buttons disable and the label reads out-of-stock.
        choose(page, "Red");
        assertEquals(Arrays.asList("S", "M", "L"), offered(page, 1));
        choose(page, "L");
        assertEquals(page.getString(R.string.outOfStock), text(page, R.id.btn_add_to_cart));
        assertFalse(page.findViewById(R.id.btn_add_to_cart).isEnabled());
        assertFalse(page.findViewById(R.id.btn_bottom_add_to_cart).isEnabled());
    }

    @Test
    public void addToCartNamesAMissingOptionConfirmsThenGoesToTheCart() throws Exception {
        start();
        ProductDetailsActivity page = open("101");
        choose(page, "Blue");
        // With only the colour chosen, the page names the missing option in a toast and adds
        // nothing.
        tap(page, R.id.btn_add_to_cart);
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());
        assertTrue(DataManager.getInstance(page).getCartItems().isEmpty());

        choose(page, "M");
        tap(page, R.id.btn_add_to_cart);
        // The confirm dialog lists each chosen option as name : value.
        String question = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(question, question.contains("Colour : Blue") && question.contains("Size : M"));
        confirmLatestDialog();

        ArrayList<CartItem> cart = DataManager.getInstance(page).getCartItems();
        assertEquals(1, cart.size());
        // Blue with M resolves to variant 10105.
        assertEquals("10105", cart.get(0).getVariantId());
        assertEquals(page.getString(R.string.go_to_cart), text(page, R.id.btn_add_to_cart));
        assertEquals("1", text(page, R.id.cart_custom_menu_textView));

        // A second tap on the same button now opens the cart container instead of adding again, so
        // the quantity stays 1.
        tap(page, R.id.btn_add_to_cart);
        Intent cartScreen = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivityContainer.class.getName(), cartScreen.getComponent().getClassName());
        assertEquals("2", new JSONObject(cartScreen.getStringExtra("feature_details")).getString("container_id"));
        assertEquals(1, DataManager.getInstance(page).getCartItems().get(0).getQuantity());

        // opened again, the page knows that the variant is in the cart
        ProductDetailsActivity again = open("101");
        choose(again, "Blue");
        choose(again, "M");
        assertEquals(page.getString(R.string.go_to_cart), text(again, R.id.btn_add_to_cart));
        tap(again, R.id.btn_add_to_cart);
        assertEquals(MainActivityContainer.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DataManager.getInstance(page).getCartItems().get(0).getQuantity());
    }

    @Test
    public void productWithoutVariantsIsBuiltFromItsDetailsAndAddsNothing() throws Exception {
        JSONObject data = new JSONObject(TestHost.storeData());
        // Empties options and variants on the first product in the data. The test then opens 101,
        // taking that to be the first product.
        data.getJSONArray("products").getJSONObject(0).put("options", new JSONArray()).put("variants", new JSONArray());
        TestHost.useStoreData(data.toString());
        start();
        ProductDetailsActivity page = open("101");
        // The size chart link still shows, since it comes from the product and not from a variant.
        assertEquals(View.VISIBLE, page.findViewById(R.id.product_details_size_char_tv).getVisibility());

        tap(page, R.id.btn_add_to_cart);
        // No confirm dialog appears, the overlay stays gone and the cart stays empty: with no
        // variant there is nothing to add.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, page.findViewById(R.id.product_details_transparent_view).getVisibility());
        assertTrue(DataManager.getInstance(page).getCartItems().isEmpty());
    }

    @Test
    public void wishlistTogglesBothIconsAndShareSendsTheDeepLink() {
        start();
        ProductDetailsActivity page = open("101");
        ImageView icon = (ImageView) page.findViewById(R.id.img_wishlist);
        ImageView bottomIcon = (ImageView) page.findViewById(R.id.img_bottom_wishlist);
        // like_icon is shown while the product is not a favourite, and like_icon_hover once it is.
        assertEquals(R.drawable.like_icon, iconResource(icon));

        tap(page, R.id.img_wishlist);
        assertEquals("101", DataManager.getInstance(page).getFavourites().get(0).getProduct().getId());
        assertEquals(R.drawable.like_icon_hover, iconResource(icon));
        assertEquals(R.drawable.like_icon_hover, iconResource(bottomIcon));

        // Top and bottom icons share one state. Toggling from the bottom icon removes the
        // favourite and resets both.
        tap(page, R.id.img_bottom_wishlist);
        assertTrue(DataManager.getInstance(page).getFavourites().isEmpty());
        assertEquals(R.drawable.like_icon, iconResource(icon));
        assertEquals(R.drawable.like_icon, iconResource(bottomIcon));

        tap(page, R.id.img_share);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The share is wrapped in a chooser. The ACTION_SEND intent is its EXTRA_INTENT, and its
        // text ends with the deep-link host, the product sub-url and the id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String link = page.getString(R.string.deep_link_host) + page.getString(R.string.deep_link_product_suburl) + "101";
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void sizeChartOpensItsPageUnderTheProductTitle() throws Exception {
        start();
        // size_chart is a JSON string inside the product, so it is parsed again. The first entry's
        // url is what the chart page should load.
        String url = new JSONObject(product("101").optString("size_chart")).getJSONArray("data").getJSONObject(0).getString("url");
        ProductDetailsActivity page = open("101");
        assertEquals(View.VISIBLE, page.findViewById(R.id.product_details_size_char_tv).getVisibility());

        tap(page, R.id.product_details_size_char_tv);
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The chart page is built from the intent the tap started, so its title and URL show what
        // the product page passed.
        WebViewTitleActivity sizeChart = Robolectric.buildActivity(WebViewTitleActivity.class, intent).setup().get();

        assertEquals(product("101").optString("title"), sizeChart.getTitle().toString());
        assertEquals(url, shadowOf((WebView) sizeChart.findViewById(R.id.webview_title_webview)).getLastLoadedUrl());
    }

    @Test
    public void enquiryOnlyProductSendsTheFilledInEnquiryToTheStore() throws Exception {
        start();
        ProductDetailsActivity page = open("108");
        // Product 108 takes enquiries only: its add button reads send_enquiry and opens a form
        // dialog instead.
        assertEquals(page.getString(R.string.send_enquiry), text(page, R.id.btn_add_to_cart));

        tap(page, R.id.btn_add_to_cart);
        Dialog form = ShadowDialog.getLatestDialog();
        fill(form, R.id.enquiry_name_et, "Carol Diaz");
        fill(form, R.id.enquiry_email_et, "carol@example.com");
        fill(form, R.id.enquiry_mobile_et, "5550123456");
        fill(form, R.id.enquiry_message_et, "Can you make it in navy?");
        submit(form);

        // A sent form closes. The recorded enquiry carries the product id, the first variant's id
        // as option_id, and quantity 1, though the form had no quantity field filled.
        assertFalse(form.isShowing());
        JSONArray enquiries = server().enquiries();
        assertEquals(1, enquiries.length());
        JSONObject enquiry = enquiries.getJSONObject(0);
        assertEquals("108", enquiry.getString("product_id"));
        assertEquals("10801", enquiry.getString("option_id"));
        assertEquals("carol@example.com", enquiry.getString("email"));
        assertEquals("Can you make it in navy?", enquiry.getString("message"));
        assertEquals("1", enquiry.getString("quantity"));
    }

    @Test
    public void tappingAnImageShowsTheImagesFullScreenFromThatOne() {
        start();
        ProductDetailsActivity page = open("101");
        ViewPager images = (ViewPager) page.findViewById(R.id.viewpager_product_images);
        // Moves to the second image first, so the tap shows that the full-screen pager starts at
        // the tapped image and not at 0. Pages are found by their position tag.
        images.setCurrentItem(1);
        TestHost.idle();
        images.findViewWithTag(1).performClick();

        Intent intent = shadowOf(page).getNextStartedActivity();
        ProductFullScreenActivity fullScreen = Robolectric.buildActivity(ProductFullScreenActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) fullScreen.findViewById(R.id.full_screen_viewpager);
        // Product 101 has two images, and the full-screen pager opens at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- the rules ----

    @Test
    public void withoutDependentOptionsLaterOptionsOfferEveryValue() throws Exception {
        // With dependent_options off, the size row lists all four sizes from the start, and
        // choosing a colour does not narrow it.
        useDataWith("\"dependent_options\": true", "\"dependent_options\": false");
        start();
        ProductDetailsActivity page = open("101");
        assertEquals(Arrays.asList("S", "M", "L", "XL"), offered(page, 1));
        choose(page, "Red");
        assertEquals(Arrays.asList("S", "M", "L", "XL"), offered(page, 1));
    }

    @Test
    public void withoutDependentOptionsTheChosenOptionsStillPickTheVariantAddedToTheCart() throws Exception {
        useDataWith("\"dependent_options\": true", "\"dependent_options\": false");
        start();
        JSONObject blueXl = variant("101", "10107");
        ProductDetailsActivity page = open("101");
        choose(page, "Blue");
        tap(page, R.id.btn_add_to_cart);
        // The missing-option toast still applies when options are independent.
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());

        choose(page, "XL");
        assertEquals(Utility.formatAmount(blueXl.optString("price")), text(page, R.id.txt_price_discounted));
        assertEquals("Product code: " + blueXl.optString("sku"), text(page, R.id.txt_product_code));
        // Blue XL still resolves to 10107 when added.
        tap(page, R.id.btn_add_to_cart);
        confirmLatestDialog();
        assertEquals("10107", DataManager.getInstance(page).getCartItems().get(0).getVariantId());
        assertEquals(page.getString(R.string.go_to_cart), text(page, R.id.btn_add_to_cart));
    }

    @Test
    public void productWithOnlyTheDefaultOptionOffersNoChoiceAddsAtOnceAndLoadsItsDescriptionPage() {
        start();
        ProductDetailsActivity candle = open("110");
        // With only the default option, no option rows show. The description is loaded as a URL
        // taken from the server's separate description entry for the product.
        assertEquals(View.GONE, candle.findViewById(R.id.activity_product_options_LinearLayout).getVisibility());
        WebView description = (WebView) candle.findViewById(R.id.txt_description_value);
        assertEquals(new StoreServer().description("110").optString("description"), shadowOf(description).getLastLoadedUrl());

        // Added at once, without a confirm dialog, as variant 11001.
        tap(candle, R.id.btn_add_to_cart);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("11001", DataManager.getInstance(candle).getCartItems().get(0).getVariantId());
        assertEquals(candle.getString(R.string.go_to_cart), text(candle, R.id.btn_add_to_cart));
    }

    @Test
    public void linksInTheDescriptionPageStayOnItsSiteAndOthersOpenOutside() {
        start();
        ProductDetailsActivity candle = open("110");
        WebView description = (WebView) candle.findViewById(R.id.txt_description_value);
        WebViewClient client = shadowOf(description).getWebViewClient();

        // false keeps a link on the description's own site inside the WebView and starts no
        // activity. A mailto link returns true and starts an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(description, "https://store805.example/pages/about"));
        assertNull(shadowOf(candle).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(description, "mailto:care@store805.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(candle).getNextStartedActivity().getAction());
    }

    @Test
    public void stockRulesUntrackedSellsOutOfStockDoesNotAndTheStoreRefusesMoreThanItHas() {
        start();
        ProductDetailsActivity mug = open("109");
        // In the shipped data, product 109 stays addable.
        assertTrue(mug.findViewById(R.id.btn_add_to_cart).isEnabled());
        assertEquals(mug.getString(R.string.addToCart), text(mug, R.id.btn_add_to_cart));

        // the first beanie colour has one left: added once, the store refuses a second one from a
        // page opened before the first was added
        ProductDetailsActivity beanie = open("112");
        // Both pages are opened before either one adds. The second page therefore still shows the
        // add label, and only the store's check stops it.
        ProductDetailsActivity again = open("112");
        tap(beanie, R.id.btn_add_to_cart);
        confirmLatestDialog();
        assertEquals(beanie.getString(R.string.go_to_cart), text(beanie, R.id.btn_add_to_cart));
        // The second add is refused with a no_quantity toast. That page's button goes back to the
        // add label, and the cart keeps quantity 1.
        tap(again, R.id.btn_add_to_cart);
        confirmLatestDialog();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(again.getString(R.string.no_quantity)));
        assertEquals(again.getString(R.string.addToCart), text(again, R.id.btn_add_to_cart));
        assertEquals(1, DataManager.getInstance(again).getCartItems().get(0).getQuantity());
    }

    @Test
    public void onZepoATrackedVariantWithoutACountStillSells() throws Exception {
        // The exact prefix of Red L's variant JSON. Replacing its trailing 0 with -1, and changing
        // the platform value, gives a tracked variant with no count. On this platform such a
        // variant still sells, so choosing L enables add.
        String redL = "\"sku\": \"CCTS-RED-L\", \"price\": 19.99, \"mrp\": 24.99, \"inventory_tracked\": true, \"inventory_quantity\": ";
        useDataWith("\"platform\": \"shopify\"", "\"platform\": \"zepo\"", redL + "0", redL + "-1");
        start();
        ProductDetailsActivity page = open("101");
        choose(page, "L");
        assertTrue(page.findViewById(R.id.btn_add_to_cart).isEnabled());
        assertEquals(page.getString(R.string.addToCart), text(page, R.id.btn_add_to_cart));
    }

    @Test
    public void enquiryFormChecksEachFieldInOrderBeforeSending() throws Exception {
        start();
        ProductDetailsActivity page = open("108");
        tap(page, R.id.btn_add_to_cart);
        Dialog form = ShadowDialog.getLatestDialog();

        // Each submit shows only the first failing check, in this order: name, email present,
        // email valid, mobile present, mobile valid, message.
        assertEquals("Please enter your name", submit(form));
        fill(form, R.id.enquiry_name_et, "Carol Diaz");
        assertEquals("Please enter your email", submit(form));
        // An address with no domain suffix is rejected; the same address with one passes.
        fill(form, R.id.enquiry_email_et, "carol@example");
        assertEquals("Please enter valid email", submit(form));
        fill(form, R.id.enquiry_email_et, "carol@example.com");
        assertEquals("Please enter your mobile number", submit(form));
        // A short number with a space is rejected; ten digits pass.
        fill(form, R.id.enquiry_mobile_et, "555 0123");
        assertEquals(page.getString(R.string.please_enter_valid_mobile), submit(form));
        fill(form, R.id.enquiry_mobile_et, "5550123456");
        assertEquals("Please enter your message", submit(form));

        // After all the failed checks the form is still open, and nothing has reached the server.
        assertTrue(form.isShowing());
        assertEquals(0, server().enquiries().length());
    }
}
