/*
 * A start screen that puts the app name into its title. Tapping start opens MainMenuTypeThree and
 * finishes this screen, so Back from the main screen does not return here.
 */
package com.normevo.store805.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.normevo.store805.MainMenuTypeThree;
import com.normevo.store805.R;

/**
 * The welcome screen shown after the preview app is reset: its start button opens the main screen
 * and closes this one.
 */
public class WelcomeActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.welcome_title)).setText(getString(R.string.welcome_title, getString(R.string.app_name)));
        findViewById(R.id.welcome_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, MainMenuTypeThree.class));
                // Finishing removes this screen from the back stack.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }
}
