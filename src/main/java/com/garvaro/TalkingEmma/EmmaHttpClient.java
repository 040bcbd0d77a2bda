/*
 * Sends each recognized phrase to a remote decode endpoint and has the activity speak the reply.
 * The phrase travels in the URL path, while the body is a JSON array of recent conversation kept
 * in history as alternating request and response strings, seeded with a greeting pair at
 * construction. A successful reply is both spoken and appended to history, so later posts carry it
 * as context; an error is answered with a spoken apology and leaves history unchanged.
 */
package com.garvaro.TalkingEmma;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EmmaHttpClient {
    RequestQueue queue;
    /**
     * The base URL can be overridden through the emma.server system property; it needs a trailing
     * slash because paths are appended directly.
     */
    String server = System.getProperty("emma.server", "https://203.0.113.10/");
    ArrayList<String> history = new ArrayList<>();
    private String TAG = "EmmaHttpClient";
    TalkingEmmaActivity context;

    EmmaHttpClient(TalkingEmmaActivity aContext){
        context = aContext;
        queue = new VolleyQueue(aContext).getRequestQueue();
        updateHistory("hi", "hi my name is emma");
    }

    void Post(final String text) throws AuthFailureError {
        String url = server + "decode/" + Uri.encode(text);
        // The body is built from the history as it stands when Post is called, not from exchanges
        // that finish while this request is in flight.
        final JSONArray body = new JSONArray(history);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                context.Speek(response);
                updateHistory(text, response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + error);
                context.Speek("I feel broken. Does your internet connection work?");
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST,url,listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("auth", "YOUR_AUTH_TOKEN");
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String requestBody = body.toString();
                Log.d("TalkingEmmaActivity", "body: " + requestBody);
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // A 10-second timeout with zero retries posts the phrase once; a reply slower than that
        // goes to the error listener and its spoken apology.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    void stop(){
        queue.stop();
    }

    /**
     * Keeps at most two exchanges: with four entries present, the oldest pair is dropped before
     * the new pair is added. E.g. [hi, hi my name is emma, q1, a1] plus (q2, a2) becomes [q1, a1,
     * q2, a2]. Testing for exactly 4 holds because entries are only ever added in pairs.
     */
    void updateHistory(String request, String response){
        if(history.size() == 4) {
            history.remove(0);
            history.remove(0);
        }
        history.add(request);
        history.add(response);
    }
}
