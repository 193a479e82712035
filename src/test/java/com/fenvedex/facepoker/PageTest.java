/*
 * Base for the activity tests. Before each test it starts a loopback Portal and builds
 * MainActivity from the app's launch intent through create, start and resume. It takes the
 * interface registered as "android" as page, and clears the WebView's record so a test sees only
 * the calls it causes. RecordingWebView records each loadUrl, which is how the app's javascript:
 * calls to the page are seen. pageCallsUntil idles the main looper until the recorded calls match,
 * then hands them over and clears them.
 */
package com.fenvedex.facepoker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, with the game portal on loopback, and reads what the page is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.RecordingWebView.class)
public abstract class PageTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainActivity.JavaScriptInterface page;
    protected Portal portal;

    /** A WebView that keeps every URL it loads, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * pageCallsUntil clears this on each match, so it holds only calls no test has taken yet.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super first keeps ShadowWebView's last-loaded URL, which MainActivityTest
            // checks.
            super.loadUrl(url);
            loaded.add(url);
        }
    }

    @Before
    public void startActivity() throws Exception {
        portal = new Portal();
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        activity = controller.get();
        page = (MainActivity.JavaScriptInterface) webView().getJavascriptInterface("android");
        // Drops the index.html load from setup.
        webView().loaded.clear();
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    protected static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Android returns null here when the package declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected RecordingWebView webView() {
        return Shadow.extract(activity.cwv);
    }

    /** Runs the main looper's work, posted by any thread, until the page's calls so far satisfy {@code until}. */
    protected List<String> pageCallsUntil(Predicate<List<String>> until) throws InterruptedException {
        // A 5 s deadline, after which the test fails with the calls recorded so far.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each round runs what other threads posted to the main looper, then sleeps 10 ms to
            // give them time to post more.
            shadowOf(getMainLooper()).idle();
            if (until.test(webView().loaded)) {
                // A copy is returned before clearing, so the next wait starts from an empty
                // record.
                List<String> calls = new ArrayList<>(webView().loaded);
                webView().loaded.clear();
                return calls;
            }
            if (System.currentTimeMillis() > end) {
                fail("page calls so far: " + webView().loaded);
            }
            Thread.sleep(10);
        }
    }

    protected List<String> pageCallsUntilCall(String call) throws InterruptedException {
        return pageCallsUntil(calls -> calls.contains(call));
    }
}
