package com.brabevio.Hi4MusicStudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part that Robolectric leaves out: makes the app's services, hands their binders to
 * bindService, delivers started intents to them, and runs everything until nothing is left.
 * Tracks play for two seconds; storage is mounted; background tasks run at once.
 */
final class Host {

    /**
     * Every track reports this duration to ShadowMediaPlayer.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    final List<String> startedActions = new ArrayList<>();
    private int startId;

    Host() {
        // Statics live on between tests in one class loader
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The current playlist is a static too, so it is cleared for each test.
        Audio525647_PlaylistManager.setCurrentPlaylist(null);
        // Every data source gets TRACK_MILLIS of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run inline on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // With this, StorageAccess.isAvailable gives true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's bind intents must filter-equal these for the binder to be handed out, so the
        // action is part of the match.
        bindable(new Intent("com.brabevio.Hi4MusicStudio.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        // These are kept so that idle can tell binds from starts.
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind is called once here, and every bind gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass));
    }

    /**
     * There is one instance per class name, made on first use. create() runs its onCreate.
     */
    private Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /**
     * Opens the app's launcher screen as a user's tap does, and runs what it starts.
     */
    ActivityController<Audio525647> launch() {
        // The manifest's launcher intent is used, as a tap on the app icon would send.
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio525647> controller =
                Robolectric.buildActivity(Audio525647.class, launchIntent).setup();
        idle();
        return controller;
    }

    /**
     * Runs the main thread, started services and their worker threads until all are idle.
     */
    void idle() {
        // After 10000 rounds it throws, so a service that keeps itself busy fails the test instead
        // of hanging it.
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Started intents reach their services at once; workers take them in turn
            boolean busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric records a bind as a start too: a bind is no start
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    startedActions.add(intent.getAction());
                    // Start ids rise from 1 across all services, never resetting.
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                }
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Each IntentService's worker looper, read from its private field, has to be
                    // run here.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    // Busy is taken before idling, so work found in this round forces another
                    // round.
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            // The main looper is checked again because workers may post back to it.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app never came to rest");
    }

    /**
     * Ends the app's run: its services are destroyed.
     */
    void shutDown() {
        // Only onDestroy is called. Clearing the map makes the next service() call build fresh
        // services.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Lets time pass on the main thread, as while a track plays, running what it brings.
     */
    void play(long millis) {
        // The main looper's clock is moved on, then whatever that released is run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    static View row(Audio525647 activity, int index) {
        // The rows are the children of the recycler's first child.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    static List<String> rowTitles(Audio525647 activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int index = 0; index < rows.getChildCount(); index++) {
            titles.add(((TextView) rows.getChildAt(index).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The context menu a long press on a row makes, as the framework makes it.
     */
    static ContextMenu contextMenu(Audio525647 activity, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the context menu's entry of a group, as a tap on it does; null when it has none.
     */
    static MenuItem pick(Audio525647 activity, ContextMenu menu, int group) {
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == group) {
                // Only the group's first entry is picked.
                activity.onContextItemSelected(menu.getItem(index));
                return menu.getItem(index);
            }
        }
        return null;
    }

    static String text(Audio525647 activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Collects the local broadcasts of the given actions from now on.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter has all of its categories, so DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Leaves a saved playlist of the given JSON items, saved ageMillis ago.
     */
    void writePlaylist(String itemsJson, long ageMillis) throws IOException {
        // The timestamp is now minus the age, so an ageMillis of 0 is a playlist saved just now.
        String json = "{\"timestamp\":" + (System.currentTimeMillis() - ageMillis)
                + ",\"id\":\"Audio525647/playlist_966567_821325_525647\",\"items\":[" + itemsJson + "]}";
        OutputStream out = app.openFileOutput("Audio525647_playlist.json", Context.MODE_PRIVATE);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    static String item(String title, String location, String type) {
        // Values go in unescaped, so they must hold no quotes or backslashes.
        return "{\"title\":\"" + title + "\",\"description\":\"About " + title + "\",\"location\":\""
                + location + "\",\"type\":\"" + type + "\"}";
    }

    /**
     * A web server on this machine's loopback address that serves fixed pages and counts requests.
     */
    static final class Server {
        final HttpServer http;
        final Map<String, Integer> hits = new ConcurrentHashMap<>();

        Server() throws IOException {
            // Port 0 takes a free port, which url reads back. The server binds only to loopback.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        Server page(final String path, final String type, final byte[] body) {
            http.createContext(path, exchange -> {
                // Each request to a path adds one to its count.
                hits.merge(path, 1, Integer::sum);
                exchange.getResponseHeaders().set("Content-Type", type);
                // For HttpServer, a length of 0 means a chunked response, so an empty body is
                // still sent correctly.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            return this;
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }
}
