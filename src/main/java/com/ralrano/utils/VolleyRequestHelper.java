/*
 * Wraps Volley JSON requests on the app's shared queue. Every request gets this helper's tag so
 * cancelRequest can drop them together. GET and JSON-body POST both go through add, which sets the
 * optional token header, a single-attempt timeout and the tag.
 */
package com.ralrano.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralrano.app.MPSApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 共用一个 Volley 队列，请求以 tag 区分，便于取消
 */
public class VolleyRequestHelper {
    /**
     * Tag put on every request made by this helper and passed to the queue when cancelling.
     */
    private String mTag;

    public VolleyRequestHelper(String tag) {
        mTag = tag;
    }

    public void getJSONObject4Get(String url, int timeoutMs, boolean withToken,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(Request.Method.GET, url, null, timeoutMs, withToken, listener, errorListener);
    }

    public void getJSONObject4PostWithJsonParam(String url, Map<String, Object> params, int timeoutMs,
            boolean withToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(Request.Method.POST, url, new JSONObject(params), timeoutMs, withToken, listener, errorListener);
    }

    /**
     * Cancels the requests in the shared queue that carry this helper's tag. Listeners of
     * cancelled requests are not called.
     */
    public void cancelRequest() {
        MPSApplication.getRequestQueue().cancelAll(mTag);
    }

    /**
     * A null body sends a GET with no payload. The anonymous subclass supplies the headers each
     * time Volley builds the request.
     */
    private void add(int method, String url, JSONObject body, int timeoutMs, final boolean withToken,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (withToken) {
                    // Read when the request is sent, not when it is queued, so a token saved in
                    // between is used. With no stored token the header is "Token " followed by
                    // nothing.
                    headers.put("Authorization", "Token " + Preferences.getString("token", ""));
                }
                return headers;
            }
        };
        // Zero retries: one attempt that fails after timeoutMs. For example, 10000 gives up after
        // ten seconds with no second try.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(mTag);
        MPSApplication.getRequestQueue().add(request);
    }
}
