package com.garvaro.TalkingEmma;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the Volley queue. Its TLS trusts only certificates from the bundled keystore resource.
 */
public class VolleyQueue {
    /**
     * Captured at class load, before newSslSocketFactory replaces the process-wide default, so
     * unity3d.com hosts still get the standard check.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();
    private RequestQueue mRequestQueue;
    private TalkingEmmaActivity context;

    VolleyQueue(TalkingEmmaActivity aContext)
    {
        this.context = aContext;
    }


    public RequestQueue getRequestQueue() {
        // Created once per VolleyQueue. EmmaHttpClient builds a new VolleyQueue on each resume, so
        // each resume gets its own queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context,new HurlStack(null, newSslSocketFactory()));

        }
        return mRequestQueue;
    }


    private SSLSocketFactory newSslSocketFactory() {
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // the trusted certificates
            InputStream in = context.getResources().openRawResource(R.raw.cert);
            try {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load(in, "12345678".toCharArray());
            } finally {
                in.close();
            }
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Trust anchors come only from this keystore, not from the system store.
            tmf.init(trusted);

            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented.
            sc.init(null, tmf.getTrustManagers(), null);

            // This replaces the verifier for every HttpsURLConnection in the process, not only
            // this queue. Hosts outside the two listed cases are logged and refused.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equals("203.0.113.10"))
                        return true;
                    if (hostname.endsWith("unity3d.com"))
                        return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                    else
                        Log.d("EmmaHttpClient", hostname);
                    return false;
                }
            });

            return sc.getSocketFactory();
        } catch (Exception e) {
            // Any keystore or TLS setup failure becomes an AssertionError, an Error that catch
            // (Exception) blocks do not intercept.
            throw new AssertionError(e);
        }
    }
}
