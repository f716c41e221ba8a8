/*
 * Shows a store home screen: a header holding an image slider and a column of banner images, above
 * a two-column product grid that ends in a footer row with a spinner and an end-of-list message.
 * Data comes from requests that sendRequest hands to the HostActivity together with
 * replyMessenger. HomeHandler routes each reply by its code to a result method, which updates
 * views and the shared pendingRequests count and may call updateEmptyState to choose between
 * content and the full-screen error view. Products arrive a page at a time: requestProducts sends
 * the current pageTag, onProductsResult appends the page to the static productList and stores the
 * next tag, and the grid's scroll listener asks for more near the end. Sliders and banners are
 * read back from DataManager rather than from the replies, and taps on banners, slider pages and
 * grid rows open category, product or web screens.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.normevo.store805.R;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.ProductActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.DataManager;

/**
 * Home screen with the banner slider, the category banners and the paged product grid.
 */
public class HomeFragment extends BaseFragment {
    
    /**
     * Request codes handed to HostActivity.sendServiceRequest; HomeHandler matches replies against
     * them through msg.what. Five of them have a case there. PRODUCTS_SLIDER_REQUEST and
     * SORT_OPTIONS_REQUEST are sent but have no case, which is why sendRequest leaves them out of
     * pendingRequests.
     */
    private static final int SLIDER_REQUEST           = 2;
    private static final int BANNER_REQUEST           = 3;
    private static final int WISHLIST_REQUEST         = 10;
    private static final int MOBILE_CONFIG_REQUEST    = 29;
    private static final int PRODUCT_REQUEST          = 18;
    private static final int PRODUCTS_SLIDER_REQUEST  = 11;
    private static final int SORT_OPTIONS_REQUEST     = 38;
    /**
     * Bundle key shared by two request kinds: product requests put pageTag under it, and wishlist
     * requests put the add action string under it. onProductsResult reads the next page tag back
     * under the same literal "TAG".
     */
    private static final String WISHLIST_TAG = "TAG";
    /**
     * Count of replies still expected for requests sent through sendRequest. Every call adds one,
     * except PRODUCTS_SLIDER_REQUEST and SORT_OPTIONS_REQUEST. Each result handler subtracts one,
     * and the slider, banner, config and product handlers call updateEmptyState when the count
     * reaches zero. Those four subtract only inside their isAdded() branch, so a reply handled while isAdded()
     * is false leaves the count as it was.
     */
    int pendingRequests = 0;
    /**
     * Set in onCreateView. It formats prices in the grid, turns a slider or banner into a Product
     * through getProduct, and supplies getAppDetails for web view launches.
     */
    private PriceFormatter priceFormatter;
    /**
     * Paging cursor. It starts empty, so the first request sends an empty tag. Every successful
     * page reply replaces it with the reply's "TAG" value, and both requestProducts and the retry
     * button send it back under WISHLIST_TAG.
     */
    private String pageTag = "";
    /**
     * True from the moment requestProducts sends a page request until onProductsResult handles a
     * reply; requestProducts also sets it back to false when it finds no connection. The scroll
     * listener and onCreateView check it so that scrolling does not send a second page request
     * while one is outstanding.
     */
    private boolean loadingMore = false;
    /**
     * Copied from the reply's "products_end" flag on each successful page. Once true, the scroll
     * listener stops asking for pages and shows the no-more-products text, and onStart shows the
     * end text instead of the footer spinner.
     */
    private boolean productsEnd = false;
    /**
     * Index into productList, not an adapter row, of the product whose wish icon was tapped last.
     * onWishlistResult adds one to it to reach the adapter row, because the header takes row zero.
     */
    private int selectedPosition = -1;
    private RecyclerView productRecyclerView;
    /**
     * Limits the offline toast to one per visit to the near-end zone of the grid. It is set when
     * the toast is shown and cleared each time a scroll ends with the last visible item outside
     * that zone.
     */
    boolean internetAlertShown = false;
    private GridLayoutManager gridLayoutManager;
    private HomeGridAdapter gridAdapter;
    /**
     * Static, so every HomeFragment and its inner adapters share one list. The constructor
     * replaces it, the grid reads it for row counts and binding, and onProductsResult appends each
     * page to it.
     */
    public static ArrayList<Product> productList;
    private ViewPager pager;
    private LinearLayout bannerContainer;
    private DataManager dataManager;
    private CirclePageIndicator pageIndicator;
    private View errorView;
    private ProgressBar progressBar;
    private TextView errorDescription;
    private Button retryButton;
    private TextView titleText;
    private RelativeLayout popularProductsView;
    private RelativeLayout productEndView;
    /**
     * Both hold only entries that pass filterValidBanners. They stay null until onStart or a
     * slider or banner reply fills them, so updateEmptyState and the click listeners test for null
     * before using them.
     */
    private ArrayList<Banner> sliderItems;
    private ArrayList<Banner> bannerItems;
    /**
     * Created in onCreateView but attached to the pager only by showSlider, after sliderItems
     * holds at least one entry; its getCount reads sliderItems directly.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * These three live in the footer row. Together they show either the paging spinner or an end
     * or error message under the grid.
     */
    private ProgressBar footerProgress;
    private TextView endText;
    private View endDivider;

