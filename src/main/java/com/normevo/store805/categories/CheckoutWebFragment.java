/*
 * Shows a checkout page in a WebView and asks the host activity for three things over a Messenger:
 * a config, the page URL when the feature details carry none, and a list of return-URL fragments.
 * Every request goes out with code 16 through sendRequest. Replies arrive on
 * CheckoutMessageHandler and handleResponse dispatches them by their "ID". When the page navigates
 * to a URL that contains any return fragment, the activity is finished and a thank-you screen
 * opens with the amount and order id. The config can turn off back navigation by hiding the
 * toolbar icon and consuming the back key.
 */
package com.normevo.store805.categories;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.normevo.store805.R;
import com.normevo.store805.activities.HostActivity;
import com.normevo.store805.activities.ThankYouActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.ExceptionReporter;

public class CheckoutWebFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;
    private JSONObject featureDetails;
    private Messenger messenger;
    /**
     * Starts true; only a config reply carrying "checkout_backpress" can change it.
     */
    private boolean backPressEnabled=true;

    private float paymentAmount;
    private String orderId;

    /**
     * Substrings matched against each navigated URL; the whole list is replaced when the call-back
     * reply arrives.
     */
    private ArrayList<String> returnUrls;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        analytics.trackScreen(getString(R.string.checkout_webview_screen));
        rootView = inflater.inflate(R.layout.webview_1_layout, container, false); // uses this layout to inflate the view

        setHasOptionsMenu(true);

        // A Handler built with no Looper binds to the calling thread, here the one running
        // onCreateView, so replies are handled there.
        messenger = new Messenger (new CheckoutMessageHandler());

        // Must run before any request is sent or URL loaded, because it creates webView and
        // returnUrls, which the replies and the loading below use.
        setupWebView();

        Bundle bundle = getArguments();

        try {
            
            Bundle configRequest= new Bundle();
            configRequest.putString("ID", getString(R.string.config));
            sendRequest(16, configRequest);

            String featureDetailsString = bundle.getString("feature_details");
            // A missing amount becomes 0 and is passed on unchanged to the thank-you screen.
            paymentAmount = bundle.getFloat("payment_amount", 0/*default value*/);
           
            orderId = bundle.getString("orderId");
            
            // An absent or empty id becomes "0", so the thank-you intent always carries a
            // non-empty order id.
            if(TextUtils.isEmpty(orderId)) {
                orderId = "0";
            }

            // If this parse throws, the catch below skips every later request, including the
            // call-back request, so returnUrls stays empty.
            featureDetails = new JSONObject(featureDetailsString);

            if (featureDetails.has("elements_json")) {

                JSONObject elementsJson = featureDetails.getJSONObject("elements_json");

                if(elementsJson.has("webview_url")){

                    String url = elementsJson.getString("webview_url");

                    if(elementsJson.has(getString(R.string.param))) {
                        String paramStr = elementsJson.getString(getString(R.string.param));

                        String postData = "";

                        // Builds a form body from the JSON object in the order keys() yields them;
                        // for example {"a":1,"b":"x"} gives "a=1&b=x".
                        JSONObject params = new JSONObject(paramStr);
                        Iterator<String> keys = params.keys();

                        while(keys.hasNext()) {
                            String param = keys.next();
                            Object value = params.get(param);

                            // Only the first pair has no leading "&", which is told apart by
                            // postData still being empty.
                            if(!TextUtils.isEmpty(postData)) {
                                postData += "&" + param + "=" + value;
                            } else {
                                postData += param + "=" + value;
                            }
                        }

                        // With params present the page is fetched by POST with the body as UTF-8
                        // bytes; otherwise it is a plain GET.
                        webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
                    }
                    else {
                        webView.loadUrl(url);
                    }


                }
                else {
                    
                    // No URL in the details: the host is asked for one, and handleResponse loads
                    // it when the reply comes back.
                    Bundle urlRequest= new Bundle();
                    urlRequest.putString("ID", getString(R.string.get_url));
                    sendRequest(16, urlRequest);
                }
            }
            else {
                Bundle urlRequest= new Bundle();
                urlRequest.putString("ID", getString(R.string.get_url));
                sendRequest(16, urlRequest);
           }
            
            // Sent whichever way the URL was obtained; until its reply arrives no navigation
            // counts as a return.
            Bundle callBackRequest= new Bundle();
            callBackRequest.putString("ID", getString(R.string.call_back));
            sendRequest(16, callBackRequest);

        } catch (Exception e) {
            // Any failure above is reported and the inflated view is still returned, possibly with
            // nothing loaded.
            new ExceptionReporter(activity ,e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; on the first one the config reply may not have arrived yet, so
        // backPressEnabled can still be true and nothing changes until configureBackPress runs
        // again from handleResponse.
        configureBackPress();

    }

    public void sendRequest(int requestCode, Bundle bundle) {
        // With no attached activity the request is dropped with no reply; the activity must be a
        // HostActivity or the cast throws.
        if (activity != null) {
            ((HostActivity)activity).sendServiceRequest(requestCode, bundle, messenger);
        }
    }

    private void handleResponse(Message message) {
        try {

            Bundle data = message.getData();

            boolean requestStatus = data.getBoolean("REQUEST_STATUS");

            // Failed replies are ignored entirely.
            if ( requestStatus == true ) {

                String id = data.getString("ID");

                // The id is compared, ignoring case, with the same resource strings used when
                // sending; for call_back and config it is also the key of the payload.
                if(id.equalsIgnoreCase(getString(R.string.get_url))) {

                    // The URL to load travels under "TAG", not under the id.
                    String url = data.getString("TAG");

                    webView.loadUrl(url);
                }
                else if(id.equalsIgnoreCase(getString(R.string.call_back))) {
                    returnUrls = (ArrayList<String>) data.getSerializable(id);
                }
                else if(id.equalsIgnoreCase(getString(R.string.config))) {
                    String configStr = (String) data.getSerializable(id);

                    JSONObject config = new JSONObject(configStr);

                    // If the key is absent the current setting is kept.
                    if(config.has("checkout_backpress")) {
                        backPressEnabled = config.getBoolean("checkout_backpress");
                        configureBackPress();
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(activity ,e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    private void configureBackPress() {
        try {
            if(!backPressEnabled) {

                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

                toolbar.setNavigationIcon(null);

                // The root view has to be focusable and hold focus for its key listener to receive
                // the back key.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Returning true consumes only the down press of back; every other key or
                        // action returns false and keeps its normal handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // swallow the back key
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            new ExceptionReporter(activity ,e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @SuppressLint("HandlerLeak")
    private class CheckoutMessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Only code 16, the one sendRequest is always called with here, is handled; any other
            // message is ignored.
            switch(message.what) {
                case 16:
                    handleResponse(message);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears every item already in the menu, so this screen shows none.
        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
    }

    @SuppressLint("NewApi")
    private void setupWebView() {
        // Empty until the call-back reply arrives, so isReturnUrl is false for any URL loaded
        // before then.
        returnUrls = new ArrayList<String>();

        webView = (WebView)rootView.findViewById(R.id.webview_1_webview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.webview_1_progressBar);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        
        // setDisplayZoomControls exists only from API 11, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)	{
            webView.getSettings().setDisplayZoomControls(true);
        }
        
        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // On a match the activity is finished and the thank-you screen started; control
                // then reaches the final return false, so the WebView still handles this URL
                // itself.
                if(isReturnUrl(url)) {
                    Intent intent = new Intent(activity, ThankYouActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("payment_amount", paymentAmount);
                    intent.putExtra("orderId", orderId);
                    activity.finish();
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                } else if(url.startsWith("tel:")){

                    // Dial and mail links are handed to other apps and return true, so the WebView
                    // does not try to load them.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    return true;
                } else if (url.startsWith("mailto:")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                    return true;

                } else {
                    return false;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page, hiding the progress bar and revealing the WebView.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            	
            	// Build the alert dialog to inform the user about the issue
           	 	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
           	 	// The dialog has only a cancelling button. Both exits set up here cancel the load
           	 	// and finish the activity, and proceed is never called.
           	 	builder.setMessage(getString(R.string.ssl_error))
           	 		.setNegativeButton(getResources().getString(R.string.back_to_safety), new DialogInterface.OnClickListener() {
           	 			public void onClick (DialogInterface dialog, int id) {
           	 				handler.cancel();
           	 				activity.finish();
           	 			}
           	 		})
           	 		.setOnKeyListener(new DialogInterface.OnKeyListener() {
           	 			@Override
           	 			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
           	 				boolean handled = false;
           	 				// Reacts to the release of the back key; other keys return false.
           	 				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
           	           	 			handler.cancel();
           	           	 			dialog.dismiss();
           	           	 			activity.finish();
           	           	 			handled = true;
           	         	 	}
           	         	 	return handled;
           	 			}
           	 		});
           	 	
           	 	builder.create().show();
            }
        });
    }
    
    /**
     * Substring test, not equality: with returnUrls ["/thank_you"], a URL ending in
     * "/thank_you?id=3" matches. An empty list always gives false.
     */
    private boolean isReturnUrl(String url) {

        boolean isReturnUrl = false;

        for (int i = 0; i < returnUrls.size(); i++) {
            if(url.contains(returnUrls.get(i))) {
                isReturnUrl = true;
                break;
            }
        }

        return isReturnUrl;
    }
}
