/*
 * Shows the app's name and installed version name in one line, read from the package manager.
 * There is nothing for the customer to change.
 */
package com.normevo.store805.activities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.normevo.store805.R;

import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * The app's settings. The store offers no setting a customer could change (there is no settings
 * request), so the screen shows what the app is: its name and version.
 */
public class SettingsActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);
        try {
            // Looks up the app's own package. If the lookup throws, the error is reported and the
            // version line keeps the text from its layout.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.settings_version, getString(R.string.app_name), version));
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
