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
 * The signed-in customer's cashback (request 21): the balance and every entry (what it was for,
 * its date and amount). Signed out, a prompt opens LoginActivity; the cashback is asked for on
 * every resume.
 */
public class CashbackActivity extends HostActivity {

    private PriceFormatter priceFormatter;
    private TextView balanceText;
    private TextView messageText;
    private LinearLayout entriesLayout;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showCashback(msg.getData());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceFormatter = PriceFormatter.getInstance(this);
        setContentView(R.layout.activity_cashback);
        setTitle(R.string.title_cashback);
        balanceText = (TextView) findViewById(R.id.cashback_balance);
        messageText = (TextView) findViewById(R.id.cashback_message);
        entriesLayout = (LinearLayout) findViewById(R.id.cashback_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        entriesLayout.removeAllViews();
        balanceText.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setOnClickListener(null);
        if (DataManager.getInstance(this).isLoggedIn()) {
            messageText.setText(R.string.loading_text);
            sendServiceRequest(21, null, messenger);
        } else {
            messageText.setText(R.string.login_to_see_cashback);
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(CashbackActivity.this, LoginActivity.class).putExtra("is_guest_login", false));
                }
            });
        }
    }

    private void showCashback(Bundle reply) {
        try {
            if (!reply.getBoolean("REQUEST_STATUS")) {
                messageText.setText(R.string.load_error);
                return;
            }
            JSONObject cashback = new JSONObject(reply.getString("TAG"));
            JSONArray entries = cashback.getJSONArray("entries");
            balanceText.setText(getString(R.string.cashback_balance, priceFormatter.format(cashback.optString("balance"))));
            balanceText.setVisibility(View.VISIBLE);
            messageText.setVisibility(entries.length() == 0 ? View.VISIBLE : View.GONE);
            messageText.setText(R.string.no_cashback);
            entriesLayout.removeAllViews();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                double amount = entry.optDouble("amount");
                View row = LayoutInflater.from(this).inflate(R.layout.info_row, entriesLayout, false);
                ((TextView) row.findViewById(R.id.info_row_title)).setText(entry.optString("description"));
                ((TextView) row.findViewById(R.id.info_row_text)).setText(entry.optString("date") + "   "
                        + (amount < 0 ? "-" : "+") + priceFormatter.format(String.valueOf(Math.abs(amount))));
                entriesLayout.addView(row);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }
}
