/*
 * Shows a wish list of saved products and a "my account" area on one page, switched by two tab
 * views. Work goes out through sendRequest, which hands a numeric request id (15 for account, 10
 * for wish list, 9 for cart), a Bundle and this fragment's Messenger to the host activity.
 * ProfileHandler dispatches each reply by that same id. The favourites list comes from DataManager
 * in reloadFavourites and is shared by the adapter, the click listeners and the reply handlers.
 * Row positions travel as view tags and are held in pendingAddPosition and selectedPosition from a
 * click until its reply arrives. Adding a product that has real options first opens
 * VariantsChooserDialog, which maps the chosen values to one variant.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;
import com.normevo.store805.R;
import com.normevo.store805.activities.CashbackActivity;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.MyAddressesActivity;
import com.normevo.store805.activities.MyOrdersActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.activities.SettingsActivity;
import com.normevo.store805.interfaces.ActivityCallbacks;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.ListItemDivider;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.model.WishListItem;

/**
 * activity, connectionDetector, analytics and showMessage are not declared in this class, so they
 * come from BaseFragment.
 */
public class ProfilePageFragment extends BaseFragment {

    private RelativeLayout buttonsLayout;
    private TextView divider;
    private Messenger messenger;
    private ScrollView myAccountScrollView;
    private PriceFormatter priceFormatter;
    /**
     * Static, and replaced with a new empty list each time an instance is constructed, so all
     * instances share whichever list was created last.
     */
    public static ArrayList<Product> products;
    /**
     * Read from the "page_position" argument in onCreateView; -1 until then.
     */
    int pagePosition = -1;
    private TextView  favouriteTab = null;
    private TextView          myAccountTab = null;
    private RecyclerView      favouriteList = null;
    private LinearLayoutManager layoutManager = null;
    private LinearLayout        myAccountContainer = null;
    /**
     * Stays null until reloadFavourites runs (first from onResume through syncWishList).
     * showFavouriteList and the reply handlers call size() on it, so they need that load to have
     * happened.
     */
    private ArrayList<WishListItem> favourites = null;
    private RelativeLayout                emptyFavouriteLayout;
    private DisplayImageOptions imageOptions = null;
    /**
     * One listener instance serves every row; the row is found from the position stored as the
     * clicked view's tag.
     */
    private RemoveClickListener removeClickListener = null;
    private AddToCartClickListener addToCartClickListener = null;
    private RelativeLayout                myAccountPanel;
    private DataManager favouriteManager;
    private ProgressBar                   myAccountProgress;
    private String logTag = "ProfilePageFragment";
    private WishListAdapter wishListAdapter = null;
    /**
     * Defaults to true and is overwritten by each successful account reply.
     */
    private boolean isMyAccountAvailable = true;
    private WebView               myAccountWebView;
    private View rootView = null;
    private ActivityCallbacks activityCallbacks;
    LayoutInflater layoutInflater = null;
    RelativeLayout transparentView;
    /**
     * Captured before the favourites tab is recoloured, so it holds the layout's own colour and
     * can restore whichever tab is unselected.
     */
    int defaultTextColor = 0;
    /**
     * -1 means no add-to-cart is awaiting a reply. Otherwise it is the favourites index being
     * moved to the cart, which is removed from the wish list once the cart add succeeds.
     */
    private int       pendingAddPosition = -1;
    private ProgressDialog progressDialog = null;
    /**
     * Read by showEmptyState, which shows the empty-favourites view only while the favourites tab
     * is active.
     */
    private boolean isMyAccountSelected = false;
    /**
     * True from the moment a full wish-list sync is sent until its reply arrives. While it is
     * true, add-to-cart clicks are refused.
     */
    private boolean                       isRequestPending   = false;
    /**
     * When true, the next sync reply clears it and performs a click on the activity's
     * btn_add_to_cart view.
     */
    private boolean                       pendingCartClick   = false;
    /**
     * When not -1, the next add-to-cart click uses this index instead of the clicked row's tag,
     * then resets it to -1.
     */
    private int                           pendingPosition    = -1;
    /**
     * Index of the last favourite sent for removal. The removal reply uses it for
     * notifyItemRemoved.
     */
    private int selectedPosition;

