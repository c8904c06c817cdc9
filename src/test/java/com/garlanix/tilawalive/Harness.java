package com.garlanix.tilawalive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts Reader as Android does and plays the page's part through its WebView clients. */
final class Harness {
    static final String READER = "https://appassets.androidplatform.net/assets/quran.html";

    /** Records every script the app dispatches to the page, with its callback. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
        static final List<ValueCallback<String>> ANSWERS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            LOG.add(script);
            ANSWERS.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    private Harness() {}

    static ActivityController<Reader> start(Intent intent) {
        Scripts.LOG.clear();
        Scripts.ANSWERS.clear();
        return Robolectric.buildActivity(Reader.class, intent).setup();
    }

    static ActivityController<Reader> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static View cover(Activity activity) {
        return root(activity).getChildCount() > 1 ? root(activity).getChildAt(1) : null;
    }

    /** The WebView reports the loaded page as started and finished, as a real one does. */
    static void load(Activity activity) {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String prompt(Activity activity, String message, String value) {
        WebView web = web(activity);
        JsPromptResult result = new JsPromptResult(done -> {});
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, value, result);
        return result.getStringResult();
    }

    static WebResourceRequest request(String url, boolean main, boolean gesture, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
