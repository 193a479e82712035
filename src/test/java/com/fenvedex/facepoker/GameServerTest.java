/*
 * Tests the native socket bridge against a ServerSocket on a free loopback port.
 * page.nativeConnect opens a connection that the test accepts. Server data reaches the page as
 * percent-encoded onNativeData calls, and everything the app sends arrives NUL-terminated. While
 * waiting, receive and pageCallsUntilCall idle the main looper, so work the app posted there can
 * run.
 */
package com.fenvedex.facepoker;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game server, played by a ServerSocket on loopback. */
public class GameServerTest extends PageTest {
    private ServerSocket server;
    private Socket client;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port. Binding to loopback keeps the server off other interfaces.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void stopServer() throws Exception {
        // The activity is taken down before the server and the accepted socket are closed.
        controller.pause().stop().destroy();
        server.close();
        if (client != null) {
            client.close();
        }
    }

    private void connect() throws Exception {
        page.nativeConnect("127.0.0.1", server.getLocalPort());
        // nativeConnect reports onNativeConnect once the connection exists. The connection then
        // sits in the server's backlog, so accept returns it at once.
        pageCallsUntilCall("javascript:onNativeConnect();");
        client = server.accept();
    }

    private void send(String data) throws Exception {
        OutputStream out = client.getOutputStream();
        out.write(data.getBytes(UTF_8));
        out.flush();
    }

    /** Reads what the app sends until {@code count} bytes came or the socket closed, running the main looper. */
    private String receive(int count) throws Exception {
        // The 20 ms read timeout brings the loop back to idling the looper between reads. The 5 s
        // deadline ends a wait for bytes that never come.
        client.setSoTimeout(20);
        InputStream in = client.getInputStream();
        StringBuilder got = new StringBuilder();
        byte[] buf = new byte[256];
        long end = System.currentTimeMillis() + 5000;
        while (got.length() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            try {
                int n = in.read(buf);
                // -1 means the app closed its end, so whatever arrived so far is returned.
                if (n < 0) {
                    break;
                }
                got.append(new String(buf, 0, n, UTF_8));
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        return got.toString();
    }

    @Test
    public void connectReceivesAnswersPingAndSetsTheConnectionState() throws Exception {
        connect();
        // The apostrophe comes back as {trk} and the NUL as {chr}, then percent-encoded ({ as %7B,
        // } as %7D). So "it's\0" becomes it%7Btrk%7Ds%7Bchr%7D.
        send("it's\0");
        pageCallsUntilCall("javascript:onNativeData('it%7Btrk%7Ds%7Bchr%7D');");

        send("1||0||");
        pageCallsUntilCall("javascript:onNativeData('1%7C%7C0%7C%7C');");
        // Each ping|| is answered with pong|| plus the NUL terminator, 7 bytes in all.
        // connectionState is checked after the message sent before the ping.
        send("ping||");
        assertEquals("pong||\0", receive(7));
        assertEquals("0", activity.connectionState);

        send("1||2||");
        pageCallsUntilCall("javascript:onNativeData('1%7C%7C2%7C%7C');");
        send("ping||");
        assertEquals("pong||\0", receive(7));
        assertEquals("1", activity.connectionState);

        // Closing from the server side reaches the page as onNativeClose.
        client.close();
        pageCallsUntilCall("javascript:onNativeClose();");
    }

    @Test
    public void connectToAPortWhereNothingListensWarnsAndCloses() throws Exception {
        int port = server.getLocalPort();
        // Closing the server first leaves the port with no listener, so the connect is refused.
        server.close();
        page.nativeConnect("127.0.0.1", port);
        pageCallsUntilCall("javascript:onNativeClose();");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection Problem:"));
    }

    @Test
    public void socketSendFlushesTheQueueInOrder() throws Exception {
        connect();
        page.socketSend("a");
        page.socketSend("b");
        page.socketSend("c");
        // Three queued strings arrive in send order, each with its own NUL, 6 bytes in all.
        assertEquals("a\0b\0c\0", receive(6));
    }

    @Test
    public void sendTimerFlushesWhatIsQueued() throws Exception {
        connect();
        // The string is added straight to sendStringArray without a socketSend call. So the only
        // thing that can send it is the app's own flushing of the queue.
        activity.sendStringArray.add("queued");
        assertEquals("queued\0", receive(7));
    }

    @Test
    public void socketSendExSendsAtOnce() throws Exception {
        connect();
        page.socketSendEx("raise||100");
        assertEquals("raise||100\0", receive(11));
    }

    @Test
    public void closeConnectionClosesTheSocketAndTellsThePage() throws Exception {
        connect();
        page.closeConnection();
        pageCallsUntilCall("javascript:onNativeClose();");
        // read returns -1 once the app has closed its socket. The 5 s timeout makes a missing
        // close fail the test instead of hanging it.
        client.setSoTimeout(5000);
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void closeAndConnectAtOnceConnectsAgainAndKeepsTheNewSocket() throws Exception {
        connect();
        page.closeConnection();
        page.nativeConnect("127.0.0.1", server.getLocalPort());
        // Both callbacks must arrive, in either order, because close and connect were asked for
        // back to back.
        pageCallsUntil(calls -> calls.contains("javascript:onNativeClose();")
                && calls.contains("javascript:onNativeConnect();"));
        // The old accepted socket is dropped and the new connection accepted. The send below shows
        // the app writes to the new socket.
        client.close();
        client = server.accept();
        page.socketSend("fold||");
        assertEquals("fold||\0", receive(7));
        assertEquals("1", activity.connectionState);
    }

    @Test
    public void openConnectionNewConnectsAndReceivesThroughTcpClient() throws Exception {
        activity.connectHost = "127.0.0.1";
        activity.connectPort = server.getLocalPort();
        // OpenConnectionNew reads connectHost and connectPort. "hello", with no NUL or quote,
        // reaches the page unchanged.
        activity.OpenConnectionNew();
        pageCallsUntilCall("javascript:onNativeConnect();");
        client = server.accept();
        send("hello");
        pageCallsUntilCall("javascript:onNativeData('hello');");
    }
}
