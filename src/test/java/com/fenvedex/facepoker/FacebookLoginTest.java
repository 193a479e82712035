/*
 * Covers the Facebook sign-in flow that page.loginFacebook starts. The login screen's result is
 * fed back, and the activity sends the access token to the portal's facebookLoginAdapter.php. It
 * shows a welcome or an error from the JSON reply, and passes the profile to the page through
 * onFacebookInfo once the page has called onInit. Other tests cover a cancelled or failed sign-in
 * and revoking permissions through clearFacebookPermissions, idling the main looper so posted work
 * runs.
 */
package com.fenvedex.facepoker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Facebook sign-in through the stand-in in stubs/, and the game portal on loopback. */
public class FacebookLoginTest extends PageTest {
    /**
     * PROFILE is the portal's reply, and PROFILE_CALL is how it must reach the page: quoted as a
     * JS string, with its % escaped. So "ada%20l.png" appears as "ada%2520l.png", which the
     * WebView's percent-decoding of javascript: URLs turns back into %20.
     */
    private static final String PROFILE = "{\"first_name\":\"Ada\",\"last_name\":\"Lovelace\",\"picture\":\"ada%20l.png\"}";
    private static final String PROFILE_CALL = "javascript:onFacebookInfo(\"{\\\"first_name\\\":\\\"Ada\\\",\\\"last_name\\\":\\\"Lovelace\\\","
            + "\\\"picture\\\":\\\"ada%2520l.png\\\"}\");";

    @Before
    public void pointAtThePortal() {
        // The empty path gives the portal root with a trailing slash, to which the app appends
        // facebookLoginAdapter.php and the token query.
        activity.portalUrl = portal.url("");
    }

    /** The page asks for a login, and the sign-in screen answers with {@code resultCode}. */
    private void loginAnswered(int resultCode, Intent result) {
        page.loginFacebook();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, resultCode, result);
        // Idling runs what the result handling posted to the main thread before the test asserts
        // on toasts and requests.
        shadowOf(getMainLooper()).idle();
    }

    private void signIn(String portalReply) {
        portal.reply = portalReply;
        loginAnswered(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-1"));
    }

    @Test
    public void signInBeforeThePageIsReadyWelcomesAndSendsTheProfileOnInit() throws Exception {
        // The page has not called onInit yet, so the profile is held back. It follows
        // useNativeConnection only after onInit.
        signIn(PROFILE);
        assertEquals(Arrays.asList("GET /facebookLoginAdapter.php?access_token=token-1"), portal.requests);
        assertEquals("Welcome Ada Lovelace", ShadowToast.getTextOfLatestToast());

        page.onInit();
        assertEquals(Arrays.asList("javascript:useNativeConnection();", PROFILE_CALL),
                pageCallsUntil(calls -> calls.size() == 2));
    }

    @Test
    public void signInOnAReadyPageSendsTheProfileAtOnce() throws Exception {
        // Here onInit comes first, so the profile call arrives without a further page call.
        page.onInit();
        signIn(PROFILE);
        pageCallsUntilCall(PROFILE_CALL);
    }

    @Test
    public void portalErrorsAreShownAndAnEmptyErrorIsNoWelcome() {
        signIn("{\"err\":\"Account closed\"}");
        assertEquals("Account closed", ShadowToast.getTextOfLatestToast());

        // A reply that is not JSON shows the parse error, prefixed as asserted.
        signIn("not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Facebook Login Json error:"));

        ShadowToast.reset();
        // An empty err with names present gives no toast and leaves isFaceLoginOK false.
        signIn("{\"err\":\"\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\"}");
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(!activity.isFaceLoginOK);
    }

    @Test
    public void cancelledSignInLogsOutAndAFailedOneIsShown() {
        page.loginFacebook();
        // The token is set after loginFacebook, so only the cancel handling can be what clears it.
        AccessToken.setCurrentAccessToken(new AccessToken("old"));
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertNull(AccessToken.getCurrentAccessToken());

        // RESULT_FIRST_USER is neither OK nor CANCELED, so it counts as a failed sign-in and sends
        // nothing to the portal.
        loginAnswered(Activity.RESULT_FIRST_USER, null);
        assertEquals("Facebook API  - Login Error", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.requests.isEmpty());
    }

    @Test
    public void clearFacebookPermissionsLogsOutOrFailsWithoutAToken() {
        signIn(PROFILE);
        // The first call revokes the permissions with the signed-in token and logs out. The second
        // finds no token, so its request fails with the failed_to_deauth toast.
        activity.clearFacebookPermissions();
        shadowOf(getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());

        activity.clearFacebookPermissions();
        shadowOf(getMainLooper()).idle();
        assertEquals("failed_to_deauth", ShadowToast.getTextOfLatestToast());
    }
}
