/*
 * Stands in for the Android system in Robolectric tests. The constructor reads the app's declared
 * services from the package manager and creates each one once through controller(). It registers
 * the binder of every service that returns one, so later binds resolve to that same instance.
 * start and launch both end in settle(), which keeps idling the loopers and handing queued start
 * intents to the cached services until nothing new appears. record() must come after the
 * constructor, because the constructor discards the LocalBroadcastManager instance and any
 * receivers on it.
 */
package com.nordeto.queenalbummusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, which Robolectric leaves out: it creates the app's services, one instance each,
 * answers binds with their binders, hands each started intent to its service, and idles the
 * loopers until the app settles. AsyncTasks run in line, and every media file plays for a second.
 */
final class Host {
    /**
     * The Robolectric application that the tests use for intents, files, resources and
     * preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name. Each controller is created, with onCreate run, on first
     * use and then reused, so starts and binds reach one instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; these intents are binds. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Counts up from 1 across all services, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    Host() throws PackageManager.NameNotFoundException {
        // Each test is a new process: the app gets a new LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs each AsyncTask's background work on the thread that executes it, so no task is
        // still running elsewhere while settle() idles the loopers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 1000 ms duration and no preparation delay, so a MediaPlayer
        // prepares for any path, even one with no file behind it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Calls onBind once per service with an explicit intent. A non-null binder marks the
            // service as bindable, and that same binder object answers every later bindService for
            // the intent.
            IBinder binder = controller(info.name).get().onBind(intent);
            if (binder != null) {
                // Remembered so settle() does not mistake this intent for a start when Robolectric
                // lists it among the started services.
                binds.add(new Intent.FilterComparison(intent));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(app, info.name), binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        // Builds and creates the service on the first request for its name. A name with no class
        // fails the test at once with IllegalStateException.
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    <T extends Service> T service(Class<T> type) {
        // Returns the same instance that settle() sends start commands to, creating it if no start
        // or bind has done so yet.
        return type.cast(controller(type.getName()).get());
    }

    /** Starts the intent's service as Android would, then lets the app settle. */
    void start(Intent intent) {
        // startService only queues the intent in the shadow application; it reaches the service's
        // onStartCommand during settle().
        app.startService(intent);
        settle();
    }

    /** Adds each local broadcast named prefix + "broadcast." + name to the list. */
    void record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Intents without categories match either way; this also lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the fresh manager this Host's constructor forced and is
        // never unregistered, so it lasts for the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appends in delivery order to the caller's list, which the caller clears as
                // needed.
                into.add(intent);
            }
        }, filter);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() takes the activity through create, start and resume. settle then delivers the
        // service starts and messages those steps queued.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Runs what the app has queued, on every looper and in every started service, until none is left. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each pass idles the other loopers, then the main looper, then drains the started
        // services. A pass that finds the main looper idle and starts nothing ends the loop.
        for (boolean busy = true; busy; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Read before idling: work found on the main looper may post to other loopers or start
            // services, so it earns another full pass.
            busy = !main.isIdle();
            main.idle();
            // busy is set in the update part, so any intent taken from the queue, a skipped bind
            // included, forces another pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (!binds.contains(new Intent.FilterComparison(intent))) {
                    // Passes flags 0 and the next start id to the instance cached under the
                    // intent's class name.
                    controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
        }
    }
}
