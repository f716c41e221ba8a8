/*
 * Shows the shopping cart as one page: a RecyclerView of cart rows, then one footer row with the
 * coupon entry, the order summary and a favourites link, plus a place-order bar. Data comes from
 * the host activity's service. sendRequest posts a numbered request with replyMessenger, and
 * CartHandler routes each reply by msg.what to a handle method, which often sends the next
 * request; for example, a cart-load reply carrying the order-details key leads to request 27,
 * whose reply draws the summary and the rows. Handlers write shared fields such as cartItemList,
 * syncList, summaryItems, totalPrice and the coupon strings, and the adapter and footer read them.
 * Coupon and stock-check state is copied into stateBundle so that recreation and footer rebinds
 * can show it again. Quantity edits go through EditItemDialog and removals through a confirmation
 * dialog, and both end in request 9.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.normevo.store805.MainMenuTypeThree;
import com.normevo.store805.R;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.LoginActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.MyAddressesActivity;
import com.normevo.store805.activities.OrderConfirmationActivity;
import com.normevo.store805.activities.ProductDetailsActivity;
import com.normevo.store805.interfaces.ActivityCallbacks;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.models.Address;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.OrderSummaryItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.Logger;

/**
 * Reads "page_position" from getArguments() without a null check, so it must be created with an
 * arguments bundle. The host activity must be a HostActivity for sendRequest and must implement
 * ActivityCallbacks for the cast in onCreateView.
 */
public class ShoppingCartFragment extends BaseFragment {
    /**
     * Stays -1 until onCreateView copies the page_position argument into it.
     */
    private int pagePosition = -1;
    /**
     * Wraps a CartHandler. Each request hands it to the service, so replies come back to this
     * fragment's handler.
     */
    private Messenger replyMessenger;
    /**
     * Shared DataManager instance. loadCartItems reads the cart rows from it, and
     * handleOrderResponse writes a refreshed list back into it.
     */
    private DataManager cartDataManager;
    private PriceFormatter priceFormatter;
    /**
     * Null until loadCartItems or handleOrderResponse fills it. The adapter's item count, row
     * binding, the item-count total, the edit dialog and the analytics string all index this list,
     * not syncList.
     */
    private ArrayList<CartItem> cartItemList = null;
    /**
     * Created once in onCreateView and shared by every row. Each row's remove views carry their
     * position as a tag, which the listener reads back.
     */
    private RemoveItemClickListener removeClickListener = null;
    private EditItemClickListener editClickListener = null;
    private PlaceOrderListener placeOrderListener = null;
    /**
     * Replaced by a new instance on most reloads (loadCartItems, handleSyncList,
     * handleOrderResponse). Each setAdapter call resets the RecyclerView, which is why the scroll
     * state is saved and restored around reloads.
     */
    private CartAdapter cartAdapter = null;
    private RecyclerView cartRecyclerView = null;
    private View rootView = null;
    /**
     * Found in the first footer and found again in renderOrderSummary and FooterHolder, because
     * the adapter inflates its own footer and the earlier instance is then no longer on screen.
     */
    private LinearLayout orderDetailsLayout;
    /**
     * Starts as the footer inflated in onCreateView. onCreateViewHolder replaces it with the
     * footer the adapter actually shows, so later lookups through it reach the visible views.
     */
    private View footerView = null;
    private LayoutInflater layoutInflater = null;
    /**
     * Order-summary lines from the request 27 reply. renderOrderSummary adds or subtracts each
     * line's value into totalPrice, depending on isAddition.
     */
    private ArrayList<OrderSummaryItem> summaryItems;
    private RelativeLayout favoriteLayout;
    /**
     * The host activity cast to ActivityCallbacks. The favourites click uses it to ask the host to
     * switch tabs when the host is not a MainActivityContainer.
     */
    private ActivityCallbacks tabSwitcher;
    private final int itemPageSize = 10;
    private final int gridSpanCount = 2;
    float shippingTotal = 0.0f;
    /**
     * Recomputed from the summary lines on each renderOrderSummary. It is shown as the cart total,
     * passed as payment_amount to checkout, and cast to long for analytics, which drops the
     * fraction (49.99 becomes 49).
     */
    float totalPrice = 0.0f;
    float taxTotal = 0.0f;
    /**
     * The progress bar and overlay go up together before item, coupon and cart requests and come
     * down when the matching reply is handled. requestCart gives the overlay a white background;
     * item and coupon actions leave it transparent.
     */
    private ProgressBar loadingBar = null;
    private RelativeLayout loadingOverlay;
    /**
     * Empty until a validation result stores "true" or "false". "false" makes the place-order
     * button validate again at once. Any non-empty value sends a logged-in user to validation
     * instead of the address screen.
     */
    private String cartValidStatus = "";
    /**
     * Filled from the address screen's result bundle, from OrderConfirmationActivity's result, or
     * from DataManager's last address. It is passed back to OrderConfirmationActivity on the next
     * confirmed order.
     */
    private Address shippingAddress = null;
    /**
     * couponLayout is shown only when the cart reply flags a coupon. Inside it, showCouponState,
     * the checkbox and the activity results switch between the entry view and the applied view.
     */
    private RelativeLayout couponLayout, enterCouponLayout, appliedCouponLayout;
    private EditText couponEditText;
    private TextView applyCouponButton;
    private TextView couponStatusText, appliedCouponText, appliedCouponTitleText, couponSuccessText, couponFailedText;
    private CheckBox appliedCouponCheckBox;
    /**
     * Static, so the value is shared by every instance of this fragment and outlives any one of
     * them.
     */
    private static boolean couponErrorVisible = true;
    /**
     * couponApplied comes from the cart-load reply and decides whether coupon details are drawn.
     * fromPlaceOrder turns on the per-row stock check against syncList in onBindViewHolder.
     */
    private boolean couponApplied, fromPlaceOrder;
    /**
     * syncList holds the latest list from the service, used to match rows by id for stock checks.
     * unavailableItems holds items named by a failed validation, shown in the update dialog when
     * they carry validation messages.
     */
    private ArrayList<CartItem> syncList, unavailableItems;
    /**
     * Static, so a newly created fragment can restore the scroll position the previous one saved
     * in onPause or before a reload.
     */
    private static Bundle savedRecyclerState;

    /**
     * Keeps requestCart from sending a second list load while one is outstanding. It is cleared
     * when a list-tagged request 9 reply arrives, or when any request 9 reply arrives while the
     * fragment is detached.
     */
    private boolean cartRequestPending = false;
    /**
     * Collects order and coupon state under fixed keys. onSaveInstanceState merges it into
     * outState, and restoreState reads it back when the adapter is built and each time the footer
     * binds.
     */
    private Bundle stateBundle;

    /**
     * recyclerStateKey names the layout-manager state inside savedRecyclerState. The coupon
     * strings mirror the last coupon-details reply and are saved and restored under "coupon_*"
     * keys.
     */
    private String recyclerStateKey = "recycler_state", couponStatus = "", couponCode, couponMessage,
            couponSuccessStatus, couponFailureStatus;

    /**
     * Holds the REQUEST_STATUS of the last coupon-details reply. true makes showCouponState draw
     * the applied view; false draws the entry view.
     */
    private boolean couponResponseReceived;

