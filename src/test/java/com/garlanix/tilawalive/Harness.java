/*
 * Harness launches Reader under Robolectric and drives the WebView and chrome clients from the
 * test side, acting as the page would: load events, prompts, resource requests, network changes
 * and files on the update site. The Scripts shadow keeps every evaluateJavascript call in two
 * static lists, and start clears them and Downloads.ROWS before each launch, so a test that builds
 * the activity another way sees entries left by earlier launches. The later helpers find views
 * through the layout order that root gives: the WebView first, then the cover while it is shown.
 */
package com.garlanix.tilawalive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.garlanix.tilawalive.stubs.Downloads;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** Starts Reader as Android does and plays the page's part through its WebView clients. */
final class Harness {
    /**
     * The app-asset address that the tests expect the WebView to load by default and that the page
     * document is requested under.
     */
    static final String READER = "https://appassets.androidplatform.net/assets/quran.html";

    /** Records every script the app dispatches to the page, with its callback. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * LOG and ANSWERS grow together, so a script's index in LOG is the index of its callback
         * in ANSWERS; tests reply to a dispatched script with ANSWERS.get(i).onReceiveValue. Both
         * lists are static, so they outlive each activity until start clears them.
         */
        static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
        static final List<ValueCallback<String>> ANSWERS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Both adds come before the delegate call, which keeps the two indexes aligned;
            // calling super keeps ShadowWebView's own record, which getLastEvaluatedJavascript
            // reads.
            LOG.add(script);
            ANSWERS.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    private Harness() {}

    /**
     * setup() takes the activity through create, start and resume, so the page side is already
     * wired when this returns; the controller is returned so tests can pause, resume and stop it
     * later.
     */
    static ActivityController<Reader> start(Intent intent) {
        Scripts.LOG.clear();
        Scripts.ANSWERS.clear();
        Downloads.ROWS.clear();
        return Robolectric.buildActivity(Reader.class, intent).setup();
    }

    static ActivityController<Reader> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The last script that the app dispatched to the page. */
    static String last() {
        // Throws IndexOutOfBoundsException when nothing has been dispatched yet, because the index
        // is then -1.
        return Scripts.LOG.get(Scripts.LOG.size() - 1);
    }

    /** The user allows notices in the system dialog that the app asked for. */
    static void allowNotices(Activity activity) {
        // The grant comes first so that any permission check made while the result is handled sees
        // the permission as held; the request code is read from the last request, so a request
        // must already have been made or getLastRequestedPermission returns null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    static ViewGroup root(Activity activity) {
        // The first child of the content frame is the app's layout; web expects the WebView at
        // index 0 of it and cover expects the cover at index 1.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static View cover(Activity activity) {
        // Returns null once the cover has been removed and only the WebView is left.
        return root(activity).getChildCount() > 1 ? root(activity).getChildAt(1) : null;
    }

    /** The WebView reports the loaded page as started and finished, as a real one does. */
    static void load(Activity activity) {
        WebView web = web(activity);
        // Started is reported before finished, as a real WebView does, both for the URL currently
        // loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs every task posted to run within that time, so
        // delays in the app pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String prompt(Activity activity, String message, String value) {
        WebView web = web(activity);
        // The result's receiver does nothing; getStringResult gives whatever the app confirmed the
        // prompt with.
        JsPromptResult result = new JsPromptResult(done -> {});
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, value, result);
        return result.getStringResult();
    }

    static WebResourceRequest request(String url, boolean main, boolean gesture, String method) {
        // isRedirect is always false and there are never request headers; only the URL, frame,
        // gesture and method differ between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The active network: Wi-Fi (unmetered) or mobile (metered). */
    static void network(boolean wifi) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network is reported connected and available; UpdateCheck reads
        // isActiveNetworkMetered from this manager, and the tests expect the mobile type to count
        // as metered.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
    }

    /** Waits until every task queued on Updates' worker has run, through its own queue. */
    static void drain() throws Exception {
        // Queues one more automatic check and waits for its finish callback, which depends on the
        // worker running tasks in the order queued; the manifest asks for build 1 of a one-byte
        // file, and the 20 second wait turns a hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        Updates.automatic(RuntimeEnvironment.getApplication(), manifest("1.0.0", 1, new byte[1]),
                () -> true, done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("Updates did not finish");
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 in all; %02x pads 0x0a
        // to "0a", and a negative byte such as -1 prints as "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static JSONObject manifest(String version, int build, byte[] apk) throws Exception {
        // bytes is the file length and sha256 its hex digest, so a file published with the same
        // data matches; wifiOnly is always true here.
        return new JSONObject().put("version", version).put("build", build).put("bytes", apk.length)
                .put("sha256", sha(apk)).put("wifiOnly", true);
    }

    /** Puts a file on the update site that the Downloads stand-in serves. */
    static void publish(String name, byte[] data) throws IOException {
        // The temporary folder is made once and reused, because Downloads.site is static and keeps
        // its value after the first call.
        if (Downloads.site == null) Downloads.site = Files.createTempDirectory("site").toFile();
        // Files sit under live/downloads/ inside the site folder; mkdirs makes any missing folders
        // first.
        File file = new File(Downloads.site, "live/downloads/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static byte[] random(int size) {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so the same size gives the same bytes on every
        // run.
        new Random(size).nextBytes(data);
        return data;
    }
}
