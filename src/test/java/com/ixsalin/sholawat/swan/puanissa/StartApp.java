package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric (README): the Application that the manifest names, then the
 * manifest's launcher screen, printing its title and entries. The tests open the screens, bind and
 * run the services and wait through the helpers here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String PACKAGE = "com.ixsalin.sholawat.swan.puanissa.";
    /** Audio270691's live stream. */
    static final String LIVE = "http://127.0.0.1:8089/Audio270691/live";

    /** Starts the launcher activity that the manifest declares, as the home screen would. */
    static Activity startLauncher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity launcher = startLauncher();
        System.out.println("Screen: " + launcher.getTitle());
        ListView entries = entries(launcher);
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + i + ": " + entries.getItemAtPosition(i));
        }
        // -Dopen=N chooses entry N as a user would and prints what it opens: a screen's title and rows (its
        // services running, its remote tracks and feeds served by the remote host's stand-in MediaServer), or the store's intent.
        String open = System.getProperty("open");
        if (open == null)
            return;
        HttpServer server = MediaServer.start("/media");
        Services services = new Services();
        services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        entries.performItemClick(null, Integer.parseInt(open), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent.getComponent() != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            services.await(() -> rows.getChildCount() > 0);
            System.out.println("Screen: " + screen.getTitle());
            for (int i = 0; i < rows.getChildCount(); i++)
                System.out.println("  " + i + ": " + text(row(screen, i), R.id.row_title) + " (" + text(row(screen, i), R.id.row_description) + ")");
        } else {
            System.out.println("Started: " + intent);
        }
        server.stop(0);
    }

    static ListView entries(Activity launcher) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }

    /** Clicks the screen's entry (its title) in the launcher and starts the screen that it asks for. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, int title) throws Exception {
        Activity launcher = startLauncher();
        ListView entries = entries(launcher);
        for (int i = 0; i < entries.getCount(); i++)
            if (launcher.getString(title).equals(entries.getItemAtPosition(i)))
                entries.performItemClick(null, i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** The view's text, or null where it is not shown. */
    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The list shows just these titles, in order. */
    static void assertRows(Activity screen, String... titles) {
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
    }

    /** Long-presses the row and gives the entries of the context menu that it shows. */
    static List<String> rowMenu(View row) {
        assertTrue(row.performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(entries.getItem(i).toString());
        return titles;
    }

    /** Picks the entry from the row's context menu. */
    static void pick(View row, String entry) {
        int index = rowMenu(row).indexOf(entry);
        assertTrue(entry, index != -1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** The last broadcast with that action (after the package's prefix), or null. */
    static Intent sent(String action) {
        Intent last = null;
        // A copy: services broadcast from their worker threads meanwhile.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
            if (intent.getAction().equals(PACKAGE + action))
                last = intent;
        return last;
    }

    /** The shadow player's media info for an asset, keyed by the asset's place in the APK. */
    static void addAsset(String path, int duration) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(duration, 10));
        afd.close();
    }

    /** The shadow player's media info for an address or a file. */
    static void addMedia(String uri, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    /** Sounds in Audio270691's assets (track_1.wav is 5 s long; other names are not there). */
    static Playlist sounds(String... files) throws IOException {
        addAsset("Audio270691/track_1.wav", 5000);
        String[] titles = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Sound " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio270691/sounds", "Sounds").addTracks(files, titles, new String[files.length], types).build();
    }

    /** Serves at the path a track's first part at once, and the rest once released (or not, once the client has gone). */
    static void serveSlowly(HttpServer server, String path, String type, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1024]);
                body.flush();
                release.await(10, TimeUnit.SECONDS);
                body.write(new byte[1 << 19]);
            } catch (Exception closedByClient) {
            }
        });
    }

    /** Runs the main looper (10 ms of its clock a turn) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                // A worker thread's broadcast is recorded just before it is posted to its receivers: let it reach them.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * The services that the app binds or starts, one instance per class, as the system keeps them (held
     * here: a ServiceBinder keeps only a weak reference to its service).
     */
    static class Services {
        final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        /** Every intent that the app started, in order. */
        final List<Intent> started = new ArrayList<>();
        /** The services whose started intents run; when none are named, every service's. */
        private final List<String> only = new ArrayList<>();
        private int startId;

        Services(Class<?>... only) {
            for (Class<?> cls : only)
                this.only.add(cls.getName());
        }

        /** Creates the service and hands its binder to bindService with that action (after the package's prefix). */
        <T extends Service> T bind(Class<T> cls, String action) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(PACKAGE + action, null, app, cls);
            ServiceController<T> service = Robolectric.buildService(cls).create();
            running.put(cls.getName(), service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
            return service.get();
        }

        /** Hands each intent that the app started to its service (created at its first start); returns the last intent left. */
        Intent run() {
            Intent left = null;
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                if (only.isEmpty() || only.contains(name))
                    running.computeIfAbsent(name, n -> Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), n)
                            .asSubclass(Service.class)).create()).withIntent(intent).startCommand(0, ++startId);
                else
                    left = intent;
            }
            return left;
        }

        /** Runs the main looper until the condition holds, and the started services each turn that it does not. */
        void await(BooleanSupplier condition) throws InterruptedException {
            StartApp.await(() -> {
                if (condition.getAsBoolean())
                    return true;
                run();
                return false;
            });
        }
    }
}
