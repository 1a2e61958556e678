/*
 * Shared fixture for the app's Robolectric tests. Each test gets a fresh application, a loopback
 * HTTP server that answers the app's page, image and video requests, and a real DownloaderService
 * whose binder is returned by bindService. Setup runs before each test, and teardown releases any
 * stalled video and stops the server. Subclasses call start to launch MainActivity, drive it with
 * check, dialog and submitName, and read results through status and downloads. Work on the HTTP
 * and download threads only reaches the UI when the main looper runs, which idle and waitFor
 * advance.
 */
package com.mellerix.instadownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way its host does, against a loopback server whose pages carry og:image and
 * og:video tags: /p/both (image and video), /p/video (no thumbnail), /p/slow (a video that stalls
 * half way until release is counted down), /p/broken (a video that is not found), /p/dots (an image
 * URL ending in ".."); /r/... redirects to /p/..., /go/... to /img/..., and any ".../media/" but
 * /p/video's is the thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The order matters: tests answer permission requests with result arrays in this order, so the
     * fourth result applies to EXPAND_STATUS_BAR.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.EXPAND_STATUS_BAR};
    /**
     * The video is two halves of 16384 bytes, 32768 in all; /vid/slow.mp4 sends the first half and
     * then stalls.
     */
    static final int HALF = 16384;

    /**
     * Has a single count, so one countDown unblocks every stalled /vid/slow.mp4 response.
     */
    final CountDownLatch release = new CountDownLatch(1);
    byte[] image;
    /**
     * Filled in setup with video[i] = (byte) i, so the bytes run 0..127, then -128..-1, and repeat
     * every 256. This lets comparisons catch a shifted or truncated copy.
     */
    byte[] video = new byte[2 * HALF];
    HttpServer server;
    String base;
    Application app;
    DownloaderService.DownloadBinder binder;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServerAndService() throws Exception {
        // The app keeps these two as singletons; each test has a fresh application.
        clearStatic(DownloadDatabase.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        app = RuntimeEnvironment.getApplication();
        // A relative path, so the tests must run from the project root; the served image is the
        // app's own PNG.
        image = Files.readAllBytes(Paths.get("src/main/res/drawable/bg1.png"));
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        // Port 0 asks the system for a free port, which is read back into base below. Backlog 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host's part: bindService reaches the real service's binder.
        binder = (DownloaderService.DownloadBinder) Robolectric.setupService(DownloaderService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), binder);
    }

    @After
    public void stopServer() {
        // Counted down before the stop, so a handler still waiting on the slow video finishes
        // instead of waiting out its 20 seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sets a private static field to null through reflection, so the next getInstance builds a new
     * instance for the current application.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/r/") || path.startsWith("/go/")) {
            // For example, /r/both redirects to base + "/p/both" and /go/pic.png to base +
            // "/img/pic.png". A length of -1 sends headers with no body.
            String target = path.startsWith("/r/") ? "/p/" + path.substring(3) : "/img/" + path.substring(4);
            exchange.getResponseHeaders().set("Location", base + target);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.startsWith("/img/") || path.endsWith("/media/") && !path.startsWith("/p/video")) {
            send(exchange, image);
        } else if (path.equals("/vid/clip.mp4")) {
            send(exchange, video);
        } else if (path.equals("/vid/slow.mp4")) {
            // Announces all 32768 bytes but flushes only 16384. A client therefore sees half the
            // content until the latch opens or 20 seconds pass; in either case the rest follows.
            exchange.sendResponseHeaders(200, video.length);
            OutputStream out = exchange.getResponseBody();
            out.write(video, 0, HALF);
            out.flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the second half is still written.
                Thread.currentThread().interrupt();
            }
            out.write(video, HALF, HALF);
            out.close();
        } else if (path.equals("/p/both")) {
            send(exchange, page(base + "/go/pic.png", base + "/vid/clip.mp4"));
        } else if (path.equals("/p/video")) {
            send(exchange, page(null, base + "/vid/clip.mp4"));
        } else if (path.equals("/p/slow")) {
            send(exchange, page(null, base + "/vid/slow.mp4"));
        } else if (path.equals("/p/broken")) {
            send(exchange, page(null, base + "/vid/missing.mp4"));
        } else if (path.equals("/p/dots")) {
            send(exchange, page(base + "/img/..", null));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /**
     * A null URL leaves its meta tag out; for example, page(null, v) carries only og:video.
     */
    private static byte[] page(String imageUrl, String videoUrl) {
        String head = "";
        if (imageUrl != null) {
            head += "<meta property=\"og:image\" content=\"" + imageUrl + "\" />";
        }
        if (videoUrl != null) {
            head += "<meta property=\"og:video\" content=\"" + videoUrl + "\" />";
        }
        return ("<html><head><title>post</title>" + head + "</head><body><p>post</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    MainActivity start() {
        // setup() drives create, start and resume; the idle below lets posted work run before the
        // test inspects views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every task due in that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, the clock going on, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses real time, because the awaited work runs on real threads. Each round
        // advances the looper by 100 ms of simulated time, then sleeps 10 ms so those threads can
        // post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String status() {
        return ((TextView) view(R.id.textView_status)).getText().toString();
    }

    /** Types the URL and presses Check, then waits for the result in the status line. */
    void check(String url) {
        ((EditText) view(R.id.editText_url)).setText(url);
        view(R.id.button_check_url).performClick();
        // A non-empty status is taken as the end of the check; waitFor fails after 10 seconds
        // otherwise.
        waitFor(() -> status().length() > 0);
    }

    DialogFragment dialog(String tag) {
        // Idles first, so pending fragment transactions commit and a dialog that was just shown
        // can be found by its tag.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The file name prompt's text field. */
    static EditText nameField(AlertDialog prompt) {
        ViewGroup custom = prompt.findViewById(android.R.id.custom);
        // Relies on the text field being the first child of the dialog's custom view.
        return (EditText) custom.getChildAt(0);
    }

    /** Answers the file name prompt with the text and OK. */
    void submitName(String text) {
        AlertDialog prompt = (AlertDialog) dialog("input-dialog").getDialog();
        nameField(prompt).setText(text);
        // The idle lets the OK button's handling, and any dialog it opens, settle before the
        // caller continues.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The paths of the downloads table, newest first. */
    String downloads() {
        StringBuilder paths = new StringBuilder();
        // Each path is followed by a newline, so a single download yields its path plus "\n",
        // which callers trim or split.
        Cursor cursor = DownloadDatabase.getInstance(app).queryDownloads();
        while (cursor.moveToNext()) {
            paths.append(cursor.getString(cursor.getColumnIndex("path"))).append('\n');
        }
        cursor.close();
        return paths.toString();
    }
}
