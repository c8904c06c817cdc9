/*
 * Tests that run Reader through Harness: they open it with launcher or VIEW intents, act as the
 * page through prompts and the recorded script callbacks, and call the WebView and chrome clients
 * directly. They pin down when the cover shows, which link fragments reach the page, which
 * requests are served, left to the network or refused with 403, how external links, notices,
 * invites, media capture and file picking are gated, how back, leaving and lifecycle events reach
 * the page, and that prompts are answered only for the reader address while resumed. Preferences
 * and granted permissions set in a test stay in force for activities it starts later.
 */
package com.garlanix.tilawalive;

import static com.garlanix.tilawalive.Harness.READER;
import static com.garlanix.tilawalive.Harness.Scripts.ANSWERS;
import static com.garlanix.tilawalive.Harness.Scripts.LOG;
import static com.garlanix.tilawalive.Harness.allowNotices;
import static com.garlanix.tilawalive.Harness.cover;
import static com.garlanix.tilawalive.Harness.idle;
import static com.garlanix.tilawalive.Harness.last;
import static com.garlanix.tilawalive.Harness.load;
import static com.garlanix.tilawalive.Harness.prompt;
import static com.garlanix.tilawalive.Harness.request;
import static com.garlanix.tilawalive.Harness.start;
import static com.garlanix.tilawalive.Harness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import com.garlanix.tilawalive.stubs.ServiceWorkers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The public address of the page; only its fragment is expected to reach the WebView, always
     * under READER.
     */
    static final String PUBLIC = "https://reader.example/al-quran-al-karim/live/quran.html";
    /**
     * 32 lowercase hex characters, the room form that the link and invite tests expect to be
     * accepted, where "ABC" is refused.
     */
    static final String ROOM = "0123456789abcdef0123456789abcdef";

    /**
     * Opens with the #live fragment and reports the page loaded; the live features are refused
     * otherwise, as the end of liveAlertsAskThenPostOneNotice shows.
     */
    static Reader live() {
        Reader reader = start(new Intent(Intent.ACTION_VIEW, Uri.parse(PUBLIC + "#live"))).get();
        load(reader);
        return reader;
    }

    static int coverColor(Activity reader) {
        // The cast expects a ColorDrawable background, and a null cover throws, so this is only
        // called while the cover is shown.
        return ((ColorDrawable) cover(reader).getBackground()).getColor();
    }

    @Test
    public void openShowsTheCoverUntilThePageFinishes() {
        Reader reader = start().get();
        assertEquals(READER, web(reader).getUrl());
        // With no night preference stored, the cover uses this light colour.
        assertEquals(0xFFF4FAF8, coverColor(reader));
        // After a second without a finished load the cover is still shown.
        idle(1000);
        assertNotNull(cover(reader));
        load(reader);
        // Once the page has finished, 400 ms are enough for the cover to go and for a script
        // containing tilawa-ready to be dispatched.
        idle(400);
        assertNull(cover(reader));
        assertTrue(last().contains("tilawa-ready"));

        Reader unfinished = start().get();
        // A page that never finishes still loses its cover within 6.5 seconds.
        idle(6500);
        assertNull(cover(unfinished));
        // commit writes at once, so the launch on the next line already reads night as true and
        // uses the dark cover colour.
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", Context.MODE_PRIVATE)
                .edit().putBoolean("night", true).commit();
        assertEquals(0xFF0F211F, coverColor(start().get()));
    }

    @Test
    public void inviteLinksOpenTheirFragmentOnly() {
        Reader room = start(new Intent(Intent.ACTION_VIEW, Uri.parse(PUBLIC + "#room=" + ROOM))).get();
        // A well-formed room fragment is carried over onto READER.
        assertEquals(READER + "#room=" + ROOM, web(room).getUrl());
        Reader bad = start(new Intent(Intent.ACTION_VIEW, Uri.parse(PUBLIC + "#room=ABC"))).get();
        // A malformed room or a link on another host opens plain READER without a fragment.
        assertEquals(READER, web(bad).getUrl());
        Reader other = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://other.example/al-quran-al-karim/live/quran.html#live"))).get();
        assertEquals(READER, web(other).getUrl());
    }

    @Test
    public void requestsAreServedOrRefused() throws Exception {
        WebView web = web(start().get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The main document is served with 200, text/html and no-store, and its body contains the
        // tariq-back handler that the back test relies on.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(READER, true, false, "GET"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("tariq-back"));
        String assets = "https://appassets.androidplatform.net/assets/";
        // An asset that is not on the allowed list gets 403 even though it is under the asset
        // address.
        assertEquals(403, client.shouldInterceptRequest(web,
                request(assets + "icon-192.png", false, false, "GET")).getStatusCode());
        // A null answer lets the WebView fetch the address itself: here an audio file and the
        // update manifest.
        assertNull(client.shouldInterceptRequest(web,
                request("https://cdn.quran.ws/1.mp3", false, false, "GET")));
        assertNull(client.shouldInterceptRequest(web,
                request("https://reader.example/al-quran-al-karim/live/version.json", false, false, "GET")));
        // Refused: a main-frame load of the audio host, an unknown asset, another host, the public
        // page as a subresource, and a POST of the reader; each gets 403 with an empty body.
        for (WebResourceResponse refused : new WebResourceResponse[] {
                client.shouldInterceptRequest(web, request("https://cdn.quran.ws/", true, false, "GET")),
                client.shouldInterceptRequest(web, request(assets + "secret.txt", false, false, "GET")),
                client.shouldInterceptRequest(web, request("https://other.example/a.js", false, false, "GET")),
                client.shouldInterceptRequest(web, request(PUBLIC, false, false, "GET")),
                client.shouldInterceptRequest(web, request(READER, true, false, "POST"))}) {
            assertEquals(403, refused.getStatusCode());
            assertEquals(0, refused.getData().available());
        }
        // The service worker client applies the same rules: file access is off, the reader address
        // is served and another host is refused.
        ServiceWorkers.Controller workers = ServiceWorkers.CONTROLLER;
        assertFalse(workers.settings.getAllowFileAccess());
        assertEquals(200, workers.client.shouldInterceptRequest(
                request(READER, false, false, "GET")).getStatusCode());
        assertEquals(403, workers.client.shouldInterceptRequest(
                request("https://other.example/sw.js", false, false, "GET")).getStatusCode());
    }

    @Test
    public void tappedExternalLinksOpenElsewhere() {
        Reader reader = start().get();
        WebView web = web(reader);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Without a gesture an external link is stopped and nothing is opened.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true, false, "GET")));
        assertNull(shadowOf(reader).getNextStartedActivity());
        // With a gesture the reader address returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(READER, true, true, "GET")));
        // With a gesture an external link is stopped and handed to a browsable VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true, true, "GET")));
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // From here startActivity throws when no activity can handle the intent; the test expects
        // a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("https://example.org/", true, true, "GET"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveAlertsAskThenPostOneNotice() {
        Reader reader = live();
        // Without the notice permission enable answers denied, and once the system would show a
        // rationale it answers rationale.
        assertEquals("denied", prompt(reader, "tariq-live-enable", ""));
        shadowOf(reader.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("rationale", prompt(reader, "tariq-live-enable", ""));
        // continue follows a user interaction and answers pending while the system dialog is asked
        // for.
        reader.onUserInteraction();
        assertEquals("pending", prompt(reader, "tariq-live-continue", ""));
        // Granting the permission makes the app dispatch the permission event with detail ok.
        allowNotices(reader);
        assertTrue(last().contains("'tariq-live-permission',{detail:'ok'}"));
        NotificationManager notices = reader.getSystemService(NotificationManager.class);
        // Two notify calls leave one notice, so a repeated notice replaces the first.
        assertEquals("ok", prompt(reader, "tariq-live-notify", ""));
        assertEquals("ok", prompt(reader, "tariq-live-notify", ""));
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // Disabling removes the notice, and notify is refused afterwards.
        assertEquals("ok", prompt(reader, "tariq-live-disable", ""));
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        assertEquals("denied", prompt(reader, "tariq-live-notify", ""));

        // Opened from the launcher without #live, enable is refused.
        Reader away = start().get();
        load(away);
        assertEquals("denied", prompt(away, "tariq-live-enable", ""));
    }

    @Test
    public void inviteSharesTheRoomLink() {
        Reader reader = live();
        // The value is the room, a bar, then a second part; the shared text must contain the
        // public room link and that second part.
        assertEquals("ok", prompt(reader, "tariq-live-invite", ROOM + "|A1234567"));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(PUBLIC + "#room=" + ROOM));
        assertTrue(text.contains("A1234567"));
        // A value without a valid room is refused and nothing is shared.
        assertEquals("denied", prompt(reader, "tariq-live-invite", "ABC"));
    }

    /**
     * Records the app's answer to a capture request: the resources it granted, or that it denied.
     */
    static final class Capture extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        Capture(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void mediaNeedsLiveATouchAndEveryPermission() {
        // Audio recording is granted beforehand, so a request for audio alone needs no system
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Reader reader = live();
        Capture early = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request before any user interaction is denied.
        shadowOf(web(reader)).getWebChromeClient().onPermissionRequest(early);
        assertTrue(early.denied);
        reader.onUserInteraction();
        Capture audio = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web(reader)).getWebChromeClient().onPermissionRequest(audio);
        // After a touch the audio request is granted with its one resource.
        assertEquals(1, audio.granted.length);
        Capture both = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web(reader)).getWebChromeClient().onPermissionRequest(both);
        // Video needs CAMERA, which is not held, so the app asks for it; denying it denies the
        // whole request, audio included, and grants nothing.
        assertEquals(Manifest.permission.CAMERA, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        reader.onRequestPermissionsResult(shadowOf(reader).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(both.denied);
        assertNull(both.granted);
    }

    static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"audio/mpeg"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Test
    public void filePickerReturnsOnlyReadableContent() {
        Reader reader = start().get();
        WebChromeClient chrome = shadowOf(web(reader)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        chrome.onShowFileChooser(web(reader), answers::add, new Chooser());
        // The first chooser starts ACTION_OPEN_DOCUMENT for a result.
        Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // A second chooser while one is open makes one callback answer null at once, leaving one
        // request pending.
        chrome.onShowFileChooser(web(reader), answers::add, new Chooser());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        Uri file = Uri.parse("content://com.example.files/1.mp3");
        // Read access is granted for this content URI, so the returned file is passed to the page
        // as answer 1.
        reader.grantUriPermission(reader.getPackageName(), file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answers.get(1)[0]);
        chrome.onShowFileChooser(web(reader), answers::add, new Chooser());
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/1.mp3")));
        assertNull(answers.get(2));
    }

    @Test
    public void backGoesThroughThePageThenHistoryThenTheTask() {
        Reader reader = start().get();
        load(reader);
        idle(200);
        // The first press dispatches tariq-back and waits for the page's answer.
        reader.onBackPressed();
        assertTrue(last().contains("'tariq-back'"));
        int sent = LOG.size();
        // A press while that answer is pending dispatches nothing more.
        reader.onBackPressed();
        assertEquals(sent, LOG.size());
        // The answer false makes no goBack call; each later press follows a 200 ms idle, like the
        // first.
        ANSWERS.get(sent - 1).onReceiveValue("false");
        assertEquals(0, shadowOf(web(reader)).getGoBackInvocations());
        idle(200);
        shadowOf(web(reader)).setCanGoBack(true);
        reader.onBackPressed();
        // With history, the answer true makes one goBack call and the task stays in front.
        ANSWERS.get(LOG.size() - 1).onReceiveValue("true");
        assertEquals(1, shadowOf(web(reader)).getGoBackInvocations());
        assertFalse(shadowOf(reader).isTaskMovedToBack());
        idle(200);
        shadowOf(web(reader)).setCanGoBack(false);
        reader.onBackPressed();
        // Without history, the answer true moves the task to the back.
        ANSWERS.get(LOG.size() - 1).onReceiveValue("true");
        assertTrue(shadowOf(reader).isTaskMovedToBack());
    }

    @Test
    public void leavingWaitsForThePage() {
        Reader reader = start().get();
        // Before the page has loaded, leaving by background or exit is refused.
        assertEquals("denied", prompt(reader, "tariq-app-background", ""));
        assertEquals("denied", prompt(reader, "tariq-app-exit", ""));
        load(reader);
        assertEquals("ok", prompt(reader, "tariq-app-background", ""));
        // idle(0) runs the posted move, so the task goes to the back only after the prompt has
        // been answered.
        idle(0);
        assertTrue(shadowOf(reader).isTaskMovedToBack());
        assertEquals("ok", prompt(reader, "tariq-app-exit", ""));
        idle(0);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lifecycleReachesThePageAndKeepsTheTheme() {
        ActivityController<Reader> controller = start();
        Reader reader = controller.get();
        load(reader);
        // Pausing dispatches noor-native-pause followed by one more script; answering that last
        // script with "3" leads the app to store reduced as true.
        controller.pause();
        assertTrue(LOG.get(LOG.size() - 2).contains("noor-native-pause"));
        ANSWERS.get(LOG.size() - 1).onReceiveValue("3");
        assertTrue(reader.getPreferences(Context.MODE_PRIVATE).getBoolean("reduced", false));
        controller.resume();
        // Resuming dispatches tariq-resume.
        assertTrue(last().contains("tariq-resume"));
        ConnectivityManager connectivity = reader.getSystemService(ConnectivityManager.class);
        // The network callback posts to the main thread, so idle(0) is needed before tariq-network
        // is dispatched.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        idle(0);
        assertTrue(last().contains("tariq-network"));
        reader.onUserInteraction();
        assertEquals("pending", prompt(reader, "tariq-app-update-alert", ""));
        controller.pause().stop();
        // Stopping while the update alert request is pending dispatches the update permission
        // event with detail false.
        assertTrue(last().contains("'tariq-update-permission',{detail:false}"));
        // A new launch shows the night cover colour, so the theme outlives this activity.
        assertEquals(0xFF0F211F, coverColor(start().get()));
    }

    @Test
    public void promptsAnswerOnlyTheReaderWhileResumed() {
        ActivityController<Reader> controller = start();
        Reader reader = controller.get();
        WebView web = web(reader);
        JsPromptResult result = new JsPromptResult(done -> {});
        // An unknown message returns false, leaving the prompt to the WebView's default handling.
        assertFalse(shadowOf(web).getWebChromeClient().onJsPrompt(web, READER, "hello", "", result));
        // A tariq message from a page other than READER is refused.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "https://other.example/", "tariq-update-status", "", result);
        assertEquals("denied", result.getStringResult());
        assertEquals("denied", prompt(reader, "tariq-update-delete", ""));
        controller.pause();
        // Once paused, even status queries are refused, and the refused off request leaves the
        // background check enabled.
        assertEquals("denied", prompt(reader, "tariq-update-status", ""));
        assertEquals("denied", prompt(reader, "tariq-app-background-updates", "off"));
        assertTrue(UpdateCheck.enabled(reader));
    }
}
