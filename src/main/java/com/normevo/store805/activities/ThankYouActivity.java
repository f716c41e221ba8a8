/*
 * Thanks the customer for an order and shows its id and amount. Opened after the app's own
 * checkout, the extras already hold both and are shown at once. Opened with a url extra, request
 * 26 places the order first, and the handler shows either the reply or, if the request failed, the
 * extras.
 */
package com.normevo.store805.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.widget.TextView;

import com.normevo.store805.R;
import com.normevo.store805.utils.PriceFormatter;

/**
 * The placed order's id and amount (extras "orderId", "payment_amount"). After a web checkout
 * (extra "url", the page that ended it) it first tells the store the order is done (26), which
 * records it and empties the cart, and shows the order id from the reply.
 */
public class ThankYouActivity extends HostActivity {

    private final Messenger messenger = new Messenger(new ThankYouHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        setTitle(R.string.title_thank_you);
        if (getIntent().hasExtra("url")) {
            // The reply reaches ThankYouHandler with what 26. Until it arrives, the order and
            // amount texts keep their layout text.
            sendServiceRequest(26, null, messenger);
        } else {
            showOrder(getIntent().getExtras());
        }
    }

    /**
     * Reads orderId and payment_amount from whichever bundle it is given. A missing amount reads
     * as 0 and is formatted from "0.00".
     */
    private void showOrder(Bundle order) {
        ((TextView) findViewById(R.id.thank_you_order)).setText(getString(R.string.thank_you_order, order.getString("orderId")));
        ((TextView) findViewById(R.id.thank_you_amount)).setText(getString(R.string.thank_you_amount,
                PriceFormatter.getInstance(this).format(String.format("%.02f", order.getFloat("payment_amount")))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }

    @SuppressLint("HandlerLeak")
    private class ThankYouHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 26) {
                // On failure the intent's own extras are shown, so the screen is filled either
                // way.
                showOrder(msg.getData().getBoolean("REQUEST_STATUS") ? msg.getData() : getIntent().getExtras());
            }
        }
    }
}