    /**
     * Builds the page, wires the footer's coupon controls, registers with MainActivityContainer
     * when that is the host, and sends request 34 tagged cart. The rows appear only after the
     * reply chain through handleCartLoad and handleCartList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        tabSwitcher = (ActivityCallbacks) getActivity();
        pagePosition = getArguments().getInt("page_position");
        layoutInflater = inflater;
        // Inflated with a null parent, so it is returned on its own and not attached to the
        // container.
        rootView = layoutInflater.inflate(R.layout.shopping_cart_page, null);
        cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);

        // A one-column GridLayoutManager behaves as a vertical list. The footer is simply the last
        // adapter position.
        cartRecyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        // attachToRoot is false, so this footer is only used for lookups. It is not shown until
        // the adapter puts a footer row in the list.
        footerView = inflater.inflate(R.layout.shopping_cart_footer, cartRecyclerView, false);
        //Favourite button

        favoriteLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);
        orderDetailsLayout = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        favoriteLayout.setOnClickListener(favoriteClickListener);

        syncList = new ArrayList<CartItem>();
        loadingBar = (ProgressBar) rootView.findViewById(R.id.cart_progressBar);
        // Raises the progress bar above its siblings so the overlay shown with it does not cover
        // it.
        loadingBar.bringToFront();
        loadingOverlay = (RelativeLayout) rootView
                .findViewById(R.id.product_details_transparent_view);
        // The empty listener makes the overlay consume taps, so rows and buttons under it cannot
        // be used while a request is running.
        loadingOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        priceFormatter = PriceFormatter.getInstance(activity);
        cartDataManager = DataManager.getInstance(activity);
        // A no-argument Handler binds to the Looper of the creating thread, so replies are handled
        // on the same thread that runs onCreateView.
        replyMessenger = new Messenger(new CartHandler());
        summaryItems = new ArrayList<OrderSummaryItem>();

        couponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_coupon_view);
        enterCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_enter_coupon_view);
        appliedCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_applied_coupon_view);
        appliedCouponCheckBox = (CheckBox) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);
        // Tapping the applied coupon's checkbox clears any status message and goes back to the
        // entry view. No request is sent, so the server-side coupon is not changed here.
        appliedCouponCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                couponStatusText.setText("");
                couponStatusText.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
            }
        });
        couponEditText = (EditText) footerView.findViewById(R.id.shopping_apply_coupon_et);
        // The keyboard's Done key works like the apply button. It sends request 8 to check login,
        // and handleLoginResult applies the coupon only once the reply confirms the user is logged
        // in.
        couponEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(couponEditText.getText().toString().trim())) {
                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getString(R.string.is_user_loged_in));
                        sendRequest(8, requestBundle);
                    }
                    // Done is consumed even when the field is blank, so nothing else handles that
                    // key press.
                    return true;
                }
                return false;
            }
        });
        // Only restyles the apply button: light while the field is empty and strong once it holds
        // text. The apply listener ignores blank input anyway.
        couponEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() == 0) {
                    applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_light_border);
                    applyCouponButton.setTextColor(getResources().getColor(R.color.title_light_background));
                } else {
                    applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_border);
                    applyCouponButton.setTextColor(getResources().getColor(R.color.title_background_color));

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        applyCouponButton = (TextView) footerView.findViewById(R.id.shopping_apply_coupon_tv);
        applyCouponButton.setOnClickListener(applyCouponListener);
        couponStatusText = (TextView) footerView.findViewById(R.id.shopping_cart_coupon_code_status_tv);
        appliedCouponText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        appliedCouponTitleText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
        couponSuccessText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
        couponFailedText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);

        removeClickListener = new RemoveItemClickListener();
        editClickListener = new EditItemClickListener();
        placeOrderListener = new PlaceOrderListener();

        // Registers with MainActivityContainer when the host's simple class name matches. A
        // failure is reported and view creation goes on.
        try {
            if (getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")) {
                ((MainActivityContainer) getActivity()).setCartFragment(this);
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

        // The reply goes to handleCartLoad, which reads the coupon flag. Rows are loaded only when
        // the reply also carries the cart_order_details key.
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.cart));
        sendRequest(34, bundle);

        return rootView;
    }

    /**
     * Reads the cart rows from DataManager. It builds a new adapter each time, which also reloads
     * coupon state from stateBundle, then draws the summary and restores the scroll position. A
     * null or empty cart shows the empty layout.
     */
    private void loadCartItems() {
        cartItemList = cartDataManager.getCartItems();
        if (cartItemList != null && cartItemList.size() > 0) {
            cartAdapter = new CartAdapter(footerView);
            cartRecyclerView.setAdapter(cartAdapter);
            cartRecyclerView.setVisibility(View.VISIBLE);
            renderOrderSummary();
            restoreRecyclerState();
        } else {
            showEmptyCart();
        }
    }

