/*
 * Drives the app's screens through Robolectric from the launcher and checks each screen against a
 * StoreServer reading the same store data. The expected titles, banners, sort types and filters
 * come from that server, never from hard-coded lists. Screens are opened by taking the intent the
 * previous screen started and building that activity from it, with TestHost.idle after each step
 * so posted work runs. The final tests skip the UI and send Messages straight to the bound
 * DataService, checking the cursor paging and the wishlist rules the screens rely on. Tests that
 * rewrite the store data depend on the @After step to return later tests to the shipped data.
 */
package com.normevo.store805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store805.activities.FilterActivity2;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.ProductActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.activities.SearchProductActivity;
import com.normevo.store805.categories.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plobalapps.android.baselib.DataService;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.DataManager;
import storeserver.StoreServer;

/**
 * Browsing from the app's start on the shipped store data: categories, banner taps, category
 * product lists with sort and filter, search and the grids' heart and share; then the rules the
 * data service serves them by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest {

    /**
     * The reference answers. It is created with the test instance, so it reads the data in force
     * before any useStoreData call made inside a test.
     */
    private final StoreServer store = new StoreServer();
    /**
     * An empty filter list, meaning an unfiltered request.
     */
    private final JSONArray none = new JSONArray();

    @After
    public void shippedData() {
        // Clears the store.data property, so the next test starts from the shipped data again.
        System.clearProperty("store.data");
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one go; the idle
        // afterwards lets the requests those steps posted come back.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        TestHost.idle();
        return screen;
    }

    private static Intent started(Activity from, Class<?> type) {
        // Takes the intent off the queue, so a second call reads the next one. When nothing was
        // started, the null intent ends the test with an exception.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The product titles a grid or list shows once drawn. */
    private static List<String> shown(RecyclerView list) {
        // 100 ms of looper time lets pending layout and binding finish, so the children reflect
        // the latest adapter data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> titles = new ArrayList<String>();
        // Only attached children are read, so the list holds just the rows currently on screen, in
        // screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.txt_product_title);
            // Grid cells use txt_product_title and list rows use txtView_product_name; rows with
            // neither, such as headers or footers, are skipped.
            title = title != null ? title : list.getChildAt(i).findViewById(R.id.txtView_product_name);
            if (title != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    private static List<String> titles(JSONObject page) {
        List<String> titles = new ArrayList<String>();
        // Reads the "products" array when the page has one, else "categories", so the same helper
        // serves both kinds of page.
        JSONArray items = page.optJSONArray(page.has("products") ? "products" : "categories");
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.optJSONObject(i).optString("title"));
        }
        return titles;
    }

    private static List<String> names(List<Product> products) {
        List<String> titles = new ArrayList<String>();
        for (Product product : products) {
            titles.add(product.getTitle());
        }
        return titles;
    }

    private static void tapRow(ExpandableListView list, long packedPosition) {
        // Converts the packed group or child position into an adapter row index, which counts
        // expanded children.
        int flat = list.getFlatListPosition(packedPosition);
        // getChildAt takes an index among the views on screen, so the row must be visible;
        // subtracting the first visible position maps the flat index onto that range.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        TestHost.idle();
    }

    private static ExpandableListView categoriesTab(MainMenuTypeThree main) {
        main.findViewById(R.id.tab_categories).performClick();
        TestHost.idle();
        // The category tab's view is only read after the click and the idle, once the tab has been
        // shown and filled.
        return (ExpandableListView) main.findViewById(R.id.explist_itemCategories);
    }

    /** Taps the top-level category titled title and opens the product list it starts. */
    private static ActivityController<ProductActivity> openCategory(MainMenuTypeThree main, String title) {
        ExpandableListView list = categoriesTab(main);
        // Every group whose title matches is tapped. If none matches, nothing starts and started()
        // below fails.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (((Category) list.getExpandableListAdapter().getGroup(g)).getTitle().equals(title)) {
                tapRow(list, ExpandableListView.getPackedPositionForGroup(g));
            }
        }
        return open(ProductActivity.class, started(main, ProductActivity.class));
    }

    /** Checks that intent opens what a banner or category row links to. */
    private static void assertOpens(JSONObject target, Intent intent, Activity from) throws Exception {
        // For webview targets the link is a URL; otherwise it is a product or category id.
        String link = target.optString("link");
        if ("webview".equals(target.optString("type"))) {
            // Webview links open the shared container with container_id "4" and the URL inside
            // elements_json.
            assertEquals(MainActivityContainer.class.getName(), intent.getComponent().getClassName());
            JSONObject feature = new JSONObject(intent.getStringExtra("feature_details"));
            assertEquals("4", feature.getString("container_id"));
            assertEquals(link, feature.getJSONObject("elements_json").getString("webview_url"));
        } else if ("product".equals(target.optString("type"))) {
            // Product links carry the whole Product under "TAG"; only its id is checked.
            assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(link, ((Product) intent.getSerializableExtra("TAG")).getId());
        } else {
            // Any other type is treated as a category. The id must appear both as the plain "ID"
            // string and inside the Category stored under the key held in the categorymodel string
            // resource.
            assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(link, intent.getStringExtra("ID"));
            assertEquals(link, ((Category) intent.getSerializableExtra(from.getString(R.string.categorymodel))).getId());
        }
    }

    @Test
    public void categoriesTabShowsTheTreeAndEachRowOpensByItsType() throws Exception {
        MainMenuTypeThree main = HomeTest.start();
        ExpandableListView list = categoriesTab(main);
        // Collects every top-level category title as the server pages them, to compare with the
        // tab's group count and order.
        List<String> top = titles(store.categories(1));
        // Page p is fetched only while page p-1 did not say "end". If page 1 has end false and
        // page 2 has end true, the loop adds page 2, sees its end flag and stops.
        for (int page = 2; !store.categories(page - 1).optBoolean("end"); page++) {
            top.addAll(titles(store.categories(page)));
        }
        assertEquals(top.size(), list.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.categoriesPage_header_image).getVisibility());

        List<String> types = new ArrayList<String>();
        for (int g = 0; g < top.size(); g++) {
            Category group = (Category) list.getExpandableListAdapter().getGroup(g);
            assertEquals(top.get(g), group.getTitle());
            tapRow(list, ExpandableListView.getPackedPositionForGroup(g));
            // A group without children opens its own target when tapped, so it is its own single
            // row. A group with children only expands, and each child row opens one target.
            List<Category> rows = group.getChildren().isEmpty() ? Arrays.asList(group) : group.getChildren();
            // Tapping a parent must leave it expanded, or the child taps below would hit rows that
            // are not there.
            assertTrue(group.getChildren().isEmpty() || list.isGroupExpanded(g));
            for (int c = 0; c < rows.size(); c++) {
                if (!group.getChildren().isEmpty()) {
                    // Child rows are tapped only after the group tap above has expanded the group,
                    // so their flat positions exist.
                    tapRow(list, ExpandableListView.getPackedPositionForChild(g, c));
                }
                Category row = rows.get(c);
                types.add(row.getType());
                // The expected target is built from the row itself: webview rows link by URL, the
                // others by id.
                assertOpens(new JSONObject().put("type", row.getType())
                        .put("link", "webview".equals(row.getType()) ? row.getUrl() : row.getId()),
                        shadowOf(main).getNextStartedActivity(), main);
            }
        }
        // Makes sure the shipped data exercises all three kinds of target, not just one.
        assertTrue(types.containsAll(Arrays.asList("category", "product", "webview")));
        main.findViewById(R.id.categoriesPage_header_image).performClick();
        // The header image above the tree opens whatever the store's category banner points to.
        assertOpens(store.categoryBanner(), shadowOf(main).getNextStartedActivity(), main);
    }

    @Test
    public void categoriesOfflineShowTheErrorAndRetryLoadsThem() {
        MainMenuTypeThree main = HomeTest.start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be put back before Retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the tab must show the offline error instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ExpandableListView list = categoriesTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_CategoriesPage).getVisibility());
        assertEquals(main.getString(R.string.check_internet),
                ((TextView) main.findViewById(R.id.error_screen_description)).getText().toString());

        // The network is restored before tapping Retry, so the retry can reach the data service.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.findViewById(R.id.error_screen_retry_btn).performClick();
        TestHost.idle();
        assertEquals(View.GONE, main.findViewById(R.id.error_CategoriesPage).getVisibility());
        assertTrue(DataManager.getInstance(main).areCategoriesLoaded());
        // The group count must match every category the DataManager now holds, not just the first
        // page.
        assertEquals(DataManager.getInstance(main).getCategories().size(), list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void categoriesAtTheEndOfTheListAskForTheNextPage() {
        MainMenuTypeThree main = HomeTest.start();
        ExpandableListView list = categoriesTab(main);
        // Selecting the last row brings the end of the list on screen, which is where the
        // next-page request is made.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the category pages are all in, so the page asked for is the collections'
        assertTrue(DataManager.getInstance(main).areCollectionsLoaded());
    }

    private static void tapSlider(MainMenuTypeThree main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Each pager page carries its slider index in the image's tag. Only pages the pager has
        // created are among its children, so only those can be tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.pager_item_imageView);
            if (Integer.valueOf(index).equals(image.getTag())) {
                image.performClick();
            }
        }
    }

    @Test
    public void homeBannerAndSliderTapsOpenWhatTheyLinkTo() throws Exception {
        MainMenuTypeThree main = HomeTest.start();
        LinearLayout banners = (LinearLayout) main.findViewById(R.id.home_screen_collections_LinearLayout);
        for (int i = 0; i < banners.getChildCount(); i++) {
            // Each banner's tag is its index in store.banners(), which links the view to the JSON
            // entry it should open.
            banners.getChildAt(i).performClick();
            assertOpens(store.banners().getJSONObject((Integer) banners.getChildAt(i).getTag()),
                    shadowOf(main).getNextStartedActivity(), main);
        }
        // Sliders are tapped in index order and each started intent is checked straight away, so
        // the intents never pile up.
        for (int i = 0; i < store.sliders().length(); i++) {
            tapSlider(main, i);
            assertOpens(store.sliders().getJSONObject(i), shadowOf(main).getNextStartedActivity(), main);
        }
    }

    @Test
    public void productListPagesToItsEndSortsSwitchesViewAndTakesASearch() throws Exception {
        // The two pages of category 11 are the whole list the grid must show; slider 0 is expected
        // to open this category.
        List<String> all = titles(store.products("11", 1, null, none));
        all.addAll(titles(store.products("11", 2, null, none)));
        MainMenuTypeThree main = HomeTest.start();
        tapSlider(main, 0);
        ActivityController<ProductActivity> screen = open(ProductActivity.class, started(main, ProductActivity.class));
        ProductActivity products = screen.get();
        RecyclerView grid = (RecyclerView) products.findViewById(R.id.product_recyclerview);
        List<String> seen = new ArrayList<String>();
        // Five rounds of reading what is visible and then scrolling 10000 px to the bottom, which
        // makes the list ask for its next page. A title is kept only the first time it is seen, so
        // the result is the served order without repeats.
        for (int i = 0; i < 5; i++) {
            for (String title : shown(grid)) {
                if (!seen.contains(title)) {
                    seen.add(title);
                }
            }
            grid.scrollBy(0, 10000);
            TestHost.idle();
        }
        assertEquals(all, seen);
        TextView endText = (TextView) products.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        // Once the last page is in, the footer text shows the end-of-list message.
        assertEquals(View.VISIBLE, endText.getVisibility());
        assertEquals(products.getString(R.string.product_list_end), endText.getText().toString());

        products.findViewById(R.id.linear_layout_sort).performClick();
        int priceDesc = 0;
        // Finds the dialog row for "price_desc", which assumes the dialog lists the sort types in
        // the server's order.
        while (!"price_desc".equals(store.sortTypes().optJSONObject(priceDesc).optString("value"))) {
            priceDesc++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(priceDesc);
        TestHost.idle();
        List<String> sorted = titles(store.products("11", 1, "price_desc", none));
        // Scrolled back to the top so the visible rows are the first of the re-sorted list.
        grid.scrollToPosition(0);
        assertEquals(sorted, shown(grid));

        Menu menu = shadowOf(products).getOptionsMenu();
        // Switching to list view keeps the same data. Smaller rows may show more items, so only
        // the first sorted.size() titles are compared.
        menu.performIdentifierAction(R.id.action_product_grid_list_view, 0);
        assertEquals(sorted, shown(grid).subList(0, sorted.size()));
        // Only list rows have txtView_product_name, which proves the layout really changed.
        assertNotNull(grid.getChildAt(0).findViewById(R.id.txtView_product_name));
        menu.findItem(R.id.action_cart).getActionView().performClick();
        // The cart action opens the shared container with container_id "2".
        assertTrue(started(products, MainActivityContainer.class).getStringExtra("feature_details").contains("\"container_id\":\"2\""));

        // a search handed in replaces the list; an empty one closes the screen
        ArrayList<Product> found = new ArrayList<Product>(allPages("14", null));
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(main.getString(R.string.title), "Shoes")
                .putExtra(main.getString(R.string.product_list), found);
        // newIntent hands the search to the open screen, which must take its title and replace its
        // items without being rebuilt.
        screen.newIntent(search);
        assertEquals("Shoes", products.getTitle().toString());
        assertEquals(names(found), shown(grid));
        // The same search with an empty product list must close the screen instead of showing an
        // empty grid.
        screen.newIntent(search.putExtra(main.getString(R.string.product_list), new ArrayList<Product>()));
        assertTrue(products.isFinishing());
    }

    @Test
    public void productListCartBadgeFollowsAnAddOnTheProductPage() {
        MainMenuTypeThree main = HomeTest.start();
        ActivityController<ProductActivity> screen = openCategory(main, "Home & Living");
        RecyclerView grid = (RecyclerView) screen.get().findViewById(R.id.product_recyclerview);
        // Taps the cell whose title is shown; indexOf works because shown() reads the children in
        // the same order as getChildAt.
        grid.getChildAt(shown(grid).indexOf("Scented Candle")).performClick();
        Intent details = started(screen.get(), ProductDetailsActivity.class);
        // Pausing the list first mirrors what happens when another screen covers it, so the resume
        // below refreshes the badge.
        screen.pause();
        ProductDetailsActivity page = open(ProductDetailsActivity.class, details).get();
        page.findViewById(R.id.btn_add_to_cart).performClick();
        TestHost.idle();
        page.finish();
        // The badge is only read after the list has been resumed and idled, once it has re-read
        // the cart count.
        screen.resume();
        TestHost.idle();
        TextView badge = (TextView) screen.get().findViewById(R.id.cart_custom_menu_textView);
        // The count goes through a format string resource, so the expected text is built the same
        // way.
        assertEquals(main.getString(R.string.product_activity_cart_count, 1), badge.getText().toString());
    }

    @Test
    public void categoryBannerWithoutItsCategoryListsTheProducts() throws Exception {
        // The category banner's link turns from the id "16" into a text link. This works only if
        // the data holds "link": "16" with exactly that spacing; otherwise the replace changes
        // nothing.
        TestHost.useStoreData(TestHost.storeData().replace("\"link\": \"16\"", "\"link\": \"home-living\""));
        MainMenuTypeThree main = HomeTest.start();
        categoriesTab(main);
        main.findViewById(R.id.categoriesPage_header_image).performClick();
        ProductActivity products = open(ProductActivity.class, started(main, ProductActivity.class)).get();
        RecyclerView grid = (RecyclerView) products.findViewById(R.id.product_recyclerview);
        // The list must still show the first page of category 16.
        assertEquals(titles(store.products("16", 1, null, none)), shown(grid));
    }

    @Test
    public void storeWithoutSortTypesListsTheProducts() throws Exception {
        JSONObject data = new JSONObject(TestHost.storeData());
        // Every sort type is removed from the store data.
        TestHost.useStoreData(data.put("sort_types", new JSONArray()).toString());
        ActivityController<ProductActivity> screen = openCategory(HomeTest.start(), "Footwear");
        RecyclerView grid = (RecyclerView) screen.get().findViewById(R.id.product_recyclerview);
        // A fresh StoreServer, created after the data change, gives the expected list; category 14
        // is the one titled Footwear here.
        assertEquals(titles(new StoreServer().products("14", 1, null, none)), shown(grid));
        // With no sort types the sort control is hidden, but the products still load.
        assertEquals(View.GONE, screen.get().findViewById(R.id.linear_layout_sort).getVisibility());
    }

    /** Opens the filter screen of the product list, as its filter button does. */
    private static FilterActivity2 openFilters(ActivityController<ProductActivity> screen) {
        screen.get().findViewById(R.id.linear_layout_filter).performClick();
        // The filter screen is started for a result, so it is read from the result queue, not with
        // getNextStartedActivity.
        Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The list is paused while the filter screen is in front, as on a device, so apply() can
        // resume it.
        screen.pause();
        FilterActivity2 filter = open(FilterActivity2.class, intent).get();
        // Lets the filter rows get laid out, since filterBox only sees attached rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return filter;
    }

    /** Taps Apply and hands the result back to the product list. */
    private static void apply(FilterActivity2 filter, ActivityController<ProductActivity> screen) {
        filter.findViewById(R.id.filter_apply_button).performClick();
        // Apply must set RESULT_OK, or the list would ignore the returned filters.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The filter screen's own start intent stands for the request; its result intent carries
        // the chosen filters back to the list.
        shadowOf(screen.get()).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        screen.resume();
        TestHost.idle();
    }

    /** The filter row showing text, from the first tab. */
    private static CheckBox filterBox(FilterActivity2 filter, String text) {
        ListView rows = (ListView) filter.findViewById(R.id.filter_options_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only rows on screen are searched. A missing row fails with its text as the message.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.textView_filter)).getText().toString().equals(text)) {
                return (CheckBox) rows.getChildAt(i).findViewById(R.id.checkBox_filter);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void filterScreenOffersTheCategorysFiltersAndTheTickedOnesNarrowTheList() throws Exception {
        MainMenuTypeThree main = HomeTest.start();
        ActivityController<ProductActivity> screen = openCategory(main, "Footwear");
        RecyclerView grid = (RecyclerView) screen.get().findViewById(R.id.product_recyclerview);
        List<String> unfiltered = titles(store.products("14", 1, null, none));
        // The unfiltered first page is the baseline that the narrowed and restored lists are
        // checked against.
        assertEquals(unfiltered, shown(grid));

        FilterActivity2 filter = openFilters(screen);
        // The options list holds exactly one row per filter the server offers for category 14.
        assertEquals(store.filters("14").length(), ((ListView) filter.findViewById(R.id.filter_options_list)).getCount());
        filterBox(filter, "Colour: Black").performClick();
        apply(filter, screen);
        // The expected narrowed list is what the server returns for a Colour=Black filter on the
        // first page.
        List<String> black = titles(store.products("14", 1, null, new JSONArray().put(new JSONObject().put("name", "Colour").put("value", "Black"))));
        // Guards the check: a filter that matched everything or nothing would not show that
        // filtering happened.
        assertTrue(black.size() > 0 && black.size() < unfiltered.size());
        assertEquals(black, shown(grid));

        // the screen shows the tick again; taking it off brings the whole category back
        filter = openFilters(screen);
        assertTrue(filterBox(filter, "Colour: Black").isChecked());
        filterBox(filter, "Colour: Black").performClick();
        apply(filter, screen);
        assertEquals(unfiltered, shown(grid));

        // the sample lists stay as tabs; Back returns nothing
        FilterActivity2 back = openFilters(screen);
        back.findViewById(R.id.filter_tab_colour).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The sample tabs swap the options list out for their own list, listView_filter.
        assertEquals(View.GONE, back.findViewById(R.id.filter_options_list).getVisibility());
        View row = ((ListView) back.findViewById(R.id.listView_filter)).getChildAt(0);
        row.findViewById(R.id.checkBox_filter).performClick();
        // Ticking a sample row only shows a toast made of the row's text plus " selected".
        assertEquals(((TextView) row.findViewById(R.id.textView_filter)).getText() + " selected", ShadowToast.getTextOfLatestToast());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        // No result intent means the product list keeps its current filters.
        assertNull(shadowOf(back).getResultIntent());
    }

    private static View sampleRow(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Same search as filterBox, but returns the whole row so its colour swatch can be
            // read.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.textView_filter)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    private static boolean ticked(ListView rows, int child) {
        // The index counts attached rows, so it names a screen slot, not a list item.
        return ((CheckBox) rows.getChildAt(child).findViewById(R.id.checkBox_filter)).isChecked();
    }

    @Test
    public void filterSampleTabsKeepEachRowsTickWhileScrollingAndShowEachColour() throws Exception {
        MainMenuTypeThree main = HomeTest.start();
        FilterActivity2 filter = openFilters(openCategory(main, "Footwear"));
        filter.findViewById(R.id.filter_tab_brand).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView brands = (ListView) filter.findViewById(R.id.listView_filter);
        // Only the first brand is ticked.
        brands.getChildAt(0).findViewById(R.id.checkBox_filter).performClick();
        // a scroll of most of the list's height: the rows leaving the top show the rows coming in
        brands.scrollListBy(brands.getHeight() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < brands.getChildCount(); i++) {
            assertFalse(ticked(brands, i));
        }
        // Scrolling back the same distance returns the first rows: only the ticked first brand may
        // show a tick.
        brands.scrollListBy(1 - brands.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ticked(brands, 0));
        assertFalse(ticked(brands, 1));

        filter.findViewById(R.id.filter_tab_colour).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView colours = (ListView) filter.findViewById(R.id.listView_filter);
        // Each colour row's swatch is a ColorDrawable in opaque ARGB, red for "Red (58)" and blue
        // for "Blue (182)".
        assertEquals(0xFFFF0000, ((ColorDrawable) sampleRow(colours, "Red (58)").findViewById(R.id.view_color).getBackground()).getColor());
        assertEquals(0xFF0000FF, ((ColorDrawable) sampleRow(colours, "Blue (182)").findViewById(R.id.view_color).getBackground()).getColor());
    }

    /** Opens the search screen from the app's start, as the search action does. */
    private static SearchProductActivity openSearch(MainMenuTypeThree main) {
        // clickMenuItem fires the search action as if the user had tapped it.
        shadowOf(main).clickMenuItem(R.id.action_search);
        return open(SearchProductActivity.class, started(main, SearchProductActivity.class)).get();
    }

    @Test
    public void searchShowsResultsAfterThePauseAndCategoriesWhenCleared() {
        MainMenuTypeThree main = HomeTest.start();
        SearchProductActivity search = openSearch(main);
        ExpandableListView categories = (ExpandableListView) search.findViewById(R.id.search_categories_ExpandableListView);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_product_productlist_listview);
        TextView title = (TextView) search.findViewById(R.id.search_top_title_TextView);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Before anything is typed, the search screen shows the whole category tree.
        assertEquals(DataManager.getInstance(main).getCategories().size(), categories.getExpandableListAdapter().getGroupCount());

        EditText field = (EditText) search.findViewById(R.id.search_product_search_edittext);
        // The trailing space checks that the query is trimmed; the results must match the server's
        // search for "shoes".
        field.setText("Shoes ");
        TestHost.idle();
        // Right after typing, the results stay hidden because the search waits for a pause in
        // typing.
        assertEquals(View.GONE, results.getVisibility());
        // 600 ms covers that pause, so the search runs and its answer is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(titles(store.search("shoes", 1)), shown(results));
        // The title quotes the query as trimmed, with the user's capital letter kept.
        assertEquals(search.getString(R.string.search_result) + " \"Shoes\"", title.getText().toString());

        field.setText("");
        TestHost.idle();
        // Clearing the field hides the results and brings the category tree back.
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(search.getString(R.string.select_from_category), title.getText().toString());
    }

    /** Runs the main looper's tasks one at a time, through the first one due at time (uptime ms). */
    private static void runThrough(long time) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A zero next-task time means nothing is queued. Tasks due strictly before time run one by
        // one.
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() < time) {
            looper.runOneTask();
        }
        // Then only the first task due exactly at time runs, and later ones stay queued. With
        // tasks at 100, 600 and 700 and time 600, tasks 100 and 600 run and 700 waits.
        if (looper.getNextScheduledTaskTime().toMillis() == time) {
            looper.runOneTask();
        }
    }

    @Test
    public void searchClearedOrChangedBeforeItsAnswerKeepsToTheNewText() {
        SearchProductActivity search = openSearch(HomeTest.start());
        EditText field = (EditText) search.findViewById(R.id.search_product_search_edittext);
        TextView title = (TextView) search.findViewById(R.id.search_top_title_TextView);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_product_productlist_listview);

        // cleared within the pause: no search runs, so no spinner shows
        field.setText("Shoes");
        // Taken right after the text change, so due matches the delayed search that the change
        // scheduled.
        long due = SystemClock.uptimeMillis() + 600;
        TestHost.idle();
        field.setText("");
        // The clear happens inside the pause; running through the old due time must not start the
        // search.
        runThrough(due);
        assertEquals(View.GONE, search.findViewById(R.id.search_product_progressbar).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_categories_ExpandableListView).getVisibility());
        assertEquals(search.getString(R.string.select_from_category), title.getText().toString());

        // the answer to "Shoes" lands after the text became "men": "men" starts at its first page
        field.setText("Shoes");
        // Runs past the pause so the "Shoes" search is underway, but stops before any later reply
        // is handled.
        runThrough(SystemClock.uptimeMillis() + 600);
        field.setText("men");
        TestHost.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // containsAll rather than equals: the first page of "men" must be shown, whatever "Shoes"
        // did on arrival.
        assertTrue(shown(results).containsAll(titles(store.search("men", 1))));
    }

    /** The first product row of the Home grid, scrolled into view. */
    private static View firstRow(RecyclerView grid) {
        // Called for its 100 ms of looper time, so the grid is laid out before its first child is
        // measured.
        shown(grid);
        // Scrolls by the first child's height less one pixel, which moves the header at the top
        // out of view and brings product rows in. The first row holding a heart icon is then
        // returned.
        grid.scrollBy(0, grid.getChildAt(0).getBottom() - 1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.imageview_wish_icon) != null) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no product row");
    }

    private static boolean liked(View row) {
        ImageView heart = (ImageView) row.findViewById(R.id.imageview_wish_icon);
        // Compares pixels with the like_icon_hover resource, because a drawable object cannot be
        // compared with equals.
        return ((BitmapDrawable) heart.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(row.getResources(), R.drawable.like_icon_hover));
    }

    @Test
    public void homeGridHeartAddsThenRemovesAndShareSendsTheLink() {
        MainMenuTypeThree main = HomeTest.start();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.home_screen_collections_popular_product_gridview);
        View row = firstRow(grid);
        // The heart's tag holds the product's index in HomeFragment.productList, which links the
        // row to its Product.
        Product product = HomeFragment.productList.get((Integer) row.findViewById(R.id.imageview_wish_icon).getTag());
        assertFalse(liked(row));
        row.findViewById(R.id.imageview_wish_icon).performClick();
        TestHost.idle();
        assertTrue(DataManager.getInstance(main).getWishlistIndex(product) != -1);
        assertTrue(liked(firstRow(grid)));

        // The row is looked up again after every change, because rebinding may put a different
        // view in that spot.
        firstRow(grid).findViewById(R.id.imageview_wish_icon).performClick();
        TestHost.idle();
        assertEquals(-1, DataManager.getInstance(main).getWishlistIndex(product));
        assertFalse(liked(firstRow(grid)));

        firstRow(grid).findViewById(R.id.imageview_share_icon).performClick();
        // The share tap starts a chooser; the real share intent sits inside it under EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the deep-link path plus the product id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.deep_link_product_suburl) + product.getId()));
    }

    // ---- the rules, asked of the data service directly ----

    private Messenger service;

    /** Sends one request to the data service; returns every reply it sends back. */
    private List<Message> ask(int what, Bundle data) throws Exception {
        if (service == null) {
            service = new Messenger(Robolectric.setupService(DataService.class).onBind(new Intent()));
        }
        final List<Message> replies = new ArrayList<Message>();
        Message request = Message.obtain(null, what);
        request.setData(data);
        // Replies are handled on the main looper, so the idle below delivers them before ask
        // returns.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the reply, because the looper recycles the original
                // once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        service.send(request);
        // Runs the service's handling and the reply deliveries; anything still pending after this
        // is not collected.
        TestHost.idle();
        return replies;
    }

    /** The reply that has the request's what. */
    private Bundle answer(int what, Bundle data) throws Exception {
        // Returns the first reply whose what matches the request; side replies such as the filter
        // list are skipped.
        for (Message reply : ask(what, data)) {
            if (reply.what == what) {
                return reply.getData();
            }
        }
        throw new AssertionError("no reply to " + what);
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments come in key and value pairs. An odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** A page request (code 5). */
    private static Bundle page(String categoryId, String cursor, String sort) {
        // ID is the category, TAG is the cursor ("" for the first page) and SORT_ORDER may be null
        // for the default order.
        return bundle("ID", categoryId, "TAG", cursor, "SORT_ORDER", sort);
    }

    /** Every product of the category, page after page, in the order served. */
    private List<Product> allPages(String categoryId, String sort) throws Exception {
        List<Product> all = new ArrayList<Product>();
        String cursor = "";
        // Each reply's TAG becomes the next cursor until a reply sets products_end. For category
        // 11 that means "" gives "1", "1" gives "2", and "2" ends with an empty page.
        for (Bundle reply = null; reply == null || !reply.getBoolean("products_end"); cursor = reply.getString("TAG")) {
            reply = answer(5, page(categoryId, cursor, sort));
            all.addAll(products(reply));
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    private static List<Product> products(Bundle reply) {
        // The service puts the list in as a Serializable, so the element type cannot be checked
        // here.
        return (List<Product>) reply.getSerializable("product_list");
    }

    @Test
    public void pagesFollowTheCursorAndEndWithAnEmptyPage() throws Exception {
        List<Message> first = ask(5, page("11", "", null));
        // A first-page request first sends back the category's filters under what 33, then the
        // page itself.
        assertEquals(33, first.get(0).what);
        assertEquals(store.filters("11").length(), ((List<?>) first.get(0).getData().getSerializable("list")).size());
        Bundle reply = first.get(1).getData();
        assertEquals("1", reply.getString("TAG"));
        assertFalse(reply.getBoolean("products_end"));
        assertEquals(titles(store.products("11", 1, null, none)), names(products(reply)));

        List<Message> second = ask(5, page("11", "1", null));
        // Later pages send no filter message, only the page.
        assertEquals(1, second.size());
        assertEquals("2", second.get(0).getData().getString("TAG"));
        assertEquals(titles(store.products("11", 2, null, none)), names(products(second.get(0).getData())));
        Bundle end = answer(5, page("11", "2", null));
        // The end is a successful reply with no products, not an error.
        assertTrue(end.getBoolean("REQUEST_STATUS") && end.getBoolean("products_end") && products(end).isEmpty());
        // The cursor "0" is treated as the start, so the next cursor is "1", just as for "".
        assertEquals("1", answer(5, page("11", "0", null)).getString("TAG"));
        // a category with nothing in it ends at once: the list's empty state, not its error
        Bundle empty = answer(5, page("17", "", null));
        assertTrue(empty.getBoolean("REQUEST_STATUS") && empty.getBoolean("products_end") && products(empty).isEmpty());
    }

    @Test
    public void wishlistToggleAddsThenRemovesAndKeepsTheCustomersSavedList() throws Exception {
        // Signs in (request 1) first, so the wishlist calls act for a customer who already has
        // saved favourites.
        assertTrue(answer(1, bundle("email", "alice@example.com", "password", "alice123")).getBoolean("REQUEST_STATUS"));
        DataManager local = DataManager.getInstance(RuntimeEnvironment.getApplication());
        Product tee = new Product(store.product("101"));
        // The "add" request toggles: it adds the product when absent and removes it when present.
        Bundle toggle = bundle("TAG", "add");
        toggle.putSerializable("wish_list", tee);
        Bundle sync = bundle("TAG", "list");
        sync.putSerializable("wish_list", new ArrayList<WishListItem>());

        Bundle added = answer(10, toggle);
        assertTrue(added.getBoolean("REQUEST_STATUS"));
        // A toggle does not report wishlistUpdated; only the sync below does.
        assertFalse(added.containsKey("wishlistUpdated"));
        assertTrue(local.getWishlistIndex(tee) != -1);
        // Syncing with an empty local list must report an update but keep the toggled product.
        assertTrue(answer(10, sync).containsKey("wishlistUpdated"));
        assertTrue(local.getWishlistIndex(tee) != -1);

        answer(10, toggle);
        assertEquals(-1, local.getWishlistIndex(tee));
        // After the second toggle removed the product, a sync must not bring it back from the
        // saved list.
        answer(10, sync);
        assertEquals(-1, local.getWishlistIndex(tee));
        // the customer's saved favourites outlive the toggles
        assertTrue(local.getWishlistIndex(new Product(store.product("103"))) != -1);
    }
}
