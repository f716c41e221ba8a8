/*
 * Shows one product's detail page: an image pager, title, prices, selectable options, a
 * description, seller info, and actions for cart, wishlist, share and enquiry. The data arrives
 * asynchronously. Once the base activity reports the service connection, requests go out through
 * sendRequest with a Messenger, and ProductMessageHandler routes each reply by its request code to
 * a handler: 6 product, 9 cart, 10 wishlist, 32 config, 42 description, 43 enquiry. The product
 * and config replies both run applyProduct and then loadSections, which bind every section from
 * the shared product, selectedOptions and selectedVariantId fields. An option tap rewrites
 * selectedOptions, rebuilds the option views and resolves a new variant, and that variant then
 * drives the prices, the stock state and the image shown.
 */
package com.normevo.store805.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.normevo.store805.R;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.PlobalScrollView;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ProductHelper;
import plobalapps.android.baselib.utils.Utility;

/**
 * Implements the scroll callback so that the floating bottom action bar can be toggled as the top
 * action bar moves on screen.
 */
public class ProductDetailsActivity extends HostActivity implements PlobalScrollView.CheckScroll {

    private DisplayImageOptions imageDisplayOptions = null;

    private PlobalScrollView scrollView;
    private ProductImagePagerAdapter imagePagerAdapter;
    /**
     * The top bar sits in the page content. The bottom bar repeats its actions, and
     * updateBottomBarVisibility shows it only while the top bar lies lower on screen than it.
     */
    private LinearLayout topActionBarLayout, bottomActionBarLayout;
    private ProductHelper productManager;

    private TextView cartCountView;
    private LinearLayout optionsContainer;
    /**
     * Full-screen layer shown while a cart add or a product reload is in flight. The empty click
     * listener set in onCreate makes it consume taps, so the page beneath cannot be used until
     * handleCartResult or handleProductResult hides it.
     */
    private RelativeLayout transparentOverlay;

    private ImageView wishlistIconView, bottomWishlistIconView;
    private TextView discountedPriceView, mrpView, discountPercentView, sizeChartView, shippingChargesView, bottomAddToCartButton;
    private RelativeLayout shippingChargesLayout;
    private LinearLayout indicatorLayout;

    private Context appContext = null;
    ImageView optionImageView = null;
    int counter = 0;
    /**
     * Index of the resolved variant in product.getVariants(), copied into each CartItem. It starts
     * from the "ID" extra, and findMatchingOptionIndex resets it to -1 until a variant matches.
     */
    int variantPosition = 0;
    /**
     * Key passed to productManager.getVariant to find the current variant. Every section that
     * shows variant data resolves the variant again from this id instead of relying on
     * selectedVariant.
     */
    private String selectedVariantId = "";
    private Product product = null;
    /**
     * One chosen value per product option, indexed like options. An empty string means not chosen
     * yet, and order matters because findMatchingOptionIndex stops at the first blank entry.
     */
    private String[] selectedOptions;
    private ArrayList<ProductOption> options;
    private int selectedOptionColor;
    /**
     * Reply address sent with every service request, so each result comes back to
     * ProductMessageHandler on the thread that created it in onCreate.
     */
    private Messenger messenger;

    private DataManager dataManager;

    private ViewPager imageViewPager;
    private PageIndicator imagePageIndicator;
    /**
     * Decoded once in onCreate and reused. The hover bitmap marks a product that is already in the
     * wishlist.
     */
    private Bitmap wishlistOnBitmap = null;
    private Bitmap wishlistHoverBitmap = null;
    private WishlistClickListener wishlistClickListener = null;
    private AddToCartClickListener addToCartListener = null;
    private ShareClickListener shareListener = null;
    private ImageView wishIconView = null;
    private ImageView spareIconView = null;
    private TextView addToCartButton;
    private int selectedPosition = 0;
    private ProgressDialog loadingDialog = null;
    /**
     * Mirrors the data manager's wishlist state and is refreshed by updateWishlistIcon. It only
     * chooses which toast the wishlist click shows.
     */
    private boolean inWishlist = false;
    /**
     * applyProduct sets firstLoad and the first refreshOptions clears it. The two enabled flags
     * come from the config reply; when false they hide the shipping row and the more-info section.
     */
    private boolean firstLoad, shippingEnabled, moreSectionEnabled;
    private PriceFormatter priceFormatter;
    /**
     * Set after the first product reply, including a failed one. Until then, scroll events do not
     * touch the bottom bar.
     */
    private boolean dataLoaded = false;
    private Dialog enquiryDialog;
    /**
     * One animator shared by both cart buttons. animateCartButton retargets it before each start.
     */
    private AnimatorSet flipAnimator;
    /**
     * Cache of the last variant resolved from selectedVariantId. Several methods overwrite it, so
     * its value depends on which of them ran last.
     */
    private Variant selectedVariant = null;

    /**
     * Shown while an enquiry is being sent and dismissed by handleEnquiryResult whatever the
     * outcome.
     */
    private ProgressDialog sendingProgressDialog;

    private View sizeChartLine;

