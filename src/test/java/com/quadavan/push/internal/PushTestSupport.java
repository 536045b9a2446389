/*
 * Provides a Robolectric base for the push tests. It registers a launcher activity before each
 * test, builds push extras, unit json and zip archives in memory, and can serve an archive from a
 * loopback HTTP server. That server counts its requests and can be held back by a latch. A test
 * calls push, which asks PushNotificationHelper to prepare the unit files, joins the download
 * thread named after the activity id and drains the main looper. Posted notifications, broadcasts
 * and started activities can then be read through Robolectric shadows. The server field links
 * serve to stopServer, which shuts the server after each test.
 */
package com.quadavan.push.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quadavan.inbox.InboxStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** What the push tests share: the app, its notifications, unit archives and a loopback server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestSupport {

    /** The launcher activity of the app that embeds the library (the app's part). */
    protected static final String APP_ACTIVITY = "com.quadavan.example.MainActivity";

    protected Application app;
    /**
     * Incremented on the server's handler thread and read by the test thread, hence volatile.
     */
    protected volatile int requests;
    /**
     * A count of 0 lets every request through at once; a test swaps in a latch of 1 to hold
     * responses until it counts down.
     */
    protected volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Registers APP_ACTIVITY with a MAIN/LAUNCHER filter in the shadow package manager, so a
        // launcher query for the app resolves to it.
        ComponentName launcher = new ComponentName(app, APP_ACTIVITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void stopServer() {
        // Null when the test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Arguments alternate key, value: extras("alert", "A") holds one string "alert" → "A"; an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    protected static Bundle extras(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    protected void push(Bundle extras, String activityId, String zipUrl) throws InterruptedException {
        new PushNotificationHelper(app, extras).prepareActivityFiles(activityId, zipUrl);
        awaitDownload(activityId);
    }

    /** Waits for the thread, named after the activity id, that downloads the archive. */
    protected static void awaitDownload(String activityId) throws InterruptedException {
        // Joins every live thread with that name, each for at most 10 s; a timeout returns
        // silently, and with no such thread only the looper is drained.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(activityId)) {
                thread.join(10_000);
            }
        }
        // Runs main-looper tasks posted during the download, such as posting the notification,
        // before the test asserts.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    protected List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    protected Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected View apply(RemoteViews remoteViews) {
        return remoteViews.apply(app, new FrameLayout(app));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected File unitDir(String activityId) {
        return new File(InboxStorage.getStorageDirectory(app), "bkEnhancedPush/" + activityId);
    }

    /** A unit's json.txt: its layoutType, the image img.png and these action buttons. */
    protected static String unit(String layoutType, String actionButtons) {
        // actionButtons goes in raw between the brackets, so pass comma-separated JSON objects, or
        // "" for an empty array; unit("icon", "") yields
        // {"Unit":{"layoutType":"icon","imageName":"img.png","actionButtons":[]}}.
        return "{\"Unit\":{\"layoutType\":\"" + layoutType + "\",\"imageName\":\"img.png\",\"actionButtons\":["
                + actionButtons + "]}}";
    }

    /** A unit folder as an earlier download left it. */
    protected void writeUnit(String activityId, String json) throws IOException {
        File dir = unitDir(activityId);
        // Creates bkEnhancedPush and any other missing parents; its result is not checked.
        dir.mkdirs();
        Files.write(new File(dir, "json.txt").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected static byte[] png() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 8×4 RGB image, enough to decode into a drawable.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** An archive as the server sends it: a folder activityId/ holding json.txt and one image. */
    protected static byte[] unitZip(String activityId, String json, String imageName, byte[] image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The directory entry comes first, so the archive unpacks to a folder named after the
            // activity id.
            zip.putNextEntry(new ZipEntry(activityId + "/"));
            zip.putNextEntry(new ZipEntry(activityId + "/json.txt"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(activityId + "/" + imageName));
            zip.write(image);
        }
        return bytes.toByteArray();
    }

    /** Serves body at /unit.zip on 127.0.0.1, once gate opens, and 404 elsewhere; returns its URL. */
    protected String serve(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port; the returned URL reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before waiting on the gate, so a held request already shows in requests.
            requests++;
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/unit.zip");
            // Only /unit.zip gets 200 with the body; any other path gets 404, where -1 declares no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/unit.zip";
    }
}
