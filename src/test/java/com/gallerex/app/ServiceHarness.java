/*
 * Stands in for Android while services are under test. It records the local broadcasts of the
 * given actions in arrival order in received, and await takes them out one at a time. awaitTrue is
 * the pump: each pass starts the services the app has queued since the last pass, idles the main
 * looper so posted broadcasts are delivered, then sleeps briefly so background threads can
 * progress. It gives up after ten seconds. Every controller it builds is kept, so tearDown can
 * destroy them all and unregister the receiver.
 */
package com.gallerex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services under test: starts each service the app asks for,
 * delivers the local broadcasts and records those of the given actions.
 */
final class ServiceHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Broadcasts posted to the main looper reach this receiver only when that looper is idled, as
     * awaitTrue does.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    ServiceHarness(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry that category still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /// creates the service and hands it the start intent, as Android does
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> start(Intent intent) {
        try {
            // The intent must name a component; an implicit intent has no component and fails
            // here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Each service is created, then given its first command with flags 0 and start id 1;
            // tests send later commands with ids 2 and 3 themselves.
            ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            controllers.add(controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /// starts what the app asked for and delivers broadcasts until the condition holds
    void awaitTrue(String what, BooleanSupplier condition) {
        // The condition is tested before the deadline, so one that already holds returns at once,
        // even with no pumping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Drains every service the app has asked to start, so a chain of starts is followed
            // within one pass.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) start(started);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /// waits for a broadcast of the action and takes it out of the received ones
    Intent await(String action) {
        awaitTrue(action, () -> find(action) != null);
        Intent intent = find(action);
        // Removes the instance just found, so the next await of the same action sees the following
        // broadcast.
        received.remove(intent);
        return intent;
    }

    /// the first received broadcast of the action not yet taken, or null
    Intent find(String action) {
        for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /// destroys every service started, so none of them hears the next test's broadcasts
    void tearDown() {
        for (ServiceController<?> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Registers a controller built elsewhere, so tearDown destroys it too.
     */
    void add(ServiceController<?> controller) {
        controllers.add(controller);
    }
}
