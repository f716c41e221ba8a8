package com.normevo.store805.activities;

/**
 * Plain screen for now.
 */
public class FilterActivity2 extends HostActivity {
}
