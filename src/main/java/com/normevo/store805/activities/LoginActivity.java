package com.normevo.store805.activities;

/**
 * Plain screen for now.
 */
public class LoginActivity extends HostActivity {
}