    /**
     * Wires up views, dialogs and listeners only. No product data is bound here, because the
     * product is read and requested in onServiceConnected. The overlay, messenger and listener
     * objects built here must exist before any service reply arrives, since the handlers use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        appContext = getApplicationContext();
        dataManager = DataManager.getInstance(appContext);
        sendingProgressDialog = new ProgressDialog(this);
        sendingProgressDialog.setTitle(getString(R.string.sending_enquiry_request));
        sendingProgressDialog.setMessage(getString(R.string.please_wait));
        sendingProgressDialog.setCanceledOnTouchOutside(false);

        messenger = new Messenger(new ProductMessageHandler());
        productManager = ProductHelper.getInstance(this);

        transparentOverlay = (RelativeLayout) findViewById(R.id.product_details_transparent_view);
        // The empty listener makes the overlay consume clicks, so while it is visible no tap
        // reaches the buttons beneath it.
        transparentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        scrollView = (PlobalScrollView) findViewById(R.id.scrollview_product_details);
        scrollView.setScrollViewListener(this);

        topActionBarLayout = (LinearLayout) findViewById(R.id.layout_wishlist_share_addtocart);

        // Checks the bottom bar again whenever the top bar is laid out again, for example after
        // content above it changes height.
        topActionBarLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateBottomBarVisibility();
            }
        });
        bottomActionBarLayout = (LinearLayout) findViewById(R.id.layout_wishlist_bottom_share_addtocart);

        // Text color given to the highlighted option value in refreshOptions.
        selectedOptionColor = getResources().getColor(R.color.title_background_color);
        analytics = Utility.getInstance(this);

        imageViewPager = (ViewPager) findViewById(R.id.viewpager_product_images);
        imagePageIndicator = (CirclePageIndicator) findViewById(R.id.viewpager_product_indicator);
        indicatorLayout = (LinearLayout) findViewById(R.id.linearlayout_indicator);
        optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);

        sizeChartView = (TextView) findViewById(R.id.product_details_size_char_tv);
        sizeChartView.setOnClickListener(infoClickListener);
        sizeChartLine = findViewById(R.id.line_size_chart);
        shippingChargesView = (TextView) findViewById(R.id.shipping_charges_product_details_value_textview);
        shippingChargesLayout = (RelativeLayout) findViewById(R.id.shipping_charges_product_details_relative_layout);
        discountedPriceView = (TextView) findViewById(R.id.txt_price_discounted);
        mrpView = (TextView) findViewById(R.id.txt_price_mrp);
        discountPercentView = (TextView) findViewById(R.id.txt_discount_percent);

        ((CirclePageIndicator) imagePageIndicator).setSnap(true);

        ((CirclePageIndicator) imagePageIndicator).setFillColor(analytics.getThemeColor());
        ((CirclePageIndicator) imagePageIndicator).setRadius(getResources().getDimension(R.dimen.top_margin_4));

        // Adds strike-through to the MRP text and keeps the paint flags already set on the view.
        mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        priceFormatter = PriceFormatter.getInstance(this);

        // Tapping the option image opens the number-entry delivery dialog.
        optionImageView = (ImageView) findViewById(R.id.img_option_for);
        optionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeliveryDialog();
            }
        });

        // Setting the Options for Image
        imageDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        wishlistOnBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.like_icon);
        wishlistHoverBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.like_icon_hover);

        wishlistClickListener = new WishlistClickListener();

        wishIconView = (ImageView) findViewById(R.id.imageview_wish_icon);

        flipAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flip);

        addToCartListener = new AddToCartClickListener();
        shareListener = new ShareClickListener();
        // Runs the bar check once more after 100 ms, so it also happens after the first layout has
        // had time to place both bars.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBottomBarVisibility();
            }
        }, 100);
    }

    /**
     * Scroll changes are ignored until handleProductResult sets dataLoaded. A page built only from
     * the config reply never toggles the bar on scroll.
     */
    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        if (dataLoaded) {
            updateBottomBarVisibility();
        }
    }

    /**
     * Hides the bottom action bar while the top bar's on-screen y is at or above the bottom bar's,
     * and shows it when the top bar lies lower. For example, with the top bar at y 2000 and the
     * bottom bar at y 1700 the bottom bar becomes visible; once scrolling brings the top bar to y
     * 1600 it is hidden again. Any exception is sent to ExceptionReporter instead of being thrown.
     */
    private void updateBottomBarVisibility() {
        try {
            int[] topActionBarLoc = new int[2];
            int[] bottomActionBarLoc = new int[2];
            topActionBarLayout.getLocationOnScreen(topActionBarLoc);
            bottomActionBarLayout.getLocationOnScreen(bottomActionBarLoc);

            if (topActionBarLoc[1] <= bottomActionBarLoc[1]) {
                bottomActionBarLayout.setVisibility(View.GONE);
            } else {
                bottomActionBarLayout.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Plays the slide-back transition after the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Binds the buttons again on return from another screen, because the cart or wishlist may have
     * changed there. It is skipped while no product exists, since bindButtons reads it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (product != null) {
            bindButtons();
        }
        analytics.trackScreen(getString(R.string.pdp_screen));
    }

    /**
     * Acts only when both menu items exist. It hides the grid/list toggle, shows the cart item and
     * keeps its count view for updateCartCount. It always returns true, so the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null && menu.findItem(R.id.action_product_grid_list_view) != null && menu.findItem(R.id.action_cart) != null) {
            menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
            MenuItem cartMenuItem = menu.findItem(R.id.action_cart);
            cartMenuItem.setVisible(true);

            View view = cartMenuItem.getActionView();
            cartCountView = (TextView) view.findViewById(R.id.cart_custom_menu_textView);
            updateCartCount();
            // Opens the cart by giving MainActivityContainer a JSON feature description. addToCart
            // builds the same JSON shape when a variant is already in the cart.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject featureDetails = new JSONObject();
                        featureDetails.put("feature_name", getString(R.string.title_shopping_cart));
                        featureDetails.put("container_id", "2");
                        Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                        intent.putExtra("feature_details", featureDetails.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }catch (Exception ex) {
                        new ExceptionReporter(ProductDetailsActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Writes the cart size into the badge only when the cart has items. With an empty or null list
     * the badge keeps its earlier text, and before the menu is prepared there is no view to write
     * to.
     */
    private void updateCartCount() {
        ArrayList<CartItem> cartItems = dataManager.getCartItems();
        if (cartCountView != null) {
            if (cartItems != null && cartItems.size() > 0) {
                cartCountView.setText("" + cartItems.size());
            }
        }
    }

    /**
     * Reads the product from the "TAG" extra and the variant from the "ID" extra. It asks for full
     * details (code 6) if they are missing and always asks for the config (code 32). Both replies
     * build the page, so loadSections can run twice for one screen.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                product = (Product) intent.getSerializableExtra("TAG");

                // Without an "ID" extra both become -1; the string form is "-1".
                variantPosition = getIntent().getIntExtra("ID", -1);
                selectedVariantId = "" + getIntent().getIntExtra("ID", -1);

                // A product that already carries its details skips the fetch and is bound only
                // when the config reply arrives.
                if (!product.isDetailsLoaded()) {
                    Bundle requestDataBundle = new Bundle();
                    requestDataBundle.putSerializable(getString(R.string.list), product);
                    sendRequest(6, requestDataBundle);
                }
            }
            // The config reply supplies shippingEnabled and moreSectionEnabled. It is requested
            // even when the intent is null.
            Bundle configRequestDataBundle = new Bundle();
            configRequestDataBundle.putSerializable(getString(R.string.config), getString(R.string.config));
            sendRequest(32, configRequestDataBundle);
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Resets the option state for the current product. Every entry of selectedOptions becomes "",
     * and when the product has variants, the variant named by selectedVariantId is looked up and
     * its values are copied in by fillSelectedOptions. It must run before loadSections, which
     * reads options and selectedOptions.
     */
    private void applyProduct() {
        if (!TextUtils.isEmpty(product.getTitle())) {
            setTitle(Html.fromHtml(product.getTitle()));
        } else {
            setTitle("");
        }
        options = product.getOptions();

        // When options is null, selectedOptions keeps its earlier array, which is null if no
        // product has been applied before.
        if (options != null) {
            selectedOptions = new String[options.size()];
            Arrays.fill(selectedOptions, "");
        }
        // Makes the first refreshOptions keep selectedVariantId as received instead of deriving it
        // again from the choices.
        firstLoad = true;


        if (product.getVariants() != null && product.getVariants().size() > 0) {

            selectedVariant = productManager.getVariant(product, selectedVariantId);

            fillSelectedOptions();
        }
    }

    /**
     * Binds the sections in a fixed order. The pager must exist before refreshOptions, whose
     * selectImagePage moves it to the variant's image, and bindButtons must have found the cart
     * buttons before any option tap calls updateCartButtons. The description comes later through
     * the code 42 reply.
     */
    @SuppressWarnings("deprecation")
    private void loadSections() {
        setupImagePager();

        updateSizeChart();

        bindTitle();
        bindButtons();

        refreshOptions();
        onSectionsLoaded();

        requestDescription();
        bindProductInfo();
    }

    /**
     * Shows the size chart link and its divider only when the product has size chart data;
     * infoClickListener parses that data on tap.
     */
    private void updateSizeChart() {
        try {
            if (!TextUtils.isEmpty(product.getSizeChart())) {
                sizeChartView.setVisibility(View.VISIBLE);
                sizeChartLine.setVisibility(View.VISIBLE);
            } else {
                sizeChartView.setVisibility(View.GONE);
                sizeChartLine.setVisibility(View.GONE);
            }
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Looks its views up on every call, because it runs again after each variant change. The
     * product code shows the selected variant's SKU and falls back to the product id when there is
     * no variant or the SKU is empty. The supplied-by and tax rows are always hidden.
     */
    private void bindProductInfo() {
        TextView productCodeView = (TextView) findViewById(R.id.txt_product_code);
        TextView productSoldByView = (TextView) findViewById(R.id.txt_product_sold_by);
        TextView productSuppliedByView = (TextView) findViewById(R.id.txt_supplied_by);
        TextView productTaxView = (TextView) findViewById(R.id.txt_tax);
        TextView productNumberView = (TextView) findViewById(R.id.txt_phone_number);

        if (selectedVariant != null && !TextUtils.isEmpty(selectedVariant.getSku())) {
            productCodeView.setText(String.format("%s %s", getString(R.string.product_code), selectedVariant.getSku()));
        } else {
            productCodeView.setText(String.format("%s %s", getString(R.string.product_code), product.getId()));
        }
        // The sold-by row is hidden once its text is empty and is never made visible again here.
        if (!TextUtils.isEmpty(product.getSoldBy())) {
            productSoldByView.setText(String.format("%s %s", getString(R.string.product_sold_by), product.getSoldBy()));
        }else {
            productSoldByView.setVisibility(View.GONE);
        }
        productSuppliedByView.setVisibility(View.GONE);
        productTaxView.setVisibility(View.GONE);
    }

    /**
     * Sends the whole product with the description request (code 42); bindDescription handles the
     * reply.
     */
    private void requestDescription() {
        Bundle requestDataBundle = new Bundle();
        requestDataBundle.putSerializable("product", product);
        sendRequest(42, requestDataBundle);
    }

    /**
     * Chooses between two renderings: a URL loaded into the WebView with a client that keeps
     * same-host links inside it, or HTML text loaded directly. The section is hidden when the
     * request failed, when the text is empty or the word "null" in any case, or when anything
     * throws.
     */
    private void bindDescription(Message msg) {
        RelativeLayout productDescriptionLayout = (RelativeLayout) findViewById(R.id.layout_description);
        WebView productDescriptionWebView = (WebView) findViewById(R.id.txt_description_value);
        try {

            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            boolean isDescriptionUrl = data.getBoolean(getString(R.string.is_desc_url), false);

            if (requestStatus) {
                // Falls back to the description already on the product when the reply has no
                // description key.
                final String productDescription = data.getString(getString(R.string.bundle_pdp_desc), product.getDescription());
                // JavaScript and DOM storage are enabled before either rendering path runs.
                productDescriptionWebView.getSettings().setJavaScriptEnabled(true);
                productDescriptionWebView.getSettings().setDomStorageEnabled(true);
                if (isDescriptionUrl) {

                    if (!TextUtils.isEmpty(productDescription) && !productDescription.equalsIgnoreCase("null")) {
                        productDescriptionLayout.setVisibility(View.VISIBLE);
                        productDescriptionWebView.setWebViewClient(new ProductWebViewClient(productDescription));
                        productDescriptionWebView.loadUrl(productDescription);

                    } else {
                        productDescriptionLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(productDescription) && !productDescription.equalsIgnoreCase("null")) {
                        // Turns escaped quotes back into plain quotes. The next step removes the
                        // two-character sequence backslash-n, so the text a\"b\n becomes a"b.
                        String product_desc = productDescription.replace("\\\"", "\"");

                        product_desc = product_desc.replace("\\n", "");

                        // The appended CSS makes every table in the description fill the WebView's
                        // width.
                        product_desc += "<style>table{width:100%!important;}</style>";
                        // The text is rendered as UTF-8 HTML with no base URL, so there is no
                        // origin for relative links to resolve against.
                        productDescriptionWebView.loadDataWithBaseURL(null, product_desc, "text/html", "UTF-8", null);
                        productDescriptionLayout.setVisibility(View.VISIBLE);

                    } else {
                        productDescriptionLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                productDescriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            productDescriptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the title as HTML so that entities and tags in it display as formatted text.
     */
    private void bindTitle() {
        TextView titleTextView = (TextView) findViewById(R.id.txt_product_title);
        if (!TextUtils.isEmpty(product.getTitle())) {
            titleTextView.setText(Html.fromHtml(product.getTitle()));
        } else {
            titleTextView.setText("");
        }
    }

    /**
     * Resolves the variant again from selectedVariantId and fills the price, MRP, discount and
     * shipping from it. Without a variant, every price view and the shipping row are hidden.
     * Example: MRP 1200, price 900 and discount 25 show 900 as the price, 1200 struck through, and
     * "25% off".
     */
    private void updateVariantPrices() {
        float productMrp = 0;
        float discountedPrice = 0;
        float discountPercent = 0;

        if (product.getVariants() != null && product.getVariants().size() > 0) {
            selectedVariant = productManager.getVariant(product, selectedVariantId);
        } else {
            selectedVariant = null;
        }

        if (selectedVariant != null) {
            productMrp = selectedVariant.getMrp();
            discountedPrice = selectedVariant.getPrice();

            discountedPriceView.setText(priceFormatter.format(String.valueOf(discountedPrice)));
            discountedPriceView.setVisibility(View.VISIBLE);
            discountPercent = selectedVariant.getDiscountPercent();

            // The MRP is shown only when positive, but the discount branch below hides it again
            // when the discount is not positive. A struck-through price therefore needs both
            // values above zero.
            if (productMrp > 0) {
                mrpView.setText(priceFormatter.format(String.valueOf(productMrp)));
                mrpView.setVisibility(View.VISIBLE);
            } else {
                mrpView.setVisibility(View.GONE);
            }

            if (discountPercent > 0) {
                // The #.## pattern keeps at most two decimals and drops trailing zeros: 12.5
                // prints as 12.5, 33.333 as 33.33 and 20.0 as 20.
                DecimalFormat df = new DecimalFormat("#.##");
                String discPer = df.format(discountPercent);
                discountPercentView.setVisibility(View.VISIBLE);
                discountPercentView.setText(String.format("%s%% off", discPer));
            } else {
                mrpView.setVisibility(View.GONE);
                discountPercentView.setVisibility(View.GONE);
            }

            // A variant with shipping enabled shows its charge, or a general "applicable" text
            // when the charge is zero or below. The global shippingEnabled check below can still
            // hide the row.
            if (selectedVariant.isShippingChargeEnabled()) {
                shippingChargesLayout.setVisibility(View.VISIBLE);

                if (selectedVariant.getShippingCharge() > 0) {
                    shippingChargesView.setText(priceFormatter.format(String.valueOf(selectedVariant.getShippingCharge())));
                } else {
                    shippingChargesView.setText(getResources().getString(R.string.shipping_applicable));
                }
            }else {
                shippingChargesLayout.setVisibility(View.GONE);
            }

            // These views are hidden only on this path, after a variant was resolved.
            if (!moreSectionEnabled) {
                View productDescriptionLine = findViewById(R.id.line_description);
                View moreDescriptionLine = findViewById(R.id.line_more_description);
                productDescriptionLine.setVisibility(View.GONE);
                moreDescriptionLine.setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.layout_more_info)).setVisibility(View.GONE);
            }

            if (!shippingEnabled) {
                shippingChargesLayout.setVisibility(View.GONE);
            }
        } else {
            shippingChargesLayout.setVisibility(View.GONE);
            discountedPriceView.setVisibility(View.GONE);
            mrpView.setVisibility(View.GONE);
            discountPercentView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the selected variant's option values, which are held in each ProductOption's name,
     * into selectedOptions by position. Values beyond the array's length are dropped, and with no
     * variant the blanks set by applyProduct stay.
     */
    private void fillSelectedOptions() {
        try {
            if (selectedVariant != null) {
                ArrayList<ProductOption> variantOptions = selectedVariant.getOptions();
                for (int i = 0; i < variantOptions.size(); i++) {
                    String value = variantOptions.get(i).getName();
                    if (selectedOptions.length > i) {
                        selectedOptions[i] = value;
                    }
                }
            }
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Finds both copies of each action, in the top bar and the bottom bar, and gives each pair the
     * same listener so both bars behave alike. It then sets the stock and cart state without
     * animation and refreshes the wishlist icons. It runs from loadSections and from onResume.
     */
    private void bindButtons() {
        try {
            wishlistIconView = (ImageView) findViewById(R.id.img_wishlist);
            wishlistIconView.setOnClickListener(wishlistClickListener);

            bottomWishlistIconView = (ImageView) findViewById(R.id.img_bottom_wishlist);
            bottomWishlistIconView.setOnClickListener(wishlistClickListener);

            addToCartButton = (TextView) findViewById(R.id.btn_add_to_cart);
            addToCartButton.setTag(getString(R.string.addToCart));
            addToCartButton.setOnClickListener(addToCartListener);

            bottomAddToCartButton = (TextView) findViewById(R.id.btn_bottom_add_to_cart);
            bottomAddToCartButton.setOnClickListener(addToCartListener);

            updateCartButtons(false);

            ImageView shareIconView = (ImageView) findViewById(R.id.img_share);
            shareIconView.setOnClickListener(shareListener);

            ImageView bottomShareIconView = (ImageView) findViewById(R.id.img_bottom_share);
            bottomShareIconView.setOnClickListener(shareListener);

            updateWishlistIcon();
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sets both cart buttons from the variant named by selectedVariantId. Tracked stock above
     * zero, or untracked stock, enables them and picks an add or go-to-cart label. Tracked stock
     * at zero or below marks them out of stock, except for the platform value checked here. A
     * product without variants leaves the buttons as they were. animate is true only after an
     * option tap.
     */
    private void updateCartButtons(boolean animate) {
        if (product.getVariants() != null && product.getVariants().size() > 0) {

            selectedVariant = productManager.getVariant(product, selectedVariantId);

            if (selectedVariant != null && selectedVariant.isInventoryTracked()) {
                if (selectedVariant.getInventoryQuantity() > 0) {
                    setCartButtonState(false);
                    if (animate) {
                        updateButtonsForVariant(selectedVariant);
                    }
                    updateCartButtonLabels(selectedVariant);
                } else {
                    // For this platform a quantity of exactly -1 keeps the buttons enabled, while
                    // 0 or -2 shows out of stock.
                    if (AppConfig.current.getPlatform().equalsIgnoreCase("zepo")) {
                        if (selectedVariant.getInventoryQuantity() == -1) {
                            setCartButtonState(false);
                        } else {
                            setCartButtonState(true);
                        }
                    } else {
                        setCartButtonState(true);
                    }
                }
            } else {
                // Untracked inventory can always be bought; the label still depends on whether the
                // variant is already in the cart.
                setCartButtonState(false);
                if (selectedVariant != null) {
                    if (animate) {
                        updateButtonsForVariant(selectedVariant);
                    }
                    updateCartButtonLabels(selectedVariant);
                }
            }
        }
    }

    /**
     * An enquiry-only product takes precedence over stock: both buttons read send-enquiry whatever
     * outofstock is, and their enabled state is left unchanged. Otherwise true disables both
     * buttons with the out-of-stock text and grey colors, and false enables them with the
     * add-to-cart text.
     */
    public void setCartButtonState(boolean outofstock) {
        if (product.isEnquiryOnly()) {
            addToCartButton.setText(getString(R.string.send_enquiry));
            bottomAddToCartButton.setText(getString(R.string.send_enquiry));
            addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
            bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));
        } else if (!outofstock) {
            bottomAddToCartButton.setEnabled(true);
            bottomAddToCartButton.setText(getResources().getString(R.string.addToCart));
            bottomAddToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
            bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));

            addToCartButton.setEnabled(true);
            addToCartButton.setText(getResources().getString(R.string.addToCart));
            addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
            addToCartButton.setTextColor(getResources().getColor(R.color.white_color));

        } else {
            bottomAddToCartButton.setEnabled(false);
            bottomAddToCartButton.setText(getResources().getString(R.string.outOfStock));
            bottomAddToCartButton.setTextColor(getResources().getColor(R.color.text_new_gray_color));
            bottomAddToCartButton.setBackgroundColor(getResources().getColor(R.color.divider_gray_color));

            addToCartButton.setEnabled(false);
            addToCartButton.setText(getResources().getString(R.string.outOfStock));
            addToCartButton.setTextColor(getResources().getColor(R.color.text_new_gray_color));
            addToCartButton.setBackgroundColor(getResources().getColor(R.color.divider_gray_color));
        }
    }

    /**
     * The data manager's wishlist index decides the state, and -1 means the product is absent.
     * Both action bar icons get the matching bitmap. The separate wish icon shows the hover bitmap
     * only while the product is in the wishlist and is cleared otherwise.
     */
    private void updateWishlistIcon() {
        int position = dataManager.getWishlistIndex(product);
        Bitmap bitmapToAdd;
        if (position != -1) {
            inWishlist = true;// Already in Wishlist
            bitmapToAdd = wishlistHoverBitmap;
            wishIconView.setImageBitmap(bitmapToAdd);
        } else {
            inWishlist = false;// Not in Wishlist
            bitmapToAdd = wishlistOnBitmap;
            wishIconView.setImageBitmap(null);
        }
        wishlistIconView.setImageBitmap(bitmapToAdd);
        bottomWishlistIconView.setImageBitmap(bitmapToAdd);
    }


    /**
     * Every request carries the activity's messenger, so its reply reaches ProductMessageHandler
     * under the same code. The codes used here and the cases in the handler must therefore match.
     */
    public void sendRequest(int requestId, Bundle bundle) {
        sendServiceRequest(requestId, bundle, messenger);
    }

    /**
     * Closes the enquiry form only on success, so a failed send keeps the entered details for
     * another try. The sending progress dialog closes in both cases.
     */
    private void handleEnquiryResult(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.getBoolean("REQUEST_STATUS")) {
                showMessage("Your enquiry has been sent successfully.");
                enquiryDialog.dismiss();
            } else {
                showMessage("Failed to send your enquiry.");
            }
            sendingProgressDialog.dismiss();
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reads two required booleans from the config JSON. A missing key or text that does not parse
     * throws, and then the page is not built from this reply. On success the product is applied
     * and every section is loaded, whether or not the product reply has arrived yet.
     */
    private void handleConfigResult(Message msg) {
        try {
            Bundle data = msg.getData();
            String responseString = data.getString(getString(R.string.config));

            JSONObject responseObject = new JSONObject(responseString);
            //settings checking

            shippingEnabled = responseObject.getBoolean(getString(R.string.shipping_charge));
            moreSectionEnabled = responseObject.getBoolean(getString(R.string.is_more_section));

            applyProduct();
            loadSections();
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Refreshes the icons from the data manager after a successful wishlist change; a failed reply
     * leaves them as they were.
     */
    private void handleWishlistResult(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (requestStatus) {
                updateWishlistIcon();
            }
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Always hides the blocking overlay and restores its white background, then acts only on
     * replies tagged as an add that carry a message. On success, the added variant is found by id
     * in the product's own list and marked as in the cart. The buttons are animated and relabelled
     * only if it is still the selected variant, since the options may have changed while the
     * request ran. The badge count is refreshed in every case.
     */
    private void handleCartResult(Message msg) {
        try {
            Bundle data = msg.getData();
            transparentOverlay.setVisibility(View.GONE);
            transparentOverlay.setBackgroundColor(Color.WHITE);

            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (data.containsKey("TAG") && data.getString("TAG").equalsIgnoreCase(getString(R.string.add))
                    && data.containsKey(getString(R.string.add))) {
                String cartMessage = data.getString(getString(R.string.add));
                showMessage(cartMessage);
                if (requestStatus && data.containsKey(getString(R.string.cart_item))) {
                    CartItem cartitem = (CartItem) data.getSerializable(getString(R.string.cart_item));
                    int index = productManager.getVariantIndex(product, cartitem.getVariantId());
                    // The index is checked against the list size before use, and -1 means the
                    // variant id was not found in this product.
                    if (index != -1 && product.getVariants() != null && product.getVariants().size() > index) {
                        Variant v = product.getVariants().get(index);
                        v.setInCart(true);

                        if (selectedVariant != null && selectedVariant.getId().equalsIgnoreCase(v.getId())) {
                            // The animation check runs first because updateButtonsForVariant
                            // compares the old label with the new in-cart state. Relabelling first
                            // would make them agree and skip the flip.
                            updateButtonsForVariant(v);
                            updateCartButtonLabels(v);
                        }
                    }
                }
            }
            updateCartCount();
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * An enquiry-only product always shows send-enquiry. Otherwise the label reflects whether this
     * variant is in the cart. The last two branches set only text, so the colors come from
     * setCartButtonState.
     */
    private void updateCartButtonLabels(Variant v) {
        if (product.isEnquiryOnly()) {
            addToCartButton.setText(getString(R.string.send_enquiry));
            bottomAddToCartButton.setText(getString(R.string.send_enquiry));
            addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
            bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));
        } else if (v.isInCart()) {
            addToCartButton.setText(getString(R.string.go_to_cart));
            bottomAddToCartButton.setText(getString(R.string.go_to_cart));
        } else {
            addToCartButton.setText(getString(R.string.addToCart));
            bottomAddToCartButton.setText(getString(R.string.addToCart));
        }
    }

    /**
     * Animates only the button that can be seen: the top one while the bottom bar is gone,
     * otherwise the bottom one. The flip runs only when the current label disagrees with the
     * variant's cart state, for example an add-to-cart label on a variant that is now in the cart.
     * A label that is already correct gets no animation.
     */
    private void updateButtonsForVariant(Variant v) {
        if (bottomActionBarLayout.getVisibility() == View.GONE) {
            if (addToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.addToCart))) {
                if (v.isInCart()) {
                    animateCartButton(addToCartButton, v);
                }
            } else if (addToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.go_to_cart))) {
                if (!v.isInCart()) {
                    animateCartButton(addToCartButton, v);
                }
            }
        } else {
            if (bottomAddToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.addToCart))) {
                if (v.isInCart()) {
                    animateCartButton(bottomAddToCartButton, v);
                }
            } else if (bottomAddToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.go_to_cart))) {
                if (!v.isInCart()) {
                    animateCartButton(bottomAddToCartButton, v);
                }
            }
        }
    }

    /**
     * On success, replaces the product with the detailed one and picks a variant. A product with
     * exactly one variant always uses it, and an empty selection falls back to the first variant.
     * With no "ID" extra the id is "-1", which is not empty, so only the single-variant rule
     * changes it. On failure a retry dialog appears, and dataLoaded is set even after a failure or
     * an exception.
     */
    private void handleProductResult(Message msg) {
        try {
            Bundle data = msg.getData();
            transparentOverlay.setVisibility(View.GONE);
            if (data.getBoolean("REQUEST_STATUS")) {

                product = (Product) data.getSerializable(getString(R.string.list));
                ArrayList<Variant> variants = product.getVariants();
                if (variants != null && variants.size() == 1) {
                    selectedVariantId = variants.get(0).getId();
                }

                if (TextUtils.isEmpty(selectedVariantId) && variants != null && variants.size() > 0) {
                    selectedVariantId = variants.get(0).getId();
                }
                applyProduct();
                loadSections();
            } else {
                showLoadError();
            }
            // A "TAG" text in the reply is shown as a message whether the request succeeded or
            // not.
            if (data.containsKey("TAG")) {
                showMessage(data.getString("TAG"));
            }
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
        dataLoaded = true;
    }

    /**
     * Parses the size chart as JSON and acts only when content_type is "html": it opens the url of
     * the first data entry in a titled web view. Other content types do nothing, and malformed
     * JSON or a missing entry is reported instead of thrown.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String sizeChartJson = product.getSizeChart();

                if (!TextUtils.isEmpty(sizeChartJson)) {

                    JSONObject sizeChart = new JSONObject(sizeChartJson);

                    String contentType = sizeChart.optString("content_type");

                    if (contentType.equals("html")) {
                        String url = sizeChart.getJSONArray("data").getJSONObject(0).getString("url");
                        Intent intent = new Intent(ProductDetailsActivity.this, WebViewTitleActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", product.getTitle());
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            }catch (Exception ex) {
                new ExceptionReporter(ProductDetailsActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute();
            }

        }
    };

    /**
     * Routes service replies by request code. The handler is created in onCreate on the main
     * thread, so each handler method can change views directly. Unknown codes fall through to the
     * default Handler behavior.
     */
    @SuppressLint("HandlerLeak")
    private class ProductMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    handleProductResult(msg);
                    break;
                case 9:
                    handleCartResult(msg);
                    break;
                case 10:
                    handleWishlistResult(msg);
                    break;
                case 32:
                    handleConfigResult(msg);
                    break;

                case 42:
                    bindDescription(msg);
                    break;

                case 43:
                    handleEnquiryResult(msg);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Rebuilds the option rows from scratch on every call. With dependent options on in the app
     * config, later rows list only values that occur together with earlier choices, as
     * buildOptionList computes. A lone option named with the default title counts as no options.
     * Row i reads selectedOptions[i], so the list shown must keep the order and length of the
     * product options.
     */
    private void refreshOptions() {
        ArrayList<ProductOption> displayOptions = options;
        if (AppConfig.current.hasDependentOptions()) {
            displayOptions = buildOptionList();
        }
        boolean showOptions = true;
        if (displayOptions != null && displayOptions.size() ==1 &&
                displayOptions.get(0).getName().equalsIgnoreCase(getString(R.string.default_title))) {
            showOptions = false;
        }

        if (showOptions && displayOptions != null && displayOptions.size() > 0) {
            // Clears the container first so that a rebuild after a tap does not stack new rows
            // under the old ones.
            optionsContainer.removeAllViews();
            optionsContainer.setVisibility(View.VISIBLE);

            LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < displayOptions.size(); i++) {
                ProductOption option = displayOptions.get(i);
                // An option with no values gets no row, but i still advances, so later rows stay
                // aligned with selectedOptions.
                if (option.getValues().size() > 0) {
                    View view = layoutInflater.inflate(R.layout.product_options_container, null);
                    FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.action_product_details_option_1_FlowLayout);
                    ArrayList<String> optionValues = option.getValues();
                    TextView optionName = (TextView) view.findViewById(R.id.action_product_details_option_1_TextView);
                    optionName.setText(String.format("%s%s", "Select ", option.getName()));

                    // SELECTED OPTION VALUE
                    String selectedOptValue = selectedOptions[i];

                    for (int j = 0; j < optionValues.size(); j++) {
                        View productOptionView = layoutInflater.inflate(R.layout.product_options_layout, null);
                        TextView textView = (TextView) productOptionView.findViewById(R.id.product_options_textView);

                        //HIGH LIGHTING THE SELECTED OPTION
                        String optionValue = optionValues.get(j);
                        // Highlighting compares with exact case, while variant matching in
                        // findMatchingOptionIndex ignores case.
                        if (optionValue.equals(selectedOptValue)) {
                            productOptionView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                            textView.setTextColor(selectedOptionColor);
                        }

                        if (!TextUtils.isEmpty(optionValue)) {
                            textView.setText(Html.fromHtml(optionValue));
                        } else {
                            textView.setText(" ");
                        }
                        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));
                        layoutParams.topMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));

                        productOptionView.setLayoutParams(layoutParams);
                        // The tag carries the raw value, so a tap stores the exact option text
                        // rather than its HTML rendering.
                        productOptionView.setTag(optionValue);
                        final int optionPos = i;
                        productOptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing this choice and every later one makes the user pick the
                                // dependent values again. For example, with choices [Red, M,
                                // Silk], tapping Blue leaves [Blue, "", ""].
                                for (int k = optionPos; k < selectedOptions.length; k++) {
                                    selectedOptions[k] = "";
                                }

                                selectedOptions[optionPos] = (String) v.getTag();
                                // Rebuilds the rows, then checks stock with animation.
                                // refreshOptions derives the new variant id before
                                // updateCartButtons reads it.
                                refreshOptions();
                                updateCartButtons(true);
                            }
                        });
                        flowLayout.addView(productOptionView);
                    }

                    optionsContainer.addView(view);
                }
            }
            // On the first pass, the variant id that came from the intent or the product reply is
            // kept. On later passes it is derived from the current choices.
            if (!firstLoad) {
                findMatchingOptionIndex();
            }
            firstLoad = false;
            updateVariantPrices();
            bindProductInfo();
            selectImagePage();
        } else {
            // For the lone default-title option no rows are shown, but the prices are still
            // filled, and later calls also move the pager. When displayOptions is null or empty,
            // only the container is hidden and the prices are not touched here.
            if (!showOptions) {
                if (!firstLoad) {
                    findMatchingOptionIndex();
                    selectImagePage();
                }
                firstLoad = false;
                updateVariantPrices();
            }
            optionsContainer.removeAllViews();
            optionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the image pager to the first image of the resolved variant. The code treats an image's
     * position as one-based, so an image at position 3 shows page index 2. A variant without
     * images leaves the pager where it is.
     */
    private void selectImagePage() {
        if (product.getVariants() != null && product.getVariants().size() > 0) {
            selectedVariant = productManager.getVariant(product, selectedVariantId);
        } else {
            selectedVariant = null;
        }
        if (selectedVariant != null) {
            ArrayList<ProductImage> variantImages = selectedVariant.getImages();

            if (variantImages != null && variantImages.size() > 0) {
                int imgIndex = variantImages.get(0).getPosition();
                imageViewPager.setCurrentItem(imgIndex - 1);
            }
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps. Try Again sends the product
     * request again and shows the transparent overlay until handleProductResult hides it; Close
     * finishes the activity.
     */
    private void showLoadError() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.product_fetch_fail)).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Bundle requestDataBundle = new Bundle();
                    requestDataBundle.putSerializable(getString(R.string.list), product);
                    sendRequest(6, requestDataBundle);
                    transparentOverlay.setVisibility(View.VISIBLE);
                    transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                }catch (Exception ex) {
                    new ExceptionReporter(ProductDetailsActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }

            }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Builds the option list for dependent options. If no first value is chosen, the full list is
     * returned. Otherwise the first option is kept whole, and the variants are narrowed to those
     * whose first value equals the choice, ignoring case. Each later option i then lists the
     * distinct values at position i among those variants, limited when option i-1 has a choice to
     * variants whose value at i-1 equals that choice. On an exception the full list is used.
     */
    private ArrayList<ProductOption> buildOptionList() {
        ArrayList<ProductOption> options = this.options;

        try {

            options = new ArrayList<ProductOption>();
            if (selectedOptions != null && selectedOptions.length > 0 && !TextUtils.isEmpty(selectedOptions[0])) {
                // With a first choice but no variants the result stays empty, and refreshOptions
                // then hides the options.
                if (product.getVariants() != null && product.getVariants().size() > 0) {
                    String selectedOptionValue = selectedOptions[0];
                    options.add(this.options.get(0));
                    ArrayList<Variant> productVariants = product.getVariants();
                    ArrayList<Variant> filteredVariants = new ArrayList<Variant>();
                    // Example with variants (Red,S,Cotton), (Red,M,Silk) and (Blue,L,Cotton) and
                    // the first choice Red: the first two variants remain.
                    for (int i = 0; i < productVariants.size(); i++) {
                        ArrayList<ProductOption> variantOptions = productVariants.get(i).getOptions();
                        if (variantOptions.size() > 0) {
                            String firstOptionValue = variantOptions.get(0).getName();
                            if (selectedOptionValue.equalsIgnoreCase(firstOptionValue)) {
                                filteredVariants.add(productVariants.get(i));
                            }
                        }
                    }
                    String prevSelectedValue = "";
                    // Continuing the example: option 1 lists S and M. If M is chosen, option 2
                    // lists only Silk; if option 1 is still blank, it lists Cotton and Silk.
                    for (int i = 1; i < selectedOptions.length; i++) {
                        ProductOption filteredOption = new ProductOption();
                        ProductOption productOption = this.options.get(i);
                        ArrayList<String> optionValues = new ArrayList<String>();
                        filteredOption.setName(productOption.getName());
                        filteredOption.setId(productOption.getId());
                        filteredOption.setPosition(productOption.getPosition());

                        filteredOption.setProductId(productOption.getProductId());
                        filteredOption.setType(productOption.getType());

                        for (int j = 0; j < filteredVariants.size(); j++) {
                            ArrayList<ProductOption> variantOptions = filteredVariants.get(j).getOptions();
                            if (variantOptions.size() > i) {
                                String optionValue = variantOptions.get(i).getName();
                                String prevOptionValue = variantOptions.get(i - 1).getName();

                                // prevSelectedValue is empty for option 1, because the first
                                // choice has already narrowed the variants.
                                if (TextUtils.isEmpty(prevSelectedValue) || prevSelectedValue.equalsIgnoreCase(prevOptionValue)) {
                                    // The duplicate check is case-sensitive, so values differing
                                    // only in case both appear.
                                    if (!optionValues.contains(optionValue)) {
                                        optionValues.add(optionValue);
                                    }
                                }
                            }
                        }
                        filteredOption.setValues(optionValues);
                        // Set after option i is built, so that option i+1 is filtered by the
                        // choice made for option i.
                        prevSelectedValue = selectedOptions[i];
                        options.add(filteredOption);
                    }
                }
            } else {
                options = this.options;
            }
        }catch (Exception ex) {
            new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            options = this.options;
        }

        return options;

    }

    /**
     * Resolves the current choices to a variant. It always clears variantPosition to -1 and
     * selectedVariantId to "" first, and restores them only on a match, so callers must not count
     * on the earlier values surviving. It matches with option filtering on or off. Returns -1 when the
     * product has no variant list, when a variant matched, or when no option is blank. Otherwise it
     * returns the index of the first blank option, which AddToCartClickListener names in its prompt.
     */
    private int findMatchingOptionIndex() {
        variantPosition = -1;
        selectedVariantId = "";
        if (product.getVariants() != null) {
            String chosenValues = "";
            int returnValue = -1;
            // Joins the chosen values up to the first blank one. Choices [Red, M] give "RedM", and
            // [Red, "", Silk] give "Red" with index 1 remembered.
            for (int i = 0; i < selectedOptions.length; i++) {
                if (!TextUtils.isEmpty(selectedOptions[i])) {
                    chosenValues = chosenValues + selectedOptions[i];
                } else {
                    returnValue = i;
                    break;
                }
            }

            ArrayList<Variant> productVariants = product.getVariants();
            // Each variant's values are joined the same way and compared ignoring case, so the
            // variant (red, m) matches "RedM". The first matching variant wins.
            for (int i = 0; i < productVariants.size(); i++) {
                Variant variant = productVariants.get(i);
                String variantValues = "";
                ArrayList<ProductOption> variantProductOptions = variant.getOptions();
                for (int j = 0; j < variantProductOptions.size(); j++) {
                    variantValues += variantProductOptions.get(j).getName();
                }

                if (chosenValues.equalsIgnoreCase(variantValues)) {
                    variantPosition = i;
                    selectedVariantId = variant.getId();
                    returnValue = -1;
                    break;
                }
            }
            return returnValue;
        }

        return -1;
    }

    private void onSectionsLoaded() {
    }

    /**
     * Makes a new adapter on each load so the pager uses the current product's image list, and
     * attaches the dot indicator to the same pager.
     */
    private void setupImagePager() {

        imagePagerAdapter = new ProductImagePagerAdapter(this);
        imageViewPager.setAdapter(imagePagerAdapter);
        imagePageIndicator.setViewPager(imageViewPager);
    }

    /**
     * Pager adapter for the product images
     */
    class ProductImagePagerAdapter extends PagerAdapter {
        Context context;
        private Picasso imageLoader;
        LayoutInflater inflater;
        ArrayList<ProductImage> images = null;

        /**
         * Takes the product's image list once. A product with no images gets one placeholder with
         * an empty URL, so the pager shows a single no-image page instead of none.
         */
        public ProductImagePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = Picasso.with(this.context);
            if (product.getImages() == null || product.getImages().size() == 0) {
                ProductImage img = new ProductImage();
                img.setUrl("");
                images = new ArrayList<ProductImage>();
                images.add(img);
            } else {
                images = product.getImages();
            }
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = inflater.inflate(R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pager_item_progressBar);
            final ProductImage img = images.get(position);

            if (img != null) {
                // The dot indicator is only useful with more than one page; INVISIBLE keeps its
                // space in the layout.
                if (images.size() == 1) {
                    indicatorLayout.setVisibility(View.INVISIBLE);
                } else {
                    indicatorLayout.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(img.getUrl())) {
                    final String url = img.getUrl();

                    // Clears any earlier image before the new load starts.
                    imageView.setImageResource(0);
                    final int width = getResources().getDisplayMetrics().widthPixels;
                    final int height = (int) getResources().getDimension(R.dimen.pdp_img_height);
                    // Decodes to a square whose side is the ceiling of the square root of width
                    // times height. A 1080-pixel-wide screen and a 600-pixel image height give
                    // sqrt(648000) ≈ 804.98, so the side is 805 pixels.
                    int side = (int) Math.ceil(Math.sqrt(width * height));

                    imageLoader.load(url).resize(side, side).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).centerCrop().into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            // Retry without resizing
                            imageLoader.load(url).transform(new ru.truba.touchgallery.ResizeTransformation(context, width, height)).into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    // When the second load also fails, the spinner is hidden and
                                    // the no-image drawable is shown.
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setImageResource(R.drawable.icon_product_no_image);
                                }
                            });
                        }
                    });
                } else {
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                }
            }

            imageView.setTag(position);

            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes only non-empty URLs to the full-screen viewer, together with the
                    // tapped page index. With only the placeholder, nothing opens.
                    ArrayList<String> imageUrls = new ArrayList<String>();
                    for (int i = 0; i < images.size(); i++) {
                        String url = images.get(i).getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            imageUrls.add(url);
                        }
                    }
                    if (imageUrls.size() > 0) {
                        Intent intent = new Intent(ProductDetailsActivity.this, ProductFullScreenActivity.class);
                        intent.putExtra("position", position);
                        intent.putStringArrayListExtra("imageUrls", imageUrls);
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
                    }
                }

            });
            // The pager expects the adapter to add the view itself and return it. isViewFromObject
            // then matches the returned view by identity, and destroyItem removes it.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * WISHLIST CLICK LISTENER
     */
    private class WishlistClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The toast reflects the state before the request. The same request, code 10 tagged as
            // add, is sent in both cases, and handleWishlistResult reads the new state back from
            // the data manager.
            if (!inWishlist) {
                showMessage(getResources().getString(R.string.adding_to_wishlist));
            } else {
                showMessage(getResources().getString(R.string.remove_from_wishlist));
            }
            Bundle requestDataBundle = new Bundle();
            requestDataBundle.putString("TAG", getString(R.string.add));
            requestDataBundle.putSerializable(getString(R.string.wish_list), product);
            sendRequest(10, requestDataBundle);
        }
    }

    /**
     * ADD TO CART CLICK LISTENER
     */
    class AddToCartClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (product.isEnquiryOnly()) {
                    showEnquiryDialog();
                } else {
                    // findMatchingOptionIndex also stores the matched variant's id and index,
                    // which addToCart reads. A non-negative result is the index of the first blank
                    // option.
                    int returnValue = findMatchingOptionIndex();
                    if (returnValue == -1) {
                        addToCart(1);
                    } else {
                        String optionName = "Product";

                        // Falls back to the word Product when the index lies beyond the option
                        // list.
                        if (options.size() > returnValue) {
                            optionName = options.get(returnValue).getName();
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), "Please Select " + optionName, Toast.LENGTH_SHORT);
                        // Places the prompt just below the action bar, at its default height plus
                        // 20 pixels from the top.
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) + 20);
                        toast.show();
                    }
                }
            }catch (Exception ex) {
                new ExceptionReporter(ProductDetailsActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * SHARE CLICK LISTENER
     */
    class ShareClickListener implements OnClickListener {
        /**
         * Builds a plain-text message from the title with HTML removed and a link. The link is
         * built from string resources and the product id when deep links are enabled, and is the
         * product URL otherwise. It then opens the system chooser and records a share event.
         */
        @Override
        public void onClick(View v) {
            String name;
            if (!TextUtils.isEmpty(product.getTitle())) {
                name = Html.fromHtml(product.getTitle()).toString();
            } else {
                name = Html.fromHtml(" ").toString();
            }
            String message;
            if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled()) {
                message = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + name + ".\n\n" + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();

            } else {
                message = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + name + ".\n\n" + product.getUrl();

            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Sharing " + name + " via " + getString(R.string.app_name)));
            analytics.trackEvent(getString(R.string.category_product), getString(R.string.action_product_shared), product.getId(), 1);
        }
    }

    /**
     * Starts the shared flip animator on the button that matches the passed view's id. The
     * listener list is cleared after the start and replaced with one whose callbacks are all
     * empty, so nothing runs when the flip ends.
     */
    private void animateCartButton(View currentTextView, final Variant v) {

        if (currentTextView.getId() == R.id.btn_add_to_cart) {
            flipAnimator.setTarget(addToCartButton);
        } else {
            flipAnimator.setTarget(bottomAddToCartButton);
        }
        flipAnimator.start();
        flipAnimator.removeAllListeners();
        flipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Remembers the host of the description URL. Links on the same host load inside the WebView;
     * any other link goes to an ACTION_VIEW intent instead. TextUtils.equals treats two null hosts
     * as equal.
     */
    private class ProductWebViewClient extends WebViewClient {
        String urlHost;

        ProductWebViewClient(String url) {
            this.urlHost = Uri.parse(url).getHost();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Keep loading inside the WebView when the host matches
            if (TextUtils.equals(host, this.urlHost)) {
                return false;
            }
            // Otherwise hand the link to another app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

    }

    /**
     * Builds a new enquiry dialog on each tap and keeps it in enquiryDialog, so
     * handleEnquiryResult can close it after a successful send.
     */
    private void showEnquiryDialog() {
        enquiryDialog = new Dialog(ProductDetailsActivity.this);
        enquiryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        enquiryDialog.setContentView(R.layout.activity_enquiry);

        final EditText nameEt = (EditText) enquiryDialog.findViewById(R.id.enquiry_name_et);
        final EditText emailEt = (EditText) enquiryDialog.findViewById(R.id.enquiry_email_et);
        final EditText mobileEt = (EditText) enquiryDialog.findViewById(R.id.enquiry_mobile_et);
        final EditText messageEt = (EditText) enquiryDialog.findViewById(R.id.enquiry_message_et);

        final Spinner quantitySpinner = (Spinner) enquiryDialog.findViewById(R.id.editaddressactivity_country_spinner);
        ArrayList<String> quantityList = new ArrayList<>();
        // Quantities 1 to 999 as strings. The spinner starts on its first entry, so the default
        // quantity is 1.
        for (int i = 1; i < 1000; i++) {
            quantityList.add("" + i);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, quantityList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        quantitySpinner.setAdapter(dataAdapter);

        Button submitButton = (Button) enquiryDialog.findViewById(R.id.editaddressactivity_submit_button);

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = nameEt.getText().toString().trim();
                String email = emailEt.getText().toString().trim();
                String mobile = mobileEt.getText().toString().trim();
                String enquiryMsg = messageEt.getText().toString().trim();

                // Checks the fields in form order and reports only the first problem. The email
                // and mobile format checks use the Utility helper.
                if (TextUtils.isEmpty(name)) {
                    showMessage("Please enter your name");
                } else if (TextUtils.isEmpty(email)) {
                    showMessage("Please enter your email");
                } else if (!analytics.isValidEmail(email)) {
                    showMessage("Please enter valid email");
                } else if (TextUtils.isEmpty(mobile)) {
                    showMessage("Please enter your mobile number");
                } else if (!analytics.isValidMobile(mobile)) {
                    showMessage(getString(R.string.please_enter_valid_mobile));
                } else if (TextUtils.isEmpty(enquiryMsg)) {
                    showMessage("Please enter your message");
                } else {
                    Bundle requestDataBundle = new Bundle();
                    requestDataBundle.putString("name", name);
                    requestDataBundle.putString("email", email);
                    requestDataBundle.putString("mobile", mobile);
                    requestDataBundle.putString("message", enquiryMsg);
                    requestDataBundle.putString("product_id", product.getId());
                    // Sends the current variant id as option_id. The enquiry path does not call
                    // findMatchingOptionIndex, so the id is whatever the last option pass left.
                    requestDataBundle.putString("option_id", selectedVariantId);
                    requestDataBundle.putString("quantity", quantitySpinner.getSelectedItem().toString());
                    sendRequest(43, requestDataBundle);
                    // The progress dialog stays up until the code 43 reply reaches
                    // handleEnquiryResult.
                    sendingProgressDialog.show();
                }
            }
        });
        enquiryDialog.getWindow().getAttributes().windowAnimations = R.style.sortDialogAnimation;
        enquiryDialog.show();
    }

    /**
     * Shows a dialog with a number-only input; it is opened from the option image set up in
     * onCreate.
     */
    private void showDeliveryDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setMessage(getString(R.string.check_deliver_options));
        alert.setTitle(getString(R.string.delivery));

        alert.setView(input);

        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setNegativeButton(getString(R.string.cancel_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.show();
    }

    /**
     * Adds the selected variant with the given quantity, or opens the cart screen when that
     * variant is already in the cart. The overlay blocks the page until handleCartResult hides it.
     * Without a selected variant (a product without variants) nothing is added.
     */
    private void addToCart(final int quantity) {
        boolean shouldAdd = true;
        String message = "";
        // Without variants, the message stays empty and shouldAdd stays true, but the
        // selectedVariant check below then stops the add.
        if (product.getVariants() != null && product.getVariants().size() > 0) {
            Variant variant = productManager.getVariant(product, selectedVariantId);
            // A tap on a variant that is already in the cart becomes a visit to the cart, and
            // nothing is added.
            if (variant != null && variant.isInCart()) {
                try {
                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", getString(R.string.title_shopping_cart));
                    featureDetails.put("container_id", "2");
                    Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivity(intent);
                    shouldAdd = false;
                } catch (Exception ex) {
                    new ExceptionReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            } else {
                if (variant != null) {
                    ArrayList<ProductOption> options = product.getOptions();
                    ArrayList<ProductOption> variantOptions = variant.getOptions();
                    // Builds one line per variant value, named by the product option at the same
                    // index and with HTML removed, for example "\nSize : M\nColor : Red".
                    for (int i = 0; i < variantOptions.size(); i++) {
                        String productOptionValue = Html.fromHtml(variantOptions.get(i).getName()) + "";
                        message += "\n" + options.get(i).getName() + " : " + productOptionValue;
                    }
                } else {
                    // A variant id that resolves to nothing gets the default title as its summary,
                    // which leads to the direct add below if selectedVariant is set.
                    message = getString(R.string.default_title);
                }
            }
        }

        if (shouldAdd && selectedVariant != null) {
            // A summary that contains the default title is added at once. That happens with a lone
            // option of that name. Any other summary asks the user to confirm the chosen options.
            if (message.contains(getResources().getString(R.string.default_title))) {
                transparentOverlay.setVisibility(View.VISIBLE);
                transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                CartItem cartItem = new CartItem();
                cartItem.setProduct(product);
                cartItem.setQuantity(quantity);
                // variantPosition and the id come from the last findMatchingOptionIndex run, which
                // AddToCartClickListener performs just before this call.
                cartItem.setVariantPosition(variantPosition);
                cartItem.setVariantId(selectedVariant.getId());

                Bundle dataBundle = new Bundle();
                dataBundle.putString("TAG", getString(R.string.add));
                dataBundle.putSerializable(getString(R.string.cart_item), cartItem);
                sendRequest(9, dataBundle);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Cannot be dismissed by back or outside taps; only Confirm or Change closes it.
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.add_to_cart_alert_msg) + " "+message)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirm sends the same request as the direct path and blocks the
                                // page with the overlay until handleCartResult runs.
                                transparentOverlay.setVisibility(View.VISIBLE);
                                transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                                CartItem cartItem = new CartItem();
                                cartItem.setProduct(product);
                                cartItem.setQuantity(quantity);
                                cartItem.setVariantPosition(variantPosition);
                                cartItem.setVariantId(selectedVariant.getId());

                                Bundle dataBundle = new Bundle();
                                dataBundle.putString("TAG", getString(R.string.add));
                                dataBundle.putSerializable(getString(R.string.cart_item), cartItem);
                                sendRequest(9, dataBundle);

                                dialog.cancel();

                            }
                        })
                        .setNegativeButton("Change", new DialogInterface.OnClickListener() {
                            // Change only closes the dialog, so the user can pick other options
                            // and tap the cart button again.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
