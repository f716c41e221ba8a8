/*
 * Gives tests the host's side of the app: a bound DataService, a way to drain the main looper
 * after each action, and a choice of store data, passed to the app through the store.data system
 * property naming a temporary file.
 */
package com.normevo.store805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        // Binding to this component now hands back the service's own binder, so activities that
        // bind DataService reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
                service.onBind(intent));
        return service;
    }

    /** Runs everything queued on the main looper: requests, replies and their screen updates. */
    public static void idle() {
        // Runs only the tasks already due; delayed work needs idleFor, as the More page test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with this id and runs what the tap queued. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The shipped store data, as text. */
    public static String storeData() throws IOException {
        // The path is relative to the working directory, so tests must run from the folder that
        // holds stubs/data.
        return new String(Files.readAllBytes(new File("stubs/data/store.json").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the app, from its next start, on this store data instead of the shipped file. */
    public static void useStoreData(String json) throws IOException {
        // Each call writes a new temporary file that is deleted when the JVM exits; the property
        // names it until ProfileMoreTest's @After clears it.
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("store.data", file.getPath());
    }
}
