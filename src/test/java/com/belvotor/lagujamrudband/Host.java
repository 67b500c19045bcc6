/*
 * Simulates the system side of a Robolectric test around this app. The constructor resets the
 * app's static state, fixes media durations and storage, and pre-creates every bindable manifest
 * service so that bind calls get one shared instance. Tests call launch first, which stores the
 * activity controller that prompt answering and the UI helpers need. After each action they call
 * settle, which alternates idling the main looper, delivering queued service starts through the
 * services map and answering prompts until nothing is left. waitFor interleaves clock steps with
 * settle, and row, openContextMenu, pick and dialog act on the screen.
 */
package com.belvotor.lagujamrudband;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: launches the launcher activity, runs each
 * service that the app starts or binds as the real class (one instance each, destroyed when it
 * stops itself and nothing binds it), delivers the app's PendingIntents through those services,
 * answers the permission and write-settings prompts as a user who allows them, and gives every
 * media source the duration a decoder would report.
 */
class Host {
    /**
     * Every media source reports this length, 180,000 ms, so the player shows 3:00 and a track
     * ends after that much simulated main-thread time.
     */
    static final int TRACK_DURATION_MS = 180_000;

    final Application app;
    final ShadowApplication shadowApp;
    /**
     * One live controller per service class. The constructor fills it for bindable services,
     * runStartedService adds others on their first start and removes IntentServices that stopped
     * themselves, and service() reads it.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bindings among started services; these intents only ever bind. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Set by launch; answerPrompts, activity() and the UI helpers need it, so they must run after
     * launch.
     */
    ActivityController<? extends Activity> controller;
    /**
     * Kept so that pick chooses from the menu that openContextMenu built last.
     */
    ContextMenuBuilder contextMenu;
    int toastsSeen;

    Host() {
        // A new process: the app's static state starts empty, as the files and preferences do.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(Audio482125_PlaylistManager.class, "currentPlaylist", null);
        // Dropping the LocalBroadcastManager singleton also drops receivers registered in an
        // earlier test, including the one playlistManagerReports adds.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs where the app starts it; the host then waits for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Unbinding then does not call the app's onServiceDisconnected, which Android calls only
        // when a bound service's connection is lost.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Until the user allows it, the app may not change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Each manifest service is created up front so that a bind can hand out its binder;
        // services that return none are dropped here and created when first started.
        for (ServiceInfo info : manifestServices()) {
            ServiceController<? extends Service> service = create(info.name);
            // onBind is called directly, once, and the returned binder is handed to every matching
            // bindService call, so all clients share this one instance.
            IBinder binder = service.get().onBind(new Intent(app, service.get().getClass()));
            if (binder != null) {
                // Bindings are matched by intent: the app binds the player with its START or PLAY
                // action and the cache with none.
                ComponentName component = new ComponentName(app, info.name);
                for (String action : new String[]{null, "com.belvotor.lagujamrudband.audio.action.START",
                        "com.belvotor.lagujamrudband.audio.action.PLAY"}) {
                    Intent bind = new Intent(action).setComponent(component);
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
                    // START and no-action intents are only bound, so their entries in
                    // Robolectric's started list are skipped. A PLAY intent is not added, so every
                    // intent equal to it under filterEquals is delivered as a start.
                    if (action == null || action.endsWith("START")) {
                        bindOnly.add(bind);
                    }
                }
            } else {
                // A service without a binder is destroyed and forgotten, so its first start
                // creates it afresh.
                service.destroy();
                services.remove(service.get().getClass());
            }
        }
    }

