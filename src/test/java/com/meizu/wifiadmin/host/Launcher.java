package com.meizu.wifiadmin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of starting activities. Robolectric only queues what the app starts; this
 * launches each intent the way a device would: the manifest (through the PackageManager) names
 * the activity, the screen under it pauses and stops, a finished screen is destroyed and the one
 * below comes back. AsyncTask work runs when the host idles, and so do the services the app
 * started: each is created once, the manifest naming its class, and given every start intent.
 * Robolectric hands a bound service's binder only when told: {@link #hostService} creates a
 * service and hands its binder to whoever binds it.
 */
public class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    public Launcher() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Launches the activity that answers {@code intent} and returns it. */
    public Activity launch(Intent intent) {
        Intent target = new Intent(intent);
        if (target.getComponent() == null) {
            ResolveInfo info = app.getPackageManager()
                    .resolveActivity(target, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                throw new IllegalStateException("No activity in the manifest answers " + intent);
            }
            target.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(target.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity class not built: " + target.getComponent(), e);
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, target).create();
        if (started.get().isFinishing()) {
            started.destroy();
            if (below != null) {
                below.resume();
            }
        } else {
            started.start().postCreate(null).resume().visible();
            stack.push(started);
            if (below != null) {
                below.stop();
                if (below.get().isFinishing()) {
                    below.destroy();
                    stack.remove(below);
                }
            }
        }
        idle();
        return started.get();
    }

    /**
     * Launches, in turn, every activity the app has started, brings back the screen under any
     * finished one and returns the activity on top (null when none is left).
     */
    public Activity launchStarted() {
        while (true) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                continue;
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top == null || !top.get().isFinishing()) {
                return top == null ? null : top.get();
            }
            stack.pop().pause();
            if (stack.peek() != null) {
                stack.peek().restart().resume();
            }
            top.stop().destroy();
            idle();
        }
    }

    /** Creates {@code cls} (once) and hands its binder to the app's bindService calls for it. */
    public <T extends Service> T hostService(Class<T> cls) {
        Intent intent = new Intent(app, cls);
        Service service = service(cls.getName());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return cls.cast(service);
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Service class not built: " + className, e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Runs the main looper, the queued background work and the started services until all are done. */
    public void idle() {
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric queues bind intents with the started ones; a bind is no start.
                if (bindIntents.contains(new Intent.FilterComparison(started))) {
                    continue;
                }
                String name = started.getComponent() != null ? started.getComponent().getClassName()
                        : app.getPackageManager().resolveService(started, 0).serviceInfo.name;
                service(name).onStartCommand(started, 0, ++startId);
                busy = true;
            }
        } while (busy);
    }

    /** Lets the device run, its clock ahead of the wall clock, until {@code done} holds (30 s at most). */
    public void await(BooleanSupplier done) throws InterruptedException {
        await(done, 100);
    }

    /** As {@link #await(BooleanSupplier)}, the device's clock moving on by clockStep ms each turn. */
    public void await(BooleanSupplier done, long clockStep) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStep));
            idle();
        }
    }

    /**
     * The app's singletons hold the context and state of the test before: start afresh. The
     * plugin's SDK (cp 16) too: one an earlier test left running on its context is dropped.
     */
    public static void resetSingletons() throws Exception {
        Field running = FreeHQWifiSDK.class.getDeclaredField("sIsRunning");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(false);
        FreeHQWifiSDKBase.mInstance = null;
        for (String c : new String[]{"state.StateController", "freewificp.CpFactory",
                "freewificp.ShareDreamQuery", "freewificp.CpSdkType1", "freewificp.CpSdkType8",
                "freewificp.HqWifiProvider", "ui.widget.WifiNotificationHelper"}) {
            Field f = Class.forName("com.meizu.wifiadmin." + c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
