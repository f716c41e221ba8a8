package com.normevo.store805.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.normevo.store805.R;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * The store's contact details (request 25): email and phone (both tappable), address and opening
 * hours.
 */
public class ContactUsActivity extends HostActivity {

    private TextView messageText;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showContact(msg.getData());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitle(R.string.title_contact_us);
        messageText = (TextView) findViewById(R.id.contact_message);
        messageText.setText(R.string.loading_text);
        sendServiceRequest(25, null, messenger);
    }

    private void showContact(Bundle reply) {
        try {
            if (!reply.getBoolean("REQUEST_STATUS")) {
                messageText.setText(R.string.load_error);
                return;
            }
            JSONObject contact = new JSONObject(reply.getString("TAG"));
            messageText.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.contact_email)).setText(getString(R.string.contact_email, contact.optString("email")));
            ((TextView) findViewById(R.id.contact_phone)).setText(getString(R.string.contact_phone, contact.optString("phone")));
            ((TextView) findViewById(R.id.contact_address)).setText(getString(R.string.contact_address, contact.optString("address")));
            ((TextView) findViewById(R.id.contact_hours)).setText(getString(R.string.contact_hours, contact.optString("hours")));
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