    private ServiceInfo[] manifestServices() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(String className) {
        try {
            // The unchecked cast holds only while the manifest names Service subclasses. The
            // controller is stored before returning so that later starts reuse it.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
            // create() runs onCreate but no start command; starts arrive later through
            // runStartedService.
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            services.put(type, service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects what the playlist manager reports from now on, as "ACTION STATUS".
     */
    List<String> playlistManagerReports() {
        String prefix = "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.";
        List<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // Every category on an intent must be in the filter, but filter categories need not be on
        // the intent, so this also admits broadcasts that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; it lives until the next Host resets the
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.STATUS");
                // Strips the prefix and appends STATUS when present: PLAYLIST_NOT_LOADED with
                // STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and PLAYLIST_EXPANDED
                // without one stays "PLAYLIST_EXPANDED".
                reports.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return reports;
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    @SuppressWarnings("unchecked")
    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity in the app's package; with none, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // The controller is stored before settle so that answerPrompts can reach the activity
        // while startup work runs.
        controller = Robolectric.buildActivity(type, main).setup();
        settle();
        return activity();
    }

    Activity activity() {
        return controller.get();
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        // Null when the class has no live instance, for example an IntentService destroyed after
        // stopping itself.
        return service != null ? type.cast(service.get()) : null;
    }

    /**
     * Runs what the app has asked of the system until nothing is left: started services, bound
     * services' connections, the user's answers to prompts, and the main thread's messages.
     */
    void settle() {
        // The 1000-round cap ends the loop even if the app keeps asking for more work.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // When neither step found work, one more idle catches messages posted meanwhile. The
            // app is settled only if no start is then queued; otherwise the next round delivers
            // it.
            if (!runStartedService() && !answerPrompts()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowApp.peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    /**
     * Delivers every start the app has asked for, as Android calls onStartCommand on the main
     * thread; then waits for the IntentServices' workers and destroys those that stopped
     * themselves.
     */
    private boolean runStartedService() {
        // Holds the classes started in this call, possibly repeated; their IntentService workers
        // run only after every queued start has been delivered.
        List<Class<?>> started = new ArrayList<>();
        Intent intent;
        next:
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Skipping bindings keeps a bindService call from becoming a second onStartCommand.
            for (Intent bind : bindOnly) {
                if (bind.filterEquals(intent)) {
                    continue next;
                }
            }
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                // A class with no live instance, such as one destroyed after stopping itself, is
                // created again, keeping one instance per class.
                service = create(type.getName());
            }
            service.withIntent(intent).startCommand(0, 1);
            started.add(type);
        }
        for (Class<?> type : started) {
            ServiceController<? extends Service> service = services.get(type);
            // An IntentService's onStartCommand only queues the intent for its worker. Idling the
            // worker runs onHandleIntent, and the main looper then delivers what the worker
            // posted.
            if (service != null && service.get() instanceof IntentService) {
                waitForWorker((IntentService) service.get());
                shadowOf(Looper.getMainLooper()).idle();
                // Android destroys a started service once it has stopped itself and nothing binds
                // it; removing it lets the next start create a fresh one.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    services.remove(type);
                }
            }
        }
        // True tells settle that work ran and another round is needed.
        return !started.isEmpty();
    }

    static void waitForWorker(IntentService service) {
        try {
            // IntentService keeps its worker Looper in this private field; idling it blocks until
            // the worker has handled everything queued so far.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user allows changing system settings and storage access when asked.
     */
    private boolean answerPrompts() {
        if (controller == null) {
            return false;
        }
        Activity activity = activity();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
        // The write-settings screen is taken off the queue, the permission granted and RESULT_OK
        // delivered, as if the user had returned from it.
        if (forResult != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(forResult.intent.getAction())) {
            shadow.getNextStartedActivityForResult();
            shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
            return true;
        }
        // Only the latest permission request is visible; the answered list keeps it from being
        // answered again in a later round.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && !answered.contains(request)) {
            answered.add(request);
            shadowApp.grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported granted.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        return false;
    }

    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    /**
     * Lets time pass on the main thread in steps, running what the app starts meanwhile.
     */
    void waitFor(long millis) {
        // Time moves in steps of at most 100 ms with a settle after each, so work started by
        // timers runs near its due time. For example, waitFor(250) idles for 100, 100 and then 50
        // ms.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            settle();
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        // Rows have view holders only after a layout pass.
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForLayoutPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder.itemView;
    }

    /**
     * A RecyclerView shows rows once it is measured and laid out, as on a 480x800 screen.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Both specs are EXACTLY, so the view takes 480 by 800 whatever its layout parameters say.
        view.layout(0, 0, 480, 800);
    }

    /**
     * Long-presses a row: the row builds its context menu as the framework has it do.
     */
    ContextMenu openContextMenu(View row) {
        contextMenu = new ContextMenuBuilder(activity());
        // View.createContextMenu calls the row's onCreateContextMenu and its listener, then asks
        // its parents to add theirs.
        row.createContextMenu(contextMenu);
        return contextMenu;
    }

    /**
     * Chooses the context menu entry of that group, as the framework hands it to the activity.
     */
    boolean pick(int group) {
        // The first item of the group is chosen. With no menu opened yet, the loop does not run
        // and false is returned.
        for (int i = 0; contextMenu != null && i < contextMenu.size(); i++) {
            MenuItem item = contextMenu.getItem(i);
            if (item.getGroupId() == group) {
                boolean handled = activity().onContextItemSelected(item);
                // Settling after the activity handles the item lets the services the choice
                // started run before the caller checks results.
                settle();
                return handled;
            }
        }
        return false;
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest, so it is returned only while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void restart() {
        controller.pause().stop();
        // Settling between stop and restart lets what the activity started on the way down run
        // before it comes back.
        settle();
        controller.restart().resume();
        settle();
    }

    void finish() {
        controller.pause().stop().destroy();
        // Lets work the activity started while being destroyed, such as service starts, finish
        // before the test continues.
        settle();
    }
}
