/*
 * Lists the signed-in customer's addresses and, when the screen was opened for a result, turns a
 * tapped address into a cart check before checkout. Both service requests reply to the one
 * messenger. Its AddressHandler sends what 17 to showAddresses and what 31 to onValidated, on the
 * main thread. chosenAddress is the state shared between the tap and the reply: it is set before
 * request 31 goes out and is read when the reply arrives, so it must be assigned first. The
 * address list is asked for again on every resume.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store805.R;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Address;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The signed-in customer's addresses (request 17); signed out, a prompt opens LoginActivity. When
 * the cart starts it for a result, tapping an address checks the cart (31): a valid cart goes on
 * to OrderConfirmationActivity with that address; either way the screen finishes with cartValid,
 * and for a changed cart also the changed items (validate_list) and the address.
 */
public class MyAddressesActivity extends HostActivity {

    private ListView addressList;
    /**
     * The address tapped last. If several taps go out before a reply, onValidated reads the most
     * recent one.
     */
    private Address chosenAddress;
    private final Messenger messenger = new Messenger(new AddressHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);
        setTitle(R.string.title_my_addresses);
        addressList = (ListView) findViewById(R.id.addresses_list);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a screen started for a result acts on a tap. When the screen is opened
                // plainly, the list is only for viewing and a tap does nothing.
                if (getCallingActivity() != null) {
                    // Stored before the request is sent, because the reply to request 31 carries
                    // no address of its own.
                    chosenAddress = (Address) parent.getItemAtPosition(position);
                    Bundle data = new Bundle();
                    data.putString("TAG", getString(R.string.validate));
                    sendServiceRequest(31, data, messenger);
                }
            }
        });
    }

    /** Asked for on every resume, so the list follows a sign-in made from the prompt. */
    @Override
    protected void onResume() {
        super.onResume();
        sendServiceRequest(17, null, messenger);
    }

    @SuppressWarnings("unchecked")
    private void showAddresses(Bundle reply) {
        // A missing list becomes an empty one below, so the adapter never gets null and the empty
        // view still shows.
        ArrayList<Address> addresses = (ArrayList<Address>) reply.getSerializable(getString(R.string.list));
        TextView emptyText = (TextView) findViewById(R.id.addresses_empty);
        // signed out, the service fails the request: the empty list asks for a sign-in
        boolean signedIn = reply.getBoolean("REQUEST_STATUS");
        emptyText.setText(signedIn ? R.string.addresses_empty : R.string.login_to_see_addresses);
        // The listener is cleared once the customer is signed in. The same TextView is reused on
        // every resume, so after a sign-in from the prompt it no longer opens LoginActivity.
        emptyText.setOnClickListener(signedIn ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyAddressesActivity.this, LoginActivity.class).putExtra("is_guest_login", false));
            }
        });
        addressList.setEmptyView(emptyText);
        addressList.setAdapter(new ArrayAdapter<Address>(this, android.R.layout.simple_list_item_1,
                addresses != null ? addresses : new ArrayList<Address>()));
    }

    private void onValidated(Bundle reply) {
        // A failed check leaves the screen open with no result set, so the customer can tap an
        // address again.
        if (!reply.getBoolean("REQUEST_STATUS")) {
            return;
        }
        String cartValid = reply.getString(getString(R.string.cartValid));
        Intent result = new Intent();
        result.putExtra(getString(R.string.cartValid), cartValid);
        // cartValid arrives as text, so it is compared with "true". Any other value, null
        // included, takes the changed-cart branch.
        if ("true".equals(cartValid)) {
            DataManager.setLastAddress(chosenAddress);
            Intent intent = new Intent(this, OrderConfirmationActivity.class);
            intent.putExtra(getString(R.string.add), chosenAddress);
            startActivity(intent);
        } else {
            // The changed items go back with the address, so the caller gets both what changed and
            // the address that was chosen.
            result.putExtra(getString(R.string.validate_list), reply.getSerializable(getString(R.string.list)));
            result.putExtra(getString(R.string.add), chosenAddress);
        }
        // Both branches finish with RESULT_OK, so the caller tells them apart by cartValid alone.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }

    @SuppressLint("HandlerLeak")
    private class AddressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies are told apart by what, which the service copies from the request. Any other
            // number is ignored.
            switch (msg.what) {
                case 17:
                    showAddresses(msg.getData());
                    break;
                case 31:
                    onValidated(msg.getData());
                    break;
            }
        }
    }
}
