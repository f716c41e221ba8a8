package com.normevo.store805.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.normevo.store805.R;

/**
 * Sign-in with email and password, both required. The store checks them (request 1): on success
 * the screen finishes with the int extra "login" = 10; otherwise it shows the store's message.
 */
public class LoginActivity extends HostActivity {

    private EditText emailText;
    private EditText passwordText;
    private Button loginButton;
    private final Messenger messenger = new Messenger(new LoginHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailText.setError(getString(R.string.login_enter_email));
        } else if (TextUtils.isEmpty(password)) {
            passwordText.setError(getString(R.string.login_enter_password));
        } else {
            loginButton.setEnabled(false);
            Bundle data = new Bundle();
            data.putString("email", email);
            data.putString("password", password);
            sendServiceRequest(1, data, messenger);
        }
    }

    private void onSignIn(Bundle reply) {
        loginButton.setEnabled(true);
        if (reply.getBoolean("REQUEST_STATUS")) {
            Intent result = new Intent();
            result.putExtra("login", 10);
            setResult(RESULT_OK, result);
            finish();
        } else {
            showMessage(reply.getString(getString(R.string.message)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }

    @SuppressLint("HandlerLeak")
    private class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                onSignIn(msg.getData());
            }
        }
    }
}
