/*
 * Stands in for Android's service start and for local broadcast delivery in Robolectric tests.
 * start creates a service once per class name, hands it each intent with a rising start id, and
 * destroys it when it called stopSelf() during that start. await repeatedly feeds the intents the
 * app queued with startService back into start, idles the main looper and polls a condition; the
 * recorder fills broadcasts meanwhile. close must run after each test to destroy what is running
 * and unregister the recorder.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services the app starts: each is created once and handed its
 * intents, and one that stops itself while starting is destroyed. Also records the app's local broadcasts.
 */
final class Services {
    /**
     * Keyed by class name; an entry lives until the service stops itself while starting or close
     * runs.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, so start ids increase across classes: 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * Copy-on-write lists let received iterate while new broadcasts are added or the list is
     * cleared, without a ConcurrentModificationException.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    final List<Intent> started = new CopyOnWriteArrayList<>();

    Services(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        // The recorder field initializer runs before this constructor body, so it is already set
        // when registered here.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Destroys the services, whose receivers would outlive the test in the shared broadcast manager. */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        // Creates and runs onCreate for a service only on first use; later starts reuse that
        // instance, which the unchecked cast relies on because the key is the class name.
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Hands bindService calls for the service its binder. */
    void bind(Class<? extends Service> serviceClass) {
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        // Creates the service if needed, then registers its onBind(null) result as the binder for
        // that component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, get(serviceClass).onBind(null));
        bound.add(serviceClass.getName());
    }

    void start(Intent intent) {
        // Robolectric lists an intent given to bindService among the started ones too
        if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) return;
        // Records each intent that gets past the binding check, before it is handed over.
        started.add(intent);
        try {
            String name = intent.getComponent().getClassName();
            get(Class.forName(name).asSubclass(Service.class));
            ServiceController<? extends Service> controller = running.get(name);
            ShadowService shadow = shadowOf(controller.get());
            // The stop flags are reset so the check below sees only a stopSelf from this start
            // command, not one left over from an earlier one.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            controller.withIntent(intent).startCommand(0, ++startId);
            // stopSelf() while starting ends the service; a finished job's stopSelf(id) is left be
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
                // The next intent for this class then creates a fresh instance.
                running.remove(name).destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what was started and runs the main looper until the condition holds. */
    void await(BooleanSupplier condition) {
        // A wall-clock limit, because background threads are not driven by the Robolectric
        // scheduler.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Drains every intent the app has started since the last pass, so services started by
            // other services also run.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Runs posted work on the main looper, which includes delivering local broadcasts to
            // the recorder.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Gives background threads 10 ms to progress before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; broadcasts: " + broadcasts);
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            // Goes in arrival order, so the earliest match wins; null when none has arrived.
            if (intent.getAction().equals(action)) return intent;
        }
        return null;
    }

    void awaitBroadcast(String action) {
        await(() -> received(action) != null);
    }
}
