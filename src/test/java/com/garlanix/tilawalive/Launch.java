package com.garlanix.tilawalive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens Reader as Android does from the launcher, or with the VIEW intent of -Dlink, and
 * prints what the user would get. Run with mvn -q test -Dtest=Launch [-Dlink=address].
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void open() throws Exception {
        String link = System.getProperty("link");
        Reader reader = (link == null || link.isEmpty() ? Harness.start()
                : Harness.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))).get();
        WebView web = Harness.web(reader);
        Harness.load(reader);
        Harness.idle(7000);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                Harness.request(Harness.READER, true, false, "GET"));
        System.out.println("loaded: " + web.getUrl());
        System.out.println("cover shown: " + (Harness.cover(reader) != null));
        System.out.println("last script: " + shadowOf(web).getLastEvaluatedJavascript());
        System.out.println("reader document: " + page.getStatusCode() + " " + page.getMimeType()
                + ", " + page.getData().readAllBytes().length + " bytes");
    }
}
