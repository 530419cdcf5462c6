// Stand-in for Facebook SDK 4's GraphRequest: answers "me" for the token's user (id and picture URL) on the main looper; other paths get no JSON.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        if (!"me".equals(graphPath) || accessToken == null) {
            return null;
        }
        String id = accessToken.getUserId();
        String fields = parameters == null ? null : parameters.getString("fields");
        try {
            JSONObject me = new JSONObject().put("id", id);
            if (fields == null || fields.contains("picture")) {
                JSONObject data = new JSONObject()
                        .put("url", "https://graph.facebook.com/" + id + "/picture?width=128&height=128")
                        .put("is_silhouette", false);
                me.put("picture", new JSONObject().put("data", data));
            }
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
