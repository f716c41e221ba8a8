/*
 * Shows an expandable list of store categories with an optional banner image above it and a
 * load-more footer below it, and opens a product list, a product page or a web container when an
 * entry is tapped. Data is requested through the host activity's sendServiceRequest with this
 * fragment's Messenger. Replies reach ResponseHandler, which routes each one by its message code
 * to an on...Response method, and a broadcast receiver can also redraw the list. The list itself
 * is read from DataManager.getCategories(). The flags isLoadingMore, hasMorePages and hasLoaded
 * are shared by the reply handlers, refreshCategories and the scroll listener, and together they
 * decide when the next page (code 39, then 40) is requested. onCreateView must run before anything
 * else, because it creates the messenger and every view the other methods touch.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store805.MainMenuTypeThree;
import com.normevo.store805.R;
import com.normevo.store805.adapters.CategoryAdapter;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.ProductActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.utils.PriceFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;

public class CategoriesFragment extends BaseFragment {
    private DataManager dataManager;
    /**
     * Set only by a successful reply with code 19. A failed reply hides the header but leaves this
     * value as it was. Callers check both this field and its image before calling showBanner,
     * which dereferences it.
     */
    private Banner banner;
    private ImageView headerImage;
    private RelativeLayout headerDivider;
    private View errorView;
    private TextView errorDescription;
    private Button retryButton;
    private CategoryReceiver categoryReceiver;
    /**
     * Null means the current list view has no adapter yet. showCategories creates the adapter
     * once, and after that it only calls notifyDataSetChanged.
     */
    CategoryAdapter adapter=null;
    private ProgressBar progressBar;
    /**
     * Passed with every request as the reply target. Its handler is built in onCreateView with no
     * explicit Looper, so replies are handled on the thread that created the view.
     */
    private Messenger messenger;
    ExpandableListView listView = null;
    /**
     * Read from DataManager in onCreateView and refreshCategories. The adapter, the scroll
     * threshold and both click listeners all index into this list.
     */
    private ArrayList<Category> categories;
    private View loadMoreFooter;
    private ProgressBar loadMoreProgressBar;
    /**
     * True while a page or first-load request is outstanding. The scroll listener sends nothing
     * while it is set, so repeated onScroll calls do not stack duplicate requests.
     */
    private boolean isLoadingMore;
    /**
     * Written only by the reply with code 34, and only when that reply succeeds. Until then it is
     * false, so no paging request is sent.
     */
    private boolean hasMorePages;
    /**
     * Set once the first reply with code 4 arrives. refreshCategories asks for page 39 on an empty
     * list only after this is set.
     */
    private boolean hasLoaded=false;
    private PriceFormatter priceFormatter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters whichever receiver onCreateView stored last.
        activity.unregisterReceiver(categoryReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A new receiver is registered each time the view is created, and onDestroy() unregisters it. Keep
        // the two paired.
        categoryReceiver = new CategoryReceiver();
        // Only broadcasts whose action is exactly this string reach CategoryReceiver.
        IntentFilter filter = new IntentFilter(
                "category_broadcast");
        activity.registerReceiver(categoryReceiver, filter);
        // Must be created before the first requestData call below, since every request carries
        // this messenger as its reply target.
        messenger = new Messenger(new ResponseHandler());
        View view = inflater.inflate(R.layout.categories_page, null);
        listView = (ExpandableListView) view.findViewById(R.id.explist_itemCategories);
        progressBar = (ProgressBar) view.findViewById(R.id.category_progressBar);
        // The header and footer are both added before showCategories sets the adapter, which older
        // platform versions require for addHeaderView and addFooterView.
        View headerView = inflater.inflate(R.layout.categories_page_list_header, null);
        headerDivider = (RelativeLayout) headerView.findViewById(R.id.categoriesPage_header_divider_RelativeLayout);
        listView.addHeaderView(headerView);
        dataManager = DataManager.getInstance(activity);
        // Looked up through listView because the header view has already been attached to it.
        headerImage = (ImageView) listView.findViewById(R.id.categoriesPage_header_image);
        priceFormatter=PriceFormatter.getInstance(activity);
        errorView = view.findViewById(R.id.error_CategoriesPage);
        retryButton = (Button) view.findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) view.findViewById(R.id.error_screen_description);
        loadMoreFooter = inflater.inflate(R.layout.load_more_footer, null);
        listView.addFooterView(loadMoreFooter);
        loadMoreProgressBar = (ProgressBar) loadMoreFooter.findViewById(R.id.load_more_progressBar);
        // Retrying goes through loadCategories, so it checks connectivity again and either shows
        // the spinner or shows the error view.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadCategories();
            }
        });

        // Sent on every view creation, with the category string under "TAG". Its reply, code 34,
        // is the only place hasMorePages is set.
        Bundle args = new Bundle();
        args.putString("TAG", getResources().getString(R.string.category));
        requestData(34, args);

        // Cleared so that the new list view gets its own adapter in showCategories, instead of a
        // notify on an adapter that belongs to an earlier view.
        adapter = null;
        categories = dataManager.getCategories();
        // With no cached categories, a network load starts. Otherwise the cached list is shown
        // right away through refreshCategories.
        if (categories == null	|| categories.size() == 0)
            loadCategories();
        else
            refreshCategories();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does nothing while the fragment is detached. The host must be a HostActivity, or the cast
     * throws.
     */
    public void requestData(int requestCode, Bundle params) {
        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendServiceRequest(requestCode, params,
                    messenger);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The codes handled here are the same numbers this class passes to requestData. Any
            // other code is ignored.
            switch (msg.what) {
                case 4:
                    onCategoriesResponse(msg);
                    break;
                case 19:
                    onBannerResponse(msg);
                    break;
                case 34:
                    onPaginationResponse(msg);
                    break;
                case 39:
                    onCategoryPageResponse(msg);
                    break;
                case 40:
                    onCollectionPageResponse(msg);
                    break;
                default:
                    break;
            }
        }

    }

    private void onPaginationResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                // Bundle.getBoolean returns false for a missing key, so a reply with no status is
                // treated as a failure here, as in every other handler.
                Boolean status = data.getBoolean("REQUEST_STATUS");
                if (status) {
                    // A missing flag also reads as false, which stops scrolling from asking for
                    // more pages.
                    hasMorePages = data.getBoolean(getString(R.string.is_pagination));
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(
                    getActivity(), e,getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * On success, redraws from the cache. On failure, it falls back to a page request (code 39)
     * while more pages remain, and otherwise shows the error state. For example, with status
     * false, hasMorePages true and the device offline, only the check-internet message is shown,
     * and the spinner stays hidden.
     */
    private void onCategoriesResponse(Message msg) {
        try {

            if (isAdded()) {
                hasLoaded=true;
                // The first load is over, so scrolling may ask for the next page.
                isLoadingMore=false;
                progressBar.setVisibility(View.GONE);
                Bundle data = msg.getData();
                Boolean status = data.getBoolean("REQUEST_STATUS");

                // The banner reply can arrive before or after this one, so the header is set again
                // here from whatever banner is stored now.
                if (banner != null && banner.getImage() != null) {
                    showBanner();
                } else {
                    hideBanner();
                }

                if (status)
                    refreshCategories();
                else {
                    if (hasMorePages) {
                        if(connectionDetector.isConnected())
                            requestData(39, null);
                        else
                            showMessage(getResources().getString(R.string.check_internet));
                    }else
                        updateErrorState();
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whether it was set or not, the static flag always ends up false after this fragment
        // resumes.
        if (MainMenuTypeThree.menuReset) {
            MainMenuTypeThree.menuReset = false;
        }
    }

    /**
     * Stores the banner and then shows or hides the header. The list is not touched here;
     * updateErrorState still counts a stored banner with an image as content.
     */
    private void onBannerResponse(Message msg) {

        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                Boolean status = data.getBoolean("REQUEST_STATUS");

                if (status) {
                    banner = (Banner) data.getSerializable(getString(R.string.get_banners));

                    if (banner != null && banner.getImage() != null) {
                        showBanner();
                    } else {
                        hideBanner();
                    }
                } else {
                    hideBanner();
                }
            }

        } catch (Exception e) {
            new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }

    }

    private void onCategoryPageResponse(Message msg) {

        if (isAdded()) {
            Bundle data = msg.getData();
            Boolean status = data.getBoolean("REQUEST_STATUS");

            // On success the list is redrawn from the categories field without reading DataManager
            // again.
            if (status) {
                isLoadingMore = false;
                progressBar.setVisibility(View.GONE);
                loadMoreProgressBar.setVisibility(View.GONE);
                showCategories();
            } else {
                // On failure only request 40 is tried next, and only while more pages remain and
                // the device is online. isLoadingMore and the progress bar stay on while it is
                // pending; otherwise they are cleared, so scrolling may ask again.
                isLoadingMore = hasMorePages && connectionDetector.isConnected();
                progressBar.setVisibility(isLoadingMore ? View.VISIBLE : View.GONE);
                if (!isLoadingMore)
                    loadMoreProgressBar.setVisibility(View.GONE);
                if (hasMorePages) {
                    if(connectionDetector.isConnected())
                        requestData(40, null);
                    else
                        showMessage(getResources().getString(R.string.check_internet));
                }
            }
        }
    }

    /**
     * The reply status is not read, so success and failure end the same way: loading is cleared,
     * the error state is re-evaluated, and the list is redrawn.
     */
    private void onCollectionPageResponse(Message msg) {

        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            loadMoreProgressBar.setVisibility(View.GONE);
            isLoadingMore = false;
            updateErrorState();
            showCategories();
        }
    }

    /**
     * Redraws the list when a broadcast's "type" extra matches the category or smart-collection
     * string, ignoring case, or matches the custom-collection string with a size of exactly 50.
     * Any other type is ignored.
     */
    public class CategoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String type = intent.getStringExtra("type");
            try {
                if (type.equalsIgnoreCase(CategoriesFragment.this.getString(R.string.category))) {
                    showCategories();
                } else if (type.equalsIgnoreCase(CategoriesFragment.this.getString(R.string.custom_collection))) {
                    // A broadcast without "size" reads as 0, so it does not trigger a redraw.
                    int size = intent.getIntExtra("size", 0);
                    // Only a full page of custom collections refreshes the list
                    if (size == 50)
                        showCategories();
                } else if (type.equalsIgnoreCase(CategoriesFragment.this.getString(R.string.smart_collection))) {
                    showCategories();
                }
            } catch (Exception e) {
                new ExceptionReporter(CategoriesFragment.this.activity, e,getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Online: shows the spinner, hides the error view and requests codes 4 and 19 together.
     * Offline: shows the error view, whose text comes from the connectivity check in
     * updateErrorState.
     */
    private void loadCategories() {
        if(connectionDetector.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            requestData(4, null);
            requestData(19, null);
            // isLoadingMore stays true until the reply to 4 arrives, so scrolling asks for no
            // page meanwhile.
            isLoadingMore=true;
        }else{
            progressBar.setVisibility(View.GONE);
            updateErrorState();
        }
    }
    /**
     * Re-reads the cache first, because a page reply may have filled it since onCreateView.
     */
    private void refreshCategories() {
        categories = dataManager.getCategories();
        progressBar.setVisibility(View.GONE);
        if (categories == null|| categories.size() == 0) {
            // An empty list while online asks for page 39 only if code 34 reported more pages and
            // the first load has finished. For example, after a successful reply 4 with
            // hasMorePages still false, it shows the error view instead.
            if(connectionDetector.isConnected()) {
                progressBar.setVisibility(View.VISIBLE);
                if (hasMorePages&&hasLoaded)
                    requestData(39, null);
                else{
                    progressBar.setVisibility(View.GONE);
                    updateErrorState();
                }
            }else{
                // Offline with an empty list only shows the message; the spinner was already
                // hidden above, and the error view is left as it was.
                showMessage(getResources().getString(R.string.check_internet));
            }
        } else {
            if (banner != null && banner.getImage() != null) {
                showBanner();
            } else {
                hideBanner();
            }
            progressBar.setVisibility(View.GONE);
            showCategories();
        }
    }

    private void showCategories(){

        // An empty list leaves the error view as it is, so this method never shows the error view
        // itself.
        if(categories.size()>0){
            updateErrorState();
        }

        // Every later call reuses the adapter and only notifies it. This works as long as the
        // categories field still refers to the list the adapter was built with.
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity(),
                    categories);
            listView.setAdapter(adapter);
        }
        else{
            adapter.notifyDataSetChanged();
        }
        // A fresh listener is set on each call and replaces the previous one, so only one is ever
        // active.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                DataManager dataManager = DataManager.getInstance(activity);
                if (dataManager.isPaginationEnabled()&&hasMorePages) {
                    // For example, with firstVisibleItem 0, visibleItemCount 8 and 11 categories,
                    // lastInScreen is 8, and 8 + 3 >= 11 triggers a load. totalItemCount is not
                    // used.
                    int lastInScreen = firstVisibleItem + visibleItemCount;

                    // Load the next page once the list nears its end
                    if (lastInScreen + 3 >= categories.size()) {

                        try {
                            // Category pages (39) are requested until DataManager reports
                            // categories loaded, and only then collection pages (40). In both
                            // branches isLoadingMore is set before the request goes out.
                            if (!isLoadingMore && !dataManager.areCategoriesLoaded()) {
                                if (connectionDetector.isConnected()) {
                                    isLoadingMore = true;
                                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                                    requestData(39,
                                            null);
                                } else {
                                    showMessage(getResources().getString(R.string.check_internet));
                                }
                            } else if (!isLoadingMore && !dataManager.areCollectionsLoaded()) {
                                if (connectionDetector.isConnected()) {
                                    isLoadingMore = true;
                                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                                    requestData(40,
                                            null);
                                } else {
                                    showMessage(getResources().getString(R.string.check_internet));
                                }
                            }
                        } catch (Exception e){
                            new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }

                    }
                }
            }
        });

        // A group with children toggles open or closed. A group without children is dispatched by
        // its type string, compared to string resources ignoring case, to a product list, a
        // product page or a web container. Any other type does nothing.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                try {
                    // The same object held in categories is used below, so setUrl("") changes the
                    // list entry itself and not a copy.
                    Category category = categories
                            .get(groupPosition);
                    if (category != null) {

                        // Returning true consumes the click, so the list does not run its own
                        // expand or collapse on top of the one done here. Analytics are tracked
                        // only when a group is expanded.
                        if (category.getChildren() != null && category.getChildren().size() > 0) {
                            if (parent.isGroupExpanded(groupPosition))
                                parent.collapseGroup(groupPosition);
                            else {
                                parent.expandGroup(groupPosition);
                                try {
                                    analytics.trackEvent(getString(R.string.category_productlist),
                                            getString(R.string.action_category_click), category.getId(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                            try {
                                analytics.trackEvent(getString(R.string.category_productlist),
                                        getString(R.string.action_category_click), category.getId(), 1L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(activity,
                                    ProductActivity.class);
                            // The title and the category model are put under keys taken from
                            // string resources, so the receiving activity must read them with the
                            // same keys.
                            intent.putExtra("ID", category.getId());
                            intent.putExtra(getString(R.string.title), category.getTitle());
                            // The URL is cleared on the list entry before it is serialized into
                            // the intent, so the product list receives the model with an empty
                            // URL.
                            category.setUrl("");
                            intent.putExtra(getString(R.string.categorymodel), category);
                            activity.startActivity(intent);
                            getActivity().overridePendingTransition(
                                    R.anim.shopify_right_in,
                                    R.anim.shopify_left_out);
                        }else if (category.getType().equalsIgnoreCase(getString(R.string.product))) {
                            try {
                                Intent intent = new Intent(activity,
                                        ProductDetailsActivity.class);
                                // The product handed over is built from the category by
                                // PriceFormatter, and "ID" is always 0 on this path.
                                intent.putExtra("TAG", priceFormatter.getProduct(category));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                            } catch (Exception e) {
                                new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }
                        }else if (category.getType().equalsIgnoreCase(getString(R.string.webview))) {
                            try {
                                // A web entry opens only when its URL is non-empty and is not the
                                // literal text "null"; otherwise the tap does nothing.
                                if(!TextUtils.isEmpty(category.getUrl())&&!category.getUrl().equalsIgnoreCase("null")){
                                    JSONObject containerJSON=new JSONObject();
                                    if(!TextUtils.isEmpty(category.getTitle())){
                                        containerJSON.put("feature_name",category.getTitle());
                                    }else{
                                        // An empty title is replaced with a single space, so
                                        // "feature_name" is always present in the JSON.
                                        containerJSON.put("feature_name"," ");
                                    }
                                    containerJSON.put("container_id", "4");
                                    containerJSON.put("app_details",priceFormatter.getAppDetails());
                                    JSONObject elements = new JSONObject();
                                    elements.put("webview_url",category.getUrl());
                                    containerJSON.put("elements_json", elements);
                                    Intent intent = new Intent(activity,MainActivityContainer.class);
                                    // The container receives the whole description as one JSON
                                    // string under "feature_details", with the URL nested inside
                                    // "elements_json".
                                    intent.putExtra("feature_details", containerJSON.toString());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(getActivity(), e,getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
                // Returning false for groups without children lets the list apply its default
                // click handling.
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                try {
                    // A child is looked up only when its group has a non-empty child list, and
                    // childPosition indexes straight into that list.
                    if (categories.get(groupPosition).getChildren() != null && categories.get(groupPosition).getChildren().size() > 0) {
                        Category category = categories.get(groupPosition).getChildren().get(childPosition);
                        if (category != null) {
                            if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                                try{
                                    // The event label joins parent and child ids. For example,
                                    // parent 12 and child 7 give "cId_12_sId_7".
                                    analytics.trackEvent(getString(R.string.category_productlist),
                                            getString(R.string.action_subcategory_click), "cId_" + category.getParentId() + "_sId_" + category.getId(), 1L);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(activity,
                                        ProductActivity.class);
                                intent.putExtra("ID", category.getId());
                                intent.putExtra(getString(R.string.title), category.getTitle());
                                // As with groups, the URL is cleared on the child object itself
                                // before it is put into the intent.
                                category.setUrl("");
                                intent.putExtra(getString(R.string.categorymodel), category);
                                activity.startActivity(intent);
                                getActivity().overridePendingTransition(
                                        R.anim.shopify_right_in,
                                        R.anim.shopify_left_out);
                            }else if (category.getType().equalsIgnoreCase(getString(R.string.product))) {
                                try {
                                    Intent intent = new Intent(activity,
                                            ProductDetailsActivity.class);
                                    intent.putExtra("TAG", priceFormatter.getProduct(category));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                                }
                            }else if (category.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    // The same rule as for groups: no URL, or the text "null",
                                    // means the tap opens nothing.
                                    if(!TextUtils.isEmpty(category.getUrl())&&!category.getUrl().equalsIgnoreCase("null")){
                                        JSONObject containerJSON=new JSONObject();
                                        if(!TextUtils.isEmpty(category.getTitle())){
                                            containerJSON.put("feature_name",category.getTitle());
                                        }else{
                                            containerJSON.put("feature_name"," ");
                                        }
                                        containerJSON.put("container_id", "4");
                                        containerJSON.put("app_details",priceFormatter.getAppDetails());
                                        JSONObject elements = new JSONObject();
                                        elements.put("webview_url",category.getUrl());
                                        containerJSON.put("elements_json", elements);
                                        Intent intent = new Intent(activity,MainActivityContainer.class);
                                        intent.putExtra("feature_details", containerJSON.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ExceptionReporter(getActivity(), e,getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
                // Returning false here as well leaves any default child-click handling to the
                // list.
                return false;
            }
        });

    }

    /**
     * Shows the header and divider, wires the click to the banner's type, and loads the image
     * asynchronously. The banner field must not be null when this is called.
     */
    private void showBanner() {
        // The click listener reads the banner field when clicked, so it follows a banner replaced
        // later.
        ProductImage bannerImage=this.banner.getImage();
        if(bannerImage!=null){
            headerImage.setVisibility(View.VISIBLE);
            headerDivider.setVisibility(View.VISIBLE);
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (CategoriesFragment.this.banner.getType().equalsIgnoreCase(CategoriesFragment.this.getString(R.string.category))) {
                            Category categoryModel = CategoriesFragment.this.banner.getCategoryModel();
                            Intent intent = new Intent(v.getContext(),
                                    ProductActivity.class);
                            // The id and title come from the banner itself; the category model is
                            // added only when the banner carries one.
                            intent.putExtra("ID", CategoriesFragment.this.banner.getId());
                            intent.putExtra(CategoriesFragment.this.getString(R.string.title), CategoriesFragment.this.banner.getTitle());
                            if (categoryModel != null)
                                intent.putExtra(CategoriesFragment.this.getString(R.string.categorymodel), categoryModel);
                            startActivity(intent);
                        }else if (CategoriesFragment.this.banner.getType().equalsIgnoreCase(CategoriesFragment.this.getString(R.string.product))) {
                            try {
                                Intent intent = new Intent(activity,
                                        ProductDetailsActivity.class);
                                // The banner itself is handed to PriceFormatter to build the
                                // product, and "ID" is 0, as in the list taps.
                                intent.putExtra("TAG", priceFormatter.getProduct(CategoriesFragment.this.banner));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                            } catch (Exception e) {
                                new ExceptionReporter(activity, e,getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }
                        }else if (CategoriesFragment.this.banner.getType().equalsIgnoreCase(CategoriesFragment.this.getString(R.string.webview))) {
                            try {
                                // A web banner opens only when its link is non-empty; its title is
                                // put into the JSON as it is, without the blank-title fallback
                                // used for list entries.
                                if(!TextUtils.isEmpty(CategoriesFragment.this.banner.getLink())){
                                    JSONObject containerJSON=new JSONObject();
                                    containerJSON.put("feature_name",CategoriesFragment.this.banner.getTitle());
                                    containerJSON.put("container_id", "4");
                                    containerJSON.put("app_details",priceFormatter.getAppDetails());
                                    JSONObject elements = new JSONObject();
                                    elements.put("webview_url",CategoriesFragment.this.banner.getLink());
                                    containerJSON.put("elements_json", elements);
                                    Intent intent = new Intent(activity,MainActivityContainer.class);
                                    intent.putExtra("feature_details", containerJSON.toString());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(getActivity(), e,getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }
                        }
                    } catch (Exception e) {
                        new ExceptionReporter(getActivity(), e,getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                }
            });
            // The image loads asynchronously. A failed load hides the header and divider again,
            // while the click listener set above stays attached.
            Picasso.with(getActivity())
                    .load(bannerImage.getUrl())
                    .into(headerImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            headerImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            hideBanner();
                        }
                    });
        }else{
            hideBanner();
        }

    }

    /**
     * Only the views are hidden; the banner field is kept, so updateErrorState can still count it
     * as content.
     */
    private void hideBanner(){
        headerDivider.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
    }

    /**
     * Does nothing once the fragment is detached.
     */
    private void updateErrorState() {
        if (isAdded()) {
            // Any banner with an image, or at least one category, counts as content and keeps the
            // list visible. Only when neither exists does the error view replace the list.
            if ((banner != null && banner.getImage() != null)||(categories != null && categories.size()>0))
            {
                errorView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                // The error text depends on connectivity at this moment: the check-internet
                // message when offline, and the generic error message otherwise.
                if(!connectionDetector.isConnected()){
                    errorDescription.setText(getResources().getString(R.string.check_internet));
                }else{
                    errorDescription.setText(getResources().getString(R.string.error_msg));
                }
                errorView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
