// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members FacePoker calls.
// No graph server is reached: the one request the app makes, DELETE me/permissions, is answered here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    /**
     * The parameters Bundle is dropped here, whereas the SDK sends it with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Answers on the main thread, as the real request does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        // Any token other than the current object fails here. The SDK sends the token to the
        // server to judge.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, new FacebookException("Invalid access token"));
        }
        if (httpMethod != HttpMethod.DELETE || !"me/permissions".equals(graphPath)) {
            return new GraphResponse(null, new FacebookException("Unsupported request: " + httpMethod + " " + graphPath));
        }
        return new GraphResponse(new JSONObject(Collections.singletonMap("success", true)), null);
    }
}