    /**
     * Every construction replaces the shared static list with an empty one and clears the cursor,
     * so a new instance pages from the first page again.
     */
    public HomeFragment() {
        productList = new ArrayList<Product>();
        pageTag = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view tree, wires paging and starts loading. The header and footer are inflated
     * apart from the grid and handed to HomeGridAdapter, which shows them as its first and last
     * rows; their child views are kept in fields so the paging code can toggle them. When online,
     * it sends the two uncounted requests. It then sends either a first product page when
     * productList is empty, or a single MOBILE_CONFIG_REQUEST when products are already held, as
     * when the view is rebuilt for the same fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_screen_page, null);
        View footer = inflater.inflate(R.layout.home_page_footer, productRecyclerView, false);
        productEndView = (RelativeLayout) footer.findViewById(R.id.home_screen_collections_popular_product_end_view);
        footerProgress = (ProgressBar) footer.findViewById(R.id.home_screen_collections_popular_product_progress);
        endText = (TextView) footer.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        endDivider = footer.findViewById(R.id.no_more_product_divider);
        productRecyclerView = (RecyclerView) rootView.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // Two columns; the span lookup below lets header and footer rows fill both.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        productRecyclerView.setLayoutManager(gridLayoutManager);
        productRecyclerView.setHasFixedSize(true);
        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Adapter positions count the header at zero, so position p shows product p - 1
                // and the footer sits just after the last product.
                int pos = gridLayoutManager.findLastVisibleItemPosition();
                if (!productList.isEmpty()) {
                    // load the next page once the last visible item is close to the end of the list
                    pos = pos + 3;
                    // Worked example: with 20 products loaded, any findLastVisibleItemPosition() value of 17 or more makes
                    // pos reach 20 and asks for the next page.
                    if (pos >= productList.size()) {
                        try {
                            // No request goes out while a page is outstanding or after the reply
                            // that set productsEnd.
                            if (!loadingMore && !productsEnd) {
                                footerProgress.setVisibility(View.VISIBLE);
                                if (connectionDetector.isConnected()) {
                                    // Any end or error text left from an earlier offline scroll is
                                    // hidden before the spinner takes its place.
                                    if (endText.getVisibility() == View.VISIBLE) {
                                        endText.setVisibility(View.GONE);
                                        endDivider.setVisibility(View.GONE);
                                    }
                                    requestProducts();
                                } else {
                                    footerProgress.setVisibility(View.GONE);
                                    // Shown at most once until the user scrolls back out of the
                                    // near-end zone, which clears the flag below.
                                    if (!internetAlertShown) {
                                        showMessage(HomeFragment.this.getString(R.string.check_internet));
                                        internetAlertShown = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures in the paging step are reported through ExceptionReporter
                            // with the app id, API key and this listener's class name, and
                            // scrolling carries on.
                            new ExceptionReporter(activity, e, HomeFragment.this.getResources().getString(R.string.app_id),
                                    HomeFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

                        }
                        // Returning here skips the reset and the end-text refresh below. They run
                        // only when the list is empty or the last visible item is more than three
                        // rows before the end.
                        return;
                    }
                }
                internetAlertShown = false;
                // With no connection, the footer shows the paging error text. The text is set only
                // while it is hidden, so a repeated scroll does not rewrite it.
                if (!connectionDetector.isConnected()) {
                    footerProgress.setVisibility(View.GONE);
                    if (endText.getVisibility() == View.GONE) {
                        endText.setText(R.string.popular_product_end_error);
                        endText.setVisibility(View.VISIBLE);
                        endDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Online, the footer shows the no-more-products text once productsEnd has been
                    // set.
                    if (productsEnd) {
                        endText.setText(R.string.no_more_products);
                        endText.setVisibility(View.VISIBLE);
                        endDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Inflated with the grid as parent for layout parameters but not attached; the adapter
        // shows it as row zero.
        View headerView = inflater.inflate(R.layout.home_page_header, productRecyclerView, false);
        // compact is true, so ProductViewHolder looks up the compact set of view ids, which
        // includes the share icon that onBindViewHolder uses.
        gridAdapter = new HomeGridAdapter(headerView, footer, activity, true);
        productRecyclerView.setAdapter(gridAdapter);
        titleText = (TextView) headerView.findViewById(R.id.home_screen_collections_popular_product_textview);
        pager = (ViewPager) headerView.findViewById(R.id.pager);
        // The slider, its indicator and the banner column stay hidden until showSlider or
        // populateBanners has data to put in them.
        pager.setVisibility(View.GONE);
        bannerContainer = (LinearLayout) headerView.findViewById(R.id.home_screen_collections_LinearLayout);
        bannerContainer.setVisibility(View.GONE);
        popularProductsView = (RelativeLayout)headerView.findViewById(R.id.home_screen_popularproducts_view);
        pagerAdapter = new HomePagerAdapter(getActivity());
        priceFormatter = PriceFormatter.getInstance(activity);
        dataManager = DataManager.getInstance(activity);
        pageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.indicator);
        pageIndicator.setVisibility(View.GONE);
        // Each product takes one of the two spans set above; header and footer rows return
        // gridLayoutManager.getSpanCount() instead.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (gridAdapter.isHeaderPosition(position) || gridAdapter.isFooterPosition(position)) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        pageIndicator.setSnap(true);
        pageIndicator.setFillColor(analytics.getThemeColor());
        pageIndicator.setRadius(getResources().getDimension(R.dimen.top_margin_4));
        progressBar = (ProgressBar) rootView.findViewById(R.id.home_screen_progressBar);
        errorView = rootView.findViewById(R.id.error_HomeScreen);
        retryButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) rootView.findViewById(R.id.error_screen_description);
        // Offline, nothing is requested and updateEmptyState runs at once. On a first creation
        // sliderItems and bannerItems are still null and productList is empty, so it shows the
        // error view with the check-internet text.
        if (connectionDetector.isConnected()) {
            sendRequest(PRODUCTS_SLIDER_REQUEST, null);
            sendRequest(SORT_OPTIONS_REQUEST, null);
        } else {
            updateEmptyState();
        }
        if (productList != null && productList.size() < 1) {
            if (!loadingMore) {
                if (connectionDetector.isConnected()) {
                    endText.setVisibility(View.GONE);
                    endDivider.setVisibility(View.GONE);
                    // On a first creation onStart has not yet run, so both banner lists are still
                    // null here and the footer spinner stays hidden. requestProducts then shows
                    // the full-screen progress bar instead, since the footer spinner is not
                    // visible.
                    if ((sliderItems != null && sliderItems.size() > 0) || (bannerItems != null && bannerItems.size() > 0)) {
                        footerProgress.setVisibility(View.VISIBLE);
                    }
                    requestProducts();
                }else {
                    showMessage(getString(R.string.check_internet));
                    loadingMore = false;
                }
            }
        } else {
            if (productList != null && productList.size() > 0) {
                sendRequest(MOBILE_CONFIG_REQUEST, null);
            }
        }
        // Retry sends slider, banner and product page requests, three counted requests, so
        // updateEmptyState runs again only after all three handlers have subtracted. Unlike
        // requestProducts, it does not attach the last product and leaves loadingMore unchanged.
        // Offline, the error view stays up with the check-internet text.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionDetector.isConnected()) {
                    progressBar.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    sendRequest(SLIDER_REQUEST, null);
                    sendRequest(BANNER_REQUEST, null);
                    Bundle currentBundle = new Bundle();
                    currentBundle.putString(WISHLIST_TAG, pageTag);
                    currentBundle.putInt("SIZE", productList.size());
                    sendRequest(PRODUCT_REQUEST, currentBundle);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorDescription.setText(getResources().getString(R.string.check_internet));
                }
            }
        });
        return rootView;
    }

