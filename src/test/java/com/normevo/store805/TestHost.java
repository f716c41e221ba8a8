package com.normevo.store805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.DataService;

/**
 * Does the host's part under Robolectric: makes DataService bindable and runs the main looper.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Registers the bound DataService, as the Android system would bind it, and returns it. */
    public static DataService registerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DataService.class);
        DataService service = Robolectric.setupService(DataService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
                service.onBind(intent));
        return service;
    }

    /** Runs everything queued on the main looper: requests, replies and their screen updates. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
