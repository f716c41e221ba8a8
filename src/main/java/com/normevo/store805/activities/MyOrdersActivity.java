/*
 * Shows the signed-in customer's orders as one text row each, built from the JSON array that the
 * service returns for request 14. onResume resets the screen. Signed in, it shows a loading text
 * and sends the request; signed out, it shows a prompt that opens LoginActivity. The messenger's
 * handler runs on the main looper and passes every reply to showOrders. messageText is shared
 * between these steps: it shows the loading, error, empty and sign-in texts in turn, and its
 * listener is cleared on each resume so that only the signed-out text can be tapped.
 */
package com.normevo.store805.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store805.R;
import com.normevo.store805.utils.PriceFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * The signed-in customer's orders (request 14), newest first: number, status, date, items and
 * total. Signed out, a prompt opens LoginActivity; the orders are asked for on every resume, so
 * the list follows a sign-in made from here.
 */
public class MyOrdersActivity extends HostActivity {

    private PriceFormatter priceFormatter;
    private TextView messageText;
    private LinearLayout ordersLayout;
    /**
     * Every reply goes to showOrders whatever its what, since this screen sends only request 14.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showOrders(msg.getData());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceFormatter = PriceFormatter.getInstance(this);
        setContentView(R.layout.activity_my_orders);
        setTitle(R.string.title_my_orders);
        messageText = (TextView) findViewById(R.id.my_orders_message);
        ordersLayout = (LinearLayout) findViewById(R.id.my_orders_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on resume, so rows from an earlier visit do not stay on screen while the new
        // request runs, or under the sign-in prompt after a sign-out.
        ordersLayout.removeAllViews();
        messageText.setVisibility(View.VISIBLE);
        messageText.setOnClickListener(null);
        // The sign-in state is read locally, so no request goes out while the customer is signed
        // out.
        if (DataManager.getInstance(this).isLoggedIn()) {
            messageText.setText(R.string.loading_text);
            sendServiceRequest(14, null, messenger);
        } else {
            messageText.setText(R.string.login_to_see_orders);
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MyOrdersActivity.this, LoginActivity.class).putExtra("is_guest_login", false));
                }
            });
        }
    }

    private void showOrders(Bundle reply) {
        try {
            // The service fails request 14 when the customer is signed out. In that case the
            // cleared list stays empty and the loading text turns into the error text.
            if (!reply.getBoolean("REQUEST_STATUS")) {
                messageText.setText(R.string.load_error);
                return;
            }
            JSONArray orders = new JSONArray(reply.getString("TAG"));
            // The message is visible only for an empty array. Its text is set to the no-orders
            // text either way and is simply hidden when there are orders.
            messageText.setVisibility(orders.length() == 0 ? View.VISIBLE : View.GONE);
            messageText.setText(R.string.no_orders);
            // The rows are rebuilt from scratch on every reply.
            ordersLayout.removeAllViews();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Each row's text is the date line, then one line per item, then the total line.
                // For example, an order with two items gives four lines.
                StringBuilder text = new StringBuilder(getString(R.string.order_date, order.optString("date")));
                JSONArray items = order.optJSONArray("items");
                // A missing items array gives a row with only its date and total.
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String title = item.optString("title");
                    // optString returns "" for a missing variant_title, so the brackets are added
                    // only for a named variant. For example, "Shirt" with variant "Blue" gives
                    // "Shirt (Blue)".
                    if (!item.optString("variant_title").isEmpty()) {
                        title += " (" + item.optString("variant_title") + ")";
                    }
                    text.append('\n').append(getString(R.string.order_item, item.optInt("quantity"), title,
                            priceFormatter.format(item.optString("price"))));
                }
                text.append('\n').append(getString(R.string.order_total, priceFormatter.format(order.optString("total"))));
                View row = LayoutInflater.from(this).inflate(R.layout.info_row, ordersLayout, false);
                ((TextView) row.findViewById(R.id.info_row_title)).setText(getString(R.string.order_title, order.optString("id"), order.optString("status")));
                ((TextView) row.findViewById(R.id.info_row_text)).setText(text);
                ordersLayout.addView(row);
            }
        } catch (Exception e) {
            // A malformed reply is reported and leaves any rows already added on screen.
            new ExceptionReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }
}