    /**
     * Sends the next product page. The bundle carries pageTag under WISHLIST_TAG, the item count
     * under "SIZE" and, when products are held, the last product under the product_list key. With
     * 20 products it sends productList.get(19) and SIZE 20; with none it sends only the tag and
     * SIZE 0. The full-screen progress bar is shown only for a first page, and only when the
     * footer spinner is not already showing; for later pages it is hidden. Offline, the footer
     * spinner and end text are hidden and loadingMore is reset.
     */
    private void requestProducts() {
        try {
            if (connectionDetector.isConnected()) {
                // Set before sending, so a scroll event arriving before the reply cannot send the
                // same page again.
                loadingMore = true;
                try {
                    Bundle currentBundle = new Bundle();
                    currentBundle.putString(WISHLIST_TAG, pageTag);
                    if (productList != null && productList.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                        int pos = productList.size() - 1;
                        currentBundle.putSerializable(getString(R.string.product_list),
                                productList.get(pos));
                        currentBundle.putInt("SIZE", productList.size());
                    } else {
                        if (footerProgress.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        currentBundle.putInt("SIZE", 0);
                    }
                        // Counted in pendingRequests; onProductsResult subtracts it when the reply
                        // is handled.
                        sendRequest(PRODUCT_REQUEST, currentBundle);
                } catch (Exception e) {
                    new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            } else {
                showMessage(getString(R.string.check_internet));
                loadingMore = false;
                footerProgress.setVisibility(View.GONE);
                endText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Runs on every start, not only the first. Banners and sliders are reloaded from DataManager
     * and filtered. Each kind is shown when any are stored, and is requested as a counted request
     * only when none are stored and the device is online. The grid and footer are then set from
     * productList and productsEnd. Finally the adapter is told to rebind every row, so each wish
     * icon reads the current wishlist state from DataManager.
     */
    @Override
    public void onStart() {
        // filterValidBanners iterates its argument, so both getters must return a list, possibly
        // empty, here.
        bannerItems = filterValidBanners(dataManager.getBanners());
        sliderItems = filterValidBanners(DataManager.getSliders());
        if(bannerItems == null || bannerItems.size() == 0){
            if (connectionDetector.isConnected()) {
                sendRequest(BANNER_REQUEST, null);
            }
        }else{
            // Stored banners are enough to replace the full-screen progress bar.
            progressBar.setVisibility(View.GONE);
            populateBanners(bannerItems);
        }
        if(sliderItems == null || sliderItems.size() == 0){
            if (connectionDetector.isConnected()) {
                sendRequest(SLIDER_REQUEST, null);
            }
        }else{
            showSlider();
        }
        if (productList != null && productList.size() > 0) {
            // Held products mean there is content, so any earlier error view is removed and the
            // grid is shown.
            if (errorView.getVisibility() == View.VISIBLE) {
                errorView.setVisibility(View.GONE);
            }
            if (productRecyclerView.getVisibility() == View.GONE) {
                popularProductsView.setVisibility(View.VISIBLE);
            }
            productRecyclerView.setVisibility(View.VISIBLE);
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (productList != null && productList.size() > 0) {
            // With products, the footer shows the end text in place of the spinner after the last
            // page. Otherwise, online hides the footer text and offline shows the paging error
            // text.
            if (productsEnd) {
                endText.setVisibility(View.VISIBLE);
                endDivider.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            } else {
                if (connectionDetector.isConnected()) {
                    endText.setVisibility(View.GONE);
                    endDivider.setVisibility(View.GONE);
                } else {
                    endText.setText(getString(R.string.popular_product_end_error));
                    endText.setVisibility(View.VISIBLE);
                    endDivider.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Without products the offline text differs: internet_unavailble rather than the
            // paging error. Online, nothing is changed.
            if (productsEnd) {
                endText.setVisibility(View.VISIBLE);
                endDivider.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            } else {
                if (!connectionDetector.isConnected()) {
                    endText.setText(getString(R.string.internet_unavailble));
                    endText.setVisibility(View.VISIBLE);
                    endDivider.setVisibility(View.VISIBLE);
                }
            }
        }

        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    /**
     * Shows the grid section and the slider, and hides the full-screen progress bar. The adapter
     * is set again on each call, which makes the pager rebuild its pages from the current
     * sliderItems, and the indicator is bound to the pager after that. Callers call it only when
     * sliderItems holds at least one entry.
     */
    private void showSlider() {
        productRecyclerView.setVisibility(View.VISIBLE);
        popularProductsView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(pagerAdapter);
        pageIndicator.setVisibility(View.VISIBLE);
        pageIndicator.setViewPager(pager);
        updateEmptyState();
    }

    /**
     * Fills the banner column with one fixed-height image row per banner that has an image URL.
     * Each row is tagged with its index in the given list, and bannerClickListener looks that
     * index up in bannerItems, so both callers pass bannerItems itself. Banners skipped for a
     * missing image or URL still use up their index, so later rows keep matching bannerItems: with
     * three banners where the second has no URL, the rows are tagged 0 and 2. With a null or empty
     * list the column is hidden and updateEmptyState is not called.
     */
    private void populateBanners(ArrayList<Banner> banners) {
        if (banners!= null && banners.size()>0) {
            bannerContainer.setVisibility(View.VISIBLE);
            productRecyclerView.setVisibility(View.VISIBLE);
            popularProductsView.setVisibility(View.VISIBLE);
            // Cleared first so that later calls, from onStart() and from onBannerResult, do not stack
            // duplicate banners.
            bannerContainer.removeAllViews();
            LayoutInflater mInflater =(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Images are resized to the full screen width by the home_page_item_height dimension
            // and center-cropped to fill that box.
            final int displayWidth = getResources().getDisplayMetrics().widthPixels;
            final Picasso imageLoader = Picasso.with(getContext());
            for (int i = 0; i < banners.size(); i++) {
                ProductImage bannerImage = banners.get(i).getImage();
                if(bannerImage != null){
                    final String imageURL = bannerImage.getUrl();
                    if (!TextUtils.isEmpty(imageURL)) {
                        View view = mInflater.inflate(R.layout.home_page_collection_image_layout, null);
                        final ImageView homePageImageView = (ImageView) view.findViewById(R.id.popular_offer_1);

                        RelativeLayout homepageLayout = (RelativeLayout)view.findViewById(R.id.home_page_collection_image_layout);
                        // Gives the row layout the same height as the image size requested below.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)
                                getResources().getDimension(R.dimen.home_page_item_height));
                        homepageLayout.setLayoutParams(params);
                        view.setTag(i);
                        imageLoader.load(imageURL)
                                .resize(displayWidth, (int) getResources().getDimension(R.dimen.home_page_item_height))
                                .centerCrop()
                                .into(homePageImageView, new Callback() {

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        // On a failed load, one more attempt is made through
                                        // ResizeTransformation with the same size. It runs only
                                        // while the fragment is still added, since
                                        // Fragment.getResources needs an attached fragment. If
                                        // that attempt also fails, the image view keeps whatever
                                        // it showed.
                                        if(isAdded()){
                                            imageLoader.load(imageURL).transform(new ru.truba.touchgallery.ResizeTransformation(activity, displayWidth, (int)getResources().getDimension(R.dimen.home_page_item_height)))
                                                    .into(homePageImageView, new Callback() {

                                                        @Override
                                                        public void onSuccess() {

                                                        }

                                                        @Override
                                                        public void onError() {
                                                        }
                                                    });
                                        }
                                    }
                                });
                        view.setOnClickListener(bannerClickListener);
                        bannerContainer.addView(view);
                    }
                }
            }
            // Shown banners count as content, so this hides the error view even while products and
            // sliders are still missing.
            updateEmptyState();
        } else{
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the full-screen progress bar before the view is released.
     */
    @Override
    public void onDestroyView() {
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    /**
     * Routes service replies to the result methods. The no-argument Handler constructor binds it
     * to the Looper of the thread that constructs the fragment, and every result method runs on
     * that thread. Codes without a case, including PRODUCTS_SLIDER_REQUEST and
     * SORT_OPTIONS_REQUEST, go to Handler's own handleMessage, which does nothing.
     */
    @SuppressLint("HandlerLeak")
    private class HomeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLIDER_REQUEST:
                    onSliderResult(msg);
                    break;
                case BANNER_REQUEST:
                    onBannerResult(msg);
                    break;
                case WISHLIST_REQUEST:
                    onWishlistResult(msg);
                    break;
                case PRODUCT_REQUEST:
                    onProductsResult(msg);
                    break;
                case MOBILE_CONFIG_REQUEST:
                    onConfigResult(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Unlike the other handlers, this one does not check isAdded() and does not call updateEmptyState
     * when the count reaches zero.
     */
    private void onWishlistResult(Message msg) {
        try {
            Bundle responseBundle = msg.getData();
            boolean requestStatus = responseBundle.getBoolean("REQUEST_STATUS");
            if (requestStatus){
                if (gridAdapter != null) {
                    // getItemViewType(0) returns VIEW_HEADER in every case, since the header check
                    // comes first. Adding one turns the product index into the adapter row: a tap
                    // on the third product sets selectedPosition to 2, so row 3 is rebound and its
                    // icon re-reads the wishlist state.
                    if (gridAdapter.getItemViewType(0) == HomeGridAdapter.VIEW_HEADER) {
                        gridAdapter.notifyItemChanged(selectedPosition + 1);
                    }
                }
            }
            // Subtracted for failed replies too; an exception thrown above skips it.
            pendingRequests--;
        }catch (Exception e) {
            e.printStackTrace();
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }

    }

    /**
     * Sets the grid title from the config reply. The reply carries a JSON string under the config
     * key, and its product_list_title flag picks between the fixed our_products text and its
     * message value. Parsing errors or missing keys throw into the catch, which reports the error
     * and skips the decrement below.
     */
    private void onConfigResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle config = msg.getData();
                boolean requestStatus = config.getBoolean("REQUEST_STATUS");
                if (requestStatus) {
                    String response = config.getString(getString(R.string.config));
                    JSONObject configJSON = new JSONObject(response);
                    boolean productDisplayTitle = configJSON.getBoolean(getString(R.string.product_list_title));
                    String productTitle = configJSON.getString(getString(R.string.message));
                    if (!productDisplayTitle) {
                        titleText.setText(getString(R.string.our_products));
                    } else {
                        titleText.setText(productTitle);
                    }
                }
                pendingRequests--;
                if (pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Restores the slider to the page the indicator last recorded, so the two agree when the
     * fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        pager.setCurrentItem(pageIndicator.currentPage);
    }

    /**
     * Handles a page reply. The title is replaced whenever the reply carries product_list_title.
     * On success, productsEnd and pageTag come from the reply, so the next request continues where
     * this page ended. loadingMore is cleared first whether or not isAdded() holds, so a page asked for
     * again below keeps it set until its own reply.
     */
    private void onProductsResult(Message msg) {
        try {
            footerProgress.setVisibility(View.GONE);
            loadingMore = false;
            Bundle productBundle = msg.getData();
            boolean requestStatus = productBundle.getBoolean("REQUEST_STATUS");
            if (isAdded()) {
                if (productBundle.containsKey(getString(R.string.product_list_title))) {
                    titleText.setText(productBundle.getString(getString(R.string.product_list_title)));
                }
                if (requestStatus) {
                    // Stored only on success. A failed reply keeps the old cursor, so the next
                    // request asks for the same page.
                    productsEnd = productBundle.getBoolean("products_end");
                    pageTag = productBundle.getString("TAG");
                    @SuppressWarnings("unchecked")
                    ArrayList<Product> serviceList = (ArrayList<Product>)
                            productBundle.getSerializable(getResources().getString(R.string.product_list));
                    // A non-empty page is appended and the grid redrawn. Each such page also sends
                    // a counted MOBILE_CONFIG_REQUEST that refreshes the title. Because
                    // sendRequest adds one before this handler subtracts its own, the count cannot
                    // reach zero here while that config reply is pending.
                    if (serviceList != null && serviceList.size() > 0) {
                        sendRequest(MOBILE_CONFIG_REQUEST, null);
                        productList.addAll(serviceList);
                        gridAdapter.notifyDataSetChanged();
                        productRecyclerView.setVisibility(View.VISIBLE);
                        popularProductsView.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    } else if (productList != null && productList.size() >= 1) {
                        if (!productsEnd) {
                            footerProgress.setVisibility(View.VISIBLE);
                            requestProducts();
                        } else {
                            endText.setVisibility(View.VISIBLE);
                            endDivider.setVisibility(View.VISIBLE);
                            endText.setText(getString(R.string.product_list_end));
                            footerProgress.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (!productsEnd) {
                            productRecyclerView.setVisibility(View.VISIBLE);
                            popularProductsView.setVisibility(View.VISIBLE);
                            titleText.setVisibility(View.VISIBLE);
                            footerProgress.setVisibility(View.VISIBLE);
                            requestProducts();
                        } else {
                            productRecyclerView.setVisibility(View.GONE);
                            popularProductsView.setVisibility(View.GONE);
                            titleText.setVisibility(View.GONE);
                            footerProgress.setVisibility(View.GONE);
                            endText.setText(getString(R.string.no_more_products));
                            endText.setVisibility(View.VISIBLE);
                            endDivider.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Failed reply: with products already shown, only the footer switches to the
                    // error text. With none, the section title and its header block are hidden as
                    // well.
                    if (productList != null && productList.size() >= 1) {
                        footerProgress.setVisibility(View.GONE);
                        endText.setText(getString(R.string.popular_product_end_error));
                        endText.setVisibility(View.VISIBLE);
                    }else{
                        popularProductsView.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        endDivider.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.GONE);
                        endText.setText(getString(R.string.popular_product_end_error));
                        endText.setVisibility(View.VISIBLE);
                    }
                }
                // Subtracted once per handled reply. A follow-up page sent above has already added
                // its own count.
                pendingRequests--;
                if (pendingRequests == 0) {
                    updateEmptyState();
                }
            } else{
                loadingMore = false;
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Called by HomeHandler for SLIDER_REQUEST replies. It shows the slider when the store now
     * holds valid sliders, and hides the pager and indicator otherwise.
     */
    void onSliderResult(Message msg) {
        Bundle data = msg.getData();
        boolean requestSuccess = data.getBoolean("REQUEST_STATUS");
        try {
            if (isAdded()) {
                if (requestSuccess) {
                    // Sliders are read through DataManager's static getSliders and banners
                    // through the instance. Both come from the store, not from the reply message.
                    sliderItems = filterValidBanners(DataManager.getSliders());
                    // A successful reply that leaves no valid sliders is handled like a failure,
                    // so the empty pager is hidden rather than shown.
                    if (sliderItems.size() > 0) {
                        showSlider();
                    }else{
                        requestSuccess = false;
                    }
                }
                if (!requestSuccess) {
                    pageIndicator.setVisibility(View.GONE);
                    pager.setVisibility(View.GONE);
                }
                pendingRequests--;
                if (pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * banners must not be null. Keeps only banners whose image exists and whose src is neither
     * empty nor the literal text "null" in any case. Always returns a new list, empty when nothing
     * passes, never null.
     */
    private ArrayList<Banner> filterValidBanners(ArrayList<Banner> banners) {
        ArrayList<Banner> validBanners = new ArrayList<Banner>();
        for(int i=0; i < banners.size(); i++){
            Banner item = banners.get(i);
            ProductImage image = item.getImage();
            if (image != null) {
                String source = image.getUrl();
                if (!TextUtils.isEmpty(source) && !source.equalsIgnoreCase("null")) {
                    validBanners.add(item);
                }
            }
        }
        return validBanners;

    }

    /**
     * Handles BANNER_REQUEST replies. On success the banners are reloaded from the store and
     * shown, and the full-screen progress bar is hidden. On failure populateBanners gets the
     * current bannerItems: a null or empty list hides the column, while banners stored from an
     * earlier start are shown again.
     */
    void onBannerResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                boolean requestSuccess = data.getBoolean("REQUEST_STATUS");
                if (requestSuccess) {
                    bannerItems = filterValidBanners(dataManager.getBanners());
                    progressBar.setVisibility(View.GONE);
                    populateBanners(bannerItems);
                } else {
                    populateBanners(bannerItems);
                }
                pendingRequests--;
                if (pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Nothing is sent, and nothing is counted, when getActivity() returns null. The host must be a
     * HostActivity or the cast throws ClassCastException. HomeHandler has no case for
     * PRODUCTS_SLIDER_REQUEST or SORT_OPTIONS_REQUEST, so no handler ever subtracts for them.
     * Counting them would keep pendingRequests above zero and stop updateEmptyState from running.
     */
    public void sendRequest(int commandID, Bundle parameter) {
        Context activity = getActivity();
        if (activity != null) {
            // these two requests are not counted as pending
            if (commandID != PRODUCTS_SLIDER_REQUEST && commandID != SORT_OPTIONS_REQUEST) {
                pendingRequests++;
            }
            ((HostActivity) activity)
                    .sendServiceRequest(commandID, parameter, replyMessenger);
        }
    }

    /**
     * Passed with every request so the service can reply to HomeHandler. It is built when the
     * fragment is constructed, so its handler exists before onCreateView sends the first requests.
     */
    private final Messenger replyMessenger = new Messenger(new HomeHandler());

    /**
     * Picks between content and the full-screen error view. Any non-empty list among sliders,
     * products and banners counts as content. Otherwise the error view appears, with its text set
     * to check_internet only when offline, so an online failure keeps the text already there. Only
     * the error path hides the progress bar.
     */
    private void updateEmptyState() {
        if ((sliderItems != null && sliderItems.size() > 0)
                || (productList != null && productList.size() > 0)
                || (bannerItems != null && bannerItems.size() > 0)) {
            errorView.setVisibility(View.GONE);
            productRecyclerView.setVisibility(View.VISIBLE);
        } else {
            if (!connectionDetector.isConnected()) {
                errorDescription.setText(getResources().getString(R.string.check_internet));
            }
            errorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens what a banner points to. The row tag gives an index into bannerItems, and the banner's
     * type is compared case-insensitively with four type strings. category and sub_categories open
     * ProductActivity with the banner id, title and category model; product opens
     * ProductDetailsActivity with the Product from priceFormatter.getProduct and ID 0; webview
     * opens MainActivityContainer. Any other type does nothing. Each branch records an analytics
     * event first. Long.valueOf throws for an id that is not a whole number, and the surrounding
     * catch absorbs it so navigation still goes ahead.
     */
    private final View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());

            // Without bannerItems the tap only shows the product-not-available toast.
            if(position != -1 && bannerItems != null){

                    Banner banner = bannerItems.get(position);

                    if (banner.getType().equalsIgnoreCase(getString(R.string.category))) {
                        try {
                            analytics.trackEvent("banner-click", "category", bannerItems.get(position).getLink(), Long.valueOf(bannerItems.get(position).getId()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Intent intent = new Intent(v.getContext(), ProductActivity.class);
                        intent.putExtra("ID", bannerItems.get(position).getId());
                        intent.putExtra(getString(R.string.title), bannerItems.get(position).getTitle());
                        intent.putExtra(getString(R.string.categorymodel), banner.getCategoryModel());
                        startActivity(intent);
                        // Only the two category branches override the transition, with the
                        // right-in and left-out animations.
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                    } else if (banner.getType().equalsIgnoreCase(getString(R.string.sub_categories))) {
                        try {
                            analytics.trackEvent("banner-click", getString(R.string.sub_categories),
                                    bannerItems.get(position).getLink(), Long.valueOf(bannerItems.get(position).getId()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Intent intent = new Intent(v.getContext(), ProductActivity.class);
                        intent.putExtra("ID", bannerItems.get(position).getId());
                        intent.putExtra(getString(R.string.title), bannerItems.get(position).getTitle());
                        intent.putExtra(getString(R.string.categorymodel), banner.getCategoryModel());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else if (banner.getType().equalsIgnoreCase(getString(R.string.product))) {
                        try {
                            analytics.trackEvent("banner-click", "Product Detail",
                                    bannerItems.get(position).getLink(), Long.valueOf(bannerItems.get(position).getId()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            Intent intent = new Intent(activity, ProductDetailsActivity.class);
                            intent.putExtra("TAG", priceFormatter.getProduct(banner));
                            intent.putExtra("ID",0);
                            startActivity(intent);
                        } catch (Exception e) {
                            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                    } else if (banner.getType().equalsIgnoreCase(getString(R.string.webview))) {
                        try{
                            // A webview banner without a link, or with the literal text "null" as
                            // its link, does nothing.
                            if (!TextUtils.isEmpty(banner.getLink()) && !banner.getLink().equalsIgnoreCase("null")) {
                                try {
                                    analytics.trackEvent("banner-click", "webview", bannerItems.get(position).getLink(),
                                            Long.valueOf(bannerItems.get(position).getId()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // In the container JSON, feature_name is the title or a single
                                // space, container_id is the string "4" passed as is, app_details
                                // comes from priceFormatter, and elements_json holds the link
                                // under webview_url. MainActivityContainer receives it as a string
                                // in the feature_details extra.
                                JSONObject containerJSON = new JSONObject();

                                if (!TextUtils.isEmpty(banner.getTitle())) {
                                    containerJSON.put("feature_name", banner.getTitle());
                                } else {
                                    containerJSON.put("feature_name", " ");
                                }

                                containerJSON.put("container_id", "4");
                                containerJSON.put("app_details", priceFormatter.getAppDetails());
                                JSONObject elements = new JSONObject();
                                elements.put("webview_url", banner.getLink());
                                containerJSON.put("elements_json", elements);
                                Intent offerIntent = new Intent(activity, MainActivityContainer.class);
                                offerIntent.putExtra("feature_details", containerJSON.toString());
                                startActivity(offerIntent);
                            }
                        }catch(Exception ex){
                            new ExceptionReporter(getActivity(), ex, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                    }
            }else{
                Toast.makeText(getActivity(), getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Pager adapter for the slider; each page shows the image of the sliderItems entry at the same
     * index and opens its target when tapped. getCount reads sliderItems on each call, so the list
     * must be non-null while the adapter is attached; showSlider attaches it only after the list
     * is filled.
     */
    public class HomePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;
        private Picasso imageLoader;
        public HomePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = Picasso.with(context);
        }

        @Override
        public int getCount() {
            return sliderItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the item views themselves, added to the container by instantiateItem(ViewGroup, int)
            // below and removed by destroyItem(ViewGroup, int, Object).
            return view == object;
        }

        /**
         * Inflates a page for one slider, loads its image at screen width and item height, and
         * adds the page to the container. If the first load fails, one more attempt goes through
         * ResizeTransformation, and if that fails too, the no-image icon is shown. An image with
         * an empty URL gets the icon at once. With no image, or when the fragment is no longer
         * added, nothing is loaded and the page's progress bar stays visible.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = inflater.inflate(R.layout.home_pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressView = (ProgressBar) itemView.findViewById(R.id.pager_item_progressBar);
            final ProductImage image = sliderItems.get(position).getImage();
            if (image != null) {
                if(HomeFragment.this.isAdded()){
                    if (!TextUtils.isEmpty(image.getUrl())) {
                        final int displayWidth = HomeFragment.this.getResources().getDisplayMetrics().widthPixels;
                        imageLoader.load(image.getUrl()).resize(displayWidth,
                                (int) HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height))
                                .centerCrop()
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        if (HomeFragment.this.isAdded()) {
                                            imageLoader.load(image.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(context, displayWidth,
                                                    (int) HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height))).
                                                    into(imageView, new Callback() {

                                                        @Override
                                                        public void onSuccess() {
                                                            progressView.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            progressView.setVisibility(View.GONE);
                                                            imageView.setImageResource(R.drawable.icon_product_no_image);
                                                        }
                                                    });
                                        }
                                    }
                                });

                    } else {
                        imageView.setImageResource(R.drawable.icon_product_no_image);
                    }
                }
            }
            // Tagged with its index so the click listener can look the slider up again in
            // sliderItems.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The analytics label joins slider id, type and a target. For a slider with id
                    // 12 and type value category, the label is 12_category_cId12. A product
                    // slider's label ends in pId and the id of the product from getProduct.
                    // Webview labels end in the link and drop the id part when the id is empty.
                    // Any other type does nothing, and without sliderItems the tap only shows a
                    // toast.
                    int position = Integer.parseInt(v.getTag().toString());
                    if(position != -1 && sliderItems != null){

                            Banner slider = sliderItems.get(position);
                            String sliderId = slider.getId();
                            String sliderType = slider.getType();

                            if (slider.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.category))) {
                                try {
                                    analytics.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), sliderId + "_"
                                            + sliderType + "_" + "cId" + sliderId , 1L);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                Intent intent = new Intent(v.getContext(), ProductActivity.class);
                                intent.putExtra("ID", slider.getId());
                                intent.putExtra(HomeFragment.this.getString(R.string.title), slider.getTitle());
                                intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), slider.getCategoryModel());
                                HomeFragment.this.startActivity(intent);

                            } else if (slider.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.sub_categories))) {
                                try {
                                    analytics.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click),
                                            sliderId + "_" + sliderType + "_" + "cId" + sliderId, 1L);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Intent intent = new Intent(v.getContext(), ProductActivity.class);
                                intent.putExtra("ID", slider.getId());
                                intent.putExtra(HomeFragment.this.getString(R.string.title), slider.getTitle());
                                intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), slider.getCategoryModel());
                                HomeFragment.this.startActivity(intent);
                            } else if (slider.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.product))) {
                                try {
                                    // An exception while building the product skips only the
                                    // analytics event; the intent below calls getProduct again.
                                    Product productItem = priceFormatter.getProduct(slider);
                                    String prodId = productItem.getId();
                                    analytics.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click),
                                            sliderId + "_" + sliderType + "_" + "pId" + prodId, 1L);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                    intent.putExtra("TAG", priceFormatter.getProduct(slider));
                                    intent.putExtra("ID",0);
                                    HomeFragment.this.startActivity(intent);
                                } catch (Exception e) {
                                    new ExceptionReporter(activity, e, HomeFragment.this.getResources().getString(R.string.app_id),
                                            HomeFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                                }
                            } else if (slider.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.webview))) {
                                try{
                                    if (!TextUtils.isEmpty(slider.getLink()) && !slider.getLink().equalsIgnoreCase("null")) {
                                        try {
                                            String bannerLink = slider.getLink();
                                            if (!TextUtils.isEmpty(sliderId)) {
                                                analytics.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click),
                                                        sliderId + "_" + sliderType + "_" + bannerLink, 1L);
                                            }else{
                                                analytics.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click),
                                                        sliderType + "_" + bannerLink, 1L);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        JSONObject containerJSON = new JSONObject();

                                        if (!TextUtils.isEmpty(slider.getTitle())) {
                                            containerJSON.put("feature_name", slider.getTitle());
                                        } else {
                                            containerJSON.put("feature_name", " ");
                                        }

                                        containerJSON.put("container_id", "4");
                                        containerJSON.put("app_details", priceFormatter.getAppDetails());
                                        JSONObject elements = new JSONObject();
                                        elements.put("webview_url", slider.getLink());
                                        containerJSON.put("elements_json", elements);
                                        Intent offerIntent = new Intent(activity, MainActivityContainer.class);
                                        offerIntent.putExtra("feature_details", containerJSON.toString());
                                        HomeFragment.this.startActivity(offerIntent);
                                    }
                                }catch(Exception ex){
                                    new ExceptionReporter(HomeFragment.this.getActivity(), ex, HomeFragment.this.getResources().getString(R.string.app_id),
                                            HomeFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                                }
                            }
                    }else{
                        Toast.makeText(HomeFragment.this.getActivity(), HomeFragment.this.getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The page view itself is returned as the key object, which isViewFromObject compares
            // by identity and destroyItem removes.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Grid adapter with one header row, one product row per entry in productList, and one footer
     * row. Product rows map adapter position p to productList index p - 1. The header and footer
     * are the single views passed in, each shown through its own holder type. Row icons and price
     * fields are refreshed on every bind, and wish and share taps reach shared listeners that find
     * their product through the view tag.
     */
    public class HomeGridAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes returned by getItemViewType; onWishlistResult compares row zero against
         * VIEW_HEADER.
         */
        public static final int VIEW_HEADER = 0;
        public static final int VIEW_ITEM = 1;
        public static final int VIEW_FOOTER = 2;

        /**
         * Row counts added around the products in getItemCount(): one header and one footer. These are
         * counts, separate from the view type constants above.
         */
        private final int headerCount = 1;
        private final int footerCount = 1;

        private final Context context;
        private final View headerView;
        private final View footerView;
        private Bitmap likeIcon = null;
        private Bitmap likeIconHover = null;
        private Picasso imageLoader;
        private WishlistClickListener wishlistListener = null;
        private ShareClickListener shareListener = null;
        private boolean compactLayout = true;

        /**
         * The header must be non-null; the footer is not checked. The two like bitmaps are decoded
         * once here and shared by every row, and one listener of each kind serves every row.
         */
        public HomeGridAdapter(View headerView, View footerView, Context context, boolean compact) {
            this.context = context;
            if (headerView == null) {
                throw new IllegalArgumentException("header may not be null");
            }
            this.headerView = headerView;
            this.footerView = footerView;
            this.compactLayout = compact;
            imageLoader = Picasso.with(context);
            likeIcon = BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.like_icon);
            likeIconHover = BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.like_icon_hover);
            wishlistListener = new WishlistClickListener();
            shareListener = new ShareClickListener();
        }

        public boolean isHeaderPosition(int position) {
            return position == 0;
        }

        /**
         * With products, the footer follows the last one, so 20 products put it at row 21. With
         * none, it sits at row 1 just after the header, matching getItemCount's count of 2.
         */
        public boolean isFooterPosition(int position) {
            if (productList != null && productList.size() > 0) {
                return position == productList.size() + 1;
            }
            return position == 1;
        }

        /**
         * The header is checked before the footer, so with an empty list row 0 is the header and
         * row 1 the footer.
         */
        @Override
        public int getItemViewType(int position) {
            if (isHeaderPosition(position)) {
                return VIEW_HEADER;
            } else if (isFooterPosition(position)) {
                return VIEW_FOOTER;
            }
            return VIEW_ITEM;
        }

        /**
         * Header and footer holders wrap the same view each time. Product rows are inflated fresh
         * from product_grid_item without a parent. A view type outside the three constants would
         * return null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == VIEW_HEADER) {
                holder = new HeaderViewHolder(headerView);
            } else if (viewType == VIEW_FOOTER){
                holder = new FooterViewHolder(footerView);
            } else if (viewType == VIEW_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.product_grid_item, null);
                holder = new ProductViewHolder(view);
            }
            return holder;
        }

        /**
         * Binds only product rows; the fragment fills the header and footer views directly.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {
            switch(holder.getItemViewType()){
                case VIEW_HEADER:
                    break;
                case VIEW_ITEM:
                    final int i = index - 1;
                    final ProductViewHolder productHolder = (ProductViewHolder) holder;
                    final Product product = productList.get(i);
                    // INVISIBLE rather than GONE, so the row keeps its layout whether or not the
                    // badge shows.
                    if (product.isOutOfStock()) {
                        productHolder.outOfStockView.setVisibility(View.VISIBLE);
                    } else {
                        productHolder.outOfStockView.setVisibility(View.INVISIBLE);
                    }
                    if (!TextUtils.isEmpty(product.getTitle())) {
                        // Titles go through Html.fromHtml, so markup and entities in them are
                        // rendered rather than shown as text.
                        productHolder.titleView.setText(Html.fromHtml(product.getTitle()));
                    } else {
                        productHolder.titleView.setText("");
                    }
                    productHolder.wishIcon.bringToFront();
                    final ArrayList<ProductImage> productImages = product.getImages();
                    final ProgressBar imageProgress = productHolder.imageProgress;
                    // The placeholder is set before each load, so a recycled row does not keep
                    // showing the previous product's picture. With no images, the placeholder
                    // stays.
                    productHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                    if(productImages!= null && productImages.size()>0){
                        final ProductImage galleryImage = productImages.get(0);
                        final int imageSize = (int) HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height);
                        // Only the first image is loaded. On failure, one more request is made
                        // without the resize(imageSize, imageSize) and centerCrop() calls. If that also fails,
                        // the progress bar is hidden and the no-image icon is shown.
                        imageLoader.load(galleryImage.getUrl()).resize(imageSize, imageSize)
                                .transform(new ru.truba.touchgallery.ResizeTransformation(context, imageSize, imageSize)).centerCrop().into(productHolder.productImage, new Callback() {

                            @Override
                            public void onSuccess() {
                                imageProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                if (HomeFragment.this.isAdded()) {
                                    imageLoader.load(galleryImage.getUrl())
                                            .transform(new ru.truba.touchgallery.ResizeTransformation(context, imageSize, imageSize))
                                            .into(productHolder.productImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    imageProgress.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    imageProgress.setVisibility(View.GONE);
                                                    productHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                }
                            }
                        });
                    }

                    // getWishlistIndex returns -1 for products not in the wishlist; any other
                    // value picks the highlighted icon.
                    Bitmap wishlistIcon = null;
                    int wishListIndex = dataManager.getWishlistIndex(product);
                    if (wishListIndex != -1) {
                        wishlistIcon = 	likeIconHover;
                    } else {
                        wishlistIcon = likeIcon;
                    }
                    productHolder.wishIcon.setImageBitmap(wishlistIcon);
                    // Tags hold the productList index, not the adapter row; the share and wishlist
                    // listeners pass it straight to productList.get.
                    productHolder.wishIcon.setTag(i);
                    productHolder.wishIcon.setOnClickListener(wishlistListener);
                    productHolder.shareIcon.setTag(i);
                    productHolder.shareIcon.setOnClickListener(shareListener);
                    // OR-ing keeps the existing paint flags, and repeating it on each bind leaves
                    // the flag set just once.
                    productHolder.mrpView.setPaintFlags(productHolder.mrpView.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                    // Prices come from the first variant only. The struck-through MRP shows only
                    // when above zero, yet a discount of zero or less hides it again. The discount
                    // uses "#.##", so 12.5 reads "12.5% off", 33.333 reads "33.33% off" and 20.0
                    // reads "20% off"; the %% in the format is a literal percent sign.
                    try {
                        if (product.getVariants() != null && product.getVariants().size() > 0) {
                            Variant item = product.getVariants().get(0);
                            float mrp = item.getMrp();
                            float price = item.getPrice();
                            if (mrp > 0) {
                                productHolder.mrpView.setVisibility(View.VISIBLE);
                                productHolder.mrpView.setText(priceFormatter.format(String.valueOf(mrp)));
                            } else{
                                productHolder.mrpView.setVisibility(View.GONE);
                            }

                            productHolder.priceView.setText(priceFormatter.format(String.valueOf(price)));
                            float discountPercentage = item.getDiscountPercent();
                            if (discountPercentage > 0) {
                                DecimalFormat formatter = new DecimalFormat("#.##");
                                String disPercent = formatter
                                        .format(discountPercentage);
                                productHolder.discountView.setVisibility(View.VISIBLE);
                                productHolder.discountView
                                        .setText(String.format("%s%% off", disPercent));
                            } else {
                                productHolder.mrpView.setVisibility(View.GONE);
                                productHolder.discountView.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception ex) {
                        new ExceptionReporter(activity, ex, HomeFragment.this.getResources().getString(R.string.app_id),
                                HomeFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                    // Opens this row's product details with a scale-up animation starting from the
                    // tapped view's bounds, started through the adapter's context.
                    productHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ProductDetailsActivity.class);
                            intent.putExtra("TAG", product);
                            intent.putExtra("ID", 0);
                            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                    v.getWidth(), v.getHeight());
                            context.startActivity(intent, options.toBundle());
                        }
                    });
                    // The index is kept on the holder, and the holder is set as the row tag, so
                    // code holding the row view can find its product index.
                    productHolder.position = i;
                    productHolder.itemView.setTag(productHolder);
                    break;
                case VIEW_FOOTER:
                    break;
            }
        }

        /**
         * Header and footer are always counted: 20 products give 22 rows, and an empty list gives
         * 2.
         */
        @Override
        public int getItemCount() {
            if (productList != null && productList.size() > 0) {
                return productList.size() + headerCount + footerCount;
            } else {
                return headerCount + footerCount;
            }
        }

        /**
         * Shares a product as plain text through the system chooser. Concatenating the Spanned
         * title calls its toString, so markup is dropped from both the message and the chooser
         * title, and an empty title becomes a single space. After the chooser opens, a share event
         * is sent with the product id. Any exception, including one from an unexpected tag, is
         * reported and the share is dropped.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {
                    int position = (Integer) v.getTag();
                    Product product = productList.get(position);
                    Spanned productTitle = null;
                    if (!TextUtils.isEmpty(product.getTitle())) {
                        productTitle = Html.fromHtml(product.getTitle());
                    } else {
                        productTitle = Html.fromHtml(" ");
                    }

                    String message = null;
                    // With deep links enabled, the shared text ends with the deep link host, the
                    // product sub-path and the id. Otherwise it ends with the product URL, which
                    // is also the case when AppConfig.current is null.
                    if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled()) {
                        message = "Check out what I have found on the" + " "
                                + HomeFragment.this.getString(R.string.app_name) + ". \nI think you will like the"
                                + " " + productTitle + ".\n\n"
                                + HomeFragment.this.getString(R.string.deep_link_host)
                                + HomeFragment.this.getString(R.string.deep_link_product_suburl)
                                + product.getId();
                    } else {
                        message = "Check out what I have found on the" + " "
                                + HomeFragment.this.getString(R.string.app_name) + ". \nI think you will like the"
                                + " " + productTitle + ".\n\n" + product.getUrl();
                    }
                    Intent productIntent = new Intent(Intent.ACTION_SEND);
                    productIntent.setType("text/plain");
                    productIntent.putExtra(Intent.EXTRA_TEXT, message);
                    HomeFragment.this.startActivity(Intent.createChooser(
                            productIntent,
                            "Sharing"
                                    + " "
                                    + productTitle
                                    + " "
                                    + "via"
                                    + " "
                                    + HomeFragment.this.getString(R.string.app_name)));

                    analytics.trackEvent(HomeFragment.this.getResources().getString(R.string.category_product),
                            HomeFragment.this.getResources().getString(R.string.action_product_shared),
                            product.getId(), 1L);

                } catch (Exception e) {
                    new ExceptionReporter(activity, e, HomeFragment.this.getResources().getString(R.string.app_id),
                            HomeFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Records the tapped index in selectedPosition before sending, so onWishlistResult can
         * rebind that row. The toast is chosen from the product's current wishlist state. The
         * request always carries the add action string under WISHLIST_TAG and the product under
         * the wish_list key, and it is counted in pendingRequests.
         */
        class WishlistClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

                selectedPosition = (Integer) v.getTag();
                Product product = productList.get(selectedPosition);

                int wishListIndex = dataManager.getWishlistIndex(product);
                if (wishListIndex != -1) {
                    showMessage(HomeFragment.this.getResources().getString(R.string.remove_from_wishlist));
                } else {
                    showMessage(HomeFragment.this.getResources().getString(R.string.adding_to_wishlist));
                }

                Bundle addToWishlist = new Bundle();
                addToWishlist.putString(WISHLIST_TAG, HomeFragment.this.getString(R.string.add));
                addToWishlist.putSerializable(HomeFragment.this.getString(R.string.wish_list), product);
                sendRequest(WISHLIST_REQUEST, addToWishlist);
            }
        }

        /**
         * Holds one grid row's views. compactLayout selects between two sets of view ids: only the
         * compact set finds a share icon, and the other set hides the row's add-to-cart button.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {
            /**
             * Hides RecyclerView.ViewHolder's own itemView field with one that the constructor
             * assigns the same view.
             */
            public View itemView;
            /**
             * productList index of the bound product, set on each bind.
             */
            public int position;
            public ImageView productImage;
            public TextView titleView;
            public TextView priceView;
            public TextView discountView;
            public TextView mrpView;
            public ImageView wishIcon;
            public ImageView shareIcon;
            public LinearLayout outOfStockView;
            public ProgressBar imageProgress;

            public ProductViewHolder(View view) {
                super(view);
                itemView = view;
                if (compactLayout) {
                    imageProgress = (ProgressBar) view.findViewById(R.id.product_grid_item_image_progressBar);
                    titleView = (TextView) view.findViewById(R.id.txt_product_title);
                    productImage = (ImageView) view.findViewById(R.id.imageview_product);
                    wishIcon = (ImageView) view.findViewById(R.id.imageview_wish_icon);
                    outOfStockView = (LinearLayout) view.findViewById(R.id.linear_layout_out_of_stock);
                    shareIcon = (ImageView) view.findViewById(R.id.imageview_share_icon);
                    priceView = (TextView) view.findViewById(R.id.txt_price_discounted);
                    mrpView = (TextView) view.findViewById(R.id.txt_price_mrp);
                    discountView = (TextView) view.findViewById(R.id.txt_discount_percent);
                } else {
                    imageProgress = (ProgressBar) view.findViewById(R.id.product_grid_item_image_progressBar);
                    productImage = (ImageView) view.findViewById(R.id.imgView_product_image);
                    titleView = (TextView) view.findViewById(R.id.txtView_product_name);
                    outOfStockView = (LinearLayout) view.findViewById(R.id.linear_layout_out_of_stock);
                    priceView = (TextView) view.findViewById(R.id.txt_price_discounted);
                    mrpView = (TextView) view.findViewById(R.id.txt_price_mrp);
                    discountView = (TextView) view.findViewById(R.id.txt_discount_percent);
                    wishIcon = (ImageView) view.findViewById(R.id.imgView_remove_product);
                    Button addToCart = (Button) view.findViewById(R.id.btn_add_to_cart);
                    addToCart.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Wraps the footer view given to the adapter; onBindViewHolder leaves it as is.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View view) {

                super(view);
            }
        }

        /**
         * Wraps the header view given to the adapter; the fragment fills its children itself.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View view) {
                super(view);
            }
        }
    }
}
