/*
 * Drives the main menu activity under Robolectric and checks its Home tab against what a
 * StoreServer over the same store data answers. The tests cover the slider and banner counts, the
 * first product page, paging on scroll until the end text shows, and a store with no home
 * products. Each test starts the activity through start(), which keeps its controller in a static
 * field. The @After hook then tears it down and clears the store.data property. Product counts are
 * read from the static HomeFragment.productList, which the running fragment fills.
 */
package com.normevo.store805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store805.categories.HomeFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import storeserver.StoreServer;

/**
 * The Home tab, from the app's start on the shipped store data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest {

    /**
     * Controller of the activity started most recently. close() pauses, stops and destroys it. The
     * empty-store test assigns it directly, so cleanup still reaches that activity.
     */
    private static ActivityController<MainMenuTypeThree> started;

    /**
     * Registers the data service through TestHost before the activity is built. setup() runs
     * create through resume, and the idle afterwards lets posted loads finish before the caller
     * reads any views.
     */
    static MainMenuTypeThree start() {
        TestHost.registerService();
        started = Robolectric.buildActivity(MainMenuTypeThree.class).setup();
        TestHost.idle();
        return started.get();
    }

    /**
     * Closes the app started last. Left open, its window is laid out again when a late image load
     * lands in it, and its Home grid then reads the static product list a later test has replaced.
     */
    static void close() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
        }
    }

    /** Scrolls the Home grid to its end (the footer) and returns the footer's end text. */
    private static TextView scrollToFooter(MainMenuTypeThree activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // Scrolls by far more than the 640dp screen height so the grid reaches its last adapter
        // position, the footer. The idle then lets any page load this triggers run before the
        // footer text is read.
        grid.scrollBy(0, 10000);
        TestHost.idle();
        return (TextView) activity.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
    }

    @After
    public void restoreData() {
        // Runs after every test, whether it passed or failed. Clearing store.data makes the next
        // test start from the shipped data unless it sets its own.
        close();
        System.clearProperty("store.data");
    }

    @Test
    public void launchShowsSliderBannersAndFirstProducts() {
        StoreServer store = new StoreServer();
        MainMenuTypeThree activity = start();

        ViewPager slider = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Each slider entry becomes one pager page and each banner one child of the collections
        // layout, so the counts compare directly with the server's arrays.
        assertEquals(store.sliders().length(), slider.getAdapter().getCount());
        LinearLayout banners = (LinearLayout) activity.findViewById(R.id.home_screen_collections_LinearLayout);
        assertEquals(store.banners().length(), banners.getChildCount());
        JSONArray firstPage = store.homeProducts(1).optJSONArray("products");
        // Only page 1 is expected here, because no scroll has asked for page 2 yet.
        assertEquals(firstPage.length(), HomeFragment.productList.size());
        assertEquals(firstPage.optJSONObject(0).optString("title"), HomeFragment.productList.get(0).getTitle());
        assertEquals(store.config().optString("message"),
                ((TextView) activity.findViewById(R.id.home_screen_collections_popular_product_textview)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesThenShowsTheEndText() {
        int homeProducts = 0;
        StoreServer store = new StoreServer();
        // Adds up every page until the first empty one. For example, pages of 10, 10 and 3
        // products followed by an empty page give 23. homeProducts(page) is called twice per page:
        // once for the check and once for the sum.
        for (int page = 1; store.homeProducts(page).optJSONArray("products").length() > 0; page++) {
            homeProducts += store.homeProducts(page).optJSONArray("products").length();
        }
        MainMenuTypeThree activity = start();
        // Guards the premise of the test: launch must load fewer than all products, or the
        // scrolling below would prove nothing.
        assertTrue(HomeFragment.productList.size() < homeProducts);

        TextView endText = null;
        // Allows up to ten scrolls and stops once the end text is visible. Each scroll can load
        // one more page, so a store needing more scrolls than that would fail the count below.
        for (int i = 0; i < 10 && (endText == null || endText.getVisibility() != View.VISIBLE); i++) {
            endText = scrollToFooter(activity);
        }

        assertEquals(homeProducts, HomeFragment.productList.size());
        assertEquals(View.VISIBLE, endText.getVisibility());
        assertEquals(activity.getString(R.string.product_list_end), endText.getText().toString());
    }

    @Test
    public void storeWithoutHomeProductsShowsTheEndInsteadOfAskingAgain() throws Exception {
        // Flips the home flags in the store data to false so the server has no home products. The
        // replace only matches the exact spacing of "home": true.
        TestHost.useStoreData(TestHost.storeData().replace("\"home\": true", "\"home\": false"));
        TestHost.registerService();
        // setup() without its last steps, which idle the looper: a task at a time instead, as a
        // screen that kept asking for pages would never let it rest
        started = Robolectric.buildActivity(MainMenuTypeThree.class).create().start().postCreate(null).resume();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 tasks one at a time. A screen that kept asking for pages would never
        // go idle, and the assertion below then fails instead of the test hanging.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        // visible() and topActivityResumed are the remaining steps setup() would have run after
        // resume.
        MainMenuTypeThree activity = started.visible().topActivityResumed(true).get();

        // With no home products the list stays empty. The footer then shows no_more_products
        // instead of the product_list_end text seen in the paging test.
        assertEquals(0, HomeFragment.productList.size());
        TextView endText = scrollToFooter(activity);
        assertEquals(View.VISIBLE, endText.getVisibility());
        assertEquals(activity.getString(R.string.no_more_products), endText.getText().toString());
    }
}
