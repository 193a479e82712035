/*
 * Opens a socket to SERVER_IP and SERVER_PORT, which must be set before run is called. Once
 * connected it tells the listener "jsOnConnect", then hands it each chunk it reads until the
 * server closes the connection. run blocks the calling thread for the whole connection.
 */
package com.fenvedex.facepoker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class TcpClient {
    public interface OnMessageReceived {
        void messageReceived(String message);
    }
    public  String SERVER_IP   = "";
    public  int    SERVER_PORT = 0;
    private OnMessageReceived mMessageListener;
    public TcpClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }
    public void run() {
        try (Socket socket = new Socket(SERVER_IP, SERVER_PORT)) {
            mMessageListener.messageReceived("jsOnConnect");
            // The reader has no charset argument, so it decodes with the platform default.
            InputStreamReader in = new InputStreamReader(socket.getInputStream());
            char[] cBuf = new char[2048];
            int nRet;
            // A chunk is whatever one read returns, up to 2048 chars. One server message may
            // arrive split across chunks, or joined with the next one.
            while ((nRet = in.read(cBuf)) != -1) {
                mMessageListener.messageReceived(new String(cBuf, 0, nRet));
            }
        } catch (IOException e) {
            // A refused connect or a failed read is only printed, and the listener hears nothing
            // more.
            System.out.println("TcpClient error:" + e.toString());
        }
    }
}
