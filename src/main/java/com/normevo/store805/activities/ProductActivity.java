/*
 * Shows a paged product list for a category, or for a search result, in a RecyclerView that
 * switches between a two-column grid and a one-column list, with sort, filter, wishlist and share
 * actions. Work starts in onServiceConnected, which sends numbered requests through sendRequest;
 * replies come back to ProductHandler by the same what codes (5 page, 12 sort types, 34 filter
 * status, 10 wishlist, 13 whole list, 33 filter list). The sort-type reply picks the active sort
 * and calls loadProducts, each page reply appends to products, and the scroll listener asks for
 * the next page near the end. The products list, the isLoading, productsEnd and
 * productListReceived flags, and the sort and filter fields are shared between these steps and the
 * adapter. The adapter reads products and gridView from the activity directly and always adds one
 * footer row after the products.
 */
package com.normevo.store805.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store805.R;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.Logger;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.c.FilterModel;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.c.SortTypeModel;

public class ProductActivity  extends HostActivity {

    /**
     * Opens the sort dialog only once at least one sort type and at least one product are loaded;
     * a tap before that does nothing. sortTypes is replaced when the sort-type reply arrives, so
     * the check sees the current list.
     */
    private class SortClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (sortTypes.size() > 0 && products != null && products.size()>0) {
                showSortDialog();
            }
        }
    }

    /**
     * Starts FilterActivity2 with the current filter list and request code 100, which
     * onActivityResult matches to pick up the chosen filters.
     */
    private class FilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // A null filters list becomes an empty one so the extra put into the intent is
                // never null.
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                try {
                    // The tap is dropped only when both hold: no page reply has been handled since
                    // the last request, and no products are shown. Once a page reply arrives, even
                    // an empty one, the filter screen opens.
                    if (!productListReceived && products.size() <= 0) {
                        Logger.log("plpdebug", "Filter CLick Ignored As Product List Not Received");
                        return;
                    }
                    Intent intent = new Intent(view.getContext(), FilterActivity2.class);
                    intent.putExtra(getString(R.string.list), filters);
                    startActivityForResult(intent, 100);
                    // The right-in/left-out animation pairs with the left-in/right-out animation
                    // used when going back.
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                    new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            } catch (Exception e) {
                new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    private RecyclerView productRecyclerView;

    /**
     * Grid mode uses two spans. The footer row is widened to both spans by the lookup set in
     * onCreate.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * The list mode also uses a GridLayoutManager, with one span, so the scroll listener can call
     * findLastVisibleItemPosition the same way in both modes.
     */
    private GridLayoutManager listLayoutManager;

    private LinearLayout sortLayout = null;
    private LinearLayout filterLayout = null;
    TextView sortText = null;
    TextView filterText = null;

    SortClickListener sortClickListener = null;
    AlertDialog sortDialog = null;
    FilterClickListener filterClickListener = null;

    /**
     * Index into sortTypes of the active sort. It starts at 0, so the first sort type counts as
     * chosen until a reply or the dialog changes it. loadProducts and updateSortColors treat -1 as
     * no sort.
     */
    private int selectedSortIndex = 0;

    private DataManager dataManager;
    /**
     * The one list the adapter reads. Page replies append to it, a new sort or filter clears it,
     * and a search intent or a whole-list reply replaces it.
     */
    private ArrayList<Product> products = null;
    private ArrayList<SortTypeModel> sortTypes = null;
    private ArrayList<FilterModel> filters;

    /**
     * Picks the layout manager used for scroll checks and, in the adapter, which holder layout is
     * created and bound.
     */
    private boolean gridView = true;
    private ProductAdapter adapter = null;
    private View footerView;
    private ProgressBar footerProgressBar;
    private TextView footerEndText;
    /**
     * TAG string from the last page reply, sent back with the next page request. It stays empty
     * until the first reply; the sort and filter paths send "0" instead.
     */
    private String responseTag = "";
    /**
     * True while a page request is outstanding. It blocks the scroll listener and the sort-type
     * reply from sending a second page request.
     */
    private boolean isLoading = false;
    /**
     * Set from "products_end" in a reply. Once true, scrolling no longer asks for pages.
     */
    private boolean productsEnd = false;
    private String categoryId = "";
    private String title;
    /**
     * Value of the chosen sort type, or the category's own sort order. It goes into every page
     * request under SORT_ORDER.
     */
    private String sortOrder = "";

    private TextView cartCountText;
    private ProgressBar productProgressBar;
    private boolean showItemCount = false;

    public PriceFormatter priceFormatter;
    private Messenger serviceMessenger;
    /**
     * Adapter position of the last wishlist tap. The wishlist reply rebinds that row. It is -1
     * until the first tap.
     */
    private int pendingWishlistPosition = -1;
    /**
     * Set once the filter screen returns a list. From then on page requests carry the filters, the
     * empty-state text changes, and the sort and filter bar stays visible after each page reply.
     */
    private boolean filterApplied = false;

    private RelativeLayout errorScreenView;

    private ImageView errorImage;
    private TextView errorTitle;
    private TextView errorDescription;
    private Button retryButton;
    /**
     * Makes sure the offline message is shown once per approach to the list end. It is cleared
     * when the user scrolls back out of the prefetch zone.
     */
    boolean errorShown = false;
    private Category category;
    /**
     * False from the moment a page request is built until its reply is handled.
     * FilterClickListener reads it.
     */
    private boolean productListReceived = false;
    private ImageView filterIcon;
    private ImageView sortIcon;
    private LinearLayout bottomLayout;
    private LinearLayout buttonsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // Created before any reply so the scroll listener and the adapter always have a list to
        // size.
        products = new ArrayList<Product>();
        // The activity label is the fallback title when the intent carries none.
        title = getTitle().toString();

        dataManager = DataManager.getInstance(this);

        //initialize footer view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated once and reused. Every FooterHolder wraps this same view, and the
        // scroll and reply code toggles its spinner and end text.
        footerView = inflater.inflate(R.layout.home_page_footer, productRecyclerView,
                false);
        footerProgressBar = (ProgressBar)footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerEndText = (TextView)footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);

        productRecyclerView = (RecyclerView) findViewById(R.id.product_recyclerview);

        gridLayoutManager = new GridLayoutManager(this, 2);
        // In grid mode the footer row takes all spans while each product takes one. With 5
        // products, position 5 is the footer and gets span 2, so it sits alone on a full-width
        // row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFooterPosition(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        listLayoutManager = new GridLayoutManager(this, 1);

        productRecyclerView.setLayoutManager(gridLayoutManager);
        productRecyclerView.setHasFixedSize(true);
        // Paging trigger: on every scroll it checks whether the last visible position is near the
        // end of products.
        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastItem =0;

                if(gridView)
                    lastItem=gridLayoutManager.findLastVisibleItemPosition();
                else
                    lastItem= listLayoutManager.findLastVisibleItemPosition();

                // load the next page once the end of the list comes near
                lastItem = lastItem +3;
            if (lastItem >= products.size()) {
                    try {
                        // A request already in flight, or a reply that said there are no more
                        // products, stops a new request.
                        if (!isLoading && !productsEnd) {

                            if(footerEndText.getVisibility()==View.VISIBLE)
                                footerEndText.setVisibility(View.GONE);

                            // Online: show the footer spinner and request the next page. Offline:
                            // show the end-error text in the footer and the check-internet
                            // message, the message only once until the user scrolls away.
                            if(connectionDetector.isConnected())
                            {
                                footerProgressBar.setVisibility(View.VISIBLE);
                                if(footerEndText.getVisibility()==View.VISIBLE){
                                    footerEndText.setVisibility(View.GONE);
                                }
                                loadProducts();
                            }
                            else
                            {
                                footerProgressBar.setVisibility(View.GONE);
                                footerEndText.setText(R.string.popular_product_end_error);
                                footerEndText.setVisibility(View.VISIBLE);

                                if (!errorShown) {
                                    showMessage(getString(R.string.check_internet));
                                    errorShown = true;
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
            }
                else
                {
                    // Out of the prefetch zone: re-arm the offline message and hide any leftover
                    // footer spinner.
                    errorShown = false;
                    footerProgressBar.setVisibility(View.GONE);
                }
            }
        });

        productProgressBar = (ProgressBar)findViewById(R.id.product_image_progressBar);
        // Messenger around ProductHandler. sendRequest passes it with every request, and replies
        // to all request codes arrive in ProductHandler.
        serviceMessenger = new Messenger(new ProductHandler());
        sortTypes = new ArrayList<SortTypeModel>();
        sortLayout = (LinearLayout)findViewById(R.id.linear_layout_sort);
        filterLayout = (LinearLayout)findViewById(R.id.linear_layout_filter);

        sortText = (TextView)findViewById(R.id.textView_sort);
        filterText = (TextView)findViewById(R.id.textView_filter);

        filterIcon = (ImageView) findViewById(R.id.imageview_filter_img);
        sortIcon = (ImageView) findViewById(R.id.imageview_sort_img);

        // The same listener goes on both the layout and its text, so a tap on either one opens the
        // sort dialog. The filter pair below works the same way.
        sortClickListener = new SortClickListener();
        sortLayout.setOnClickListener(sortClickListener);
        sortText.setOnClickListener(sortClickListener);

        filterClickListener = new FilterClickListener();
        filterLayout.setOnClickListener(filterClickListener);
        filterText.setOnClickListener(filterClickListener);

        priceFormatter = PriceFormatter.getInstance(this);

        errorScreenView = (RelativeLayout) findViewById(R.id.error_screen_view);
        errorImage = (ImageView) findViewById(R.id.error_screen_image);
        errorTitle = (TextView) findViewById(R.id.error_screen_title);
        errorDescription = (TextView) findViewById(R.id.error_screen_description);
        retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.linear_layout_buttons);

        // Retry starts over from the sort-type request (12), because that reply is what calls
        // loadProducts for the first page.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorScreenView.setVisibility(View.GONE);
                //check internet connectivity
                if (connectionDetector.isConnected()) {
                    productProgressBar.setVisibility(View.VISIBLE);
                    Bundle b = new Bundle();
                    sendRequest(12, b);
                } else {
                    // Still offline: the error screen comes back at once with the check-internet
                    // text.
                    productProgressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }
            }
        });

    }


    /**
     * Rebuilt after each invalidateOptionsMenu. The grid/list item's title holds the mode it
     * switches to, and the click handler reads that title back. Each call also logs the current
     * view type to analytics.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem gridListItem = menu.findItem(R.id.action_product_grid_list_view);
        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // In grid mode the item offers the list view, so its icon and title are list_view; list
        // mode is the mirror.
        if (gridView) {
            gridListItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.list_view));
            gridListItem.setTitle("list_view");
            try{
                analytics.trackEvent(getString(R.string.category_productlist), getString(R.string.action_viewtype), "gridview" , 1L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        } else {
            gridListItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.grid_view));
            gridListItem.setTitle("grid_view");
            try{
                analytics.trackEvent(getString(R.string.category_productlist), getString(R.string.action_viewtype), "listview" , 1L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The cart item is always visible. Its custom action view holds the count text and takes
        // the tap.
        cartItem.setVisible(true);
        //set custom for cart button in actionbar
        View cartActionView = cartItem.getActionView();
        cartCountText = (TextView) cartActionView.findViewById(R.id.cart_custom_menu_textView);
        updateCartCount();
        cartActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens MainActivityContainer with a JSON feature description naming the cart
                // screen and container_id "2".
                try {
                    //open cart screen
                    JSONObject featureObject = new JSONObject();
                    featureObject.put("feature_name", getString(R.string.title_shopping_cart));
                    featureObject.put("container_id", "2");
                    Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureObject.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);

                } catch (Exception e) {
                    new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }


            }
        });

        gridListItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The title "grid_view" means the list is showing and the user wants the grid.
                // refreshProductList(true) builds a new adapter so that holders are created again
                // with the layout for the new mode; reusing the old adapter would keep old
                // holders, which the bind type checks would skip.
                if (item.getTitle().toString().equalsIgnoreCase("grid_view")) {
                    productRecyclerView.setLayoutManager(gridLayoutManager);
                    gridView = true;
                    refreshProductList(true);
                } else {
                    productRecyclerView.setLayoutManager(listLayoutManager);
                    gridView = false;
                    refreshProductList(true);
                }
                // Re-runs onPrepareOptionsMenu so the icon and title flip to offer the other mode.
                invalidateOptionsMenu();
                return false;
            }
        });
        return true;
    }

    /**
     * Writes "count" into the cart badge through the product_activity_cart_count format. With an
     * empty or null cart, or before the menu has set cartCountText, nothing is written and the
     * badge keeps its text.
     */
    private void updateCartCount() {
        ArrayList<CartItem> cartItems = dataManager.getCartItems();
        if (cartCountText != null) {
            if (cartItems != null && cartItems.size() > 0) {
                cartCountText.setText(String.format(getString(R.string.product_activity_cart_count), cartItems.size()));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the filter screen (code 100). Only a result that carries the list extra
        // counts; a cancel with no data changes nothing.
        if (requestCode == 100) {
            //check for response
            if (data != null && data.hasExtra(getString(R.string.list))) {
                // Old products are cleared because the filtered results start again from the first
                // page.
                products.clear();
                filters = (ArrayList<FilterModel>) data.getSerializableExtra(getString(R.string.list));
                //get products again with filter

                if (connectionDetector.isConnected()) {
                    Bundle bundle = new Bundle();
                    if(category != null)
                        bundle.putSerializable(getString(R.string.categorymodel), category);
                    // TAG "0" and the current sort order ask for a fresh first page instead of
                    // continuing from responseTag.
                    bundle.putString("TAG", String.valueOf(0));
                    bundle.putString("ID", String.valueOf(categoryId));
                    bundle.putSerializable(getString(R.string.filter), filters);
                    bundle.putSerializable("SORT_ORDER", sortOrder);
                    sendRequest(5, bundle);
                    productProgressBar.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                    errorScreenView.setVisibility(View.GONE);
                    // Marks the request as outstanding, so the scroll listener sends nothing and
                    // FilterClickListener ignores taps while the cleared list is empty.
                    productListReceived = false;
                    isLoading = true;

                    updateSortColors();
                }
                // Set even when offline, so later page requests from scrolling or the sort reply
                // will carry the new filters.
                filterApplied = true;
                footerEndText.setVisibility(View.GONE);
                filterText.setTextColor(getResources().getColor(R.color.blackish_green));
                filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
            }
        }

    }

    /**
     * Highlights the sort button whenever some sort is chosen (index not -1) and grays it
     * otherwise.
     */
    private void updateSortColors() {
        try{
            if(selectedSortIndex != -1)
            {
                sortText.setTextColor(getResources().getColor(R.color.blackish_green));
                sortIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
            }
            else
            {
                sortText.setTextColor(getResources().getColor(R.color.gray_icon));
                sortIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
            }
        }catch (Exception e){
            new ExceptionReporter(this ,e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();

        }
    }

    /**
     * Rebinding on return rereads each visible product's wishlist state from DataManager, so the
     * hearts match changes made on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        analytics.trackScreen(this.getString(R.string.product_listing_screen));
    }

    /**
     * Single-choice dialog over the sort type names, with the current index checked.
     */
    private void showSortDialog() {

        ArrayList<CharSequence> sortArrayList = new ArrayList<>();
        for (int i = 0; i < sortTypes.size(); i++) {
            sortArrayList.add(sortTypes.get(i).getName());
        }

        final CharSequence[] sortItems = sortArrayList.toArray(new CharSequence[sortArrayList.size()]);

        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the Material light alert theme; older versions use the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.sort));

        builder.setSingleChoiceItems(sortItems, selectedSortIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Offline taps only show a message. The index, order and list stay as they were,
                // and the dialog still closes.
                if (connectionDetector.isConnected()) {
                    selectedSortIndex = which;

                    // The chosen type's value becomes the SORT_ORDER for this and every later page
                    // request.
                    sortOrder = sortTypes.get(selectedSortIndex).getValue().toString();
                    productProgressBar.setVisibility(View.VISIBLE);
                    productRecyclerView.setVisibility(View.GONE);
                    // Clearing productsEnd and the list lets paging start over under the new
                    // order. The list is hidden until the first page reply shows it again.
                    productsEnd = false;
                    products.clear();
                    Bundle b = new Bundle();
                    if(category != null)
                        b.putSerializable(getString(R.string.categorymodel), category);
                    b.putString("TAG", String.valueOf(0));
                    b.putString("ID", String.valueOf(categoryId));
                        // Filters are attached here only when the list is non-empty, unlike the
                        // filter-result path, which always sends them.
                        if (filters != null && filters.size() > 0) {
                            b.putSerializable(getString(R.string.filter), filters);
                        }
                    b.putSerializable("SORT_ORDER", sortOrder);
                    sendRequest(5, b);

                    try{
                        analytics.trackEvent(getString(R.string.platform_engagement),
                                getString(R.string.action_product_sort),
                                AppConfig.current.getAppName()+"_"+sortItems[which].toString() , 1L, "sorting_options_on_product_listings");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                } else {
                    showMessage(getString(R.string.internet_unavailble));
                }
                sortDialog.dismiss();
                updateSortColors();
            }
        });
        sortDialog = builder.create();
        // The window animation is set before show(), so it applies to this dialog.
        sortDialog.getWindow().getAttributes().windowAnimations = R.style.sortDialogAnimation;
        sortDialog.show();
    }


    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // A new search delivered to this activity replaces the shown list; other intents are
        // ignored.
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            handleSearchIntent(intent);
        }
    }

    /**
     * Shows a product list passed inside a search intent. It uses the intent's title if present
     * and otherwise keeps the current one. An empty or missing list closes the screen with the
     * back animation.
     */
    private void handleSearchIntent(Intent intent){
        try{
            if(intent.hasExtra(getString(R.string.title))){
                title = intent.getStringExtra(getString(R.string.title));
            }

            setTitle(title);
            // The field is replaced, not appended to. The adapter reads the field on every call,
            // so it sees the new list after the notify below.
            products = (ArrayList<Product>) intent.getExtras()
                    .getSerializable(
                            getResources().getString(R.string.product_list));

            if(products!=null && products.size()>0){
                // false keeps an existing adapter and only notifies it; a new one is built only on
                // first use.
                refreshProductList(false);

                if (products.size() > 0) {

                    if (showItemCount) {
                        actionBar.setSubtitle(products.size() + " items");
                    }
                    adapter.notifyDataSetChanged();
                    productProgressBar.setVisibility(View.GONE);

                } else {
                    productProgressBar.setVisibility(View.VISIBLE);

                }
            }else{
                finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }

        }catch (Exception e){
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
        }
    }

    /**
     * Adds the back-slide animation to the normal back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Requests start only once the service is bound, because they are sent through it. A search
     * intent shows the list it carries with no page request; otherwise the category id, model and
     * title are read from the intent and sort types are requested, which in turn starts the first
     * page.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        Intent intent = getIntent();

        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            handleSearchIntent(intent);
        }else{
            categoryId = intent.getStringExtra("ID");

            if(intent.hasExtra(getString(R.string.categorymodel))){
                category = (Category) intent.getSerializableExtra(getString(R.string.categorymodel));
            }
            if(intent.hasExtra(getString(R.string.title))){
                title = intent.getStringExtra(getString(R.string.title));
            }
            if (!TextUtils.isEmpty(title)) {
                // The title may hold HTML markup or entities, so it is rendered through
                // Html.fromHtml rather than set as raw text.
                setTitle(Html.fromHtml(title));
            } else {
                setTitle("");
            }

            productProgressBar.setVisibility(View.VISIBLE);
            Bundle b = new Bundle();
            sendRequest(12, b);
        }

        //get filters
        Bundle b = new Bundle();
        b.putString("TAG", getString(R.string.product));
        sendRequest(34, b);
    }

    /**
     * Builds and sends one page request (5) for the current category, sort, tag and filters.
     * Offline, it only reports the problem and clears isLoading so a later scroll can try again.
     */
    private void loadProducts() {
        try {
            // Cleared before sending so that FilterClickListener can tell a request is pending
            // until handleProductPageResponse sets it again.
            productListReceived = false;
            if (connectionDetector.isConnected()) {
                isLoading = true;
            Bundle b = new Bundle();
            b.putString("ID", String.valueOf(categoryId));
            b.putString("TAG", responseTag);

            String sort = null;

            // The bounds check is needed because selectedSortIndex starts at 0 while sortTypes may
            // still be empty.
            if (selectedSortIndex !=-1 && selectedSortIndex < sortTypes.size()){
                updateSortColors();
                // ORDER joins field and direction with "+", for example orderBy "price" and
                // direction "asc" give "price+asc". If either part is empty, ORDER is sent as
                // null.
                if(!TextUtils.isEmpty(sortTypes.get(selectedSortIndex).getOrderBy()) && !TextUtils.isEmpty(sortTypes.get(selectedSortIndex).getOrderDirection())){
                    sort = sortTypes.get(selectedSortIndex).getOrderBy() + "+" + sortTypes.get(selectedSortIndex).getOrderDirection();
                }else{
                    sort = null;
                }
            }
                b.putString("ORDER", sort);
                b.putString("SORT_ORDER",sortOrder);

            if(category != null)
                b.putSerializable(getString(R.string.categorymodel), category);

            // After the first page, the last loaded product is sent under the product_list key.
            // For the first page nothing is sent and the full-screen spinner shows instead of the
            // footer one.
            if (products != null && products.size() > 0) {
                b.putSerializable(getResources().getString(R.string.product_list), products.get(products.size() - 1));
            } else {
                productProgressBar.setVisibility(View.VISIBLE);
            }

                // Same key as the putString above, so this entry replaces it with the same value.
                b.putSerializable("SORT_ORDER",sortOrder);

            // Both branches send code 5; the only difference is whether the filter list is
            // attached.
            if (filterApplied) {
                b.putSerializable(getString(R.string.filter), filters);
                sendRequest(5, b);
            } else {
                sendRequest(5, b);
            }

            }
            else
            {
                showMessage(getString(R.string.check_internet));
                isLoading = false;
                footerProgressBar.setVisibility(View.GONE);
                footerEndText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Hands the code, the bundle and the messenger around ProductHandler to sendServiceRequest;
     * the reply arrives in handleMessage under the same what code.
     */
    public void sendRequest(int what, Bundle b){
        sendServiceRequest(what, b, serviceMessenger);
    }

    /**
     * Built in onCreate without a looper argument, so it handles messages on the main thread and
     * the handlers below can touch views directly. Codes not listed go to the base Handler.
     */
    @SuppressLint("HandlerLeak")
    private class ProductHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 5:
                    handleProductPageResponse(msg);
                    break;
                case 12 : {
                    handleSortTypesResponse(msg);
                    break;
                }
                case 13:
                    handleProductsResponse(msg);
                    break;

                case 33:
                    handleFilterResponse(msg);
                    break;

                case 34:
                    handleFilterStatusResponse(msg);
                    break;
                case 10:{
                    handleWishlistResponse(msg);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * On success, rebinds the last tapped row; binding rereads the wishlist from DataManager, so
     * the heart flips. On failure the row is left as it was.
     */
    private void handleWishlistResponse(android.os.Message msg){
        try {
            Bundle b = msg.getData();
            if (b.getBoolean("REQUEST_STATUS")) {
               adapter.notifyItemChanged(pendingWishlistPosition);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Stores the server's sort types, shows the sort button and bottom bar when there are types
     * and the device is online, works out the active sort, then starts the first page.
     */
    private void handleSortTypesResponse(android.os.Message msg){
        try {
            Bundle b = msg.getData();
            if (b.getBoolean("REQUEST_STATUS")) {
                sortTypes = (ArrayList<SortTypeModel>) b
                        .getSerializable(
                                getResources().getString(R.string.avail_soting_type_list));

                if (sortTypes.size() > 0 && connectionDetector.isConnected()) {
                    sortLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    sortLayout.setVisibility(View.GONE);
                }

                // A category's own sort order replaces any order chosen earlier.
                if(category != null)
                    sortOrder = category.getSortOrder();

                if(!TextUtils.isEmpty(sortOrder)) {
                    // Picks the first type whose value appears anywhere inside sortOrder. With
                    // values "price" and "price-desc" in that order and sortOrder "price-desc",
                    // index 0 wins because "price-desc" contains "price".
                    for(int i =0; i<sortTypes.size(); i++){
                        SortTypeModel sortModel = sortTypes.get(i);
                        if(sortOrder.contains(sortModel.getValue())){
                            selectedSortIndex = i;
                            break;
                        }
                    }
                }

                // loadProducts already sets isLoading when online, so the assignment after it
                // repeats that. Otherwise the spinner is hidden and the error screen shows the
                // check-internet text.
                if (!isLoading && connectionDetector.isConnected()) {

                    loadProducts();
                    isLoading = true;
                } else {
                    productProgressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }
            }
            else{
                // A failed sort-type request hides the sort button; no page request is sent from
                // here.
                sortLayout.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }



    /**
     * Handles the server filter list (33) when its TAG equals the list string.
     */
    private void handleFilterResponse(android.os.Message msg) {
        try {
            Bundle b = msg.getData();
            if (b.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                // Before the user applies filters, the server list becomes the working list.
                // Afterwards the user's choices are kept and replies no longer overwrite them.
                if (!filterApplied) {
                    filters = (ArrayList<FilterModel>) b.getSerializable(getString(R.string.list));
                    // An empty list hides the filter button; a null list leaves it as it is.
                    if (filters != null && filters.size() == 0) {
                        //filters is 0 in no filtres are available so Hide
                        filterLayout.setVisibility(View.GONE);
                    }
                }

            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The boolean under the filter key decides whether the filter button shows. The bottom bars
     * open only when online; hiding the button leaves the bars as they are.
     */
    private void handleFilterStatusResponse(Message msg) {
        try {

            Bundle b = msg.getData();
            if (b.getBoolean("REQUEST_STATUS")) {
                if (b.getBoolean(getString(R.string.filter))) {
                    filterLayout.setVisibility(View.VISIBLE);
                    if (connectionDetector.isConnected()) {
                    buttonsLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    filterLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Replaces the whole list with the reply's list instead of appending, then jumps back to the
     * top.
     */
    private void handleProductsResponse(Message msg)
    {
        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            productProgressBar.setVisibility(View.GONE);
            productRecyclerView.setVisibility(View.VISIBLE);
            if (status) {

                // productsEnd changes only when the reply carries the key; otherwise the last
                // value is kept.
                if (b.containsKey("products_end")) {
                    productsEnd = b.getBoolean("products_end");
                }

                products = (ArrayList<Product>) b
                        .getSerializable(
                                getResources().getString(R.string.product_list));

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    refreshProductList(false);
                }
                productRecyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles each page reply (5). Items are appended; an empty page either ends the list or asks
     * for the next page at once; a failure shows an error in the footer or on the full screen,
     * depending on whether products are already shown.
     */
    private void handleProductPageResponse(Message msg)
    {

        // These run before the try so that the spinner is hidden and the reply is marked as
        // received even when reading the bundle throws.
        productListReceived = true;
        productProgressBar.setVisibility(View.GONE);
        productRecyclerView.setVisibility(View.VISIBLE);

        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            // Cleared for success and failure alike, so the scroll listener may ask again after
            // any reply.
            isLoading = false;

            footerProgressBar.setVisibility(View.GONE);
            if (status) {
                ArrayList<Product> productList = (ArrayList<Product>) b
                        .getSerializable(
                                getResources().getString(R.string.product_list));

                productsEnd = b.getBoolean("products_end");
                // Stored so the next loadProducts sends it back under TAG.
                responseTag = b.getString("TAG");

                if (productList != null && productList.size() > 0) {
                    errorScreenView.setVisibility(View.GONE);
                    products.addAll(productList);
                    refreshProductList(false);
                } else {
                    //if not a single item loaded then see if page end called previously
                    if (products != null  && products.size()>=1) {
                        //hide progress bar and show message
                        if (productsEnd) {
                            footerEndText.setVisibility(View.VISIBLE);
                            footerEndText.setText(getString(R.string.product_list_end));
                        } else {
                            loadProducts();
                            footerProgressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Nothing loaded at all and the server says there is no more: show the
                        // empty screen, with text depending on whether a filter is active, and
                        // hide retry and both bars.
                        if (productsEnd) {
                            String errorMessage = "Currently there are no products available in this category.";
                            if(filterApplied)
                                errorMessage = "Currently there are no products available for the applied filter.";

                            showEmptyState(errorMessage);
                            retryButton.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);
                        } else {
                            loadProducts();
                            footerProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // A failure is shown only when the reply carries a message; with products on
                // screen it goes to the footer, otherwise to the full error screen.
                if (b.containsKey(getString(R.string.message))) {
                    String message = b.getString(getString(R.string.message));
                    if (products != null  && products.size()>=1) {
                        footerProgressBar.setVisibility(View.GONE);
                        footerEndText.setVisibility(View.VISIBLE);
                        footerEndText.setText(R.string.popular_product_end_error);
                    } else {
                        showErrorState(message);
                    }
                }
            }
            // The filter button colour follows the reply's filter flag when one is present: green
            // when a filter is active, gray when not.
            if(b.containsKey(getString(R.string.filter))){
                if (b.getBoolean(getString(R.string.filter))) {
                    filterText.setTextColor(getResources().getColor(R.color.blackish_green));
                    filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
                }
                else{
                    filterText.setTextColor(getResources().getColor(R.color.gray_icon));
                    filterIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

        // Runs after the branches above, so with a filter active the bars come back even after an
        // empty result hid them. The user can still change the filter.
        if (filterApplied) {
            buttonsLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the product list, or hides the RecyclerView when it is empty. createNew, or a missing
     * adapter, installs a new adapter, which recreates every holder; otherwise the current adapter
     * is only notified.
     */
    private void refreshProductList(boolean createNew) {
        if (products != null && products.size() > 0) {
            if (adapter != null && !createNew) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ProductAdapter(footerView, this);
                productRecyclerView.setAdapter(adapter);
            }

            productRecyclerView.setVisibility(View.VISIBLE);

            // Subtitle as "N items", for example "12 items", only when showItemCount is true.
            if (showItemCount) {
                actionBar.setSubtitle(products.size() + " items");
            }
        } else {
            productRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Empty state: text only, no image or title, and the bars are left as they are. An empty
     * message keeps the previous description text.
     */
    private void showEmptyState(String message) {
        errorScreenView.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
        errorTitle.setVisibility(View.GONE);
        errorDescription.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(message)) {
            errorDescription.setText(message);
        }
    }

    /**
     * Error state: image, title and text, with the sort and filter bars hidden. An empty message
     * keeps the previous description.
     */
    private void showErrorState(String message) {
        errorScreenView.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        errorTitle.setVisibility(View.VISIBLE);
        errorDescription.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(message)) {
            errorDescription.setText(message);
        }
    }

    /**
     * Adapter over the activity's products with one footer row at the end. It reads products and
     * gridView from the activity on every call, so replacing or clearing that list only needs a
     * notify.
     */
    public class ProductAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int productViewType = 1;
        private final Context context;
        private final View footerView;
        private Picasso picasso;
        /**
         * Both heart bitmaps are decoded once per adapter and shared by all rows.
         */
        private Bitmap notLikedBitmap = null;
        private Bitmap likedBitmap = null;
        private WishlistClickListener wishlistListener = null;
        private ShareClickListener shareListener = null;

        public ProductAdapter(View footerView, Context context) {
            this.context = context;
            this.footerView = footerView;
            picasso = Picasso.with(this.context);
            notLikedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon);
            likedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon_hover);
            wishlistListener = new WishlistClickListener();
            shareListener = new ShareClickListener();


        }

        /**
         * With products, the footer is the row just past the last product: with 4 products,
         * positions 0 to 3 are products and 4 is the footer. With no products, the single row at 0
         * is the footer.
         */
        public boolean isFooterPosition(int position) {
            boolean isFooter = false;
            if (products != null && products.size() > 0) {
                if (position == products.size()) {
                    //footer
                    isFooter = true;
                }
            } else {
                //no products showing empty state
                if (position == 0) {
                    //empty state
                    isFooter = true;
                }
            }
            return isFooter;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the footer and productViewType (1) a product; onCreateViewHolder and
            // onBindViewHolder switch on these same values.
            return isFooterPosition(position) ? 2 : productViewType;
        }

        /**
         * The holder layout follows gridView when the holder is created, which is why switching
         * modes builds a new adapter. Type 2 always wraps the shared footer view.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case productViewType : {

                    if (gridView) {
                        viewHolder = new GridItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null));
                    } else {
                        viewHolder = new ListItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, null));
                    }
                    break;
                }
                case 2:
                    viewHolder = new FooterHolder(footerView);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The instanceof checks skip binding when a holder's layout does not match the current
            // mode.
            switch (holder.getItemViewType()) {
                case productViewType : {
                    if (gridView) {
                        if (holder instanceof GridItemHolder) {
                            final GridItemHolder gridHolder = (GridItemHolder) holder;
                            final Product product = products.get(position);

                            Log.d("Product list size..", String.valueOf(products.size()));


                            if (product.isOutOfStock()) {
                                gridHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE keeps the out-of-stock area's space in the grid cell;
                                // the list uses GONE and closes the gap.
                                gridHolder.outOfStockLayout.setVisibility(View.INVISIBLE);
                            }

                            if (!TextUtils.isEmpty(product.getTitle())) {
                                gridHolder.titleText.setText(Html.fromHtml(product.getTitle()));
                            } else {
                                gridHolder.titleText.setText("");
                            }
                            // Keeps the heart drawn above the product image in the cell.
                            gridHolder.wishIcon.bringToFront();

                            ArrayList<ProductImage> mediaModelArrayList = product.getImages();
                            // The placeholder is set before loading so a reused holder does not
                            // keep the previous product's image while the new one loads or when it
                            // has no image.
                            gridHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            if (mediaModelArrayList != null && mediaModelArrayList.size() > 0) {
                                final ProductImage mediaModel = mediaModelArrayList.get(0);
                                if (!TextUtils.isEmpty(mediaModel.getUrl())) {
                                    gridHolder.imageProgress.setVisibility(View.VISIBLE);
                                    // Grid images are loaded square, using the same dimension for
                                    // width and height.
                                    final int width = (int) getResources().getDimension(R.dimen.home_page_item_height);
                                    final int height = (int) getResources().getDimension(R.dimen.home_page_item_height);
                                    // First try: resize, custom transform and centerCrop. On error
                                    // it retries once without resize and centerCrop; if that fails
                                    // too, the placeholder is set. The image spinner is hidden in
                                    // every outcome.
                                    picasso.load(mediaModel.getUrl()).resize(width, height).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).centerCrop().into(gridHolder.productImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            gridHolder.imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            picasso.load(mediaModel.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).into(gridHolder.productImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    gridHolder.imageProgress.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    gridHolder.imageProgress.setVisibility(View.GONE);
                                                    gridHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    gridHolder.imageProgress.setVisibility(View.GONE);
                                }
                            } else {
                                gridHolder.imageProgress.setVisibility(View.GONE);
                            }

                            // A wishlist index other than -1 means the product is on the wishlist,
                            // so the filled heart shows.
                            Bitmap icon = dataManager.getWishlistIndex(product) != -1 ? likedBitmap : notLikedBitmap;
                            gridHolder.wishIcon.setImageBitmap(icon);
                            // The position is stored as the tag so the shared wishlist and share
                            // listeners can find the product.
                            gridHolder.wishIcon.setTag(position);
                            gridHolder.wishIcon.setOnClickListener(wishlistListener);

                            gridHolder.shareIcon.setTag(position);
                            gridHolder.shareIcon.setOnClickListener(shareListener);

                            // Strike-through is OR'd into the existing paint flags so the MRP
                            // always appears crossed out.
                            gridHolder.mrpText.setPaintFlags(gridHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            try {
                                // Prices come from the first variant only. With no variants, the
                                // price is blank and the discount and MRP are hidden.
                                if (product.getVariants() != null && product.getVariants().size() > 0) {
                                    //show discount
                                    Variant priceModel = product.getVariants().get(0);

                                    float discountedPrice = priceModel.getPrice();
                                    gridHolder.discountedPriceText.setText(priceFormatter.format(String.valueOf(discountedPrice)));
                                    // Bind discount percentage
                                    float discountPercentage = priceModel.getDiscountPercent();
                                    if (discountPercentage > 0) {
                                        // "#.##" keeps at most two decimals and drops trailing
                                        // zeros: 12.5 shows as "12.5% off", 33.333 as "33.33%
                                        // off", 20 as "20% off".
                                        String discPercent = new DecimalFormat("#.##").format(discountPercentage);
                                        gridHolder.discountPercentText.setVisibility(View.VISIBLE);
                                        gridHolder.discountPercentText.setText(String.format("%s%% off", discPercent));
                                        //bind mrp
                                        float mrp = priceModel.getMrp();
                                        // The MRP shows only when there is a positive discount and
                                        // a positive MRP.
                                        if (mrp > 0) {
                                            gridHolder.mrpText.setVisibility(View.VISIBLE);
                                            gridHolder.mrpText.setText(priceFormatter.format(String.valueOf(mrp)));
                                        } else {
                                            gridHolder.mrpText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        //hide mrp and discount
                                        gridHolder.mrpText.setVisibility(View.GONE);
                                        gridHolder.discountPercentText.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    gridHolder.discountedPriceText.setText("");
                                    gridHolder.mrpText.setVisibility(View.GONE);
                                    gridHolder.discountPercentText.setVisibility(View.INVISIBLE);
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }


                            // Opens ProductDetailsActivity with the product under TAG and ID 0,
                            // scaling up from the tapped cell.
                            gridHolder.view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                                    intent.putExtra("TAG", product);
                                    intent.putExtra("ID", 0);

                                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                                    context.startActivity(intent, bundle);


                                }
                            });
                            gridHolder.position = position;
                            // The product is also stored on the row view as its tag, and the
                            // position on the holder.
                            gridHolder.view.setTag(product);
                        }
                    }else {
                        if (holder instanceof ListItemHolder) {
                            ListItemHolder listHolder = (ListItemHolder) holder;
                            final Product product = products.get(position);

                            if (product.isOutOfStock()) {
                                //show view
                                listHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                            } else {
                                //hide view
                                listHolder.outOfStockLayout.setVisibility(View.GONE);
                            }

                            if (!TextUtils.isEmpty(product.getTitle())) {
                                listHolder.nameText.setText(Html.fromHtml(product.getTitle()));
                            } else {
                                listHolder.nameText.setText("");
                            }
                            listHolder.wishIcon.bringToFront();


                            ArrayList<ProductImage> mediaModelArrayList = product.getImages();
                            listHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            if (mediaModelArrayList != null && mediaModelArrayList.size() > 0) {
                                final ProductImage mediaModel = mediaModelArrayList.get(0);
                                if (!TextUtils.isEmpty(mediaModel.getUrl())) {
                                    listHolder.imageProgress.setVisibility(View.VISIBLE);
                                    // List rows use separate width and height dimensions, unlike
                                    // the square grid cells.
                                    final int width = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    final int height = (int) getResources().getDimension(R.dimen.product_listitem_height);
                                    picasso.load(mediaModel.getUrl()).resize(width, height).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).centerCrop().into(listHolder.productImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            listHolder.imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            picasso.load(mediaModel.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).into(listHolder.productImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    listHolder.imageProgress.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    listHolder.imageProgress.setVisibility(View.GONE);
                                                    listHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    listHolder.imageProgress.setVisibility(View.GONE);
                                }
                            } else {
                                listHolder.imageProgress.setVisibility(View.GONE);
                            }

                            final Bitmap icon = dataManager.getWishlistIndex(product) != -1 ? likedBitmap : notLikedBitmap;
                            listHolder.wishIcon.setImageBitmap(icon);
                            listHolder.wishIcon.setTag(position);
                            listHolder.wishIcon.setOnClickListener(wishlistListener);

                            // The list layout sets the share icon visible on every bind; the grid
                            // leaves its share icon visibility as inflated.
                            listHolder.shareIcon.setVisibility(View.VISIBLE);
                            listHolder.shareIcon.setTag(position);
                            listHolder.shareIcon.setOnClickListener(shareListener);

                            listHolder.mrpText.setPaintFlags(listHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            try {
                                if (product.getVariants() != null && product.getVariants().size() > 0) {
                                    //show discount
                                    Variant priceModel = product.getVariants().get(0);

                                    float discountedPrice = priceModel.getPrice();
                                    listHolder.discountedPriceText.setText(priceFormatter.format(String.valueOf(discountedPrice)));
                                    // Bind discount percentage
                                    float discountPercentage = priceModel.getDiscountPercent();
                                    if (discountPercentage > 0) {
                                        String discPercent = new DecimalFormat("#.##").format(discountPercentage);
                                        listHolder.discountPercentText.setVisibility(View.VISIBLE);
                                        listHolder.discountPercentText.setText(String.format("%s%% off", discPercent));
                                        //bind mrp
                                        float mrp = priceModel.getMrp();
                                        if (mrp > 0) {
                                            listHolder.mrpText.setVisibility(View.VISIBLE);
                                            listHolder.mrpText.setText(priceFormatter.format(String.valueOf(mrp)));
                                        } else {
                                            listHolder.mrpText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        //hide mrp and discount
                                        listHolder.mrpText.setVisibility(View.GONE);
                                        // The list hides the discount with GONE while the grid
                                        // uses INVISIBLE, so only the grid keeps the empty space.
                                        listHolder.discountPercentText.setVisibility(View.GONE);
                                    }
                                } else {
                                    listHolder.discountedPriceText.setText("");
                                    listHolder.mrpText.setVisibility(View.GONE);
                                    listHolder.discountPercentText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }


                            listHolder.view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                                    intent.putExtra("TAG", product);
                                    intent.putExtra("ID", 0);

                                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                                    context.startActivity(intent, bundle);

                                }
                            });
                            listHolder.position = position;
                            listHolder.view.setTag(product);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }

        /**
         * One row per product plus the footer, or a single footer row when the list is empty: 0
         * products give 1, 7 give 8.
         */
        @Override
        public int getItemCount() {
            return products != null && products.size() > 0 ? products.size() + 1 : 1;
        }

        /**
         * Sends the same request (10, TAG "add") whether the product is being added or removed;
         * only the message shown differs. The position is remembered so the reply can rebind that
         * row.
         */
        class WishlistClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pendingWishlistPosition = (int) v.getTag();
                final Product product = products.get(pendingWishlistPosition);
                if (dataManager.getWishlistIndex(product) != -1) {
                    //now remove from wishlist
                    showMessage(getResources().getString(R.string.remove_from_wishlist));

                } else {
                    //now add to wishlist
                    showMessage(getResources().getString(R.string.adding_to_wishlist));

                }
                Bundle b = new Bundle();
                b.putString("TAG", getString(R.string.add));
                b.putSerializable(getString(R.string.wish_list), product);
                sendRequest(10, b);
            }
        }

        public class GridItemHolder extends RecyclerView.ViewHolder {
            View view;
            ProgressBar imageProgress;
            ImageView productImage;
            TextView titleText;
            ImageView wishIcon;
            LinearLayout outOfStockLayout;
            ImageView shareIcon;
            TextView discountedPriceText;
            TextView mrpText;
            TextView discountPercentText;
            int position;

            public GridItemHolder(View itemView) {
                super(itemView);
                view = itemView;

                imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                titleText = (TextView) itemView.findViewById(R.id.txt_product_title);
                productImage = (ImageView) itemView.findViewById(R.id.imageview_product);
                wishIcon = (ImageView) itemView.findViewById(R.id.imageview_wish_icon);
                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) itemView.findViewById(R.id.txt_discount_percent);
            }
        }

        /**
         * Row holder for list mode. Its heart uses the imgView_remove_product view, and the
         * layout's add-to-cart button is hidden.
         */
        public class ListItemHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView productImage;
            ImageView wishIcon;
            TextView nameText;
            TextView discountedPriceText;
            TextView mrpText;
            TextView discountPercentText;
            ImageView shareIcon;
            ProgressBar imageProgress;
            LinearLayout outOfStockLayout;

            int position;

            public ListItemHolder(View itemView) {
                super(itemView);
                view = itemView;
                imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                nameText = (TextView) itemView.findViewById(R.id.txtView_product_name);
                discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                wishIcon = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                // The add-to-cart button is looked up only to hide it; it takes no listener.
                Button addToCartBtn = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                addToCartBtn.setVisibility(View.GONE);
                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);

            }
        }

        /**
         * Wraps the shared footer view; it has no fields and is never bound.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Builds plain-text share content for the tapped product, opens the system chooser and
         * logs the share with the product id.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {

                    int position = (int) v.getTag();
                    Product product = products.get(position);
                    String productName = "";
                    // The title's HTML is stripped to plain text for the message and the chooser
                    // title.
                    if (!TextUtils.isEmpty(product.getTitle()))
                        productName = Html.fromHtml(product.getTitle()).toString();
                    else
                        productName = Html.fromHtml(" ").toString();

                    String message = "";
                    // With deep links enabled in a loaded AppConfig, the link is host + product
                    // sub-path + product id; otherwise the product's own URL is used.
                    if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled())
                        message = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + productName + ".\n\n" + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
                    else
                        message = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + productName + ".\n\n" + product.getUrl();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(sendIntent, "Sharing " + productName + " via " + getString(R.string.app_name)));
                    analytics.trackEvent(getString(R.string.category_product), getString(R.string.action_product_shared), product.getId(), 1L);
                }catch (Exception e) {
                    new ExceptionReporter(ProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        }
    }
}
