package com.almedor.mboso_tamu;

import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the Android host that Robolectric leaves out: it records started and bound services
 * without running them. Here each service runs once per test, bindService reaches its real binder,
 * and every startService intent reaches its onStartCommand.
 */
final class Host {
    private static final Map<String, Service> running = new HashMap<>();
    private static Application app;

    /** Creates the bound services so that bindService hands out their real binders. */
    static void install() {
        // The previous test's services go, or their receivers would hear this test's broadcasts.
        for (Service old : running.values()) old.onDestroy();
        running.clear();
        // As Robolectric resets the framework's singletons, the support library's broadcast
        // manager starts afresh, without the receivers of the previous test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        Service player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        Service cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) running.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
    }

    /**
     * Runs the main looper and hands started intents to their services until the condition holds
     * (background threads finish on their own) or ten seconds pass; returns the condition.
     */
    static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        int id = 1;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly(started)) continue;
                try {
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(started, 0, id++);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Robolectric lists bound intents as started too; these two only ever bind. */
    private static boolean bindOnly(Intent intent) {
        String type = intent.getComponent().getClassName();
        return intent.getAction() == null ? type.equals(AudioCacheService.class.getName())
                : intent.getAction().equals("com.almedor.mboso_tamu.audio.action.START");
    }

    private static Process streamServer;

    /** Starts the live stream stand-in (stubs/StreamServer.java) on port 8000 with stubs/media, once per run. */
    static synchronized void streamServer() throws Exception {
        if (streamServer != null) return;
        streamServer = new ProcessBuilder("java", "stubs/StreamServer.java", "8000", "stubs/media")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(streamServer::destroy));
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("localhost", 8000)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stream server did not start");
    }

    /** Runs everything pending for a moment: for steps whose end shows no state to wait on. */
    static void settle() {
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
    }

    /**
     * Android's own managed dialogs (showDialog/removeDialog with onCreateDialog and onPrepareDialog),
     * in place of Robolectric's simplified ones; installed for every test by robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }
    }
}
