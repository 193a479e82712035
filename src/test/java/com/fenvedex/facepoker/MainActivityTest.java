/*
 * Checks MainActivity's startup and its page bridge apart from networking. It covers the layout,
 * the full-screen window, the WebView loading the bundled index.html with the interface exposed,
 * starting in the background, and sound playback through MediaPlayer. It also covers toasts and
 * links, restoring immersive mode, back-key forwarding, the signature hash log and density
 * changes. Each test uses the activity that PageTest started, idling the main looper where the
 * activity posts its work.
 */
package com.fenvedex.facepoker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MainActivityTest extends PageTest {
    /**
     * The flags the screen is expected to carry whenever the activity makes it immersive.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startShowsThePageFullScreenAndRegistersTheBridge() throws Exception {
        assertNotNull(activity.findViewById(R.id.rootView));
        assertSame(activity.cwv, activity.findViewById(R.id.tutorialView));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.cwv.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/www/index.html", webView().getLastLoadedUrl());
        // The interface object registered under "JSInterface" is the same one PageTest took from
        // "android".
        assertSame(page, webView().getJavascriptInterface("JSInterface"));

        page.onInit();
        assertEquals(Arrays.asList("javascript:useNativeConnection();"), pageCallsUntil(calls -> !calls.isEmpty()));
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        // A second activity, started with the cdvStartInBackground extra, moves its task back. The
        // default one does not.
        MainActivity background = Robolectric.buildActivity(MainActivity.class,
                launchIntent().putExtra("cdvStartInBackground", true)).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
        assertTrue(!shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void playSoundPlaysEachSoundFileAndNothingForAnUnknownId() throws Exception {
        // Every source gets a 1000 ms duration so the player can prepare. The transform names each
        // asset by its start offset, which differs for each sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Map.Entry<String, String> sound : activity.sesFiles.entrySet()) {
            page.playSound(sound.getKey());
            shadowOf(getMainLooper()).idle();
            // The expected offset comes from opening the same asset under www/ses/, so the check
            // pins that the right file was set.
            long offset = activity.getAssets().openFd("www/ses/" + sound.getValue()).getStartOffset();
            assertEquals(DataSource.toDataSource("asset@" + offset), shadowOf(activity.mediaPlayer).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        }
        // An id missing from sesFiles leaves the player IDLE, with nothing set or started.
        page.playSound("ses_unknown");
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void tostMessageShowsAToastAndOpenURLStartsAView() {
        page.tostMessage("Table is full");
        // idleFor moves the looper clock on by 1 ms, so work posted with a delay up to that long
        // also runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Table is full", ShadowToast.getTextOfLatestToast());

        page.openURL("http://www.game-portal.example/help");
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.game-portal.example/help"), view.getData());
    }

    @Test
    public void hideKeyboardFocusAndAClosedKeyboardMakeTheScreenImmersive() {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // hideKeyboard is called on a thread of its own, like the bridge thread. The decor is
        // unchanged until the main looper runs what the call posted there.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        new Handler(bridge.getLooper()).post(page::hideKeyboard);
        shadowOf(bridge.getLooper()).idle();
        bridge.quit();
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(getMainLooper()).idle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Gaining window focus makes the screen immersive again at once.
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = decor.getHeight();
        // Halving the display height and dispatching a layout looks like the keyboard opening.
        // Restoring the height and dispatching again looks like it closing, which must set the
        // flags again.
        display.setHeight(height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.setSystemUiVisibility(0);
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void backKeyAndOnBackPressedTellThePage() throws Exception {
        // The key and onBackPressed each send exactly one onBackPress to the page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertEquals(Arrays.asList("javascript:onBackPress();", "javascript:onBackPress();"),
                pageCallsUntil(calls -> calls.size() == 2));
    }

    @Test
    public void printHashKeyLogsTheSignatureHash() throws Exception {
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        MainActivity.printHashKey(activity);
        // MessageDigest "SHA" is SHA-1. The expected line is the base64 of that digest of the
        // certificate bytes, logged under tag "info" with a trailing newline.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate));
        assertEquals("printHashKey() Hash Key: " + hash + "\n", ShadowLog.getLogsForTag("info").get(0).msg);
    }

    @Test
    public void changeDensitySetsTheDisplayMetrics() {
        activity.changeDensity(2.5f);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(2.5f, metrics.density, 0f);
        // densityDpi is density times 160, so 2.5 gives 400.
        assertEquals(400, metrics.densityDpi);
    }
}
