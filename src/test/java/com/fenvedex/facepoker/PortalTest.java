/*
 * Tests page.getAjaxRequest, which fetches a URL and calls the named page function with the reply
 * as a JS string. It also tests page.downloadCache, which sends a file to the page as fileStart,
 * filePart chunks and onFileCompleted. downloadCache fetches from the portal into the cache dir
 * when the copy is missing or older than the given seconds, and reads the cache otherwise.
 */
package com.fenvedex.facepoker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Portal requests and cached files, with the game portal on loopback. */
public class PortalTest extends PageTest {
    private static final String COMPLETED = "javascript:onFileCompleted('rooms.json');";

    @Test
    public void getAjaxRequestHandsTheReplyToTheNamedFunction() throws Exception {
        portal.reply = "{\"tables\":3}";
        page.getAjaxRequest(portal.url("lobby.php?id=7"), "onLobby");
        // The reply arrives JSON-quoted, with its quotes escaped.
        assertEquals(Arrays.asList("javascript:onLobby(\"{\\\"tables\\\":3}\")"), pageCallsUntil(calls -> !calls.isEmpty()));
        assertEquals(Arrays.asList("GET /lobby.php?id=7"), portal.requests);

        portal.reply = "50%25 off\nto 100%";
        page.getAjaxRequest(portal.url("lobby.php"), "onLobby");
        // Checked after percent-decoding: every % in the reply, including the literal %25, must
        // come back unchanged, and the line break as the escape \n.
        assertEquals("javascript:onLobby(\"50%25 off\\nto 100%\")",
                asTheWebViewRuns(pageCallsUntil(calls -> !calls.isEmpty()).get(0)));

        String url = portal.url("lobby.php");
        portal.close();
        // With nothing listening, the function is still called, with an empty string.
        page.getAjaxRequest(url, "onLobby");
        assertEquals(Arrays.asList("javascript:onLobby(\"\")"), pageCallsUntil(calls -> !calls.isEmpty()));
    }

    @Test
    public void downloadCacheDownloadsInPartsThenReadsTheCacheUntilItIsOld() throws Exception {
        // 5000 + 1200 = 6200 chars. The first filePart carries 5000 and the second the remaining
        // 1200.
        String first = "a".repeat(5000), rest = "b".repeat(1200);
        portal.reply = first + rest;
        page.downloadCache("rooms.json", 60, portal.url("rooms.json"));
        assertEquals(Arrays.asList("javascript:fileStart();", "javascript:filePart(\"" + first + "\");",
                "javascript:filePart(\"" + rest + "\");", COMPLETED), pageCallsUntilCall(COMPLETED));
        File cache = new File(activity.getCacheDir(), "rooms.json");
        assertEquals(first + rest, new String(Files.readAllBytes(cache.toPath()), UTF_8));

        portal.reply = "changed";
        // Within 60 s the cache is read instead. No new request is made, "changed" is not used,
        // and loadingText reports the 6200 cached bytes.
        page.downloadCache("rooms.json", 60, portal.url("rooms.json"));
        List<String> calls = pageCallsUntilCall(COMPLETED);
        assertTrue(calls.contains("javascript:loadingText('6200 bytes readed.');"));
        assertTrue(calls.contains("javascript:filePart(\"" + rest + "\");"));
        assertEquals(1, portal.requests.size());

        // Backdating by 61 s makes the cache older than the 60 s given, so the file is fetched and
        // rewritten.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 61_000));
        page.downloadCache("rooms.json", 60, portal.url("rooms.json"));
        assertEquals(Arrays.asList("javascript:fileStart();", "javascript:filePart(\"changed\");", COMPLETED),
                pageCallsUntilCall(COMPLETED));
        assertEquals("changed", new String(Files.readAllBytes(cache.toPath()), UTF_8));
    }

    @Test
    public void downloadCacheKeepsTheLineBreaksAndPercentSignsOfAScript() throws Exception {
        // A short script fits in one filePart, which is the second-to-last call, before
        // onFileCompleted. The first round reads from the portal and the second from the cache.
        String script = "var off = '100%';\n// %41 is A\r\nshow(off);\n";
        String part = "javascript:filePart(" + JSONObject.quote(script) + ");";
        portal.reply = script;
        for (String from : Arrays.asList("portal", "cache")) {
            page.downloadCache("rules.js", 60, portal.url("rules.js"));
            List<String> calls = pageCallsUntilCall("javascript:onFileCompleted('rules.js');");
            // The from label names in the failure message which round lost characters.
            assertEquals(from, part, asTheWebViewRuns(calls.get(calls.size() - 2)));
        }
        assertEquals(1, portal.requests.size());
    }

    /** A WebView percent-decodes a javascript: URL before it runs the script. */
    private static String asTheWebViewRuns(String url) {
        // + becomes %2B first because URLDecoder turns + into a space, which the WebView does not.
        return URLDecoder.decode(url.replace("+", "%2B"), UTF_8);
    }

    @Test
    public void downloadCacheWithNoAnswerAndNoCacheSendsAnEmptyFile() throws Exception {
        String url = portal.url("rooms.json");
        portal.close();
        page.downloadCache("rooms.json", 60, url);
        // With no portal and no cache, fileStart is followed directly by onFileCompleted, with no
        // filePart.
        assertEquals(Arrays.asList("javascript:fileStart();", COMPLETED), pageCallsUntilCall(COMPLETED));
    }
}
