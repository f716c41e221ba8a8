package com.normevo.store805.activities;

/**
 * Plain screen for now.
 */
public class MyOrdersActivity extends HostActivity {
}
