/*
 * Drives the avatar upload that the page starts through confirm. The activity asks for storage
 * read permission with request code 1, opens a gallery pick once it is granted, posts the picked
 * file to the portal as a form with user, pass and a base64 avatar, then shows the reply as a
 * toast. Each test feeds the permission answer and the pick result back through the Robolectric
 * activity shadow. It then checks what reached the loopback portal.
 */
package com.fenvedex.facepoker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** Avatar upload: confirm(...), the storage permission, the gallery pick, and the portal on loopback. */
public class AvatarTest extends PageTest {
    private void askForUpload() {
        // The confirm text is fields split by ",,": command, upload URL, user and password. The
        // password holds & and =, so the form test below only passes if the app URL-encodes it.
        page.confirm("uploadAvatar,," + portal.url("avatar.php") + ",,ada,,s3cret&=");
    }

    private void answerPermission(int grant) {
        // Robolectric also records the permission dialog as a started-for-result
        // ACTION_REQUEST_PERMISSIONS activity. Taking that entry off the queue here lets gallery()
        // find the pick next.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {grant, grant});
    }

    private IntentForResult gallery() {
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        return pick;
    }

    @Test
    public void pickedPictureIsSentWithUserAndPassAndTheReplyShown() throws Exception {
        // Because 7 and 256 are coprime, every 256 consecutive indices give all 256 byte values,
        // negatives included. The base64 round trip therefore has to keep each of them.
        byte[] picture = new byte[3000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        File file = new File(activity.getCacheDir(), "avatar.png");
        Files.write(file.toPath(), picture);
        portal.reply = "avatar saved";

        askForUpload();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The file: URI of the cache file is what the activity receives as the picked picture.
        shadowOf(activity).receiveResult(gallery().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals("POST /avatar.php", portal.requests.get(0));
        assertEquals("application/x-www-form-urlencoded", portal.contentTypes.get(0));
        Map<String, String> form = new HashMap<>();
        // The body is split on & and = before decoding, which only works if the app encoded those
        // characters inside the password. The limit of 2 keeps any later = in the value.
        for (String field : portal.bodies.get(0).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals("ada", form.get("user"));
        assertEquals("s3cret&=", form.get("pass"));
        assertArrayEquals(picture, Base64.getDecoder().decode(form.get("avatar").getBytes(UTF_8)));
        assertEquals("avatar saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionStartsNoPick() {
        askForUpload();
        answerPermission(PackageManager.PERMISSION_DENIED);
        // With the permission denied, no gallery pick follows the permission dialog, which
        // answerPermission already took off the queue.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPickSendsNothing() {
        // Granting beforehand makes confirm go straight to the pick with no permission request, as
        // the next assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        askForUpload();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity).receiveResult(gallery().intent, Activity.RESULT_CANCELED, null);
        assertTrue(portal.requests.isEmpty());
    }

    @Test
    public void otherConfirmTextsAskForNothing() {
        // A confirm text with any other command neither asks for permission nor starts an
        // activity.
        page.confirm("leaveTable,,1");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
