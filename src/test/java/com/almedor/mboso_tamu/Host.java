/*
 * Gives Robolectric tests running services and helpers for the screens. install() destroys the
 * previous test's services, resets the support broadcast manager, and creates AudioService and
 * AudioCacheService through service(), registering their binders for bindService. await() then
 * pumps the main looper and hands each started intent to the onStartCommand of the matching
 * running service until a condition holds. install() must run before await(), because await()
 * reads the app field that install() sets. show() and closeScreens() share the screens list, so
 * every activity a test shows is closed afterwards. ManagedDialogs sends showDialog and
 * removeDialog to Activity's own code.
 */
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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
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
    /**
     * Keyed by class name, so each service class has one instance until install() destroys and
     * clears them all.
     */
    private static final Map<String, Service> running = new HashMap<>();
    private static Application app;

    /** Creates the bound services so that bindService hands out their real binders. */
    static void install() {
        // The previous test's services go, or their receivers would hear this test's broadcasts.
        for (Service old : running.values()) old.onDestroy();
        // Clearing after onDestroy makes the next service() call build a new instance instead of
        // handing back a destroyed one.
        running.clear();
        // As Robolectric resets the framework's singletons, the support library's broadcast
        // manager starts afresh, without the receivers of the previous test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // What they started on their way out (a last cache save) belongs to the previous test.
        shadowOf(app).clearStartedServices();
        // Each binder comes from a single onBind with an empty intent, and every later bindService
        // to that component gets that same binder object.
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
        // On the first call for a class, buildService(...).create() runs the service's onCreate;
        // later calls return that same object. The unchecked cast holds because the key is the
        // class's own name.
        return (T) running.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
    }

    /**
     * Runs the main looper and hands started intents to their services until the condition holds
     * (background threads finish on their own) or ten seconds pass; returns the condition.
     */
    static boolean await(BooleanSupplier condition) {
        // The deadline uses wall time rather than the looper's clock, because the background
        // threads it waits on run in real time.
        long end = System.currentTimeMillis() + 10000;
        // Start ids count up from 1 on every await call and are shared by all the intents
        // delivered in that call.
        int id = 1;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // The queue is drained completely, so intents that a service starts from its
            // onStartCommand are delivered in the same pass.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly(started)) continue;
                try {
                    // The service class is resolved from the intent's component name; asSubclass
                    // throws if that class is not a Service.
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(started, 0, id++);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Idling after each delivery runs the main-thread work that onStartCommand posted
                // before the next intent arrives.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is tested before the deadline, so a condition that becomes true at the
            // last moment still returns true.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // 20 ms pauses give background threads time to post their results before the
                // looper runs again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Robolectric lists bound intents as started too; these two only ever bind. */
    private static boolean bindOnly(Intent intent) {
        String type = intent.getComponent().getClassName();
        // With no action, only an AudioCacheService intent counts as bind-only. With an action,
        // only the START action counts, whatever the class. For example, an AudioService intent
        // with no action is delivered to onStartCommand.
        return intent.getAction() == null ? type.equals(AudioCacheService.class.getName())
                : intent.getAction().equals("com.almedor.mboso_tamu.audio.action.START");
    }

    private static Process streamServer;

    /** Starts the live stream stand-in (stubs/StreamServer.java) on port 8000 with stubs/media, once per run. */
    static synchronized void streamServer() throws Exception {
        // The process is shared by every test in the JVM; synchronized keeps two callers from
        // starting it twice.
        if (streamServer != null) return;
        streamServer = new ProcessBuilder("java", "stubs/StreamServer.java", "8000", "stubs/media")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The hook stops the server process when the JVM exits, because no test ever stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(streamServer::destroy));
        // The loop tries up to 100 times at 100 ms each, about ten seconds. The first connection
        // that succeeds returns, and try-with-resources closes the probe socket.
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
        // The condition turns true only after 300 ms of wall time, so settle always returns after
        // about that long, with the looper and started intents pumped the whole time.
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Keeps a screen for closeScreens() and runs the host until its list holds more than rows rows. */
    static <T extends Activity> ActivityController<T> show(ActivityController<T> screen, int rows) {
        // The contains check keeps a screen passed twice from being closed twice.
        if (!screens.contains(screen)) screens.add(screen);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // With rows 0 this waits for at least one row. After await's ten seconds it fails the
        // test.
        if (!await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > rows)) {
            throw new AssertionError("no list in " + screen.get());
        }
        return screen;
    }

    /** Closes the screens shown (each test's @After), or they would go on answering later tests. */
    static void closeScreens() {
        // ActivityController.close takes each screen down through its remaining lifecycle, down to
        // destroy.
        screens.forEach(ActivityController::close);
        screens.clear();
    }

    static AudioItem item(Activity screen, int position) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The titles of the screen's rows (none before its list has an adapter). */
    static List<String> titles(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(item(screen, i).title);
        return titles;
    }

    /** The row view at a position, scrolled into the list's layout. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // scrollToPosition only requests a scroll. The measure and layout that follow, at the
        // list's current size, create the holder; without them findViewHolderForAdapterPosition
        // can return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu entry of a group, the menu built as a long press builds it; null if none. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        // createContextMenu fills the builder through the row's own context menu code, the same
        // path a long press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        // When several entries share the group, the first one in menu order is returned.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Android's own managed dialogs (showDialog/removeDialog with onCreateDialog and onPrepareDialog),
     * in place of Robolectric's simplified ones; installed for every test by robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow is attached to.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector calls Activity's real method and bypasses this shadow, so
            // onCreateDialog and onPrepareDialog run as they do on a device.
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
