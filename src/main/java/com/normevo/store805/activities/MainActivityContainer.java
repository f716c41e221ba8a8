package com.normevo.store805.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.normevo.store805.R;
import com.normevo.store805.categories.CheckoutWebFragment;
import com.normevo.store805.categories.ProfilePageFragment;
import com.normevo.store805.categories.ShoppingCartFragment;
import com.normevo.store805.interfaces.ActivityCallbacks;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * Shows one feature, chosen by the "feature_details" JSON extra's container_id: "1" checkout and
 * "4" web page, "2" the cart, "3" a body of HTML or text, "5" the favourites.
 */
public class MainActivityContainer extends HostActivity implements ActivityCallbacks {

    private static final int LOGIN_REQUEST = 303;
    private JSONObject featureDetails;
    private ShoppingCartFragment cartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            featureDetails = new JSONObject(getIntent().getStringExtra("feature_details"));
            setTitle(featureDetails.optString("feature_name"));
            if ("3".equals(featureDetails.optString("container_id"))) {
                JSONObject item = featureDetails.getJSONObject("elements_json");
                String body = item.optString("body_html");
                WebView webView = (WebView) findViewById(R.id.container_webview);
                webView.setVisibility(View.VISIBLE);
                // no fragment here: the page takes the whole screen
                findViewById(R.id.container_frame).setVisibility(View.GONE);
                webView.loadDataWithBaseURL(null, body.isEmpty() ? item.optString("body") : body, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The feature's fragment shows once the service is bound: its start fills AppConfig.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        if (featureDetails == null || getSupportFragmentManager().findFragmentById(R.id.container_frame) != null) {
            return;
        }
        Fragment fragment;
        switch (featureDetails.optString("container_id")) {
            case "1":
            case "4":
                fragment = new CheckoutWebFragment();
                break;
            case "2":
                fragment = new ShoppingCartFragment();
                break;
            case "5":
                fragment = new ProfilePageFragment();
                break;
            default:
                return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("feature_details", featureDetails.toString());
        arguments.putFloat("payment_amount", getIntent().getFloatExtra("payment_amount", 0));
        arguments.putString("orderId", getIntent().getStringExtra("orderId"));
        arguments.putInt("page_position", 0);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_frame, fragment).commitNow();
    }

    public void setCartFragment(ShoppingCartFragment cartFragment) {
        this.cartFragment = cartFragment;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the checkout page clears the menu itself, so the items may be gone already
        menu.removeItem(R.id.action_product_grid_list_view);
        menu.removeItem(R.id.action_cart);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cart asks for sign-in through the activity (request 303): hand the result on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST && cartFragment != null) {
            cartFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoginStateChanged() {
    }

    @Override
    public void updateCartCount() {
    }

    @Override
    public void onAction(String feature, String action) {
    }
}
