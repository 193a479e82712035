package com.fenvedex.facepoker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, and reads what the page is sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    protected MainActivity activity;
    protected MainActivity.JavaScriptInterface page;
    /** Every URL the WebView loaded since the last {@link #pageCalls()}, in order. */
    private final List<String> loaded = new ArrayList<>();
    private String lastSeen;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        page = (MainActivity.JavaScriptInterface) webView().getJavascriptInterface("android");
        lastSeen = webView().getLastLoadedUrl();
    }

    protected static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected ShadowWebView webView() {
        return shadowOf(activity.cwv);
    }

    /** Runs the main looper's work, posted by any thread, until the page calls so far satisfy {@code until}. */
    protected List<String> pageCallsUntil(Predicate<List<String>> until) throws InterruptedException {
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            String now = webView().getLastLoadedUrl();
            if (now != lastSeen) {
                loaded.add(now);
                lastSeen = now;
            }
            if (until.test(loaded)) {
                return pageCalls();
            }
            if (System.currentTimeMillis() > end) {
                fail("page calls so far: " + loaded);
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    protected List<String> pageCallsUntilCall(String call) throws InterruptedException {
        return pageCallsUntil(calls -> calls.contains(call));
    }

    protected List<String> pageCalls() {
        List<String> calls = new ArrayList<>(loaded);
        loaded.clear();
        return calls;
    }
}
