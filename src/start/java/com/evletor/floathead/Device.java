package com.evletor.floathead;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part under Robolectric, which only records service starts and stops: creates and
 * starts each service that the app starts, and destroys each one that it stops or that stops itself.
 */
public class Device {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;
    private static android.app.Application application;

    /** Runs the main looper and the service starts and stops until nothing more is asked. */
    @SuppressWarnings("unchecked")
    public static void run() throws ClassNotFoundException {
        android.app.Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            // Each test has a new application: the services of an earlier one are gone.
            running.clear();
            application = current;
        }
        ShadowApplication app = shadowOf(current);
        while (true) {
            ShadowLooper.idleMainLooper();
            ServiceController<? extends Service> stoppedItself = null;
            for (ServiceController<? extends Service> controller : running.values()) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    stoppedItself = controller;
                }
            }
            if (stoppedItself != null) {
                running.values().remove(stoppedItself);
                stoppedItself.destroy();
                continue;
            }
            Intent stopped = app.getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                continue;
            }
            Intent started = app.getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                running.put(name, controller);
            } else {
                controller.withIntent(started);
            }
            controller.startCommand(0, ++startId);
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }
}