    /**
     * A Fragment needs a public no-argument constructor so the system can re-create it.
     */
    public ProfilePageFragment() {
        products = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so the dialog stays up until the cart reply or the variant dialog
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // The Messenger wraps a Handler created here on the calling thread's Looper, so every
        // reply sent to it runs ProfileHandler.handleMessage on that thread.
        messenger = new Messenger(new ProfileHandler());

        // getArguments() must be non-null. A fragment created without arguments fails here.
        pagePosition = getArguments().getInt("page_position");
        layoutInflater =inflater;
        // The hosting activity must implement ActivityCallbacks, or this cast throws
        // ClassCastException.
        activityCallbacks =(ActivityCallbacks)activity;
        // Inflated with no parent, so the root view's own layout parameters are not resolved
        // against a container.
        rootView = this.layoutInflater.inflate(R.layout.profile_page, null);
        priceFormatter = PriceFormatter.getInstance(activity);
        favouriteManager = DataManager.getInstance(activity);
        // Universal Image Loader options: placeholders for an empty URI and for a failed load,
        // memory and disk caching, EXIF orientation, and RGB_565, which uses two bytes per pixel
        // instead of four.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        removeClickListener = new RemoveClickListener();
        addToCartClickListener = new AddToCartClickListener();
        myAccountScrollView = (ScrollView)rootView.findViewById(R.id.profile_page_scrollview);
        // Created before favourites is loaded. getItemCount returns 0 while the list is null, so
        // binding is safe until reloadFavourites fills it.
        wishListAdapter = new WishListAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        transparentView = (RelativeLayout)rootView.findViewById(R.id.product_details_transparent_view);
        favouriteList = (RecyclerView)rootView.findViewById(R.id.recyclelist_layout_favorite);
        // Nested scrolling is turned off so the list does not take part in nested scroll dispatch
        // with the scrolling views around it.
        favouriteList.setNestedScrollingEnabled(false);

        favouriteList.addItemDecoration(new ListItemDivider(activity));
        favouriteList.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to the adapter's content do not change the list's own
        // size, so it can skip a relayout on item changes.
        favouriteList.setHasFixedSize(true);
        favouriteList.setAdapter(wishListAdapter);
        myAccountContainer          = (LinearLayout)rootView.findViewById(R.id.layout_my_account);
        myAccountPanel             = (RelativeLayout)rootView.findViewById(R.id.profile_page_my_account_RelativeLayout);
        buttonsLayout          = (RelativeLayout)rootView.findViewById(R.id.layout_buttons);
        divider             = (TextView)rootView.findViewById(R.id.txtView_divider);
        favouriteList.setVisibility(View.VISIBLE);
        emptyFavouriteLayout           = (RelativeLayout)rootView.findViewById(R.id.profile_page_fav_empty_RelativeLayout);
        favouriteTab                   = (TextView)rootView.findViewById(R.id.txtView_Favorite);
        // This must run before the next line, which replaces the colour it reads.
        defaultTextColor =     favouriteTab.getTextColors().getDefaultColor();
        // The favourites tab starts out styled as selected.
        favouriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        favouriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMyAccountSelected = false;
                showFavouriteList();
            }
        });
        myAccountTab                   = (TextView)rootView.findViewById(R.id.txtView_My_Account);
        // The tabs, the divider, the account views and the button bar are kept only when the host
        // activity's simple class name is MainMenuTypeThree, compared without regard to case. Any
        // other host sees only the favourites list.
        if(!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")){
            myAccountTab.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            favouriteTab.setVisibility(View.GONE);
            myAccountScrollView.setVisibility(View.GONE);
            myAccountContainer.setVisibility(View.GONE);
            myAccountPanel.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }
        // Hides the list and the empty view, shows whichever account view the configuration uses,
        // and swaps the two tab colours.
        myAccountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMyAccountSelected = true;
                favouriteList.setVisibility(View.GONE);
                showMyAccount();
                emptyFavouriteLayout.setVisibility(View.GONE);
                myAccountTab.setTextColor(getResources().getColor(R.color.title_background_color));
                favouriteTab.setTextColor(defaultTextColor);
            }
        });

        // The same AppConfig flag is checked again in showMyAccount, hideMyAccount and
        // handleAccountMessage. Those methods pair with the setup chosen here, so the flag must
        // not change while the fragment lives.
        if(AppConfig.current.isMyAccountWebView()){
            setupMyAccountWebView();
        }else{
            setupMenuClicks();
        }

        // Asks for the account data with request 15, which is answered in handleAccountMessage.
        // The wish-list load happens later, in onResume.
        sendRequest(15, null);
        return  rootView;
    }

    /**
     * Only "Favourite", compared without regard to case, switches the tab; any other name is
     * ignored. favourites must already be loaded, because showFavouriteList reads its size.
     */
    public void selectTabByName(String tabName){
        if(tabName.equalsIgnoreCase("Favourite")){
            isMyAccountSelected = false;
            showFavouriteList();
        }
    }
    /**
     * Shows the web-view panel or the native menu, depending on the same configuration flag used
     * in onCreateView.
     */
    private void showMyAccount(){
        if(AppConfig.current.isMyAccountWebView()){
           myAccountPanel.setVisibility(View.VISIBLE);
        }else{
            myAccountScrollView.setVisibility(View.VISIBLE);
            myAccountContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideMyAccount(){
        if(AppConfig.current.isMyAccountWebView()){
            myAccountPanel.setVisibility(View.GONE);
        }else{
            myAccountContainer.setVisibility(View.GONE);
            myAccountScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Throws if favourites is still null, so it depends on reloadFavourites having run.
     */
    public void showFavouriteList()
    {
        favouriteList.setVisibility(View.VISIBLE);
        hideMyAccount();
        wishListAdapter.notifyDataSetChanged();
        // With no items, showEmptyState hides the list that was just made visible and shows the
        // empty view.
        if(favourites.size() == 0)
        {
            showEmptyState();
        }
        favouriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        myAccountTab.setTextColor(defaultTextColor);
    }


    /**
     * Always reloads the local list first. Only for the platform name checked below, and only with
     * a network connection, is the whole list also sent as request 10 for syncing.
     */
    private void syncWishList()
    {
        reloadFavourites();
        // The isEmpty check comes before equalsIgnoreCase so a null platform name yields false
        // instead of throwing.
        boolean shouldSync = !TextUtils.isEmpty(AppConfig.current.getPlatform()) && AppConfig.current.getPlatform().equalsIgnoreCase("shopify") && connectionDetector.isConnected();
        if(shouldSync)
        {
            // The overlay shown here is hidden again by reloadFavourites and in the finally block
            // of handleWishListMessage.
            transparentView.setVisibility(View.VISIBLE);
            isRequestPending = true;
            Bundle bundle = new Bundle();
            bundle.putString("TAG", getString(R.string.list));
            // The ArrayList itself is put as the Serializable value.
            bundle.putSerializable(getString(R.string.wish_list), favourites);
            sendRequest(10, bundle);
        }
    }
    /**
     * The progress bar is hidden and the web view shown only after the first page finishes. The
     * URL comes later, from the account reply.
     */
    private void setupMyAccountWebView()
    {
        myAccountProgress = (ProgressBar)rootView.findViewById(R.id.profile_page_my_account_progressBar);
        myAccountWebView = (WebView)rootView.findViewById(R.id.profile_page_my_account_webview);
        myAccountWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                myAccountProgress.setVisibility(View.GONE);
                myAccountWebView.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Each account row opens its own activity. The intent is built with the application context,
     * and the fragment's startActivity launches it.
     */
    private void setupMenuClicks()
    {
        rootView.findViewById(R.id.layout_my_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext().getApplicationContext(), MyOrdersActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_my_cashback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext().getApplicationContext(), CashbackActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_my_addresses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext().getApplicationContext(), MyAddressesActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_my_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext().getApplicationContext(), SettingsActivity.class));
            }
        });
    }

    /**
     * The overlay is reset on each resume. The sync is skipped while an add-to-cart awaits its
     * reply, because that reply removes favourites at pendingAddPosition, and a reload could
     * change what that index points at.
     */
    @Override
    public void onResume() {
        super.onResume();
        transparentView.setVisibility(View.GONE);
        if(pendingAddPosition == -1){
            syncWishList();
        }
        // The flag is only cleared here; this method takes no other action on it.
        if(favouriteManager.isWishListUpdated()){
            favouriteManager.setWishListUpdated(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * The list is always hidden. The empty message appears only when the favourites tab is the
     * active one.
     */
    void showEmptyState()
    {
        favouriteList.setVisibility(View.GONE);
        if(isMyAccountSelected){
            emptyFavouriteLayout.setVisibility(View.GONE);
        }else{
            emptyFavouriteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces favourites with DataManager's current list. The adapter is normally the one built
     * in onCreateView, so the notifyDataSetChanged branch is the usual path. The overlay is hidden
     * on every path.
     */
    void reloadFavourites()
    {
        favourites = favouriteManager.getFavourites();
        if(favourites != null && favourites.size() > 0)
        {
            if(wishListAdapter == null){
                wishListAdapter = new WishListAdapter(getActivity());
                favouriteList.setLayoutManager(layoutManager);
                favouriteList.setAdapter(wishListAdapter);
            }
            else{
                wishListAdapter.notifyDataSetChanged();
            }
            favouriteList.setVisibility(View.VISIBLE);
            emptyFavouriteLayout.setVisibility(View.GONE);
        }
        else
        {
            showEmptyState();
        }
        transparentView.setVisibility(View.GONE);
    }
    /**
     * Sends the item's product as request 10 with TAG set to the add string. The local list is not
     * changed here; the reply triggers a reload. isMoveToCart is true when the item was just added
     * to the cart, and then the "removed" message is skipped.
     */
    private void removeFavourite(int position, boolean isMoveToCart){
        selectedPosition = position;
        // position must be a valid index into favourites, or get() throws before anything is sent.
        WishListItem item = favourites.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.add));
        bundle.putSerializable(getString(R.string.wish_list), item.getProduct());
        sendRequest(10, bundle);
        if(!isMoveToCart){
            showMessage(getResources().getString(R.string.item_removed_from_favourite));
        }
    }
    /**
     * The views are changed only when isAdded() holds and REQUEST_STATUS is true. A failed reply leaves
     * them as they were.
     */
    private void handleAccountMessage(Message msg)
    {
        try {
            if(isAdded()) {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    // A reply that lacks this key counts as "account available".
                    isMyAccountAvailable = bundle.getBoolean(getString(R.string.is_myaccount_avail), true);
                    if (isMyAccountAvailable) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.current.isMyAccountWebView()) {
                            // In web-view mode, the reply's TAG value is the URL loaded into the
                            // account page.
                            myAccountWebView.loadUrl(bundle.getString("TAG"));
                        }else{
                            // In native mode the account views stay hidden here; the My Account
                            // tab shows them on click.
                            myAccountContainer.setVisibility(View.GONE);
                            myAccountScrollView.setVisibility(View.GONE);
                        }
                        // The same host-name check as in onCreateView hides everything again, so a
                        // reply cannot reveal the account area on other hosts.
                        if(!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")){
                            myAccountContainer.setVisibility(View.GONE);
                            myAccountScrollView.setVisibility(View.GONE);
                            myAccountPanel.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        myAccountPanel.setVisibility(View.GONE);
                        myAccountContainer.setVisibility(View.GONE);
                        myAccountScrollView.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception ex){
            // Any exception is passed to ExceptionReporter with the app id and API key string
            // resources instead of being thrown.
            new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * This handler covers two kinds of reply. A reply without "wishlistUpdated" is a single-item
     * removal sent by removeFavourite, and it uses selectedPosition for the removal animation. Any
     * other reply, and any reply that arrives while isAdded() is false, is treated as the reply to
     * syncWishList.
     */
    private void handleWishListMessage(Message msg)
    {
        try {
            Bundle bundle = msg.getData();
            if(isAdded() && !bundle.containsKey("wishlistUpdated")){
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    // The row animation removes selectedPosition, then refreshList rebinds every
                    // row. The finally block then reloads the list from DataManager.
                    wishListAdapter.notifyItemRemoved(selectedPosition);
                    if (favourites.size() == 0) {
                        showEmptyState();
                    } else {
                        wishListAdapter.refreshList();
                    }
                }
            }else{
                // Clearing this lets add-to-cart clicks through again.
                isRequestPending = false;
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    wishListAdapter.notifyDataSetChanged();
                    if (favourites.size() == 0) {
                        showEmptyState();
                    } else {
                        wishListAdapter.refreshList();
                    }
                }
                // A queued cart click is replayed only after the sync reply, so it runs against
                // the updated list.
                if(pendingCartClick) {
                    pendingCartClick = false;
                    getActivity().findViewById(R.id.btn_add_to_cart).performClick();
                }
            }
        }
        catch (Exception ex){
            new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
        finally {
            // Runs after every reply, even one that threw, so the list is reloaded from
            // DataManager and the overlay hidden.
            reloadFavourites();
            transparentView.setVisibility(View.GONE);
        }
    }
    /**
     * The request is dropped with no reply when getActivity() returns null. Otherwise getActivity() is cast to
     * HostActivity.
     */
    public void sendRequest(int id, Bundle bundle) {
        // Ids used in this class: 15 for account, 10 for wish list, 9 for cart. ProfileHandler
        // dispatches the replies by these same values.
        if(getActivity() != null)
            ((HostActivity)getActivity()).sendServiceRequest(id, bundle, messenger);
    }

    /**
     * Builds a plain-text share message for the favourite whose position is the clicked view's
     * tag, and opens the system chooser.
     */
    private class ShareClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {

            try{

                // Throws if the tag is null or is not an Integer. The catch below reports it.
                int position = (Integer) view.getTag();

                Product product = favourites.get(position).getProduct();
                Spanned title;

                // An empty title is replaced by a single space, so the message never contains
                // "null".
                if(!TextUtils.isEmpty(product.getTitle()))
                    title = Html.fromHtml(product.getTitle());
                else
                    title = Html.fromHtml(" ");

                String shareText;

                // With deep links enabled, the link is the deep-link host, then the product
                // sub-path, then the product id. Otherwise the product's own URL is used.
                if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled()) {
                    shareText = getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
                    shareText = "Check out what I have found on the " + getString(R.string.app_name) + ". \n" + "I think you will like the " + title + ".\n\n" + shareText;
                } else
                    shareText = "Check out what I have found on the " + getString(R.string.app_name) + ". \n" + "I think you will like the " + title + ".\n\n" + product.getUrl();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, "Sharing "+ title + " via " + getString(R.string.app_name)));
                // The share is logged under the product category and shared action, with the
                // product id as label and a value of 1.
                analytics.trackEvent(getResources().getString(R.string.category_product), getResources().getString(R.string.action_product_shared), product.getId(),1L);

            }
            catch (Exception ex)
            {
                new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }
    /**
     * Holds no copy of the data: every count and bind reads the fragment's favourites field
     * directly, so a reload is seen on the next notify.
     */
    public class WishListAdapter extends RecyclerView.Adapter
    {

        private final Context context;
        private Picasso picasso;
        /**
         * This listener is separate from the fragment's instance, but both read and write the same
         * fragment fields, so either one behaves the same.
         */
        private AddToCartClickListener addToCartClick = null;
        private ShareClickListener shareClick = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return this.buildViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            this.bindItem((WishListViewHolder) viewHolder, position);
        }


        public WishListAdapter(Context context)
        {
            this.context = context;
            this.picasso = Picasso.with(context);
            addToCartClick = new AddToCartClickListener();
            Log.d(logTag, "WishListRecyclerDataAdapter created in constructor");
            shareClick = new ShareClickListener();
        }

        /**
         * Forces a full rebind of every visible row.
         */
        public void refreshList()
        {
            this.notifyDataSetChanged();
        }

        /**
         * Inflated with no parent, so the item's root layout parameters are not resolved against
         * the RecyclerView.
         */
        public WishListViewHolder buildViewHolder(ViewGroup viewGroup, int viewType) {

            return new WishListViewHolder(LayoutInflater.from(activity).inflate(R.layout.wishlist_item, null));
        }

        /**
         * Fills a row from the favourite's product: first image, title, first-variant prices,
         * stock state, and action buttons by platform. It also tags the buttons with the row
         * position for the shared listeners.
         */
        public void bindItem(WishListViewHolder holder, int position)
        {
            Product product = favourites.get(position).getProduct();
            // The remove icon is tinted on every bind.
            holder.removeButton.setColorFilter(getResources().getColor(R.color.img_remove_color));


            // Only the first image is loaded. A missing list, an empty list or a null first entry
            // shows the no-image drawable and hides the spinner.
            if(product.getImages() != null && product.getImages().size() > 0)
            {
                ProductImage image = product.getImages().get(0);
                if(image != null)
                {
                    String imageUrl = image.getUrl();
                    // Dimension resources are in pixels. The image is resized to that box, then
                    // center-cropped so it fills it without distortion.
                    int favItemWidth = (int)getResources().getDimension(R.dimen.fav_item_width);
                    int favItemHeight = (int)getResources().getDimension(R.dimen.fav_item_height);
                    // The callback receives the row's spinner as progressBar. Both outcomes hide
                    // it, and an error also shows the no-image drawable.
                    picasso.load(imageUrl).resize(favItemWidth, favItemHeight).centerCrop().into(holder.productImage, new ru.truba.touchgallery.ImageLoadedCallback(holder.imageProgress) {
                        @Override
                        public void onSuccess() {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                        }
                    });
                }
                else
                {
                    holder.imageProgress.setVisibility(View.GONE);
                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                }
            }
            else
            {
                holder.imageProgress.setVisibility(View.GONE);
                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
            }

            if(!TextUtils.isEmpty(product.getTitle()))
                holder.productName.setText(Html.fromHtml(product.getTitle()));
            else
                holder.productName.setText("");

            // Prices come from the first variant only. A product with no variants leaves the
            // price, discount and button views unchanged.
            if(product.getVariants() != null && product.getVariants().size() > 0)
            {
                Variant variant = product.getVariants().get(0);
                float mrpValue = variant.getMrp();
                float discountedValue = variant.getPrice();

                // The float is turned into a string before formatting; for example, 499.5f is
                // passed as "499.5".
                holder.discountedPrice.setText(priceFormatter.format(String.valueOf(discountedValue)));

                float discount = variant.getDiscountPercent();
                // The MRP shows only when it is positive.
                if(mrpValue > 0)
                {
                    holder.mrpPrice.setVisibility(View.VISIBLE);
                    holder.mrpPrice.setText(priceFormatter.format(String.valueOf(mrpValue)));
                }
                else
                {
                    holder.mrpPrice.setVisibility(View.GONE);
                }

                // "#.##" keeps up to two decimals and drops trailing zeros: 10.0 shows "10% off",
                // 12.5 shows "12.5% off", and 33.333 shows "33.33% off".
                if(discount > 0)
                {
                    String discountText = new DecimalFormat("#.##").format(discount);
                    holder.discountPercent.setVisibility(View.VISIBLE);
                    holder.discountPercent.setText(String.format("%s%% off", discountText));
                }
                else
                {
                    // With no positive discount the MRP is hidden as well, whatever the MRP check
                    // above decided.
                    holder.mrpPrice.setVisibility(View.GONE);
                    holder.discountPercent.setVisibility(View.GONE);
                }

                // An out-of-stock product gets a disabled, recoloured button labelled out of
                // stock. Otherwise the button is re-enabled, because a recycled holder may carry
                // the disabled state.
                if(product.isOutOfStock()) {
                    holder.addToCartButton.setText(R.string.outOfStock);
                    holder.addToCartButton.setEnabled(false);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                }else{
                    holder.addToCartButton.setText(R.string.addToCart);
                    holder.addToCartButton.setEnabled(true);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.title_background_color));
                }
                // The strike-through flag is ORed into the existing paint flags, so other flags
                // survive repeated binds.
                holder.mrpPrice.setPaintFlags(holder.mrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // The tags hold the position at bind time. The shared listeners read them back on
            // click.
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(removeClickListener);
            holder.addToCartButton.setTag(position);

                // For the platform name checked here, the add button is hidden and the action
                // layout with the share icon is shown. getPlatform() must be non-null at this
                // point.
                if(AppConfig.current.getPlatform().equalsIgnoreCase("zepo")){
                    holder.addToCartButton.setVisibility(View.GONE);
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.shareButton.setTag(position);
                    holder.shareButton.setOnClickListener(shareClick);
                }else {
                    holder.addToCartButton.setVisibility(View.VISIBLE);
                    holder.actionLayout.setVisibility(View.GONE);
                }
            // The listener is attached even when the button is hidden.
            holder.addToCartButton.setOnClickListener(addToCartClick);
             // A fresh listener on each bind captures this row's product. It opens the details
             // screen with the product under "TAG" and 0 under "ID", using a slide transition.
             holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent  = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("TAG", product);
                    intent.putExtra("ID", 0);
                    context.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            });

            // The holder records its position and is stored as the item view's tag.
            holder.position = position;
            holder.itemView.setTag(holder);
        }

        @Override
        public int getItemCount() {

            // Returns 0 for a null or empty list, so binding never runs before reloadFavourites
            // has filled favourites.
            return (favourites != null && favourites.size() > 0) ? favourites.size() : 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position is its own view type, so RecyclerView only reuses a holder for the
            // same position, never across positions.
            return position;
        }

        /**
         * Caches a row's child views once, at creation, so binding needs no lookups.
         */
        public class WishListViewHolder extends RecyclerView.ViewHolder
        {
            TextView discountedPrice;
            TextView mrpPrice;
            TextView discountPercent;
            TextView productName;
            Button addToCartButton;
            ImageView productImage;
            ImageView removeButton;
            ImageView shareButton;
            RelativeLayout itemLayout;
            ProgressBar imageProgress;
            RelativeLayout actionLayout;
            /**
             * Declared here as well as in the base class; both refer to the same inflated view.
             */
            View itemView;
            int position;

            public WishListViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                itemLayout                  = (RelativeLayout)itemView.findViewById(R.id.layout_favorite_item);
                imageProgress               = (ProgressBar)itemView.findViewById(R.id.product_grid_item_image_progressBar);
                discountedPrice             = (TextView)itemView.findViewById(R.id.txt_price_discounted);
                mrpPrice                    = (TextView)itemView.findViewById(R.id.txt_price_mrp);
                discountPercent             = (TextView)itemView.findViewById(R.id.txt_discount_percent);
                addToCartButton             = (Button)itemView.findViewById(R.id.btn_add_to_cart);
                productImage                = (ImageView)itemView.findViewById(R.id.imgView_product_image);
                productName                 = (TextView)itemView.findViewById(R.id.txtView_product_name);
                removeButton                = (ImageView)itemView.findViewById(R.id.imgView_remove_product);
                shareButton                 = (ImageView)itemView.findViewById(R.id.imageview_share_icon);
                actionLayout = (RelativeLayout)itemView.findViewById(R.id.actionLayout);
            }
        }

    }

    /**
     * The lint check for a non-static inner Handler is suppressed. Messages with a what value
     * other than 15, 10 or 9 are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class ProfileHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 15:
                    handleAccountMessage(msg);
                    break;

                case 10:
                    handleWishListMessage(msg);
                    break;

                case 9:
                    handleCartMessage(msg);
                    break;
            }
        }
    }

    /**
     * Handles replies to request 9. It dismisses the progress dialog and refreshes the cart badge
     * on every reply. For replies to an "add", it updates the list and, after a successful add
     * from the wish list, removes that favourite.
     */
    private void handleCartMessage(Message msg)
    {
        try
        {
            if(progressDialog != null || progressDialog.isShowing())
                progressDialog.dismiss();
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");

            // The cart count is refreshed whether the request succeeded or not.
            activityCallbacks.updateCartCount();

            // Only replies whose TAG equals the add string go through the steps below.
            if(bundle.containsKey("TAG") && bundle.getString("TAG").equalsIgnoreCase(getString(R.string.add)))
            {
                if(isSuccess)
                {
                    wishListAdapter.refreshList();
                    if(favourites.size() == 0)
                    {
                        showEmptyState();
                    }
                    if(pendingAddPosition != -1)
                    {
                        // Moves the item out of the wish list. true suppresses the "removed"
                        // message and sends a second request 10; its reply is handled by
                        // handleWishListMessage.
                        removeFavourite(pendingAddPosition, true);
                        pendingAddPosition = -1;
                    }
                }
                // Any text the reply carries under the add key is shown to the user, whether or
                // not the add succeeded.
                if(bundle.containsKey(getString(R.string.add)))
                    showMessage(bundle.getString(getString(R.string.add)));
                if(bundle.containsKey("REQUEST_STATUS"))
                {
                    if(!bundle.getBoolean("REQUEST_STATUS"))
                    {
                        pendingAddPosition = -1;
                    }
                }
            }
            // Every cart reply ends with pendingAddPosition set back to -1, so onResume() can sync again.
            pendingAddPosition = -1;
        }
        catch (Exception ex)
        {
            new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Ignores a null or negative tag. Otherwise it asks for confirmation before removing.
     */
    class RemoveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Integer position = (Integer) view.getTag();
            if(position != null && position >= 0)
                showRemoveConfirmation(position);
        }
    }
    /**
     * Adds a favourite to the cart. A product whose first-variant options contain the default
     * title is sent directly as quantity 1 of variant 0. A product with other options opens the
     * variant chooser. pendingAddPosition records the row so the cart reply can remove it from the
     * wish list.
     */
    private class AddToCartClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Integer position = (Integer)view.getTag();

            // Set before any checks, so each early exit below must reset it.
            pendingAddPosition = position;

            if(pendingPosition != -1)
            {
                position = pendingPosition;
                pendingAddPosition = pendingPosition;
                pendingPosition = -1;
            }
            if(position != null)
            {
                // While a full sync is pending, the add is refused and the internet-unavailable
                // message is shown.
                if(isRequestPending)
                {
                    pendingAddPosition = -1;

                    showMessage(getResources().getString(R.string.internet_unavailble));
                    return;
                }

                // A stale tag beyond the current list size is ignored.
                if(favourites.size() > position)
                {
                    Product product = favourites.get(position).getProduct();
                    String options = "";
                    if(product.getVariants() != null && product.getVariants().size() > 0)
                    {
                        Variant variant = product.getVariants().get(0);
                        ArrayList<ProductOption> productOptions  = product.getOptions();
                        ArrayList<ProductOption> variantOptions = variant.getOptions();

                        // Builds one "\nName : Value" line per variant option, pairing the product
                        // and variant options by index. For example, product options Size and
                        // Color with variant values M and Red give "\nSize : M\nColor : Red". The
                        // product must have at least as many options as the variant.
                        if(variantOptions != null && productOptions != null && variantOptions.size() > 0 && productOptions.size() > 0)
                        {
                            for(int index = 0; index < variantOptions.size(); index++)
                            {
                                options = options + "\n" + productOptions.get(index).getName() + " : " + variantOptions.get(index).getName();
                            }
                        }
                    }

                    // Containing the default-title text marks a product whose only option is the
                    // default, so no choice is needed.
                    if(options.contains(getResources().getString(R.string.default_title)))
                    {
                        progressDialog.setTitle(getResources().getString(R.string.adding_to_cart));
                        progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
                        progressDialog.show();

                        CartItem newItem = new CartItem();
                        newItem.setProduct(product);
                        newItem.setQuantity(1);
                        newItem.setVariantPosition(0);
                        // The cart item always uses the first variant, which matches the options
                        // string checked above.
                        newItem.setVariantId(product.getVariants().get(0).getId());

                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", getString(R.string.add));
                        bundle.putSerializable(getString(R.string.cart_item), newItem);
                        sendRequest(9, bundle);

                    }
                    else
                    {
                        // Any progress dialog still showing is dismissed before the chooser opens.
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        if(product.getOptions() != null && product.getOptions().size() > 0)
                        {
                            new VariantsChooserDialog(ProfilePageFragment.this, product, position).show();
                        }
                        else
                        {
                            // With no options to choose from, nothing is sent, so the pending
                            // position is cleared.
                            pendingAddPosition = -1;
                        }
                    }
                }
            }
        }
    }
    /**
     * Yes removes the favourite at the given position and shows the "removed" message. Cancel
     * closes the dialog and does nothing else.
     */
    private void showRemoveConfirmation(final int position)
    {
            AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.should_remove_item_fav).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeFavourite(position, false);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();

    }
    /**
     * Shows one row of selectable values per product option and keeps the current choice in
     * selectedValues, one slot per option, with "" meaning unchosen. findMatchingVariant maps
     * those slots to a variant index. Add builds a cart item from currentVariant and sends request
     * 9; cancel clears the fragment's pending add.
     */
    private class VariantsChooserDialog extends Dialog
    {

        int itemPosition = 0;
        Variant defaultVariant = null;
        /**
         * Starts at 0, so the first variant's values are preselected when the dialog opens; later
         * set by findMatchingVariant.
         */
        int variantIndex = 0;
        /**
         * True only during the first refreshOptionViews. It skips the matching step that would
         * otherwise replace the preset variant index before currentVariant is set.
         */
        private boolean       isInitialising;
        private int           selectedColor;
        private Variant            currentVariant     = null;
        private Product          product            = null;
        private ArrayList<ProductOption>  options      = null;
        private String[]                      selectedValues = null;
        private TextView      addButton, cancelButton;
        /**
         * Never changed here, so the chooser always adds a single unit.
         */
        private int                           quantity          = 1;

        ProfilePageFragment fragment;
        private LinearLayout optionsContainer;

        /**
         * Uses the fragment's activity as the dialog's context.
         */
        public VariantsChooserDialog(ProfilePageFragment fragment, Product product, int position)
        {
            super(getActivity());
            this.fragment          = fragment;
            this.itemPosition = position;
            this.product = product;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.variants_chooser);

            addButton = (TextView) findViewById(R.id.btn_add_edited_item);
            cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);

            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try {
                        // -1 sends an item built from currentVariant as last set by
                        // updateCurrentVariant. Any other value is the first option still
                        // unchosen.
                        int indexNotSelected = findMatchingVariant();

                        if (indexNotSelected == -1)
                        {
                            CartItem newItem = new CartItem();
                            newItem.setProduct(product);
                            newItem.setQuantity(quantity);
                            // variantIndex here is the value computed by the findMatchingVariant
                            // call just above.
                            newItem.setVariantPosition(variantIndex);
                            newItem.setVariantId(currentVariant.getId());

                            progressDialog.setTitle(getResources().getString(R.string.adding_to_cart));
                            progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
                            progressDialog.show();

                            Bundle bundle = new Bundle();
                            bundle.putString("TAG", getString(R.string.add));
                            bundle.putSerializable(getString(R.string.cart_item), newItem);
                            sendRequest(9, bundle);
                            // Only the chooser closes. The progress dialog stays up until the cart
                            // reply dismisses it.
                            cancel();
                        }
                        else
                        {
                            // "Product" is used when the index falls outside the option list.
                            String missingOption = "Product";
                            if (options.size() > indexNotSelected)
                                missingOption = options.get(indexNotSelected).getName();

                            showMessage("Please Select " + missingOption);
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception ex)
                    {
                        new ExceptionReporter(ProfilePageFragment.this.getActivity(),ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), VariantsChooserDialog.this.getContext().getClass().getSimpleName()).execute();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Clearing the pending add lets onResume sync the wish list again.
                    pendingAddPosition = -1;
                    cancel();
                }
            });

            optionsContainer = (LinearLayout)findViewById(R.id.activity_product_options_LinearLayout);
            selectedColor = getResources().getColor(R.color.title_background_color);

            // initSelection must run first, because refreshOptionViews reads the selectedValues
            // array it creates.
            initSelection();
            refreshOptionViews();
        }

        /**
         * Creates one empty slot per product option, then fills the slots from the variant at
         * variantIndex (0 on open), so the first variant starts selected. With null options,
         * selectedValues stays null and matching finds nothing.
         */
        private void initSelection()
        {
            options = product.getOptions();

            if(options != null)
            {
                selectedValues = new String[options.size()];
                Arrays.fill(selectedValues,"");
            }
            isInitialising = true;
            if (variantIndex != -1 && product.getVariants() != null && product.getVariants().size() > variantIndex)
            {
                currentVariant = product.getVariants().get(variantIndex);
                fillSelectionFromVariant();
            }

        }

        /**
         * Builds a titled row of value tags for each option that has values. Tapping a tag stores
         * that value and rebuilds all rows. With dependent options on, rows after the first list
         * only the values consistent with the first choice. It then recomputes the variant index
         * and currentVariant.
         */
        private void refreshOptionViews()
        {
            boolean needsChooser = true;
            // This local list shadows the options field and may be the narrowed list from
            // buildOptionsFromSelection.
            ArrayList<ProductOption> options = null;

            if(AppConfig.current.hasDependentOptions())
                options = buildOptionsFromSelection();
            else
                options = this.options;

            // A single "default" option needs no chooser.
            if(options != null && options.size() == 1 && options.get(0).getName().equalsIgnoreCase(getResources().getString(R.string.default_title))) {
                needsChooser = false;
            }
            if(needsChooser && options != null && options.size() > 0)
            {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                for(int optionIndex = 0; optionIndex < options.size(); optionIndex++)
                {
                    ProductOption optionItem = options.get(optionIndex);
                    // An option with no values gets no row, but optionIndex still counts it, so
                    // rows keep lining up with selectedValues slots.
                    if(optionItem.getValues().size() > 0){
                        View singleOption = inflater.inflate(R.layout.product_options_container, null);
                        FlowLayout valuesLayout = (FlowLayout)singleOption.findViewById(R.id.action_product_details_option_1_FlowLayout);
                        ArrayList<String> values = optionItem.getValues();
                        TextView titleTextView = (TextView)singleOption.findViewById(R.id.action_product_details_option_1_TextView);
                        titleTextView.setText( String.format("%s%s", "Select ", optionItem.getName()));
                        // The tag whose text equals this slot's value gets the selected border and
                        // colour.
                        String selectedValue = selectedValues[optionIndex];
                        for(int valueIndex = 0; valueIndex < values.size(); valueIndex++)
                        {
                            View singleTag = inflater.inflate(R.layout.product_options_layout, null);
                            TextView valueText = (TextView)singleTag.findViewById(R.id.product_options_textView);
                            String valueLabel = values.get(valueIndex);
                            if(valueLabel.equals(selectedValue))
                            {
                                singleTag.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                valueText.setTextColor(selectedColor);
                            }

                            if(!TextUtils.isEmpty(valueLabel))
                                valueText.setText(Html.fromHtml(valueLabel));
                            else
                                valueText.setText(" ");

                            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                            lp .rightMargin  = (int)getResources().getDimension(R.dimen.top_margin_10);
                            lp.topMargin = (int)getResources().getDimension(R.dimen.top_margin_10);
                            singleTag.setLayoutParams(lp);
                            // The raw value, before HTML rendering, is stored as the tag, and the
                            // click handler writes it back into the slot.
                            singleTag.setTag(valueLabel);
                            final int index = optionIndex;
                            singleTag.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Choosing a value clears this and every later selection.
                                    optionsContainer.removeAllViews();
                                    for(int i = index; i < selectedValues.length; i++)
                                        selectedValues[i] = "";

                                    // This runs after the clearing loop, so only the tapped option
                                    // keeps a value; later slots stay empty.
                                    selectedValues[index] = (String)view.getTag();

                                    // The container was emptied first, so the rebuild does not
                                    // duplicate rows.
                                    refreshOptionViews();
                                }
                            });
                            valuesLayout.addView(singleTag);
                        }

                        optionsContainer.addView(singleOption);
                    }
                }
                // On the first build this is skipped, so variantIndex keeps the preset from
                // initSelection when updateCurrentVariant runs.
                if(!isInitialising)
                    findMatchingVariant();

                isInitialising = false;
                updateCurrentVariant();
            }
            else if(!needsChooser)
            {
                if(!isInitialising)
                    findMatchingVariant();

                isInitialising = false;
                updateCurrentVariant();
            }
            // Runs on every path, including when options are null or empty and neither branch ran,
            // so variantIndex matches the selections when this returns.
            findMatchingVariant();
        }

        /**
         * Sets currentVariant to the variant at variantIndex, or to null when the index is -1 or
         * out of range.
         */
        private void updateCurrentVariant()
        {
            if (variantIndex != -1 && product.getVariants() != null && product.getVariants().size() > variantIndex)
            {
                currentVariant = product.getVariants().get(variantIndex);
            }
            else
            {
                currentVariant = null;
            }
        }

        // Returns the index of the first unselected option, or -1; sets variantIndex to the matching variant.
        private int findMatchingVariant()
        {
            int optionIndex = -1;
            // Reset first, so variantIndex stays -1 when no variant matches.
            variantIndex = -1;
            if(selectedValues != null)
            {
                String selectedOptions = "";
                boolean matchFound = false;
                // With dependent options on or off, the chosen values are joined with no
                // separator, up to the first empty slot. That string is compared, ignoring case,
                // with each variant's option titles joined the same way. For example, the
                // selections "Red" and "M" give "RedM", which matches a variant whose options are
                // Red and M.
                for(int index = 0; index < selectedValues.length; index++)
                {
                    if(TextUtils.isEmpty(selectedValues[index]))
                    {
                        // On the first empty slot, only the values chosen before it are compared.
                        optionIndex = index;
                        ArrayList<Variant> variants = product.getVariants();

                        for (int i = 0; i < variants.size(); i++)
                        {
                            ArrayList<ProductOption> variantOptions = variants.get(i).getOptions();
                            String fullOptions = "";
                            for(int optionIdx = 0; optionIdx < variantOptions.size(); optionIdx++)
                            {
                                fullOptions = fullOptions + variantOptions.get(optionIdx).getName();
                            }

                            // A prefix can match a variant with fewer options. For example,
                            // selections "Red" and "" match a single-option variant "Red", so the
                            // method returns -1.
                            if(selectedOptions.equalsIgnoreCase(fullOptions))
                            {
                                variantIndex = i;
                                matchFound = true;
                                break;
                            }
                        }
                        break;
                    }

                    selectedOptions = selectedOptions + selectedValues[index];
                }

                // When every slot is filled, the loop ends without comparing. This branch compares
                // the full joined string.
                if(matchFound)
                    optionIndex = -1;
                else{
                    ArrayList<Variant> variants = product.getVariants();

                    for (int i = 0; i < variants.size(); i++)
                    {
                        ArrayList<ProductOption> variantOptions = variants.get(i).getOptions();
                        String fullOptions = "";
                        for(int optionIdx = 0; optionIdx < variantOptions.size(); optionIdx++)
                        {
                            fullOptions = fullOptions + variantOptions.get(optionIdx).getName();
                        }

                        if(selectedOptions.equalsIgnoreCase(fullOptions))
                        {
                            variantIndex = i;
                            optionIndex = -1;
                            break;
                        }
                    }
                }
            }

            // Returns the first empty slot's index when no variant matches. It returns -1 when a
            // variant matched, and also when all slots are filled but nothing matched; in that
            // case variantIndex is -1.
            return optionIndex;
        }

        /**
         * Keeps the first option whole. Each later option's values are narrowed to those found in
         * variants whose first value equals the first selection and, from the third option on,
         * whose previous value equals the previous selection. For example, variants Red/S, Red/M
         * and Blue/L with "Red" chosen give a second option listing S and M.
         */
        private ArrayList<ProductOption> buildOptionsFromSelection()
        {
            ArrayList<ProductOption> newOptions = null;

            try
            {
                newOptions = new ArrayList<ProductOption>();

                // Until a first value is chosen, the full option list is returned.
                if(selectedValues != null && selectedValues.length > 0 && !TextUtils.isEmpty(selectedValues[0]))
                {
                    if(product.getVariants() != null && product.getVariants().size() > 0)
                    {

                        String firstValue = selectedValues[0];
                        newOptions.add(options.get(0));

                        ArrayList<Variant> variants = product.getVariants();
                        ArrayList<Variant> matchingVariants = new ArrayList<Variant>();  //Variants whose first option matches the first selection.
                        for(int i = 0; i < variants.size(); i++)
                        {
                            ArrayList<ProductOption> variantOptions = variants.get(i).getOptions();
                            if(variantOptions.size() > 0)
                            {
                                if(firstValue.equalsIgnoreCase(variantOptions.get(0).getName()))
                                {
                                    matchingVariants.add(variants.get(i));
                                }
                            }
                        }

                        String previousValue = "";
                        for(int optionIdx = 1; optionIdx < selectedValues.length; optionIdx++)
                        {
                            // The copy keeps the original option's name, id, product id, position
                            // and type, with only its values narrowed.
                            ProductOption newOption = new ProductOption();
                            ProductOption productOption = options.get(optionIdx);
                            ArrayList<String> values = new ArrayList<>();
                            newOption.setName(productOption.getName());
                            newOption.setId(productOption.getId());
                            newOption.setProductId(productOption.getProductId());
                            newOption.setPosition(productOption.getPosition());
                            newOption.setType(productOption.getType());
                            for(int index = 0; index < matchingVariants.size(); index++)
                            {
                                ArrayList<ProductOption> variantOptions = matchingVariants.get(index).getOptions();
                                if(variantOptions.size() > optionIdx)
                                {
                                    String currentValue = variantOptions.get(optionIdx).getName();
                                    String variantPreviousValue = variantOptions.get(optionIdx-1).getName();

                                    // An empty previous selection (always the case for the second
                                    // option) accepts any variant. Values already collected are
                                    // skipped, so each appears once.
                                    if((TextUtils.isEmpty(previousValue) || previousValue.equalsIgnoreCase(variantPreviousValue)) && !values.contains(currentValue))
                                        values.add(currentValue);
                                }
                            }
                            newOption.setValues(values);
                            newOptions.add(newOption);
                            // The previous selection is updated after the option is built, so
                            // option n is filtered by selection n-1.
                            previousValue = selectedValues[optionIdx];
                        }
                    }
                }
                else
                {
                    newOptions = options;
                }
            }
            catch (Exception ex)
            {
                new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                // On any exception, the full option list is used so the chooser still shows every
                // row.
                newOptions = options;
            }

            return newOptions;
        }

        /**
         * Copies each option value of currentVariant into the slot with the same index. Variant
         * options past the number of slots are ignored.
         */
        private void fillSelectionFromVariant()
        {
            try
            {
                if(currentVariant != null)
                {
                    ArrayList<ProductOption> variantOptions = currentVariant.getOptions();
                    for(int i = 0; i < variantOptions.size(); i++)
                    {
                        ProductOption option = variantOptions.get(i);
                        String value = option.getName();
                        if(selectedValues.length > i)
                            selectedValues[i] = value;
                    }
                }
            }
            catch (Exception ex)
            {
                new ExceptionReporter(activity,ex,getResources().getString(R.string.app_id),getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }
}