    /**
     * Saves the scroll position into the static bundle so the next adapter, in this or a later
     * instance, can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveRecyclerState();
    }

    /**
     * Sends request 8 to check login instead of applying the coupon directly. Blank or
     * whitespace-only input sends nothing.
     */
    OnClickListener applyCouponListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(couponEditText.getText().toString().trim())) {
                Bundle requestBundle = new Bundle();
                requestBundle.putString("TAG", getString(R.string.is_user_loged_in));
                sendRequest(8, requestBundle);
            }
        }
    };

    /**
     * When the host is not a MainActivityContainer, it asks the host to switch to the favourites
     * tab. Otherwise it opens a new MainActivityContainer with a JSON feature_details naming the
     * favourites label and container_id "5". Failures are reported, not thrown.
     */
    OnClickListener favoriteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")) {
                    tabSwitcher.onAction(getResources().getString(R.string.config_shop_profile), "change_tab_to_favourite");
                } else {
                    JSONObject object = new JSONObject();
                    object.put("feature_name", getString(R.string.label_favorite));
                    object.put("container_id", "5");
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", object.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            } catch (Exception e) {
                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    };

    /**
     * Clears the menu's selected feature when a refresh is flagged and the cart is the selected
     * feature. It then starts a guarded list load through requestCart and sends request 34 tagged
     * cart_order_details, so each resume refreshes both the rows and the summary.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MainMenuTypeThree.refreshRequired) {
            if (MainMenuTypeThree.selectedFeature.equalsIgnoreCase(getActivity().getResources()
                    .getString(R.string.config_shop_cart))) {
                MainMenuTypeThree.selectedFeature = "";
            }
        }
        // Request cart details
        requestCart();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.cart_order_details));

        sendRequest(34, bundle);
    }

    /**
     * Does nothing while summaryItems is null and shows the empty cart when it is empty. Otherwise
     * it rebuilds one row per summary line. Example: Subtotal 100 (addition), Discount 10 (not
     * addition) and Shipping 0 (addition) give a total of 90, with the shipping row showing the
     * free label in green.
     */
    private void renderOrderSummary() {
        if (summaryItems == null) {

        } else {
            if (summaryItems.size() == 0) {

                showEmptyCart();

            } else {
                // Looked up again through footerView because onCreateViewHolder may have replaced
                // the footer since onCreateView.
                orderDetailsLayout = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
                orderDetailsLayout.removeAllViews();

                // Reset before summing; without it each re-render would add the lines again on top
                // of the last total.
                totalPrice = 0;
                for (int i = 0; i < summaryItems.size(); i++) {

                    OrderSummaryItem item = summaryItems.get(i);

                    View childView = layoutInflater.inflate(R.layout.order_details_item, null);

                    TextView keyTxt = (TextView) childView.findViewById(R.id.order_details_item_name_textview);
                    TextView valueTxt = (TextView) childView.findViewById(R.id.order_details_item_value_textview);
                    String key = item.getName();
                    float value = item.getValue();

                    keyTxt.setText(key);
                    // The free label is chosen only for the line whose name matches the
                    // shipping_charges string and whose value is exactly 0.
                    if (key.equalsIgnoreCase(getString(R.string.shipping_charges)) && value == 0) {
                        valueTxt.setText(getString(R.string.label_free));
                        valueTxt.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        // "%.02f" gives two decimals before priceFormatter formats the price; for
                        // example 12.5 becomes "12.50".
                        valueTxt.setText(priceFormatter.format(String.format("%.02f", item.getValue())));
                    }

                    // The sign follows isAddition. Lines that are not additions are subtracted, so
                    // a value of 10 lowers the total by 10.
                    if (item.isAddition()) {
                        totalPrice += item.getValue();
                    } else {
                        totalPrice -= item.getValue();
                    }
                    orderDetailsLayout.addView(childView);

                }

                TextView edittotal = (TextView) footerView.findViewById(R.id.txt_edit_total_value);
                edittotal.setText(priceFormatter.format(String.format("%.02f", totalPrice)));

                // Needs cartItemList to be non-null, because updateTotals walks it to count items.
                updateTotals();
            }
        }

    }

    /**
     * Sums quantities, not rows: two rows with quantities 3 and 1 show 4. It then shows the price
     * bar, rows, price details and place-order bar and hides the empty layout, undoing
     * showEmptyCart.
     */
    private void updateTotals() {
        TextView countTxt = (TextView) rootView.findViewById(R.id.txtview_item_count);
        TextView totalTxt = (TextView) rootView.findViewById(R.id.txtview_total);

        int count = 0;
        for (int i = 0; i < cartItemList.size(); i++) {
            count += cartItemList.get(i).getQuantity();
        }
        // Update items count and total items count
        countTxt.setText(String.format(activity.getString(R.string.msg_items_count),
                String.valueOf(count)));
        // Shows the totalPrice computed by the latest renderOrderSummary, not a sum over the rows.
        totalTxt.setText(String.format(activity.getString(R.string.msg_total_tems_count),
                priceFormatter.format(String.format("%.02f", totalPrice))));
        // setOnClickListener replaces any earlier listener, so repeated calls keep a single
        // place-order handler.
        Button button = (Button) rootView.findViewById(R.id.btn_place_order);
        button.setOnClickListener(placeOrderListener);
        rootView.findViewById(R.id.layout_item_rupees).setVisibility(View.VISIBLE);
        cartRecyclerView.setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.layout_price_details).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layout_place_order).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).setVisibility(View.GONE);
    }

    /**
     * Requests are dropped when getActivity() returns null. The host must be a HostActivity, and replies
     * come back to CartHandler through replyMessenger.
     */
    public void sendRequest(int what, Bundle data) {
        if (getActivity() != null)
            ((HostActivity) getActivity()).sendServiceRequest(what, data,
                    replyMessenger);
    }

    /**
     * Applies the saved layout-manager state, if any. Callers run it after setting a new adapter
     * so the position survives the adapter swap.
     */
    private void restoreRecyclerState() {
        if (savedRecyclerState != null) {
            // Restore state
            Parcelable state = savedRecyclerState.getParcelable(recyclerStateKey);
            cartRecyclerView.getLayoutManager().onRestoreInstanceState(state);

        }

    }

    /**
     * Replaces the static bundle on each call. It runs before replies that rebuild the adapter (27
     * and 9) and before a coupon request, so the position can be restored afterwards.
     */
    private void saveRecyclerState() {
        savedRecyclerState = new Bundle();

        Parcelable listState = cartRecyclerView.getLayoutManager().onSaveInstanceState();
        savedRecyclerState.putParcelable(recyclerStateKey, listState);

    }

    // Replies arrive with the code of the request they answer in msg.what
    @SuppressLint("HandlerLeak")
    private class CartHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes not listed here are ignored. Replies 27 and 9 save the scroll position first
            // because their handlers can replace the adapter, and reply 35 restores it after the
            // coupon views change.
            switch (msg.what) {
                case 34:
                    handleCartLoad(msg);
                    break;

                case 27:
                    saveRecyclerState();
                    handleCartList(msg);
                    break;

                case 9:
                    saveRecyclerState();
                    handleItemChange(msg);
                    break;

                case 8:
                    handleLoginResult(msg);
                    break;

                case 16:
                    handlePlaceOrder(msg);
                    break;

                case 30:
                    handleOrderResponse(msg);
                    break;

                case 31:
                    handleValidateResponse(msg);
                    break;

                case 35:
                    handleCouponResponse(msg);
                    restoreRecyclerState();
                    break;
            }

        }

    }

    /**
     * Acts only on replies tagged is_user_loged_in. If logged in and connected, it hides the
     * keyboard, shows a transparent overlay and applies the coupon text. If logged in but offline,
     * it shows the internet message. If not logged in, it opens LoginActivity for result 303.
     */
    private void handleLoginResult(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.containsKey("TAG")) {
                if (data.getString("TAG").equalsIgnoreCase(getString(R.string.is_user_loged_in))) {
                    if (data.getBoolean(getString(R.string.is_user_loged_in))) {
                        if (connectionDetector.isConnected()) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(couponEditText.getWindowToken(), 0);
                            loadingBar.setVisibility(View.VISIBLE);
                            loadingOverlay.setVisibility(View.VISIBLE);
                            loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
                            applyCoupon(couponEditText.getText().toString().trim());
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }
                    } else {
                        // Started on the host activity, not on this fragment. onActivityResult
                        // here re-applies the coupon for code 303 when the login extra is 10.
                        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 303);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Keeps the code in couponCode so showCouponState can display it when the details reply has
     * none. It saves the scroll position and sends request 35 tagged tag_apply, with the code
     * under the coupon key.
     */
    private void applyCoupon(final String coupon) {
        couponCode = coupon;
        saveRecyclerState();
        Bundle requestBundle = new Bundle();
        requestBundle.putString("TAG", getString(R.string.tag_apply));
        requestBundle.putString(getString(R.string.coupon), coupon);
        sendRequest(35, requestBundle);
    }

    /**
     * Handles two reply kinds, told apart by TAG. A coupon tag is the apply result: the overlay
     * comes down and a failure shows the server's message. A tag_details reply replaces the stored
     * coupon fields and draws them when couponApplied is set. In every case the fields are copied
     * into stateBundle.
     */
    private void handleCouponResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                boolean result = data.getBoolean("REQUEST_STATUS");
                boolean remove_coupon_code = data.getBoolean("remove_coupon_code");
                if (data.containsKey("TAG")) {
                    String tag = data.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.coupon))) {
                        loadingBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                        if (result) {
                        } else {
                            showMessage(data.getString(getString(R.string.message)));
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.tag_details))) {
                        // Stores the reply's request status, not a received flag. showCouponState
                        // uses it to choose between the applied view and the entry view.
                        couponResponseReceived = result;
                        couponStatus = data.getString(getString(R.string.status));
                        String couponCodeTemp = data.getString("couponCode");
                        // An empty couponCode in the reply keeps the code stored earlier by
                        // applyCoupon or restoreState.
                        if (!TextUtils.isEmpty(couponCodeTemp))
                            couponCode = couponCodeTemp;
                        couponSuccessStatus = data.getString("success_status");
                        couponFailureStatus = data.getString("failure_status");
                        couponMessage = data.getString(getString(R.string.message));

                        if (couponApplied) {
                            showCouponState(couponStatus, couponResponseReceived, couponCode, couponSuccessStatus, couponFailureStatus, couponMessage, remove_coupon_code);
                        }

                    }
                }

            } else {
                // While detached, only the loading views are hidden; the reply's coupon data is
                // not read.
                loadingBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
            }
            saveCouponState();

        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * With a true result it shows the applied view: success shows only the green success text,
     * partial_success also shows the failure text in orange, and any other status hides both. With
     * a false result it shows the entry view, refilled with the code. Only status_coupon_fail
     * shows the message, and it clears the code when remove_coupon_code is set. A null status
     * throws in a switch and is reported by the catch.
     */
    private void showCouponState(String couponStatus, boolean couponResponseResult, String couponCode, String successStatus, String failureStatus, String message, boolean remove_coupon_code) {
        try {
            if (couponResponseResult) {
                enterCouponLayout.setVisibility(View.GONE);
                appliedCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponCheckBox.setChecked(true);
                // An empty code leaves the texts from the previous call in place.
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponEditText.setText(couponCode);
                }

                switch (couponStatus) {
                    case "success":
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailedText.setVisibility(View.GONE);

                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(successStatus);
                        break;

                    case "partial_success":
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailedText.setVisibility(View.VISIBLE);

                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(successStatus);
                        couponFailedText.setTextColor(getResources().getColor(R.color.orange_color));
                        couponFailedText.setText(failureStatus);
                        break;
                    default:
                        couponSuccessText.setVisibility(View.GONE);
                        couponFailedText.setVisibility(View.GONE);
                        break;

                }

            } else {
                // The code is put back into the entry field so the user can edit and resend it.
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponEditText.setText(couponCode);
                }
                appliedCouponLayout.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                switch (couponStatus) {
                    case "status_coupon_fail":
                        couponStatusText.setVisibility(View.VISIBLE);
                        couponErrorVisible = false;
                        if (!TextUtils.isEmpty(message))
                            couponStatusText.setText(message);
                        else {
                            if (!couponErrorVisible) {
                                couponStatusText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Only the server's remove flag clears the code. restoreState passes
                        // false, so a restore never clears it.
                        if (remove_coupon_code) {
                            couponEditText.setText("");
                            appliedCouponText.setText("");
                        }

                        break;
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Ignored while detached. On success it sets the coupon area from the reply's coupon flag. If
     * the reply holds the cart_order_details key, it loads the rows and sends request 27 tagged
     * list, whose reply handleCartList uses for the summary.
     */
    private void handleCartLoad(Message msg) {
        if (isAdded()) {
            try {
                Bundle reply = msg.getData();
                boolean status = reply.getBoolean("REQUEST_STATUS");

                // The rows are made visible before the status is checked, so a failed reply still
                // undoes the hiding done by requestCart.
                cartRecyclerView.setVisibility(View.VISIBLE);

                if (status) {
                    if (reply.containsKey(getString(R.string.coupon))) {
                        couponApplied = reply.getBoolean(getString(R.string.coupon));
                        setCouponVisible(couponApplied);
                    }
                    if (reply.containsKey(getString(R.string.cart_order_details))) {
                        loadCartItems();

                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, requestBundle);
                    }
                }
            } catch (Exception e) {
                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. It is called from handleCartLoad and on
     * each footer bind with the current flag.
     */
    private void setCouponVisible(boolean couponApplied) {
        try {
            if (couponApplied) {
                couponLayout.setVisibility(View.VISIBLE);
            } else {
                couponLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Called for list-tagged request 9 replies except on the zepo platform. A non-null list
     * becomes syncList, stock checking is turned on and saved, and a new adapter is set, so each
     * row is compared with syncList when it binds.
     */
    private void handleSyncList(Bundle data) {
        try {
            boolean status = data.getBoolean("REQUEST_STATUS");
            if (status) {
                if (data.containsKey("TAG")) {
                    if (data.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                        syncList = (ArrayList<CartItem>) data.getSerializable(getResources().getString(R.string.list));
                        if (syncList != null) {
                            fromPlaceOrder = true;
                            saveOrderState();
                            cartAdapter = new CartAdapter(footerView, syncList, true);
                            cartRecyclerView.setAdapter(cartAdapter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Hides the loading views first, whatever the reply. It acts only on a successful validate
     * reply. "true" opens OrderConfirmationActivity for result 302 with shippingAddress. Otherwise
     * it keeps the unavailable items, asks for a fresh list with request 30 and shows the update
     * dialog without waiting for that reply.
     */
    private void handleValidateResponse(Message msg) {
        try {
            loadingBar.setVisibility(View.GONE);
            loadingOverlay.setVisibility(View.GONE);

            Bundle data = msg.getData();
            boolean result = data.getBoolean("REQUEST_STATUS");
            String tag = data.getString("TAG");
            if (tag.equalsIgnoreCase(getString(R.string.validate)) && result) {
                // A reply without the cartValid value leaves this null, and the comparison below
                // throws into the catch.
                cartValidStatus = data.getString(getString(R.string.cartValid));

                if (cartValidStatus.equalsIgnoreCase("true")) {
                    Intent in = new Intent(getActivity().getApplicationContext(), OrderConfirmationActivity.class);
                    in.putExtra(getString(R.string.add), shippingAddress);
                    startActivityForResult(in, 302);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } else {
                    unavailableItems = (ArrayList<CartItem>) data.getSerializable(getString(R.string.list));
                    Bundle requestBundle = new Bundle();
                    requestBundle.putString("TAG", getString(R.string.list));
                    requestBundle.putBoolean("send_order_details", true);
                    sendRequest(30, requestBundle);

                    showUpdatedItems();

                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Writes the current order and coupon state into stateBundle, then copies all of it into
     * outState. Both save methods create stateBundle when it is missing, so it is non-null by the
     * putAll.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveOrderState();
            saveCouponState();
            outState.putAll(stateBundle);
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }

    }

    /**
     * Creates stateBundle on first use and overwrites the two keys on each call. restoreState
     * reads them back under the same names.
     */
    private void saveOrderState() {
        if (stateBundle == null)
            stateBundle = new Bundle();
        stateBundle.putBoolean("isFromPlaceOrder", fromPlaceOrder);
        stateBundle.putSerializable("Synclist", syncList);
    }

    /**
     * Mirrors the coupon fields under "coupon_*" keys so that restoreState can redraw the coupon
     * state after recreation or a footer rebind.
     */
    private void saveCouponState() {
        try {
            if (stateBundle == null)
                stateBundle = new Bundle();

            stateBundle.putString("coupon_status", couponStatus);
            stateBundle.putBoolean("coupon_didReceiveResponse", couponResponseReceived);
            stateBundle.putString("coupon_couponCode", couponCode);
            stateBundle.putString("coupon_success_status", couponSuccessStatus);
            stateBundle.putString("coupon_failure_status", couponFailureStatus);
            stateBundle.putString("coupon_message", couponMessage);
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * On a first creation the saved state is null and nothing is restored. On recreation,
     * stateBundle becomes the framework's bundle, so later saves write into that same object.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        stateBundle = savedInstanceState;
        restoreState(stateBundle);
    }

    /**
     * A null bundle is skipped. Missing keys read as null strings and false booleans, which is
     * standard Bundle behaviour. The coupon state is redrawn only when couponApplied is already
     * set. It runs from onActivityCreated, from the footer-only adapter constructor and on each
     * footer bind.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("isFromPlaceOrder")) {
                    fromPlaceOrder = savedInstanceState.getBoolean("isFromPlaceOrder");
                }
                if (savedInstanceState.containsKey("Synclist"))
                    syncList = (ArrayList<CartItem>) savedInstanceState.getSerializable("Synclist");

                // Keeps syncList non-null so the stock-check loop in onBindViewHolder can read its
                // size.
                if (syncList == null)
                    syncList = new ArrayList<CartItem>();

                couponStatus = savedInstanceState.getString("coupon_status");
                couponResponseReceived = savedInstanceState.getBoolean("coupon_didReceiveResponse");
                couponCode = savedInstanceState.getString("coupon_couponCode");
                couponSuccessStatus = savedInstanceState.getString("coupon_success_status");
                couponFailureStatus = savedInstanceState.getString("coupon_failure_status");
                couponMessage = savedInstanceState.getString("coupon_message");
                if (couponApplied) {
                    showCouponState(couponStatus, couponResponseReceived, couponCode, couponSuccessStatus, couponFailureStatus, couponMessage, false);
                }
            } catch (Exception e) {
                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        this.getClass().getSimpleName()).execute();
            }
        }

    }

    /**
     * Handles request 30 replies. A successful list reply replaces syncList, cartItemList and
     * DataManager's copy with the same list. If the list has items, stock checks are turned off
     * and the adapter is refreshed or created; if it is empty, the empty cart is shown. A failed
     * reply offers a retry dialog that resends the same request.
     */
    private void handleOrderResponse(final Message msg) {
        try {
            Bundle data = msg.getData();
            boolean result = data.getBoolean("REQUEST_STATUS");
            if (result) {
                if (data.containsKey("TAG") && data.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                    syncList = (ArrayList<CartItem>) data.getSerializable(getResources().getString(R.string.list));
                    // cartItemList and syncList now refer to the same list object, so later
                    // changes to one show in the other.
                    cartItemList = syncList;
                    cartDataManager.setCartItems(cartItemList);
                    // A reply without the list leaves syncList null, and this size check throws
                    // into the catch.
                    if (syncList.size() > 0) {
                        fromPlaceOrder = false;
                        saveOrderState();
                        if (cartAdapter != null) {
                            // Passing false turns stock marking off before notifyDataSetChanged,
                            // so rows redraw without strike-through or availability text.
                            cartAdapter.updateItems(syncList, false);
                            updateTotals();
                        } else {
                            cartAdapter = new CartAdapter(footerView, syncList, false);
                            cartRecyclerView.setAdapter(cartAdapter);
                        }
                    } else {
                        showEmptyCart();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Your order could not be processed. Please try again.")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle requestBundle = new Bundle();
                                requestBundle.putString("TAG", getString(R.string.list));
                                requestBundle.putBoolean("send_order_details", true);
                                sendRequest(30, requestBundle);

                            }
                        });
                // Close only dismisses the dialog; the cart stays as it was.
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles request 9 replies by TAG. update and delete hide the loading views, reload the rows
     * from DataManager on success (or show the empty cart) and show the server's message on
     * failure; a successful update also shows a success message when the reply has the update key.
     * list clears the pending flag, syncs stock off the zepo platform and asks for the summary
     * with request 27.
     */
    private void handleItemChange(Message msg) {
        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                boolean result = data.getBoolean("REQUEST_STATUS");
                if (data.containsKey("TAG")) {
                    String tag = data.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.update))) {
                        loadingBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                        if (result) {
                            // cartItemList is still the list from the previous load here;
                            // loadCartItems then reads the updated one from DataManager.
                            if (cartItemList.size() == 0) {
                                showEmptyCart();
                            } else {
                                loadCartItems();
                            }

                            if (data.containsKey(getString(R.string.update)))
                                showMessage(getResources().getString(
                                        R.string.product_update_to_cart));
                        } else {
                            if (data.containsKey(getString(R.string.update))) {
                                showMessage(data.getString(getString(R.string.update)));
                            }
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                        if (result) {
                            if (cartItemList.size() == 0) {
                                showEmptyCart();

                            } else {
                                loadCartItems();
                            }

                        } else {
                            if (data.containsKey(getString(R.string.delete))) {
                                showMessage(data.getString(getString(R.string.delete)));
                            }
                        }
                        loadingBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                    } else if (tag.equalsIgnoreCase(getString(R.string.list))) {
                        // Cleared first, so a requestCart call made while this reply is being
                        // handled can send a new load.
                        cartRequestPending = false;
                        if (!AppConfig.current.getPlatform().equalsIgnoreCase("zepo"))
                            handleSyncList(data);

                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, requestBundle);
                        loadingBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                    }
                } else {
                    // A reply without a TAG only brings down the loading views.
                    loadingBar.setVisibility(View.GONE);
                    loadingOverlay.setVisibility(View.GONE);
                }

            } else {
                // While detached the pending flag is still cleared, so a later requestCart is not
                // blocked by a reply that was never handled.
                cartRequestPending = false;
                loadingBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass()
                            .getSimpleName()).execute();
        }

    }


    /**
     * Handles request 27 replies. A successful list-tagged reply replaces summaryItems and draws
     * them, or shows the empty cart when there are none. loadCartItems runs afterwards either way
     * and can show the rows again if DataManager still holds items.
     */
    private void handleCartList(final Message msg) {

        try {
            if (isAdded()) {
                Bundle data = msg.getData();
                boolean result = data.getBoolean("REQUEST_STATUS");
                if (result) {
                    if (data.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                        summaryItems = (ArrayList<OrderSummaryItem>) data.getSerializable(getResources().getString(R.string.list));
                        try {
                            if (summaryItems != null && summaryItems.size() > 0) {
                                renderOrderSummary();
                            } else {

                                showEmptyCart();
                            }
                            // Runs after the summary so updateTotals and the new adapter both see
                            // the same summary total.
                            loadCartItems();

                        } catch (Exception e) {
                            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }

                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }

    }

    /**
     * Public entry point for a full list load. A call made while a load is pending only logs.
     * Otherwise it hides the rows behind a white overlay and sends request 9 tagged list with
     * send_order_details. handleItemChange clears the pending flag.
     */
    public void requestCart() {
        if (MainMenuTypeThree.refreshRequired) {
            MainMenuTypeThree.refreshRequired = false;
        }

        if (!cartRequestPending) {
            Logger.log("cartfrgamentdebug", "Cart Request Sent");
            cartRequestPending = true;
            cartRecyclerView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setBackgroundColor(Color.WHITE);

            Bundle bundle = new Bundle();
            bundle.putBoolean("send_order_details", true);
            bundle.putString("TAG", getString(R.string.list));
            sendRequest(9, bundle);
        } else {
            Logger.log("cartfrgamentdebug", "Cart Request Ignored");
        }

    }

    /**
     * Handles request 16 replies whose ID matches get_view_type. A true boolean TAG goes straight
     * to checkout in MainActivityContainer. Otherwise a logged-in user goes to validation (request
     * 31) when cartValidStatus is set, or to MyAddressesActivity for result 300 when it is not,
     * and a logged-out user goes to LoginActivity for result 201 with guest-login extras.
     */
    private void handlePlaceOrder(final Message msg) {
        try {
            Bundle data = msg.getData();
            boolean result = data.getBoolean("REQUEST_STATUS");
            // Shopping cart api response arrived
            if (result) {
                if (data.getString("ID").equalsIgnoreCase(getString(R.string.get_view_type))) {
                    if (data.getBoolean("TAG")) {

                        try {

                            // Builds one segment per row, using the variant price, or its mrp when
                            // the price is 0 or less. Two rows (id A1, price 10, quantity 2; id
                            // B2, price 0, mrp 5, quantity 1) give
                            // "pId_A1_p_<price>_q_2_pId_B2_p_<price>_q_1_oId_0", where each
                            // <price> is analytics.formatPrice's text.
                            String formattedItemList = "";
                            for (int i = 0; i < cartItemList.size(); i++) {
                                CartItem currentItem = cartItemList.get(i);
                                String productId = currentItem.getProduct().getId();
                                float price = currentItem.getProduct().getVariants().get(currentItem.getVariantPosition()).getPrice();
                                if (price <= 0.0) {
                                    price = currentItem.getProduct().getVariants().get(currentItem.getVariantPosition()).getMrp();
                                }
                                String priceTxt = analytics.formatPrice("" + price);
                                int quantity = currentItem.getQuantity();

                                if (i == 0) {
                                    formattedItemList = "pId_" + productId + "_p_" + priceTxt + "_q_" + quantity;
                                } else {
                                    formattedItemList = formattedItemList + "_pId_" + productId + "_p_" + priceTxt + "_q_" + quantity;
                                }
                            }
                            if (!TextUtils.isEmpty(formattedItemList)) {
                                formattedItemList = formattedItemList + "_oId_0";
                            }

                            // Platform: User added cart details to order
                            try {
                                // A failure while tracking is only printed, so checkout still
                                // opens. The event value is totalPrice truncated to a long.
                                analytics.trackEvent(getString(R.string.platform_place_order), getString(R.string.action_place_order), AppConfig.current.getAppId() + "_" + analytics.getUserId(), (long) totalPrice, "order_placed_payment_pending_click");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Checkout is named by feature_name "Checkout" and container_id "1",
                            // with totalPrice as payment_amount and orderId "0".
                            JSONObject object = new JSONObject();
                            object.put("feature_name", "Checkout");
                            object.put("container_id", "1");
                            Intent intent = new Intent(getActivity().getApplicationContext(),
                                    MainActivityContainer.class);
                            intent.putExtra("feature_details", object.toString());
                            intent.putExtra("payment_amount", totalPrice);
                            intent.putExtra("orderId", "0");
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                    R.anim.shopify_left_out);

                        } catch (Exception e) {
                            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    this.getClass().getSimpleName()).execute();
                        }

                    } else {
                        boolean isLogedIn = false;
                        // A reply without the login key counts as logged out and leads to the
                        // login screen.
                        if (data.containsKey(getString(R.string.is_user_loged_in))) {
                            isLogedIn = data.getBoolean(getString(R.string.is_user_loged_in));
                        }
                        if (isLogedIn) {
                            // A stored result from an earlier validation or address screen sends
                            // the user through validation again instead of to the address screen.
                            if (!TextUtils.isEmpty(cartValidStatus)) {
                                loadingBar.setVisibility(View.VISIBLE);
                                loadingOverlay.setVisibility(View.VISIBLE);
                                loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
                                Bundle requestBundle = new Bundle();
                                requestBundle.putString("TAG", getString(R.string.validate));
                                requestBundle.putBoolean("send_order_details", true);
                                sendRequest(31, requestBundle);
                            } else {
                                String formattedItemList = "";
                                for (int i = 0; i < cartItemList.size(); i++) {
                                    CartItem currentItem = cartItemList.get(i);
                                    String productId = currentItem.getProduct().getId();
                                    float price = currentItem.getProduct().getVariants().get(currentItem.getVariantPosition()).getPrice();
                                    if (price <= 0.0) {
                                        price = currentItem.getProduct().getVariants().get(currentItem.getVariantPosition()).getMrp();
                                    }
                                    String priceTxt = analytics.formatPrice("" + price);
                                    int quantity = currentItem.getQuantity();

                                    if (i == 0) {
                                        formattedItemList = "pId_" + productId + "_p_" + priceTxt + "_q_" + quantity;
                                    } else {
                                        formattedItemList = formattedItemList + "_pId_" + productId + "_p_" + priceTxt + "_q_" + quantity;
                                    }
                                }
                                if (!TextUtils.isEmpty(formattedItemList)) {
                                    formattedItemList = formattedItemList + "_oId_0";
                                }

                                // Platform: User added cart details to order
                                try {
                                    analytics.trackEvent(getString(R.string.platform_place_order), getString(R.string.action_place_order), AppConfig.current.getAppId() + "_" + analytics.getUserId(), (long) totalPrice, "order_placed_payment_pending_click");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                startActivityForResult(new Intent(activity, MyAddressesActivity.class), 300);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        } else {
                            // Started for result 201 with isFromPlaceOrder and is_guest_login set
                            // to true.
                            Intent i = new Intent(activity, LoginActivity.class);
                            i.putExtra("isFromPlaceOrder", true);
                            i.putExtra("is_guest_login", true);
                            startActivityForResult(i, 201);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    }
                }
            }

        } catch (Exception e) {
            new ExceptionReporter(getActivity(),
                    e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Code 303 re-applies the coupon after a login that returns login extra 10. Code 300 acts only
     * when the address screen returns cartValid "false". Code 302 follows
     * OrderConfirmationActivity. Both 300 and 302 load the unavailable items, clear DataManager's
     * validate list, ask for a fresh list with request 30, show the update dialog and reset the
     * coupon views to an empty entry field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 201) {
                // Handle user log in
                if (data != null) {

                    if (data.getIntExtra("login", 0) == 10) {
                    }
                }
            } else if (requestCode == 303) {
                if (data != null) {

                    if (data.getIntExtra("login", 0) == 10) {
                        applyCoupon(couponEditText.getText().toString().trim());
                    }
                }
            } else if (requestCode == 300) {
                if (data != null && data.hasExtra(getString(R.string.cartValid))) {
                    // Stored whatever its value, so a "true" result also sends the next logged-in
                    // place order through validation.
                    cartValidStatus = data.getStringExtra(getString(R.string.cartValid));
                    if (cartValidStatus.equalsIgnoreCase("false")) {
                        Bundle bundle = data.getExtras();
                        unavailableItems = (ArrayList<CartItem>) bundle
                                .getSerializable(getString(R.string.validate_list));

                        // DataManager's validate list is cleared after reading so an old list is
                        // not shown again after a later result.
                        DataManager.getInstance(activity).setValidateList(null);
                        shippingAddress = (Address) bundle.getSerializable(getString(R.string.add));
                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getString(R.string.list));
                        requestBundle.putBoolean("send_order_details", true);
                        sendRequest(30, requestBundle);
                        showUpdatedItems();
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                        couponEditText.setText("");
                        appliedCouponText.setText("");
                    }
                }

            } else if (requestCode == 302) {
                // Without result data, the address comes from DataManager's last address, which is
                // then cleared so it is used only once.
                if (data != null)
                    shippingAddress = (Address) data.getSerializableExtra(getString(R.string.add));
                else {
                    Address address = DataManager.getLastAddress();
                    if (address != null) {
                        shippingAddress = address;
                        DataManager.setLastAddress(null);
                    }
                }

                DataManager dataManager = DataManager.getInstance(activity);
                unavailableItems = dataManager.getValidateList();
                dataManager.setValidateList(null);
                Bundle requestBundle = new Bundle();
                requestBundle.putString("TAG", getString(R.string.list));
                requestBundle.putBoolean("send_order_details", true);
                sendRequest(30, requestBundle);
                showUpdatedItems();
                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
                couponEditText.setText("");
                appliedCouponText.setText("");
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Keeps only products that have at least one validation message, and opens the dialog only if
     * one remains. Example: three unavailable items, one with messages, open a dialog listing one
     * product.
     */
    private void showUpdatedItems() {
        if (unavailableItems != null && unavailableItems.size() > 0) {
            ArrayList<Product> items = new ArrayList<Product>();
            for (int i = 0; i < unavailableItems.size(); i++) {
                Product product = unavailableItems
                        .get(i).getProduct();
                if (product.getValidationMessages() != null
                        && product.getValidationMessages().size() > 0) {
                    items.add(product);
                }

            }
            if (items.size() > 0) {
                showUpdateCartDialog(items);
            }
        }
    }

    /**
     * Package-private. Hides the price bar, rows, price details and place-order bar and shows the
     * empty layout; updateTotals reverses each of these.
     */
    void showEmptyCart() {
        rootView.findViewById(R.id.layout_item_rupees).setVisibility(View.GONE);
        if (cartRecyclerView != null) {
            cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        }
        cartRecyclerView.setVisibility(View.GONE);
        footerView.findViewById(R.id.layout_price_details).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_place_order).setVisibility(View.GONE);
        rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).setVisibility(View.VISIBLE);

    }

    /**
     * Positions 0 to n-1 are cart rows read from the fragment's cartItemList, and position n is
     * the footer; with no items the count is 0 and nothing is shown. It reads many fragment fields
     * directly, such as fromPlaceOrder, syncList and the coupon views, so changes to those fields
     * show on the next bind.
     */
    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type of a cart row; the footer uses type 2.
         */
        private final int itemType = 1;
        private View footerView;
        private Picasso picasso;

        /**
         * Caches one cart row's views. The remove and edit icons are tinted once here, not on each
         * bind.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout imageLayout, shippingChargesLayout;
            ImageView productImage, removeImage, editImage;
            TextView productNameText, quantityText, shippingChargesText;
            TextView variantOption1Text, variantOption2Text,
                    variantOption3Text, discountedPriceText,
                    discountPercentText, mrpText, removeText, editText, availabilityText;
            ProgressBar imageProgress;

            public ItemHolder(View view) {
                super(view);
                imageLayout = (RelativeLayout) view.findViewById(R.id.layout_user_image);
                shippingChargesLayout = (RelativeLayout) view.findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
                productImage = (ImageView) view.findViewById(R.id.imgView_product_image);
                productNameText = (TextView) view.findViewById(R.id.txtview_product_name);
                imageProgress = (ProgressBar) view.findViewById(R.id.imgView_product_image_pb);
                shippingChargesText = (TextView) view.findViewById(R.id.shipping_charges_shopping_cart_value_textview);
                variantOption1Text = (TextView) view.findViewById(R.id.shopping_cart_item_variant_option_1);
                variantOption2Text = (TextView) view.findViewById(R.id.shopping_cart_item_variant_option_2);
                variantOption3Text = (TextView) view.findViewById(R.id.shopping_cart_item_variant_option_3);
                quantityText = (TextView) view.findViewById(R.id.txt_item_qty_value);
                discountedPriceText = (TextView) view.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) view.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) view.findViewById(R.id.txt_discount_percent);
                removeImage = (ImageView) view.findViewById(R.id.img_remove_item);
                removeImage.setColorFilter(ShoppingCartFragment.this.getResources().getColor(R.color.img_remove_color));
                removeText = (TextView) view.findViewById(R.id.txt_remove_item);
                editImage = (ImageView) view.findViewById(R.id.img_edit_item);
                editImage.setColorFilter(ShoppingCartFragment.this.getResources().getColor(R.color.img_remove_color));
                editText = (TextView) view.findViewById(R.id.txt_edit_item);
                availabilityText = (TextView) view.findViewById(R.id.item_availability_textview);
            }
        }

        /**
         * Points the fragment's coupon, favourite and summary fields at this adapter-created
         * footer and attaches the same listeners as onCreateView, so later updates reach the
         * footer actually on screen.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View view) {
                super(view);
                favoriteLayout = (RelativeLayout) view.findViewById(R.id.shopping_cart_faviorite_view);
                favoriteLayout.setOnClickListener(favoriteClickListener);

                orderDetailsLayout = (LinearLayout) view.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);

                couponLayout = (RelativeLayout) view.findViewById(R.id.shopping_cart_coupon_view);
                enterCouponLayout = (RelativeLayout) view.findViewById(R.id.shopping_cart_enter_coupon_view);
                appliedCouponLayout = (RelativeLayout) view.findViewById(R.id.shopping_cart_applied_coupon_view);
                appliedCouponCheckBox = (CheckBox) view.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);
                appliedCouponCheckBox.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        couponStatusText.setText("");
                        couponStatusText.setVisibility(View.GONE);
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                    }
                });
                couponEditText = (EditText) view.findViewById(R.id.shopping_apply_coupon_et);
                couponEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!TextUtils.isEmpty(couponEditText.getText().toString().trim())) {
                                Bundle requestBundle = new Bundle();
                                requestBundle.putString("TAG", ShoppingCartFragment.this.getString(R.string.is_user_loged_in));
                                sendRequest(8, requestBundle);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                couponEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (s.length() == 0) {
                            applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_light_border);
                            applyCouponButton.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.title_light_background));
                        } else {
                            applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_border);
                            applyCouponButton.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.title_background_color));

                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                applyCouponButton = (TextView) view.findViewById(R.id.shopping_apply_coupon_tv);
                applyCouponButton.setOnClickListener(applyCouponListener);
                couponStatusText = (TextView) view.findViewById(R.id.shopping_cart_coupon_code_status_tv);
                appliedCouponText = (TextView) view.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
                appliedCouponTitleText = (TextView) view.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
                couponSuccessText = (TextView) view.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
                couponFailedText = (TextView) view.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);
            }

        }

        /**
         * Reloads the coupon and order state from stateBundle. With couponApplied set, this
         * redraws the coupon views found so far.
         */
        CartAdapter(View view) {
            footerView = view;
            picasso = Picasso
                    .with(ShoppingCartFragment.this.getContext());
            restoreState(stateBundle);
        }

        /**
         * This constructor only sets the footer, the image loader and the flag; the rows still read
         * the fragment's cartItemList.
         */
        public CartAdapter(View view, ArrayList<CartItem> items, boolean isFromPlaceOrder) {
            footerView = view;
            picasso = Picasso
                    .with(ShoppingCartFragment.this.getContext());
            ShoppingCartFragment.this.fromPlaceOrder = isFromPlaceOrder;
        }

        /**
         * Replaces syncList and the stock-check flag, then rebinds every position. The rows still
         * read cartItemList.
         */
        public void updateItems(ArrayList<CartItem> items, boolean isFromPlaceOrder) {
            syncList = items;
            ShoppingCartFragment.this.fromPlaceOrder = isFromPlaceOrder;
            notifyDataSetChanged();
        }

        /**
         * The last position is the footer. Example: 3 items give itemCount 4, so position 3 is
         * type 2 and positions 0 to 2 are type 1.
         */
        @Override
        public int getItemViewType(int position) {
            int itemCount = 0;
            if (cartItemList != null)
                itemCount = cartItemList.size() + 1;
            return position == itemCount - 1 ? 2 : itemType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An empty cart returns 0, so the footer is hidden too.
         */
        @Override
        public int getItemCount() {
            if (cartItemList != null && cartItemList.size() > 0)
                return cartItemList.size() + 1; // Return no of items + footer view
            else
                return 0;
        }

        /**
         * A footer holder gets a freshly inflated footer, which is copied into both the adapter
         * and the fragment's footerView so later lookups find visible views. A type other than 1
         * or 2 yields a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case itemType:
                    View view = LayoutInflater.from(
                            viewGroup.getContext()).inflate(
                            R.layout.shopping_cart_item, null);
                    holder = new ItemHolder(view);
                    break;
                case 2:
                    footerView = LayoutInflater.from(
                            viewGroup.getContext()).inflate(
                            R.layout.shopping_cart_footer, cartRecyclerView, false);

                    holder = new FooterHolder(footerView);
                    ShoppingCartFragment.this.footerView = footerView;
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder's own view type selects the branch, so a row holder is never cast to the
            // footer holder.
            int viewType = holder.getItemViewType();

            switch (viewType) {
                case itemType:
                    try {
                        final ItemHolder itemHolder = (ItemHolder) holder;
                        // Rows come before the footer, so the adapter position indexes
                        // cartItemList directly.
                        final CartItem currentItem = cartItemList.get(position);
                        final Product currentProduct = currentItem.getProduct();
                        // Only the first image is used. A missing list, a null image or an empty
                        // URL shows the no-image drawable and hides the progress spinner.
                        if (currentProduct.getImages() != null
                                && currentProduct.getImages().size() > 0) {
                            ProductImage image = currentProduct.getImages().get(0);
                            if (image == null || TextUtils.isEmpty(image.getUrl())) {
                                itemHolder.imageProgress.setVisibility(View.GONE);
                                itemHolder.productImage
                                        .setImageResource(R.drawable.icon_product_no_image);
                            } else {
                                try {
                                    // Loads into the list-item size with a centre crop. The
                                    // callback hides the spinner it was given, and on error it
                                    // also shows the no-image drawable. A thrown exception is
                                    // reported and the row goes on binding.
                                    picasso.load(image.getUrl())
                                            .resize((int) ShoppingCartFragment.this.getResources().getDimension(R.dimen.product_listitem_width), (int) ShoppingCartFragment.this.getResources().getDimension(R.dimen.product_listitem_height)).centerCrop()
                                            .into(itemHolder.productImage, new ru.truba.touchgallery.ImageLoadedCallback(itemHolder.imageProgress) {
                                                @Override
                                                public void onSuccess() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onError() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                    itemHolder.productImage
                                                            .setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                } catch (Exception e) {
                                    new ExceptionReporter(ShoppingCartFragment.this.getActivity(), e, ShoppingCartFragment.this.getResources().getString(R.string.app_id),
                                            ShoppingCartFragment.this.getResources().getString(R.string.api_key),
                                            this.getClass().getSimpleName()).execute();
                                }

                            }
                        } else {
                            itemHolder.productImage
                                    .setImageResource(R.drawable.icon_product_no_image);
                            itemHolder.imageProgress.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(currentProduct.getTitle())) {
                            // Titles are passed through Html.fromHtml, so markup in the title
                            // shows as formatted text, not tags.
                            itemHolder.productNameText.setText(Html.fromHtml(currentProduct.getTitle()));
                        } else {
                            itemHolder.productNameText.setText("");
                        }

                        // Starts from fromPlaceOrder and is turned off for a variant that does not
                        // track inventory, since there is then no stock to compare.
                        boolean checkStock = fromPlaceOrder;
                        if (currentProduct.getVariants() != null
                                && currentProduct.getVariants().size() > 0
                                && !currentProduct.getVariants().get(currentItem.getVariantPosition()).isInventoryTracked()) {
                            checkStock = false;
                        }

                        // With fromPlaceOrder on, each row whose variant tracks its stock is matched
                        // to syncList by id, ignoring case. An item that is not found gets a
                        // struck-through quantity and an out-of-stock text, is marked out of stock
                        // and cannot be edited. An item found with a smaller quantity gets a
                        // struck-through quantity and an "only N available" text, but stays
                        // editable. Example: 5 in the cart and 3 in syncList shows 3 as the limit.
                        if (checkStock) {
                            boolean isItemValid = false;
                            int matchIndex = -1;
                            final String itemKey = currentItem.getId();
                            if (syncList != null) {
                                for (int i = 0; i < syncList.size(); i++) {
                                    String syncItemKey = syncList.get(i).getId();
                                    // Ids are compared ignoring case, and the first match wins.
                                    if (itemKey.equalsIgnoreCase(syncItemKey)) {
                                        isItemValid = true;
                                        matchIndex = i;
                                        break;
                                    }

                                }
                            }
                            if (isItemValid) {

                                int quantity = -1;
                                if (matchIndex != -1) {
                                    quantity = syncList.get(matchIndex).getQuantity();

                                }
                                if (currentItem.getQuantity() > quantity) {
                                    itemHolder.quantityText
                                            .setText(String
                                                    .format(activity
                                                                    .getString(R.string.msg_quantity),
                                                            String.valueOf(currentItem
                                                                    .getQuantity())));
                                    itemHolder.quantityText
                                            .setPaintFlags(
                                                    itemHolder.mrpText
                                                            .getPaintFlags()
                                                            | Paint.STRIKE_THRU_TEXT_FLAG);
                                    itemHolder.availabilityText.setVisibility(View.VISIBLE);
                                    itemHolder.availabilityText.setText(String
                                            .format(activity.getString(R.string.msg_only_product_available), quantity));
                                    itemHolder.availabilityText.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.orange_color));
                                    itemHolder.editImage.setEnabled(true);
                                    itemHolder.editImage.setClickable(true);
                                    itemHolder.editText.setEnabled(true);
                                    itemHolder.editText.setClickable(true);
                                } else {
                                    itemHolder.quantityText
                                            .setText(String
                                                    .format(ShoppingCartFragment.this.getString(R.string.msg_quantity),
                                                            String.valueOf(currentItem
                                                                    .getQuantity())));
                                    itemHolder.availabilityText
                                            .setVisibility(View.GONE);
                                    itemHolder.quantityText
                                            .setPaintFlags(itemHolder.quantityText
                                                    .getPaintFlags()
                                                    & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                    itemHolder.editImage
                                            .setEnabled(true);
                                    itemHolder.editImage.setClickable(true);
                                    itemHolder.editText.setEnabled(true);
                                    itemHolder.editText.setClickable(true);
                                }
                            } else {
                                itemHolder.quantityText
                                        .setText(String
                                                .format(ShoppingCartFragment.this.getString(R.string.msg_quantity),
                                                        String.valueOf(currentItem
                                                                .getQuantity())));
                                itemHolder.quantityText
                                        .setPaintFlags(itemHolder.mrpText
                                                .getPaintFlags()
                                                | Paint.STRIKE_THRU_TEXT_FLAG);
                                itemHolder.availabilityText
                                        .setVisibility(View.VISIBLE);
                                itemHolder.availabilityText
                                        .setText(R.string.msg_out_of_stock);
                                // The flag is set on the CartItem object in cartItemList, so it
                                // stays on that item after this bind.
                                currentItem.setOutOfStock(true);
                                itemHolder.editImage.setEnabled(false);
                                itemHolder.editImage.setClickable(false);
                                itemHolder.editText.setEnabled(false);
                                itemHolder.editText.setClickable(false);
                                itemHolder.availabilityText
                                        .setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.product_discount_color));
                            }
                        } else {
                            // Recycled holders may still carry strike-through, availability text
                            // or disabled edit views from an earlier item, so this branch resets
                            // them explicitly.
                            itemHolder.quantityText.setText(String.format(
                                    ShoppingCartFragment.this.getString(R.string.msg_quantity),
                                    String.valueOf(currentItem.getQuantity())));
                            itemHolder.availabilityText.setVisibility(View.GONE);
                            itemHolder.quantityText
                                    .setPaintFlags(itemHolder.quantityText
                                            .getPaintFlags()
                                            & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            itemHolder.editImage.setEnabled(true);
                            itemHolder.editImage.setClickable(true);
                            itemHolder.editText.setEnabled(true);
                            itemHolder.editText.setClickable(true);
                        }

                        // Joins the variant's option names with " / ", skipping names that contain
                        // the default_title string. For example, options Red and Large give "Red /
                        // Large". With no text left, the option line is hidden.
                        if (currentProduct.getVariants() != null
                                && currentProduct.getVariants().size() > 0) {
                            Variant selectedVariant =
                                    currentProduct.getVariants().get(currentItem.getVariantPosition());

                            String titleText = "";

                            ArrayList<ProductOption> variantOptions = selectedVariant
                                    .getOptions();
                            for (int i = 0; i < variantOptions.size(); i++) {
                                String currentOption = variantOptions
                                        .get(i).getName();
                                if (!currentOption.contains(ShoppingCartFragment.this.getResources().getString(R.string.default_title))) {
                                    titleText += currentOption;

                                    if (i < variantOptions.size() - 1) {
                                        titleText += " / ";
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(titleText)) {
                                itemHolder.variantOption1Text
                                        .setVisibility(View.VISIBLE);
                                itemHolder.variantOption1Text
                                        .setText(Html.fromHtml(titleText));
                            } else {
                                itemHolder.variantOption1Text
                                        .setVisibility(View.GONE);
                            }
                            // The mrp shows only when positive. The discount comes from the
                            // variant only when mrp is non-zero, and when it is positive it is
                            // formatted with "#.##" (12.5 shows "12.5", 33.333 shows "33.33").
                            // Without a discount the mrp is hidden again.
                            float mrp = 0.0f;
                            float sellingPrice = 0.0f;
                            float percentage = 0.0f;
                            mrp = selectedVariant.getMrp();
                            sellingPrice = selectedVariant.getPrice();

                            if (mrp > 0) {

                                itemHolder.mrpText.setVisibility(View.VISIBLE);
                                itemHolder.mrpText.setText(priceFormatter
                                        .format(String.valueOf(mrp)));

                            } else {
                                itemHolder.mrpText.setVisibility(View.GONE);
                            }

                            itemHolder.discountedPriceText
                                    .setText(priceFormatter.format(String
                                            .valueOf(sellingPrice)));

                            if (mrp != 0) {
                                percentage = selectedVariant.getDiscountPercent();
                            }
                            if (percentage > 0) {
                                DecimalFormat twoDForm = new DecimalFormat(
                                        "#.##");
                                String percent = twoDForm
                                        .format(percentage);
                                itemHolder.discountPercentText
                                        .setVisibility(View.VISIBLE);
                                itemHolder.discountPercentText
                                        .setText(String.format(ShoppingCartFragment.this.getString(R.string.msg_percentage_off), percent));
                            } else {
                                itemHolder.mrpText.setVisibility(View.GONE);
                                itemHolder.discountPercentText
                                        .setVisibility(View.GONE);
                            }

                            // The mrp text is struck through on each bind, whether or not it is
                            // visible.
                            itemHolder.mrpText.setPaintFlags(itemHolder.mrpText
                                    .getPaintFlags()
                                    | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Shows the variant's shipping charge when it is positive, or the
                            // shipping_applicable text when it is 0 or less. The row is hidden
                            // when shipping is not enabled or there are no variants.
                            if (selectedVariant.isShippingChargeEnabled()) {
                                itemHolder.shippingChargesLayout.setVisibility(View.VISIBLE);
                                if (selectedVariant.getShippingCharge() > 0) {
                                    itemHolder.shippingChargesText.setText(priceFormatter.format(String.valueOf(selectedVariant.getShippingCharge())));
                                } else {
                                    itemHolder.shippingChargesText.setText(ShoppingCartFragment.this.getResources().getString(R.string.shipping_applicable));
                                }
                            } else {
                                itemHolder.shippingChargesLayout.setVisibility(View.GONE);
                            }

                        } else {

                            itemHolder.shippingChargesLayout.setVisibility(View.GONE);

                        }

                        // Listeners
                        itemHolder.removeImage.setTag(position);
                        // Each remove and edit view carries its adapter position as a tag, which
                        // the shared listeners read back to find the row in cartItemList.
                        itemHolder.removeText.setTag(position);
                        itemHolder.removeImage.setOnClickListener(removeClickListener);
                        itemHolder.removeText.setOnClickListener(removeClickListener);
                        itemHolder.editImage.setTag(position);
                        itemHolder.editText.setTag(position);
                        itemHolder.editImage.setOnClickListener(editClickListener);
                        itemHolder.editText.setOnClickListener(editClickListener);
                        // Opens ProductDetailsActivity with the product under "TAG" and the
                        // variant position under "ID".
                        itemHolder.imageLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(ShoppingCartFragment.this.getActivity(),
                                        ProductDetailsActivity.class);
                                intent.putExtra("TAG", currentProduct);
                                intent.putExtra("ID", currentItem.getVariantPosition());
                                ShoppingCartFragment.this.startActivity(intent);
                                ShoppingCartFragment.this.getActivity().overridePendingTransition(
                                        R.anim.shopify_right_in,
                                        R.anim.shopify_left_out);

                            }
                        });


                    } catch (Exception e) {
                        new ExceptionReporter(ShoppingCartFragment.this.getActivity(), e, ShoppingCartFragment.this.getResources().getString(R.string.app_id),
                                ShoppingCartFragment.this.getResources().getString(R.string.api_key),
                                this.getClass().getSimpleName()).execute();
                    }
                    break;
                // Each footer bind redraws the summary into the current footer views, sets coupon
                // visibility and restores the coupon state from stateBundle onto them.
                case 2:
                    renderOrderSummary();
                    setCouponVisible(couponApplied);
                    restoreState(stateBundle);
                    break;
            }


        }
    }

    /**
     * Public, and takes a cartItemList index. It sends request 9 tagged delete with the CartItem
     * itself, and the delete branch of handleItemChange reloads the rows. An index out of range
     * throws and is reported before any loading view is shown.
     */
    public void removeItem(int index) {
        try {
            CartItem currentItem = cartItemList.get(index);
            loadingBar.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
            Bundle requestBundle = new Bundle();
            requestBundle.putBoolean("send_order_details", true);
            requestBundle.putString("TAG", getString(R.string.delete));
            requestBundle.putSerializable(getString(R.string.cart_item), currentItem);
            sendRequest(9, requestBundle);

        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    this.getClass().getSimpleName()).execute();
        }

    }

    /**
     * Reads the row position from the tag. A view without a tag is ignored.
     */
    class RemoveItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            if (index != null) {
                confirmRemove(index);
            }
        }
    }

    /**
     * The item is removed only after the positive button. Cancel just closes the dialog, which the
     * builder does by default.
     */
    private void confirmRemove(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.should_remove_item_cart)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeItem(index);

                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
        builder.create().show();
    }

    /**
     * A stored "false" from an earlier validation skips straight to validateCart. Any other value,
     * including empty, sends request 16 with ID get_view_type, and handlePlaceOrder chooses the
     * next screen from its reply.
     */
    class PlaceOrderListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!cartValidStatus.equalsIgnoreCase("false")) {
                Bundle requestBundle = new Bundle();
                requestBundle.putString("ID", getString(R.string.get_view_type));
                sendRequest(16, requestBundle);
            } else {
                validateCart();
            }

        }
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so the header button is the only
     * way to close it.
     */
    private void showUpdateCartDialog(ArrayList<Product> products) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_cart);
        dialog.setCancelable(false);
        ListView listView = (ListView) dialog
                .findViewById(R.id.updatecart_listview);
        Button headerButton = (Button) dialog.findViewById(R.id.header_msg_Button);
        headerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        listView.setAdapter(new UpdateCartAdapter(products));

        dialog.show();
    }

    /**
     * One row per product, listing that product's validation messages. getItem and getItemId
     * return fixed placeholders, since the ListView only needs getView here.
     */
    private class UpdateCartAdapter extends BaseAdapter {
        private ArrayList<Product> products;

        public UpdateCartAdapter(ArrayList<Product> list) {
            products = list;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the holder stored in the view's tag. The details layout is emptied before adding
         * one row per message, because a recycled view still holds the previous product's rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UpdateItemHolder holder;
            LayoutInflater li = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = li.inflate(R.layout.dailog_update_cart_item, null);
                holder = new UpdateItemHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.productname_textview);
                holder.detailsLayout = (LinearLayout) convertView
                        .findViewById(R.id.productdetail_linearlayout);
                convertView.setTag(holder);
            } else {
                holder = (UpdateItemHolder) convertView.getTag();
            }
            holder.nameText.setText(products.get(position).getTitle());
            ArrayList<String> details = products.get(position)
                    .getValidationMessages();

            holder.detailsLayout.removeAllViews();

            for (int i = 0; i < details.size(); i++) {
                View detailView = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cart_item_row, null);
                TextView detail = (TextView) detailView.findViewById(R.id.validate_textview);
                detail.setText(details.get(i));
                holder.detailsLayout.addView(detailView);
            }

            return convertView;
        }

        private class UpdateItemHolder {

            TextView nameText;
            LinearLayout detailsLayout;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Sends request 31 tagged validate, handled by handleValidateResponse. Unlike the place-order
     * path, no loading overlay is shown first.
     */
    private void validateCart() {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("TAG", getString(R.string.validate));
        requestBundle.putBoolean("send_order_details", true);
        sendRequest(31, requestBundle);
    }

    /**
     * Opens the edit dialog for the tagged row. A missing or negative tag is ignored.
     */
    class EditItemClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            if (index != null && index >= 0) {
                new EditItemDialog(
                        ShoppingCartFragment.this, index).show();
            }
        }
    }

    /**
     * Public, and takes a cartItemList index. It sends request 9 tagged update with the new
     * quantity under "ID" and the CartItem under the cart_item key. cartItemList is not changed
     * here; handleItemChange reloads it from DataManager on success.
     */
    public void updateItemQuantity(final int index, final int quantity) {
        CartItem currentItem = cartItemList.get(index);
        loadingBar.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setBackgroundColor(Color.TRANSPARENT);

        Bundle requestBundle = new Bundle();
        requestBundle.putString("TAG", getString(R.string.update));
        requestBundle.putInt("ID", quantity);
        requestBundle.putBoolean("send_order_details", true);
        requestBundle.putSerializable(getString(R.string.cart_item), currentItem);
        sendRequest(9, requestBundle);
    }

    /**
     * Edit dialog for one cart row, built on the fragment's activity. position indexes
     * cartItemList, and owner receives the quantity change.
     */
    public class EditItemDialog extends Dialog {

        int position = 0;
        Spinner quantitySpinner = null;
        Variant selectedVariant = null;
        ShoppingCartFragment owner;

        public EditItemDialog(ShoppingCartFragment owner, int position) {
            super(getActivity());
            this.owner = owner;
            this.position = position;
        }

        /**
         * The no-title feature is requested before setContentView because Android window features
         * must be set before content is added. The details are bound first and the spinner is
         * created second; the confirm button reads the spinner only when tapped.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.shopping_cart_edit_item);

            bindProductDetails();
            setupQuantitySpinner();
        }

        /**
         * Fills the title and option line, finds the variant only when the item's variant position
         * is within range, and wires the buttons. With no product options or no variant in range,
         * the option block is hidden.
         */
        private void bindProductDetails() {

            try {
                final CartItem currentItem = cartItemList.get(position);
                final Product currentProduct = currentItem.getProduct();

                TextView productname = (TextView) findViewById(R.id.txt_product_title);
                if (!TextUtils.isEmpty(currentProduct.getTitle())) {
                    productname.setText(Html.fromHtml(currentProduct.getTitle()));
                } else {
                    productname.setText("");
                }

                if (currentProduct.getVariants() != null && currentItem.getVariantPosition() >= 0
                        && currentProduct.getVariants().size() > currentItem.getVariantPosition()) {
                    selectedVariant = currentProduct.getVariants().get(currentItem.getVariantPosition());
                }

                if (currentProduct.getOptions() != null && selectedVariant != null) {
                    TextView optionTextView1 = (TextView) findViewById(R.id.txt_product_variant_option_1);
                    String attributes = "";
                    ArrayList<ProductOption> options = selectedVariant.getOptions();

                    // Empty option names are skipped. Each name passes through Html.fromHtml and
                    // is added as plain text.
                    for (int i = 0; i < options.size(); i++) {
                        if (options.get(i).getName() != null && !TextUtils.isEmpty(options.get(i).getName())) {
                            attributes += Html.fromHtml(options.get(i).getName());
                            if (i < options.size() - 1)
                                attributes += " / ";
                        }
                    }

                    optionTextView1.setText(attributes);

                } else {
                    findViewById(R.id.layout_product_info).setVisibility(View.GONE);
                }

                Button addItemButton = (Button) findViewById(R.id.btn_add_edited_item);

                addItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Spinner position p stands for quantity p + 1, since both spinner lists
                        // start at 1; position 2 means quantity 3. A request is sent only when the
                        // quantity differs from the row's current one, and the dialog closes
                        // either way.
                        int quantity = quantitySpinner.getSelectedItemPosition() + 1;
                        if (quantity != cartItemList.get(position).getQuantity()) {
                            owner.updateItemQuantity(position, quantity);
                        }

                        dismiss();
                    }
                });

                Button cancelButton = (Button) findViewById(R.id.btn_cancel_edit_item);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } catch (Exception e) {
                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        this.getClass().getSimpleName()).execute();
            }
        }

        /**
         * Off the zepo platform, the choices run from 1 to 100, or from 1 to the variant's
         * inventory when it tracks stock; an inventory of 0 or less leaves the list empty. On zepo
         * the choices run from 1 to 999. The current quantity is preselected only when it falls
         * within the list; otherwise the spinner stays on its first entry.
         */
        private void setupQuantitySpinner() {
            ArrayList<String> spinnerData = new ArrayList<String>();
            int maxCount = 100;
            if (!AppConfig.current.getPlatform().equalsIgnoreCase("zepo")) {
                if (selectedVariant != null && selectedVariant.isInventoryTracked()) {
                    maxCount = selectedVariant.getInventoryQuantity();
                }

                for (int i = 0; i < maxCount; i++) {
                    spinnerData.add("" + (i + 1));
                }
            } else {
                for (int i = 1; i < 1000; i++) {
                    spinnerData.add("" + i);
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(owner.getActivity(),
                    R.layout.custom_spinner_layout, spinnerData);
            quantitySpinner = (Spinner) findViewById(R.id.spinner_product_quantity);
            quantitySpinner.setAdapter(adapter);
            int quantity = cartItemList.get(position).getQuantity();
            if (quantity > 0 && quantity <= spinnerData.size()) {
                quantitySpinner.setSelection(quantity - 1);
            }
        }
    }
}
