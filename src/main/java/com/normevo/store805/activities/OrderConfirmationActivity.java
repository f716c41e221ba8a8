/*
 * Confirms an order: it shows where the order will be delivered and the cart's total, and places
 * the order when the confirm button is tapped. onCreate sends request 27 for the order summary at
 * once. OrderHandler routes that reply to showTotal and the reply to request 20 to onOrderPlaced.
 * The address is fixed in onCreate; it is both what request 20 sends and what the screen returns
 * to its caller. The button is disabled while request 20 is in flight, so a second tap cannot
 * place the order twice.
 */
package com.normevo.store805.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.normevo.store805.R;
import com.normevo.store805.utils.PriceFormatter;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Address;
import plobalapps.android.baselib.models.OrderSummaryItem;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The delivery address (the extra add, else the last one chosen) and the cart's total from its
 * order summary (27). Confirm places the order (20), opens ThankYouActivity with the order id and
 * amount, and finishes with the address under add.
 */
public class OrderConfirmationActivity extends HostActivity {

    private Address address;
    private TextView totalText;
    private Button confirmButton;
    private final Messenger messenger = new Messenger(new OrderHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);
        setTitle(R.string.title_order_confirmation);
        // The address passed in wins. Without one, the address DataManager kept from the last
        // valid cart check is used.
        address = (Address) getIntent().getSerializableExtra(getString(R.string.add));
        if (address == null) {
            address = DataManager.getLastAddress();
        }
        totalText = (TextView) findViewById(R.id.confirm_total);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        if (address != null) {
            ((TextView) findViewById(R.id.confirm_address)).setText(getString(R.string.confirm_deliver_to, address.toString()));
        }
        // With no address the order cannot be placed, so the button stays disabled.
        confirmButton.setEnabled(address != null);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabled again only by a failed reply in onOrderPlaced.
                confirmButton.setEnabled(false);
                Bundle data = new Bundle();
                data.putSerializable(getString(R.string.add), address);
                sendServiceRequest(20, data, messenger);
            }
        });
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.list));
        sendServiceRequest(27, data, messenger);
    }

    /** The total as the cart shows it: addition lines added, the others taken off. */
    @SuppressWarnings("unchecked")
    private void showTotal(Bundle reply) {
        float total = 0;
        ArrayList<OrderSummaryItem> summary = (ArrayList<OrderSummaryItem>) reply.getSerializable(getString(R.string.list));
        for (int i = 0; summary != null && i < summary.size(); i++) {
            // isAddition decides the sign. For example, a subtotal of 50.00 added and a discount
            // of 5.00 taken off give 45.00. A missing summary gives 0.
            total += summary.get(i).isAddition() ? summary.get(i).getValue() : -summary.get(i).getValue();
        }
        // Formatted to two decimals first, so PriceFormatter gets a plain number string. For
        // example, 45.0 becomes "45.00".
        totalText.setText(getString(R.string.confirm_total,
                PriceFormatter.getInstance(this).format(String.format("%.02f", total))));
    }

    private void onOrderPlaced(Bundle reply) {
        // On success the order id and amount go to ThankYouActivity and this screen finishes. On
        // failure the screen stays open so the customer can try again.
        if (reply.getBoolean("REQUEST_STATUS")) {
            Intent intent = new Intent(this, ThankYouActivity.class);
            intent.putExtra("orderId", reply.getString("orderId"));
            intent.putExtra("payment_amount", reply.getFloat("payment_amount"));
            startActivity(intent);
            Intent result = new Intent();
            result.putExtra(getString(R.string.add), address);
            setResult(RESULT_OK, result);
            finish();
        } else {
            confirmButton.setEnabled(true);
            showMessage(getString(R.string.order_not_placed));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }

    @SuppressLint("HandlerLeak")
    private class OrderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 27:
                    showTotal(msg.getData());
                    break;
                case 20:
                    onOrderPlaced(msg.getData());
                    break;
            }
        }
    }
}
