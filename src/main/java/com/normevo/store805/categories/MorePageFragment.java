/*
 * Builds the "More" screen. It has an info section and a more section, each filled with rows from
 * a JSON list, plus show-your-love, contact, FAQ, orders, rate, share and a login/logout row. No
 * data comes back from calls directly: each request goes through the host's sendServiceRequest
 * with this fragment's Messenger, and MessageHandler sends each reply by its what code to one
 * handler that updates the views and the shared fields loggedIn and shareText. onCreateView must
 * run first, since it wires the views, the messenger and the listeners before sending the first
 * requests. onResume then asks again for the login state and the stored config each time the
 * screen returns. Preview mode, detected from the launcher activity's class name, turns the login
 * row into a logout that wipes the stored preferences and restarts at the welcome screen.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store805.MainMenuTypeThree;
import com.normevo.store805.R;
import com.normevo.store805.activities.ContactUsActivity;
import com.normevo.store805.activities.FAQActivity;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.LoginActivity;
import com.normevo.store805.activities.MainActivityContainer;
import com.normevo.store805.activities.MyOrdersActivity;
import com.normevo.store805.activities.WelcomeActivity;
import com.normevo.store805.interfaces.ActivityCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * Needs a host that is both an ActivityCallbacks and a HostActivity, because onCreateView and
 * sendRequest cast to each type; a host of any other type makes the cast throw a
 * ClassCastException.
 */
