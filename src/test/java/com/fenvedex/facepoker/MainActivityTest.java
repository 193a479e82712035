package com.fenvedex.facepoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends PageTest {
    @Test
    public void startShowsThePageFullScreenAndRegistersTheBridge() throws Exception {
        assertNotNull(activity.findViewById(R.id.rootView));
        assertSame(activity.cwv, activity.findViewById(R.id.tutorialView));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.cwv.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/www/index.html", webView().getLastLoadedUrl());
        assertSame(page, webView().getJavascriptInterface("JSInterface"));

        page.onInit();
        assertEquals(Arrays.asList("javascript:useNativeConnection();"), pageCallsUntil(calls -> !calls.isEmpty()));
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        MainActivity background = Robolectric.buildActivity(MainActivity.class,
                launchIntent().putExtra("cdvStartInBackground", true)).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
        assertTrue(!shadowOf(activity).isTaskMovedToBack());
    }
}
