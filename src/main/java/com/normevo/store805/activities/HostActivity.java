package com.normevo.store805.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.Toast;

import com.normevo.store805.R;

import java.util.ArrayList;

import plobalapps.android.baselib.DataService;
import plobalapps.android.baselib.utils.ConnectionDetector;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.Utility;

/**
 * Base of every screen that talks to the data service. It binds DataService in onCreate, queues the
 * requests sent before the binding is up, and calls onServiceConnected once bound.
 */
public class HostActivity extends AppCompatActivity {

    protected ConnectionDetector connectionDetector;
    protected Utility analytics;
    protected ActionBar actionBar;
    private Messenger serviceMessenger;
    private final ArrayList<Message> pendingRequests = new ArrayList<Message>();
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            for (Message message : pendingRequests) {
                send(message);
            }
            pendingRequests.clear();
            HostActivity.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(this);
        analytics = Utility.getInstance(this);
        actionBar = getSupportActionBar();
        bound = bindService(new Intent(this, DataService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** The menu is prepared again on every return, so the cart badge follows changes made elsewhere. */
    @Override
    protected void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * Called once the data service is bound; requests sent before it have gone out already.
     */
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }

    /**
     * Sends request {@code what} with {@code data} (may be null) to the data service; the reply,
     * with the same what, goes to {@code replyTo}.
     */
    public void sendServiceRequest(int what, Bundle data, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = replyTo;
        if (serviceMessenger == null) {
            pendingRequests.add(message);
        } else {
            send(message);
        }
    }

    private void send(Message message) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            new ExceptionReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_host, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
