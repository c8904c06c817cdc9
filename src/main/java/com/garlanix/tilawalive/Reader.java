/*
 * Hosts one full-screen WebView that runs a reader page bundled in the app's assets, with a drawn
 * cover view on top until the page has painted. Every request from the page and its service worker
 * goes through asset(), which serves a fixed list of bundled files, lets subresources reach a
 * short list of remote hosts, and answers everything else with an empty 403. The page sends
 * commands to the activity through JavaScript prompt messages and gets a status string back; the
 * activity answers later by dispatching named window events. Media, notification and file requests
 * are tracked in shared fields so only one runs at a time, and the lifecycle callbacks finish or
 * cancel them.
 */
package com.garlanix.tilawalive;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Reader extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String READER = ORIGIN + "/assets/quran.html";
    /**
     * invite() accepts only view intents that start with this address, and the share text builds
     * room links from it.
     */
    private static final String PUBLIC = "https://reader.example/al-quran-al-karim/live/quran.html";

    /**
     * MEDIA, LIVE_ALERT and UPDATE_ALERT are the values pending can hold. PICK is used only with
     * startActivityForResult and is tracked through picker instead.
     */
    private static final int MEDIA = 1, PICK = 3, LIVE_ALERT = 4, UPDATE_ALERT = 5;
    private static final String LIVE_CHANNEL = "live_lesson";
    private static final String OPEN_UPDATE = "com.garlanix.tilawalive.OPEN_UPDATE";

    private WebView web;
    private Opening opening;
    private ConnectivityManager connectivity;
    /**
     * pageReady is true only from onPageFinished of the reader document until the next
     * onPageStarted. permissionReady marks a grant that arrived while the activity was paused.
     * waitingForSystemPrompt marks a WebView left running through onPause.
     */
    private boolean resumed, pageReady, permissionReady, waitingForSystemPrompt;
    /**
     * cancelLiveAlert(true) clears the three live-alert flags together. interacted is reset on
     * every page start and must be true before any permission prompt is shown.
     */
    private boolean liveEnabled, liveRationale, waitingLiveGrant, interacted;
    private boolean pendingUpdate;
    /**
     * The callback fires on a ConnectivityManager thread, so it hops to the UI thread before
     * touching the WebView. It tells the page only while the reader document is loaded and ready.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            runOnUiThread(() -> {
                if (web != null && pageReady && !isFinishing() && trusted()) {
                    web.evaluateJavascript("window.dispatchEvent(new Event('tariq-network'))", null);
                }
            });
        }
    };
    /**
     * Serves as both the notification id and the PendingIntent request code, so each activity
     * instance posts and cancels only its own alert.
     */
    private final int noticeId = System.identityHashCode(this);
    private PermissionRequest media;
    private ValueCallback<Uri[]> picker;
    /**
     * Zero when idle. Otherwise it names the permission flow in progress, and the prompt and back
     * handlers refuse to start anything while it is set.
     */
    private int pending;
    /**
     * Time of the last accepted back event, in elapsed-realtime milliseconds, used to drop repeats
     * that arrive within 180 ms.
     */
    private long lastBack;
    /**
     * True after postLiveAlert has shown the alert. It stops duplicate posts and tells
     * cancelLiveAlert whether there is anything to cancel.
     */
    private boolean posted;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Touches that come before the page is ready or while paused do not count, so a page
        // cannot open a permission prompt the user never asked for.
        if (resumed && pageReady) interacted = true;
    }

    /**
     * Removes the cover view from its parent. It returns at once when the cover is already gone,
     * so the 6.5 s fallback, the early reveal and onDestroy can all call it.
     */
    private void revealReader() {
        if (opening == null) return;
        ((FrameLayout) opening.getParent()).removeView(opening);
        opening = null;
    }

    /**
     * Returns the fragment of an incoming link, or "" when none applies. For example, PUBLIC +
     * "#room=" followed by 32 lowercase hex digits returns "#room=…"; "#room=ABC", "#other" or a
     * different prefix returns "". The result is appended to READER when the page loads.
     */
    private static String invite(Intent intent) {
        String data = intent.getDataString();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null ||
                !data.startsWith(PUBLIC)) return "";
        String fragment = data.substring(PUBLIC.length());
        return fragment.matches("#(?:room=[0-9a-f]{32}|host|live|rooms)") ? fragment : "";
    }

    private static boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) &&
                ORIGIN.substring(8).equals(uri.getEncodedAuthority());
    }

    private static boolean document(Uri uri) {
        return local(uri) && "/assets/quran.html".equals(uri.getEncodedPath()) &&
                uri.getQuery() == null;
    }

    /**
     * Allows only https URLs with no user info, a host, and the default or 443 port. The host is
     * lower-cased before a fixed allow-list is checked. One host is allowed only for its
     * version.json path, and two domains also allow all their subdomains.
     */
    private static boolean remote(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                uri.getHost() == null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return switch (host) {
            case "mp3quran.net", "mp3quran.org", "media.way2quran.com",
                    "quran.ksu.edu.sa", "quranenc.com", "cdn.quran.ws",
                    "raw.githubusercontent.com", "0.peerjs.com" -> true;
            case "reader.example" ->
                "/al-quran-al-karim/live/version.json".equals(uri.getEncodedPath());
            default -> host.endsWith(".mp3quran.net") || host.endsWith(".mp3quran.org");
        };
    }

    /**
     * Returns true only when the WebView's current URL is exactly the bundled reader document; a
     * query string fails document(), while any fragment passes. Most page-facing actions check
     * this first.
     */
    private boolean trusted() {
        return web != null && web.getUrl() != null && document(Uri.parse(web.getUrl()));
    }

    /**
     * Builds the empty 403 answer used for every refused request.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * A null return lets the WebView fetch the request itself. That happens only for subresources
     * on remote() hosts; remote main-frame loads and all other origins get blocked().
     */
    private static WebResourceResponse asset(Context context, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!local(url)) {
            return !request.isForMainFrame() && remote(url) ? null : blocked();
        }
        String path = url.getEncodedPath();
        // Local requests must be GETs under /assets/, and a main-frame load must be the reader
        // document itself.
        if (!"GET".equals(request.getMethod()) || path == null ||
                !path.startsWith("/assets/") || (request.isForMainFrame() && !document(url))) {
            return blocked();
        }
        // Maps the asset name to a MIME type. For example, "/assets/asr/cam.onnx" gives the name
        // "asr/cam.onnx", which maps to application/octet-stream. Any name not listed maps to null
        // and is refused, so adding an asset means adding it here.
        String name = path.substring("/assets/".length());
        String mime = switch (name) {
            case "quran.html", "index.html" -> "text/html";
            case "sw.js", "asr/portrait.js", "asr/recognize.js",
                    "asr/ort.wasm.bundle.min.mjs" -> "text/javascript";
            case "app.webmanifest" -> "application/manifest+json";
            case "icon-192.png", "icon-512.png" -> "image/png";
            case "asr/ort-wasm-simd-threaded.wasm" -> "application/wasm";
            case "asr/split.onnx", "asr/model.int8.onnx",
                    "asr/cam.onnx", "asr/person.onnx" -> "application/octet-stream";
            case "room-previews.webp", "room-1.webp", "room-2.webp", "room-3.webp",
                    "room-4.webp", "room-5.webp", "room-6.webp",
                    "room-7.webp", "room-8.webp" -> "image/webp";
            default -> null;
        };
        if (mime == null) return blocked();
        try {
            // Only text types get a UTF-8 charset. no-store stops the WebView cache from keeping
            // bundled files, and a missing asset file becomes a 403 instead of an error.
            return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null, 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    context.getAssets().open(name));
        } catch (IOException ignored) {
            return blocked();
        }
    }

    /**
     * On SDK 30–34 the window is told not to fit system windows, so the insets listener set in
     * onCreate applies the padding on those levels too.
     */
    private void useEdgeToEdgeBeforeAndroid15() {
        if (Build.VERSION.SDK_INT >= 30 && Build.VERSION.SDK_INT < 35) {
            getWindow().setDecorFitsSystemWindows(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An update-notification tap on an existing instance is stored and delivered once the page
        // is ready and the activity is resumed.
        if (OPEN_UPDATE.equals(intent.getAction())) {
            pendingUpdate = true;
            openUpdatesIfReady();
        }
    }

    /**
     * Delivers the stored update request at most once. It is called from onNewIntent,
     * onPageFinished and onResume, because any one of the three conditions can be the last to
     * become true.
     */
    private void openUpdatesIfReady() {
        if (pendingUpdate && pageReady && resumed && trusted()) {
            pendingUpdate = false;
            web.evaluateJavascript("window.dispatchEvent(new Event('tariq-open-updates'))", null);
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // UpdateCheck.ensure runs on every create. An update intent counts only on a fresh start
        // (saved == null), so recreating the activity does not replay it.
        UpdateCheck.ensure(this);
        pendingUpdate = saved == null && OPEN_UPDATE.equals(getIntent().getAction());
        // The application context is passed to asset() from the service-worker client, which is
        // registered once for the whole process.
        Context app = getApplicationContext();
        FrameLayout root = new FrameLayout(this);
        SharedPreferences user = getPreferences(MODE_PRIVATE);
        boolean dark = user.getBoolean("night", false);
        int themeColor = dark ? 0xFF0F211F : 0xFFF4FAF8;
        root.setBackgroundColor(dark ? 0xFF102522 : 0xFF09746E);
        if (Build.VERSION.SDK_INT >= 30) {
            useEdgeToEdgeBeforeAndroid15();
            // Pads the root by the union of system bars, cutout and keyboard insets and consumes
            // them, so the WebView sits inside the visible area and gets no insets of its own.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        web = new WebView(this);
        // Failure to register is ignored. connectivity is set only after registration succeeds, so
        // onDestroy unregisters only what was registered.
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            if (manager != null) {
                manager.registerDefaultNetworkCallback(networkCallback);
                connectivity = manager;
            }
        } catch (RuntimeException ignored) {}
        web.setBackgroundColor(themeColor);
        root.addView(web);
        opening = new Opening(this, dark, getPreferences(MODE_PRIVATE).getBoolean("reduced", false));
        root.addView(opening);
        // On SDK 31+ the cover's icon animation waits until the system splash screen leaves; on
        // older levels Opening starts its own clock on the first draw.
        if (Build.VERSION.SDK_INT >= 31) {
            getSplashScreen().setOnExitAnimationListener(splash -> {
                splash.remove();
                if (opening != null) opening.begin();
            });
        }
        setContentView(root);
        Runnable reveal = this::revealReader;
        // Fallback: the cover is removed after 6.5 s even if the page never reports that it is
        // ready.
        opening.postDelayed(reveal, 6500);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page is limited to asset-origin and https content: file and content URLs are off,
        // mixed content is refused, and pop-up windows and geolocation are disabled.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        ServiceWorkerController workers = ServiceWorkerController.getInstance();
        workers.getServiceWorkerWebSettings().setAllowFileAccess(false);
        workers.getServiceWorkerWebSettings().setAllowContentAccess(false);
        // Service-worker fetches go through the same asset() filter as page requests.
        workers.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return asset(app, request);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Counts page starts, so a reveal scheduled for one load is ignored when a newer load
            // has begun.
            private long pageToken;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new load resets readiness and interaction and drops any live alert with its
                // flags, so nothing granted to the old page carries over.
                pageToken++;
                pageReady = false;
                interacted = false;
                cancelLiveAlert(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the reader document becomes ready; any other URL leaves pageReady false.
                if (!document(Uri.parse(url))) return;
                if (view != web || isFinishing() || isDestroyed()) return;
                pageReady = true;
                view.evaluateJavascript("window.dispatchEvent(new Event('tilawa-ready'))", null);
                openUpdatesIfReady();
                if (opening == null) return;
                // Captures the current token. show runs only if no later load started, and it also
                // cancels the 6.5 s fallback before removing the cover.
                long token = pageToken;
                Runnable show = () -> {
                    if (opening == null || view != web || token != pageToken ||
                            !pageReady || isFinishing() || isDestroyed()) return;
                    opening.removeCallbacks(reveal);
                    reveal.run();
                };
                // The cover comes off 350 ms after the page finishes, or earlier when the
                // visual-state callback reports that the page content is ready to draw.
                opening.postDelayed(show, 350);
                try {
                    view.postVisualStateCallback(token, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (view == web && opening != null && requestId == pageToken) {
                                opening.removeCallbacks(show);
                                show.run();
                            }
                        }
                    });
                } catch (RuntimeException ignored) {
                    // The delayed reveal posted above still runs.
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return asset(app, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // The reader document loads inside the WebView. Everything else returns true and
                // is not loaded here.
                if (document(url)) return false;
                // A user-tapped main-frame link to an external https host opens in another app as
                // a browsable view intent; if that fails, a short toast is shown.
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(url.getScheme()) &&
                        url.getHost() != null && url.getUserInfo() == null && !local(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        Toast.makeText(Reader.this,
                                "\u062A\u0639\u0630\u0651\u0631 \u0641\u062A\u062D \u0627\u0644\u0631\u0627\u0628\u0637 \u0641\u064A \u0627\u0644\u0645\u062A\u0635\u0641\u0651\u062D.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        web.setWebChromeClient(new BrowserPermissions());

        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        web.loadUrl(READER + invite(getIntent()));
    }

    /**
     * Handles the prompt bridge, media capture requests and file choosing for the page.
     */
    private final class BrowserPermissions extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String value, JsPromptResult result) {
            // Prompts without one of these prefixes return false, so the WebView's default prompt
            // handling runs for them.
            if (message == null || (!message.startsWith("tariq-live-") &&
                    !message.startsWith("tariq-update-") &&
                    !message.startsWith("tariq-app-"))) return false;
            String reply = "denied";
            // The prompt must come from the WebView while trusted() holds, and its origin URL must
            // be the current URL, the reader URL or the bare origin. Otherwise the reply stays
            // "denied".
            if (view == web && trusted() && url != null && (url.equals(web.getUrl()) ||
                    url.equals(READER) || url.equals(ORIGIN) || url.equals(ORIGIN + "/"))) {
                try {
                    if ("tariq-app-background-updates".equals(message) && resumed) {
                        // "on" or "off" changes the background check setting; any other value only
                        // reads it. The reply adds "+alerts" when Updates.canNotify holds, for
                        // example "on+alerts".
                        boolean active = "on".equals(value) || "off".equals(value)
                                ? UpdateCheck.setEnabled(Reader.this, "on".equals(value))
                                : UpdateCheck.enabled(Reader.this);
                        reply = (active ? "on" : "off") +
                                (Updates.canNotify(Reader.this) ? "+alerts" : "");
                    } else if ("tariq-app-update-alert".equals(message)) {
                        reply = askUpdateAlerts();
                    } else if (message.startsWith("tariq-update-")) {
                        String action = message.substring("tariq-update-".length());
                        // Update commands run only while resumed, with a value of at most 512
                        // characters and one of four listed actions; otherwise the reply stays
                        // "denied".
                        if (resumed && value != null && value.length() <= 512 &&
                                ("status".equals(action) || "download".equals(action) ||
                                        "cancel".equals(action) || "install".equals(action))) {
                            reply = Updates.command(Reader.this, action, value);
                        }
                    } else if ("tariq-app-background".equals(message) ||
                            "tariq-app-exit".equals(message)) {
                        if (resumed && pending == 0 && pageReady) {
                            // Leaving is posted so the prompt can return first. The conditions are
                            // checked again when the posted code runs. exit removes the task only
                            // when this activity is its root.
                            web.post(() -> {
                                if (!resumed || isFinishing() || !trusted()) return;
                                if ("tariq-app-background".equals(message)) moveTaskToBack(true);
                                else if (isTaskRoot()) finishAndRemoveTask(); else finish();
                            });
                            reply = "ok";
                        }
                    } else if ("tariq-live-disable".equals(message) ||
                            "tariq-live-cancel".equals(message)) {
                        // disable also clears the enabled, rationale and waiting flags; cancel
                        // only removes a posted alert.
                        cancelLiveAlert("tariq-live-disable".equals(message));
                        reply = "ok";
                    } else if (liveDocument()) {
                        switch (message) {
                            case "tariq-live-enable" -> reply = enableLiveAlert(false);
                            case "tariq-live-continue" -> reply = enableLiveAlert(true);
                            case "tariq-live-notify" -> reply = postLiveAlert();
                            case "tariq-live-invite" -> {
                                if (resumed && pageReady && pending == 0 && value != null &&
                                        value.matches("[0-9a-f]{32}(?:[|][A-Z][0-9]{7})?")) {
                                    String room = value.substring(0, 32);
                                    String otp = value.length() > 32 ?
                                            "\u0631\u0645\u0632 \u0627\u0644\u062F\u062E\u0648\u0644 \u0627\u0644\u0645\u0624\u0642\u062A\n" +
                                                    value.substring(33) + "\n" : "";
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT,
                                                    "\u062F\u0639\u0648\u0629 \u0625\u0644\u0649 \u062D\u0644\u0642\u0629 \u062A\u0644\u0627\u0648\u0629 \u00B7 \u062A\u0644\u0627\u0648\u0629 \u0644\u0627\u064A\u0641\n" +
                                                            otp + PUBLIC + "#room=" + room);
                                    try {
                                        startActivity(Intent.createChooser(share,
                                                "\u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u062F\u0639\u0648\u0629 \u0639\u0628\u0631"));
                                        reply = "ok";
                                    } catch (ActivityNotFoundException ignored) {
                                        reply = "unavailable";
                                    }
                                }
                            }
                            default -> {}
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }
            // Every prefixed prompt is answered, so the page's prompt call always returns a
            // string.
            result.confirm(reply);
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Capture is allowed only while resumed, with no other request pending, after a user
            // touch, on the "#live" URL and from the asset origin.
            if (!resumed || pending != 0 || !interacted || !liveDocument() ||
                    !local(request.getOrigin())) {
                request.deny();
                return;
            }
            List<String> missing = new ArrayList<>();
            // Audio maps to RECORD_AUDIO and video to CAMERA. Any other resource denies the whole
            // request.
            for (String resource : request.getResources()) {
                String permission;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permission = Manifest.permission.RECORD_AUDIO;
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permission = Manifest.permission.CAMERA;
                } else {
                    request.deny();
                    return;
                }
                if (!allowed(permission)) missing.add(permission);
            }
            // Holds the request in media with pending = MEDIA. When nothing is missing,
            // finishRequest grants it at once; otherwise the result arrives in
            // onRequestPermissionsResult.
            media = request;
            pending = MEDIA;
            if (missing.isEmpty()) finishRequest(true);
            else requestPermissions(missing.toArray(new String[0]), MEDIA);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Drops a request the page withdrew, so finishRequest does not answer it.
            if (media == request) media = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Only one chooser at a time, single-file open mode only; a refused call is answered
            // with null at once.
            if (!resumed || !trusted() || picker != null || params.getMode() != FileChooserParams.MODE_OPEN) {
                callback.onReceiveValue(null);
                return true;
            }
            String accept = String.join(",", params.getAcceptTypes()).toLowerCase(Locale.ROOT);
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            if (accept.contains("audio")) pick.setType("audio/*");
            else if (accept.contains("image")) pick.setType("image/*");
            else if (accept.contains("json")) pick.setType("application/json");
            else pick.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "font/*", "application/x-font-ttf", "application/x-font-opentype",
                    "application/font-woff", "application/octet-stream",
                    "application/json", "audio/*"
            });
            // picker is stored before the picker starts so onActivityResult can answer it, and
            // cleared again if the picker cannot start.
            picker = callback;
            try {
                startActivityForResult(pick, PICK);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                picker = null;
                callback.onReceiveValue(null);
                return true;
            }
        }
    }

    private boolean allowed(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean liveDocument() {
        // True only when trusted() holds and the URL is the reader URL with exactly "#live".
        return trusted() && (READER + "#live").equals(web.getUrl());
    }

    /**
     * true also resets the live flags; false only removes a posted alert.
     */
    private void cancelLiveAlert(boolean resetFlags) {
        if (resetFlags) {
            liveEnabled = liveRationale = waitingLiveGrant = false;
        }
        if (posted) {
            getSystemService(NotificationManager.class).cancel(noticeId);
            posted = false;
        }
    }

    /**
     * Returns false when notification permission is missing on SDK 33+, or when notifications are
     * off. The channel is created on first use, and the result is false if the user turned the
     * channel off.
     */
    private boolean liveAlertsAvailable() {
        if (Build.VERSION.SDK_INT >= 33 &&
                !allowed(Manifest.permission.POST_NOTIFICATIONS)) return false;
        NotificationManager notices = getSystemService(NotificationManager.class);
        if (!notices.areNotificationsEnabled()) return false;
        NotificationChannel channel = notices.getNotificationChannel(LIVE_CHANNEL);
        if (channel == null) {
            channel = new NotificationChannel(LIVE_CHANNEL,
                    "\u0628\u062F\u0627\u064A\u0629 \u0628\u062B \u0627\u0644\u062D\u0644\u0642\u0629",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(
                    "\u062A\u0646\u0628\u064A\u0647 \u0639\u0646\u062F \u0628\u062F\u0621 \u0628\u062B \u0648\u0627\u0631\u062F \u0641\u064A \u0627\u0644\u062D\u0644\u0642\u0629 \u0627\u0644\u0645\u0641\u062A\u0648\u062D\u0629 \u0641\u0642\u0637");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notices.createNotificationChannel(channel);
        }
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Replies "busy", "rationale", "pending", "ok" or "denied". On the first attempt, when the
     * system says to show a rationale, the reply is "rationale" and liveRationale is set. A later
     * "tariq-live-continue" (continueDenied true) then skips the rationale and asks for
     * permission. Asking requires a prior touch.
     */
    private String enableLiveAlert(boolean continueDenied) {
        if (!resumed || pending != 0 || picker != null) return "busy";
        if (Build.VERSION.SDK_INT >= 33 && !allowed(Manifest.permission.POST_NOTIFICATIONS)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
                    (!continueDenied || !liveRationale)) {
                liveRationale = true;
                return "rationale";
            }
            liveRationale = false;
            if (!interacted) return "denied";
            waitingLiveGrant = true;
            pending = LIVE_ALERT;
            // A "pending" reply means the result comes later as a 'tariq-live-permission' event
            // from finishRequest. If the request throws, pending is rolled back.
            try {
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, LIVE_ALERT);
                return "pending";
            } catch (SecurityException | IllegalStateException ignored) {
                waitingLiveGrant = false;
                pending = 0;
                return "denied";
            }
        }
        // Without a runtime prompt (below SDK 33 or already granted), alerts are enabled only if
        // the channel and app notifications allow them.
        liveEnabled = liveAlertsAvailable();
        return liveEnabled ? "ok" : "denied";
    }

    /**
     * Posts at most one alert per instance. Tapping it brings the existing activity to the front.
     * It cancels itself when tapped, and after 60 s.
     */
    private String postLiveAlert() {
        if (!liveEnabled || !liveAlertsAvailable()) return "denied";
        if (posted) return "ok";
        Intent intent = new Intent(this, Reader.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent content = PendingIntent.getActivity(this, noticeId, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(this, LIVE_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("\u0628\u062F\u0623 \u0627\u0644\u0628\u062B")
                .setContentText("\u0627\u0631\u062C\u0639 \u0625\u0644\u0649 \u062D\u0644\u0642\u0629 \u0627\u0644\u062A\u0644\u0627\u0648\u0629 \u0644\u0644\u0627\u0633\u062A\u0645\u0627\u0639")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(content).setAutoCancel(true)
                .setOnlyAlertOnce(true).setTimeoutAfter(60_000).build();
        getSystemService(NotificationManager.class).notify(noticeId, notice);
        posted = true;
        return "ok";
    }

    /**
     * Same busy and touch rules as the live flow. A "pending" reply is answered later by a
     * 'tariq-update-permission' event.
     */
    private String askUpdateAlerts() {
        if (!resumed || pending != 0 || picker != null) return "busy";
        if (Build.VERSION.SDK_INT >= 33 && !allowed(Manifest.permission.POST_NOTIFICATIONS)) {
            if (!interacted) return "denied";
            pending = UPDATE_ALERT;
            try {
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        UPDATE_ALERT);
                return "pending";
            } catch (SecurityException | IllegalStateException ignored) {
                pending = 0;
                return "denied";
            }
        }
        return Updates.canNotify(this) ? "ok" : "denied";
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores results for other codes or when no chooser is open. picker is cleared before the
        // callback so the page can open a new chooser from it.
        if (request != PICK || picker == null) return;
        ValueCallback<Uri[]> callback = picker;
        picker = null;
        Uri granted = result == RESULT_OK && data != null ? data.getData() : null;
        // The file is passed on only when the reader is still loaded and the result is a content
        // URI this process can read; otherwise the page gets null.
        boolean safe = trusted() && granted != null && "content".equals(granted.getScheme()) &&
                granted.getAuthority() != null && checkUriPermission(granted, Process.myPid(),
                Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        callback.onReceiveValue(safe ? new Uri[] { granted } : null);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // Results for stale or unknown request codes are dropped.
        if (pending == 0 || pending != request) return;
        // An empty result, for example from a cancelled dialog, and any single denial both count
        // as refusal.
        if (grants.length == 0) {
            finishRequest(false);
            return;
        }
        for (int grant : grants) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                finishRequest(false);
                return;
            }
        }
        // A grant that arrives while paused is kept in permissionReady and finished in onResume,
        // because finishRequest needs resumed to count it.
        if (resumed) finishRequest(true);
        else permissionReady = true;
    }

    /**
     * Ends whichever flow pending names, clearing pending first. It is called with false from
     * onStop and onDestroy; with nothing pending and no media request it does nothing.
     */
    private void finishRequest(boolean permitted) {
        boolean current = permitted && resumed && trusted();
        int request = pending;
        pending = 0;
        permissionReady = false;
        if (request == UPDATE_ALERT) {
            if (trusted()) {
                // The event's detail is true only if the grant counts and Updates.canNotify holds.
                boolean allowed = current && Updates.canNotify(this);
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tariq-update-permission',{detail:" +
                        allowed + "}))", null);
            }
            return;
        }
        if (request == LIVE_ALERT) {
            // The page is told only if it asked and is still on the "#live" URL.
            if (waitingLiveGrant && liveDocument()) {
                liveEnabled = current && liveAlertsAvailable();
                String result = liveEnabled ? "ok" : "denied";
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tariq-live-permission',{detail:'" +
                        result + "'}))", null);
            }
            waitingLiveGrant = false;
            return;
        }
        // Media: the capture request is granted only if every requested resource now has its
        // Android permission. For example, audio granted but camera denied denies the whole
        // request.
        PermissionRequest prompt = media;
        media = null;
        if (prompt == null) return;
        List<String> grants = new ArrayList<>();
        for (String resource : prompt.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                    allowed(Manifest.permission.RECORD_AUDIO)) grants.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
                    allowed(Manifest.permission.CAMERA)) grants.add(resource);
        }
        if (current && liveDocument() && !grants.isEmpty() &&
                grants.size() == prompt.getResources().length) {
            prompt.grant(grants.toArray(new String[0]));
        } else {
            prompt.deny();
        }
    }

    private void handleBack() {
        long now = SystemClock.elapsedRealtime();
        // Ignored while paused, during a permission flow, or within 180 ms of the last back event.
        if (!resumed || pending != 0 || isFinishing() || now - lastBack < 180) return;
        lastBack = now;
        // Before the reader is ready, back leaves at once: it moves the task to the background if
        // this is the root, and finishes otherwise.
        if (!pageReady || !trusted()) {
            if (isTaskRoot()) moveTaskToBack(true);
            else finish();
            return;
        }
        // The event is cancelable, so dispatchEvent returns "false" when the page called
        // preventDefault; the page then keeps control. Otherwise back goes through WebView
        // history, then leaves as above.
        web.evaluateJavascript("window.dispatchEvent(new Event('tariq-back',{cancelable:true}))", value -> {
            if (!resumed || !trusted() || isFinishing() || "false".equals(value)) return;
            if (web.canGoBack()) web.goBack();
            else if (isTaskRoot()) moveTaskToBack(true);
            else finish();
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A WebView kept running through a system prompt was never paused, so it is not resumed
        // again.
        if (!waitingForSystemPrompt) web.onResume();
        waitingForSystemPrompt = false;
        // Finishes a grant that arrived while the activity was paused.
        if (permissionReady) finishRequest(true);
        if (pageReady && trusted()) {
            web.evaluateJavascript("window.dispatchEvent(new Event('tariq-resume'))", null);
            openUpdatesIfReady();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Pause is reported only when no permission flow is running; otherwise onStop reports it
        // if the activity is really hidden.
        if (trusted() && pending == 0) {
            web.evaluateJavascript("window.dispatchEvent(new Event('noor-native-pause'))", null);
        }
        if (trusted()) {
            // The page returns 0–3: bit 1 is dark theme (no theme-light class) and bit 2 is
            // reduce-motion. For example, "3" stores night and reduced both true, "2" only
            // reduced. Any other answer, including null when no theme is set, is ignored. onCreate
            // reads these on the next start.
            web.evaluateJavascript(
                    "document.body?.dataset.theme ? Number(!document.body.classList.contains('theme-light')) + 2*Number(document.body.classList.contains('reduce-motion')) : null",
                    state -> {
                        if (state == null || !state.matches("[0-3]")) return;
                        int value = Integer.parseInt(state);
                        getPreferences(MODE_PRIVATE).edit()
                                .putBoolean("night", (value & 1) != 0)
                                .putBoolean("reduced", (value & 2) != 0).apply();
                    });
        }
        // While a media, live or update prompt is showing over the reader, the WebView is left
        // running; onStop pauses it if the activity is actually hidden.
        waitingForSystemPrompt = (pending == MEDIA && media != null || pending == LIVE_ALERT ||
                pending == UPDATE_ALERT) && trusted();
        if (!waitingForSystemPrompt) web.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (waitingForSystemPrompt) {
            waitingForSystemPrompt = false;
            web.onPause();
        }
        // Once stopped, a running permission flow is ended as refused and the page is told to
        // pause.
        if (trusted() && pending != 0) {
            web.evaluateJavascript("window.dispatchEvent(new Event('noor-native-pause'))", null);
            finishRequest(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the network callback is removed first so it cannot reach the WebView,
        // then alerts, requests and the chooser are answered, then the cover and WebView are
        // removed and destroyed.
        if (connectivity != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {}
            connectivity = null;
        }
        cancelLiveAlert(true);
        finishRequest(false);
        if (picker != null) picker.onReceiveValue(null);
        revealReader();
        ((FrameLayout) web.getParent()).removeView(web);
        web.destroy();
        web = null;
        super.onDestroy();
    }

    // Startup cover: a tiled pattern strip, the app title and the icon scaling in.
    private static final class Opening extends View {
        /**
         * Length in milliseconds of the icon's scale-in.
         */
        private static final long SCALE_IN_MS = 420;
        private final Paint logo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), pattern = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Cubic ease curve used by phase() to shape the icon's scale over time.
         */
        private final PathInterpolator ease = new PathInterpolator(.45f,0,.35f,1);
        /**
         * first is 0 until begin() or, below SDK 31, the first draw sets the start time. animate
         * is false when reduced motion was stored or system animations are off.
         */
        private final float density; private final boolean animate; private long first;

        Opening(Context context, boolean dark, boolean reduced) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setBackgroundColor(dark ? 0xFF0F211F : 0xFFF4FAF8);
            density = getResources().getDisplayMetrics().density;
            // When animate is false, onDraw always uses progress 1, so the icon is drawn at full
            // size with no redraw loop.
            animate = !reduced && ValueAnimator.areAnimatorsEnabled();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The icon is decoded at its native size, and the shader matrix scales it into a
            // 512×512 design square that onDraw fills with drawRect.
            options.inScaled = false;
            Bitmap image = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("icon", "drawable", context.getPackageName()), options);
            BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(512f / image.getWidth(), 512f / image.getHeight());
            shader.setLocalMatrix(matrix);
            logo.setShader(shader);
            pattern.setColor(dark ? 0xFF192E2A : 0xFFEDF3EF);
            pattern.setStyle(Paint.Style.STROKE); pattern.setStrokeWidth(5.2f);
            title.setColor(dark ? 0xFFDBFFF4 : 0xFF045955); title.setTextAlign(Paint.Align.CENTER);
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Clamps progress to 0–1 before easing, so late frames stay at full scale.
         */
        private float phase(float progress) {
            return ease.getInterpolation(Math.max(0, Math.min(1, progress)));
        }

        /**
         * Starts the clock and requests a redraw; called when the system splash screen leaves.
         */
        void begin() { first = SystemClock.uptimeMillis(); invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(); if (width <= 0 || height <= 0) return;
            long now = SystemClock.uptimeMillis();
            // On SDK 31+ first stays 0 until begin(), so progress is 1 and the icon is drawn full
            // size until then.
            if (first == 0) { if (Build.VERSION.SDK_INT < 31) first = now; }
            float progress = animate && first != 0 ? (now - first) / (float) SCALE_IN_MS : 1;
            // Each row of the strip is 10076.3 x 387.55 design units, centred horizontally.
            float pitch = Math.max(110 * density, Math.min(width * 0.317664f, 184 * density));
            // The strip is scaled to pitch pixels per row. For example, width 1080 and density 3
            // give min(343.08, 552) = 343.08, above the 330 floor, so cell is about 0.885.
            float cell = pitch / 387.55f;
            // 5038.15 is half of the row width, which centres the strip horizontally; the middle
            // row is centred vertically.
            canvas.save(); canvas.translate(width / 2 - 5038.15f * cell, height / 2 - pitch / 2); canvas.scale(cell, cell);
            // Enough rows are drawn above and below the centre to cover the height. For example,
            // height 2340 with pitch 343.08 gives ceil(3.41) = 4, so rows −4 to 4 are drawn, each
            // clipped to one strip.
            for (int row = -(int) Math.ceil(height / pitch / 2); row <= (int) Math.ceil(height / pitch / 2); row++) {
                canvas.save(); canvas.translate(0, row * 387.55f);
                canvas.clipRect(0, 0, 10076.3f, 387.55f); canvas.drawPath(OpeningArt.STRIP, pattern); canvas.restore();
            }
            canvas.restore();
            // Icon size in pixels: the smallest of 46% of the width, 33% of the height and 192 dp.
            // The title sits below it, and the icon is raised slightly above centre.
            float size = Math.min(Math.min(width * .46f, height * .33f), 192 * density);
            float top = (height - size) / 2 - Math.min(46 * density, height * .063f);
            title.setTextSize(Math.min(36 * density, height * .066f));
            canvas.drawText("\u062A\u0644\u0627\u0648\u0629 \u0644\u0627\u064A\u0641", width / 2, top + size + Math.min(48 * density, height * .077f), title);
            canvas.save(); canvas.translate((width - size) / 2, top); canvas.scale(size / 512, size / 512);
            if (progress < 1) {
                // The icon grows from 0.92 to 1 around the centre of its 512 square, and the view
                // redraws every frame until progress reaches 1.
                float scale = .92f + phase(progress) * .08f; canvas.scale(scale, scale, 256, 256); postInvalidateOnAnimation();
            }
            canvas.drawRect(0, 0, 512, 512, logo); canvas.restore();
        }
    }
}