public class MorePageFragment extends plobalapps.android.baselib.BaseFragment {
    /**
     * Kept from onCreateView so that addMenuItems can inflate one row per JSON item whenever a
     * menu reply arrives, long after the view was built.
     */
    private LayoutInflater inflater;
    /**
     * Held so that handleConfigMessage can look up the login row again when the config reply comes
     * in.
     */
    private View rootView;
    private TextView infoText;
    private LinearLayout moreLayout;
    private ProgressBar moreProgressBar;
    private ProgressBar infoProgressBar;
    private LinearLayout infoLayout;
    private ActivityCallbacks activityCallbacks;
    /**
     * Wraps MessageHandler and travels with every request, so that replies come back to this
     * fragment on the thread that created the handler.
     */
    private Messenger messenger;
    private TextView logoutText;
    private TextView moreText;
    private TextView showLoveText;
    private LinearLayout showLoveLayout;
    private SharedPreferences prefs;
    /**
     * Read from the arguments in onCreateView, and -1 only until then.
     */
    int pagePosition = -1;
    /**
     * True when the launcher activity's class name contains PreviewMainActivity. In that mode the
     * login row click always opens the preview logout dialog, and config replies never change the
     * row's label or visibility.
     */
    private boolean previewMode = false;
    private ImageView loginArrow;
    /**
     * Changed only by replies that carry the key named by R.string.is_user_loged_in; a reply
     * without that key leaves the last value in place. It decides whether the login row opens the
     * logout dialog or the login screen.
     */
    private boolean loggedIn = false;
    /**
     * A scratch value that addMenuItems resets for each item; nothing else in the fragment reads
     * it.
     */
    private String currentTitle = "";
    /**
     * Set only by the config reply; it stays empty until that reply has been handled.
     */
    private String shareText = "";
    /**
     * Shown or hidden together with profileText according to the contact-us flag in the
     * page-settings reply.
     */
    private RelativeLayout contactUsLayout;
    /**
     * Holds the contact-us section title, which the page-settings reply can replace.
     */
    private TextView profileText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The creator of this fragment must supply arguments; without them this line throws before
        // any view is built.
        pagePosition = getArguments().getInt("page_position");
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.more_page, null);
        activityCallbacks = (ActivityCallbacks) activity;
        // Created before any sendRequest call below, because each request carries this messenger
        // as its reply address.
        messenger = new Messenger(new MessageHandler());
        infoProgressBar = (ProgressBar) rootView.findViewById(R.id.more_info_progressBar);
        infoText = (TextView) rootView.findViewById(R.id.txtview_info);
        moreLayout = (LinearLayout) rootView.findViewById(R.id.more_LinearLayout);
        moreProgressBar = (ProgressBar) rootView.findViewById(R.id.more_progressBar);
        moreText = (TextView) rootView.findViewById(R.id.txtview_more);
        showLoveLayout = (LinearLayout) rootView.findViewById(R.id.layout_show_yor_love);
        showLoveText = (TextView) rootView.findViewById(R.id.txtview_show_love);
        logoutText = (TextView) rootView.findViewById(R.id.txtview_logout);

        // The same package-named preferences file that the rate, share and preview logout code
        // open again locally.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.more_info_LinearLayout);
        loginArrow = (ImageView) rootView.findViewById(R.id.imageView_loginarrow);
        // On a first creation loggedIn is still false, so the arrow shows. A view recreated for
        // the same instance keeps the last known state until the replies requested in onResume
        // arrive.
        if (loggedIn) {
            loginArrow.setVisibility(View.GONE);
        } else {
            loginArrow.setVisibility(View.VISIBLE);
        }

        RelativeLayout faq = (RelativeLayout) rootView.findViewById(R.id.layout_faq);
        faq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentFaq = new Intent(v.getContext().getApplicationContext(), FAQActivity.class);
                startActivity(intentFaq);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });
        contactUsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_contact_us);
        profileText = (TextView) rootView.findViewById(R.id.txtview_profile);
        contactUsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentContactUs = new Intent(v.getContext().getApplicationContext(), ContactUsActivity.class);
                startActivity(intentContactUs);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });

        RelativeLayout myOrders = (RelativeLayout) rootView.findViewById(R.id.layout_manage_orders);
        myOrders.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentMyOrders = new Intent(v.getContext().getApplicationContext(), MyOrdersActivity.class);
                startActivity(intentMyOrders);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });
        // Looked up here for the click listener; handleConfigMessage finds the same view again to
        // show or hide it.
        RelativeLayout loginLayout = (RelativeLayout) rootView.findViewById(R.id.layout_logout);

        // The launcher activity's class name decides preview mode once per view creation. A match
        // also relabels the login row with the preview logout text.
        String activityName = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName()).getComponent().getClassName();
        if (activityName.contains("PreviewMainActivity")) {
            previewMode = true;
            logoutText.setText(getString(R.string.preview_logout));
        }

        // Three cases, checked in order: preview mode shows the preview logout dialog, a logged-in
        // user gets the plain logout dialog, and anyone else goes to LoginActivity as a non-guest
        // login.
        loginLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (previewMode) {

                    showPreviewLogoutDialog();

                } else {
                    if (loggedIn) {
                        showLogoutDialog();
                    } else {

                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("is_guest_login", false);
                        // The login result is not returned to this fragment; the login-state
                        // request in onResume picks up the new state when the screen is shown
                        // again.
                        activity.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                    }
                }
            }
        });

        RelativeLayout rateUsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_rate_us);
        rateUsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The store link is the play_store_base_url string with the package name appended.
                // The share row uses the same link when deep links are off.
                Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_base_url) + getActivity().getPackageName()));
                startActivity(rateApp);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                // isAppRate makes the analytics event fire only on the first rate click. The flag
                // is written after trackEvent, so if tracking throws (for example when
                // AppConfig.current is null), the exception is reported, the flag stays false and
                // the next click tries again.
                boolean alreadyRated = prefs.getBoolean("isAppRate", false);
                if (!alreadyRated) {
                    try {

                        analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_rate), AppConfig.current.getTrackingLabel(), 1L, "rate_app_init_click");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isAppRate", true);
                        // commit() writes synchronously, so the flag is stored before the click
                        // handler returns.
                        editor.commit();

                    } catch (Exception e) {
                        // Inside the listener, this.getClass() names the anonymous listener class,
                        // not the fragment.
                        new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                }
            }
        });
        RelativeLayout shareApp = (RelativeLayout) rootView.findViewById(R.id.layout_share_app);
        shareApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // A null AppConfig.current falls back to the store link: share text, two newlines,
                // store base URL, package name.
                if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled()) {
                    // With deep links on, a shareText of "Shop with us" gives "Shop with us", two
                    // newlines, then the deep_link_host string.
                    share.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.deep_link_host));
                } else {
                    share.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.play_store_base_url) + getActivity().getPackageName());
                }

                // The chooser opens before the tracking below, so a tracking failure never stops
                // the share itself.
                startActivity(Intent.createChooser(share, "Share with"));
                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                // The same once-only pattern as rating: the isAppShare flag is set only after
                // trackEvent returns normally.
                boolean alreadyShared = prefs.getBoolean("isAppShare", false);
                if (!alreadyShared) {
                    try {

                        analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_shared), AppConfig.current.getTrackingLabel(), 1L, "app_shared_init_click");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isAppShare", true);
                        editor.commit();

                    } catch (Exception e) {
                        new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                }
            }
        });

        // 11: info pages, 38: more menu items, 34: page settings
        sendRequest(11, null);
        sendRequest(38, null);
        // Page settings are looked up with the more_page string as TAG, and the reply is handled
        // by applyMoreSettings.
        Bundle config = new Bundle();
        config.putString("TAG", getString(R.string.more_page));
        sendRequest(34, config);

        return rootView;
    }

    /**
     * Preview logout: OK clears every entry in the package-named preferences file, sends requests
     * 24 and 23, then closes the host and opens WelcomeActivity. Cancel only dismisses the dialog.
     */
    private void showPreviewLogoutDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage("Are you sure you wish to logout?");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // clear() wipes the whole file, not just login data, including isAppRate and
                // isAppShare, so the rate and share events are tracked again on their next click.
                editor.clear();
                editor.commit();
                // Request 23 is the same one the normal logout sends; case 23 routes its reply to
                // handleLoginStateMessage.
                sendRequest(24, null);
                sendRequest(23, null);
                Intent welcome = new Intent(activity, WelcomeActivity.class);
                // finish() only schedules the host's shutdown, so the host is still attached for
                // the startActivity and transition calls that follow.
                activity.finish();
                activity.startActivity(welcome);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                dialog.dismiss();
            }

        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Menus reload only while MainMenuTypeThree.needsRefresh is set and the current page
        // config matches config_shop_more. The info and more handlers clear the flag on their
        // first reply, so the reload happens once each time the flag is raised.
        if (MainMenuTypeThree.needsRefresh && MainMenuTypeThree.currentPageConfig.equalsIgnoreCase(getActivity().getResources().getString(R.string.config_shop_more))) {
            sendRequest(11, null);
            sendRequest(38, null);
        }

        // 8: read a stored value named by TAG
        Bundle getLogedInState = new Bundle();
        getLogedInState.putString("TAG", getResources().getString(R.string.is_user_loged_in));
        sendRequest(8, getLogedInState);
        // Both case 8 replies land in handleConfigMessage. Each successful non-preview reply
        // redraws the login label, and only the reply whose TAG equals the config string also sets
        // shareText and the login row's visibility.
        Bundle getConfigState = new Bundle();
        getConfigState.putString("TAG", getResources().getString(R.string.config));
        sendRequest(8, getConfigState);
    }

    /**
     * The annotation silences the HandlerLeak lint check for this inner class, which holds the
     * fragment so that replies can reach its views.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The cases match the request codes this fragment sends: 23 from either logout dialog,
            // 8 from onResume, and 11, 38 and 34 from onCreateView. Any other code is ignored.
            switch (msg.what) {

                case 11:
                    handleInfoMessage(msg);
                    break;
                case 38:
                    handleMoreMessage(msg);
                    break;

                case 23:
                    handleLoginStateMessage(msg);
                    break;

                case 34:
                    applyMoreSettings(msg);
                    break;

                case 8:
                    handleConfigMessage(msg);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sends a request to the host activity; the reply is delivered to this
     * fragment's messenger.
     */
    public void sendRequest(int requestType, Bundle data) {
        // When getActivity() is null the request is dropped and no reply will ever reach the handler. The
        // cast needs the host to be a HostActivity.
        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendServiceRequest(requestType, data, messenger);
        }
    }

    /**
     * Normal logout only sends request 23 and leaves preferences untouched. The login row's label
     * changes when the reply reaches handleLoginStateMessage.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage("Are you sure you wish to logout?");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequest(23, null);
                dialog.dismiss();
            }

        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertDialog.create().show();
    }

    /**
     * Applies the page-settings reply. Bundle.getBoolean returns false for a missing key, so a
     * reply without the show-your-love or contact-us flag hides that section. Titles are replaced
     * only when their keys are present; otherwise the layout's text stays.
     */
    private void applyMoreSettings(Message msg) {
        try {

            // A reply that arrives after the fragment is detached is ignored.
            if (isAdded()) {
                Bundle response = msg.getData();
                // A failed request changes nothing, so the layout keeps whatever it showed before.
                if (response.getBoolean("REQUEST_STATUS")) {
                    boolean isContactUs = response.getBoolean(getString(R.string.is_contact_us));
                    if (response.getBoolean(getString(R.string.is_show_your_love))) {
                        showLoveLayout.setVisibility(View.VISIBLE);
                        showLoveText.setVisibility(View.VISIBLE);
                    } else {
                        showLoveLayout.setVisibility(View.GONE);
                        showLoveText.setVisibility(View.GONE);
                    }
                    if (response.containsKey(getString(R.string.tag_more_title))) {
                        moreText.setText(response.getString(getString(R.string.tag_more_title)));
                    }

                    if (response.containsKey(getString(R.string.tag_info_title))) {
                        infoText.setText(response.getString(getString(R.string.tag_info_title)));
                    }
                    if (response.containsKey(getString(R.string.tag_show_love_title))) {
                        showLoveText.setText(response.getString(getString(R.string.tag_show_love_title)));
                    }
                    if (response.containsKey(getString(R.string.tag_showContactUs_title))) {
                        profileText.setText(response.getString(getString(R.string.tag_showContactUs_title)));
                    }
                    if (isContactUs) {
                        contactUsLayout.setVisibility(View.VISIBLE);
                        profileText.setVisibility(View.VISIBLE);
                    } else {
                        contactUsLayout.setVisibility(View.GONE);
                        profileText.setVisibility(View.GONE);
                    }
                }
            }

        } catch (Exception ex) {
            new ExceptionReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /**
     * Clears MainMenuTypeThree.needsRefresh on every info reply, successful or not and even when
     * detached, then rebuilds the info section from the JSON array carried in the TAG string.
     */
    private void handleInfoMessage(Message msg) {
        try {
            if (MainMenuTypeThree.needsRefresh) {
                MainMenuTypeThree.needsRefresh = false;
            }
            if (isAdded()) {
                Bundle response = msg.getData();
                if (response.getBoolean("REQUEST_STATUS")) {
                    // Here TAG holds the JSON text itself. A parse failure is caught below and
                    // reported before addMenuItems runs, so the section stays as it was.
                    JSONArray infoMenuItems = new JSONArray(response.getString("TAG"));
                    addMenuItems(infoMenuItems, getResources().getString(R.string.caller_info));

                } else {
                    // On failure, rows from an earlier reply stay visible if the section has any;
                    // an empty section is hidden along with its title and progress bar.
                    if (infoLayout != null && infoLayout.getChildCount() > 0) {
                        infoLayout.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.VISIBLE);
                    } else {
                        infoText.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.GONE);
                        infoProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            new ExceptionReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /**
     * Same flow as handleInfoMessage, but for the more section. When a failed reply finds old
     * rows, this version also hides the progress bar.
     */
    private void handleMoreMessage(Message msg) {
        try {
            if (MainMenuTypeThree.needsRefresh) {
                MainMenuTypeThree.needsRefresh = false;
            }
            if (isAdded()) {
                Bundle response = msg.getData();
                if (response.getBoolean("REQUEST_STATUS")) {
                    JSONArray moreMenuItems = new JSONArray(response.getString("TAG"));
                    addMenuItems(moreMenuItems, getResources().getString(R.string.caller_more));

                } else {
                    if (moreLayout != null && moreLayout.getChildCount() > 0) {
                        moreLayout.setVisibility(View.VISIBLE);
                        moreText.setVisibility(View.VISIBLE);
                        moreProgressBar.setVisibility(View.GONE);
                    } else {
                        moreText.setVisibility(View.GONE);
                        moreLayout.setVisibility(View.GONE);
                        moreProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            new ExceptionReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /**
     * Handles both case 8 replies requested in onResume, telling them apart only by the keys and
     * TAG they carry.
     */
    private void handleConfigMessage(Message msg) {
        try {

            if (isAdded()) {
                Bundle response = msg.getData();
                if (response.getBoolean("REQUEST_STATUS")) {

                    if (!previewMode) {

                        // The key is optional. Without it loggedIn keeps its last value, yet the
                        // label and arrow are still redrawn from that value.
                        if (response.containsKey(getString(R.string.is_user_loged_in))) {
                            loggedIn = response.getBoolean(getString(R.string.is_user_loged_in));
                        }

                        if (loggedIn) {
                            logoutText.setText(getString(R.string.logout));
                            loginArrow.setVisibility(View.GONE);
                        } else {
                            logoutText.setText(getString(R.string.login));
                            loginArrow.setVisibility(View.VISIBLE);
                        }

                    }

                    // Only the reply whose TAG equals the config string carries the config JSON,
                    // which is stored under an entry named by that same string.
                    if (response.containsKey("TAG") && response.getString("TAG").equalsIgnoreCase(getResources().getString(R.string.config))) {

                        String data = response.getString(getString(R.string.config));
                        JSONObject config = new JSONObject(data);
                        // share_app is read before the login flag. So if is_login_btn_req is
                        // missing, the JSONException still leaves shareText updated; if share_app
                        // itself is missing, neither value is applied.
                        shareText = config.getString(getString(R.string.share_app));
                        if (!previewMode) {

                            // In preview mode this block is skipped, so the login row keeps
                            // whatever visibility it already has.
                            boolean isLoginShow = config.getBoolean(getString(R.string.is_login_btn_req));

                            if (isLoginShow) {
                                RelativeLayout loginLayout = (RelativeLayout) rootView.findViewById(R.id.layout_logout);
                                loginLayout.setVisibility(View.VISIBLE);
                            } else {
                                RelativeLayout loginLayout = (RelativeLayout) rootView.findViewById(R.id.layout_logout);
                                loginLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            }

        } catch (Exception ex) {
            new ExceptionReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /**
     * Unlike the other handlers this one runs without checking isAdded(). The host is told about the
     * change before the new state is read from the reply.
     */
    private void handleLoginStateMessage(Message msg) {
        try {

            Bundle response = msg.getData();
            if (response.getBoolean("REQUEST_STATUS")) {
                // The host is told about the change on every successful reply, even one that
                // carries no login key.
                activityCallbacks.onLoginStateChanged();
                if (response.containsKey(getString(R.string.is_user_loged_in))) {
                    loggedIn = response.getBoolean(getString(R.string.is_user_loged_in));
                }
                if (loggedIn) {
                    logoutText.setText(getString(R.string.logout));
                    loginArrow.setVisibility(View.GONE);
                } else {
                    logoutText.setText(getString(R.string.login));
                    loginArrow.setVisibility(View.VISIBLE);
                }

            }

        } catch (Exception ex) {
            new ExceptionReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /**
     * Rebuilds one section from a JSON array. The caller value picks the section by comparison
     * with caller_info or caller_more. That section's rows are removed first, then one row is
     * inflated per item with usable content. The section shows only if at least one row was added.
     */
    private void addMenuItems(JSONArray items, String caller) {


        if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_info))) {
            infoLayout.removeAllViews();

        }
        if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_more))) {
            moreLayout.removeAllViews();
        }
        // Each item has its own try, so a malformed entry is reported and skipped while the rest
        // still load.
        for (int i = 0; i < items.length(); i++) {

            try {
                final JSONObject item = items.getJSONObject(i);
                boolean hasValidContent = false;
                String type = "";
                String targetUrl = "";

                // Content priority is url, then body_html, then body, and the first non-empty one
                // wins. For example, {"url":"","body":"<p>Hi</p>"} skips the empty url and stores
                // the body with an empty type, so the row opens the container screen instead of a
                // Custom Tab.
                if (item.has("url") && !TextUtils.isEmpty(item.getString("url"))) {
                    type = getString(R.string.customtabview);
                    targetUrl = item.getString("url");
                    hasValidContent = true;
                } else if (item.has("body_html") && !TextUtils.isEmpty(item.getString("body_html"))) {
                    type = "";
                    targetUrl = item.getString("body_html");
                    hasValidContent = true;
                } else if (item.has("body") && !TextUtils.isEmpty(item.getString("body"))) {
                    type = "";
                    targetUrl = item.getString("body");
                    hasValidContent = true;
                }

                // Items with none of the three fields produce no row.
                if (hasValidContent) {

                    View menuLayout = inflater.inflate(R.layout.more_list_item, null);
                    TextView menuItemText = (TextView) menuLayout.findViewById(R.id.more_list_item_TextView);

                    // The divider is hidden by array index, on the row built from the last element
                    // of the array.
                    if (items != null && i == (items.length() - 1)) {
                        TextView dividerView = (TextView) menuLayout.findViewById(R.id.more_list_item_divider_TextView);
                        dividerView.setVisibility(View.GONE);
                    }


                    currentTitle = "";

                    if (item.has("title")) {
                        currentTitle = item.getString("title");
                        // A literal "null" title, which org.json returns for a JSON null, is shown
                        // as empty text; any other title is rendered as HTML. Without a title key,
                        // the row keeps the layout's default text.
                        if (!TextUtils.isEmpty(currentTitle) && !currentTitle.equals("null")) {
                            menuItemText.setText(Html.fromHtml(currentTitle));
                        } else {
                            menuItemText.setText("");
                        }
                    }

                    // The tag is the only thing the click listener reads to choose a route. For
                    // tagged rows, the url is read again from the captured item at click time.
                    menuLayout.setTag(type);
                    menuLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                String itemType = (String) v.getTag();
                                // Tagged rows open the url in a Custom Tab tinted with the theme
                                // color, with the back-arrow drawable as the close icon and the
                                // default share menu item added.
                                if (!TextUtils.isEmpty(itemType) && itemType.equalsIgnoreCase(getString(R.string.customtabview))) {

                                    Uri uri = Uri.parse(item.getString("url"));
                                    android.support.customtabs.CustomTabsIntent.Builder intentBuilder = new android.support.customtabs.CustomTabsIntent.Builder();
                                    intentBuilder.setToolbarColor(analytics.getThemeColor());
                                    intentBuilder.setShowTitle(true);
                                    Bitmap backButton = BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow);
                                    intentBuilder.setCloseButtonIcon(backButton);
                                    intentBuilder.addDefaultShareMenuItem();
                                    android.support.customtabs.CustomTabsIntent customTabsIntent = intentBuilder.build();
                                    customTabsIntent.launchUrl(getActivity(), uri);
                                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                } else {
                                    // Other rows open MainActivityContainer with a JSON string.
                                    // For example, a title of "About" gives feature_name "About",
                                    // container_id "3", and elements_json holding the whole item
                                    // with its body.
                                    JSONObject featureDetail = new JSONObject();
                                    if (item.has("title")) {
                                        featureDetail.put("feature_name", item.getString("title"));
                                    } else {
                                        featureDetail.put("feature_name", "");
                                    }

                                    featureDetail.put("container_id", "3");
                                    featureDetail.put("elements_json", item);
                                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);

                                    intent.putExtra("feature_details", featureDetail.toString());
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                                }
                            } catch (Exception e) {

                                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }

                        }
                    });

                    if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_info))) {
                        infoLayout.addView(menuLayout);

                    }
                    if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_more))) {
                        moreLayout.addView(menuLayout);

                    }
                }

            } catch (Exception e) {

                new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }

        }
        // The progress bar is hidden in both branches; the section title and list show only when
        // rows exist.
        if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_info))) {
            if (infoLayout != null && infoLayout.getChildCount() > 0) {
                infoLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.VISIBLE);
                infoProgressBar.setVisibility(View.GONE);
            } else {
                infoLayout.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
                infoProgressBar.setVisibility(View.GONE);

            }

        }

        if (caller.equalsIgnoreCase(getResources().getString(R.string.caller_more))) {
            if (moreLayout != null && moreLayout.getChildCount() > 0) {
                moreLayout.setVisibility(View.VISIBLE);
                moreText.setVisibility(View.VISIBLE);
                moreProgressBar.setVisibility(View.GONE);
            } else {
                moreText.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                moreProgressBar.setVisibility(View.GONE);

            }

        }


    }

    /**
     * Adds nothing to the base behavior; the view fields keep their references until the next
     * onCreateView replaces them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
