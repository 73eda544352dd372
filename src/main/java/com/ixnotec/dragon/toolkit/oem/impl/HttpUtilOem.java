/*
 * Sends HTTP GET and POST requests through a Volley request queue and reports each outcome to a
 * caller-supplied callback. The constructor builds SSL settings from its arguments, takes the
 * Android context from the NMTContext and creates one queue whose HTTP stack uses a socket factory
 * from those settings. Each request call wraps the callback in Volley listeners and queues a
 * VolleyRequest carrying the body, its content type and any extra headers, and release stops the
 * queue.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.ixnotec.dragon.toolkit.oem.api.HttpUtil;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client2.sdk.oem.socket.ssl.NmspSSLSocketFactory;
import com.ixnotec.nmsp.client2.sdk.oem.socket.ssl.SSLSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpUtilOem implements HttpUtil {

    /**
     * Created once in the constructor and shared by every request, and release stops it.
     */
    private RequestQueue _reqQueue;
    private SSLSettings _ssl;

    public HttpUtilOem(boolean enableSelfSignedCert, String certSummary, String certData, NMTContext context) {
        _ssl = new SSLSettings();
        // The NMTContext must wrap an Android Context, because its native object is cast directly.
        Context ctx = (Context)context.getNativeContext();
        _ssl.enableSelfSignedCert = enableSelfSignedCert;
        _ssl.certSummary = certSummary;
        _ssl.certData = certData;
        HostnameVerifier hnv = null;
        // With self-signed certificates enabled, a verifier is built that accepts every host name;
        // otherwise it stays null and connections keep their default verification.
        if (_ssl.enableSelfSignedCert) {
            hnv = new HostnameVerifier() {
                public boolean verify(String host, SSLSession sess) {
                    return (true);
                }
            };
        }
        // the verifier is set on this utility's own connections only, not as the process default
        final HostnameVerifier verifier = hnv;
        // HurlStack is subclassed so each new connection can receive the verifier, and the null
        // first argument means URLs are not rewritten.
        _reqQueue = Volley.newRequestQueue(ctx, new HurlStack(null, NmspSSLSocketFactory.getSocketFactory(_ssl)) {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                if (verifier != null && connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
                return connection;
            }
        });
    }

    @Override
    public void request(int method, String url, String requestBodyContentType, String requestBody,
                        final ResponseCallback responseCallback) {
        // Forwards with null extra headers, so only Volley's base headers are sent.
        request(method, url, requestBodyContentType, requestBody, responseCallback, null);
    }

    @Override
    public void request(int method, String url, String requestBodyContentType, String requestBody,
                        final ResponseCallback responseCallback, Map<String, String> extraHeaders) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                responseCallback.okCallback(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Status stays HTTP_CONNECTION_OK for a server reply such as a 404 with a
                    // body, and only timeouts and missing connections count as connection errors.
                    HttpConnectionStatus status = HttpConnectionStatus.HTTP_CONNECTION_OK;
                if (error instanceof  TimeoutError || error instanceof NoConnectionError){
                        status = HttpConnectionStatus.HTTP_CONNECTION_ERROR;
                }
                 // The status code is 0 when no response arrived, and the text is the UTF-8
                 // response body when there is one, else the error message; for example a timeout
                 // reports HTTP_CONNECTION_ERROR, 0 and the timeout's message.
                 responseCallback.errorCallback(status,
                         error.networkResponse != null ? error.networkResponse.statusCode : 0,
                         error.networkResponse != null && error.networkResponse.data != null ?
                                 new String(error.networkResponse.data, "utf-8"):
                                 error.getMessage());
                } catch (UnsupportedEncodingException e) {
                    Logger.error(HttpUtilOem.this,
                            "Unsupported Encoding while trying to get the String of " +
                                    error.networkResponse.data + " using utf-8");
                }
            }
        };

        // Method 0 is GET, anything else is sent as POST
        int volleyRequestMethod = (method == 0 ?
                Request.Method.GET : Request.Method.POST);
        VolleyRequest stringRequest = new VolleyRequest(volleyRequestMethod, url, requestBodyContentType,
                requestBody, extraHeaders, listener, errorListener);

        _reqQueue.add(stringRequest);
    }
    @Override
    public void release()
    {
        // Stops the queue's dispatchers, and nothing in this class starts the queue again.
        _reqQueue.stop();
    }
    /**
     * Request subclass that sends a caller-chosen body and content type, parses the reply into a
     * String and merges extra headers over Volley's base headers.
     */
    private static class VolleyRequest extends Request<String> {
        private final Response.Listener<String> mListener;
        private final String mRequestBody;
        private final String _requestBodyContentType;
        private final Map<String, String> _extraHeaders;

        public VolleyRequest(int method, String url,
                             String requestBodyContentType, String requestBody,
                             Map<String, String> extraHeaders,
                             Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mRequestBody = requestBody;
            _requestBodyContentType = requestBodyContentType;
            _extraHeaders = extraHeaders;
        }

        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            return _requestBodyContentType;
        }

        @Override
        public byte[] getBody() {
            try {
                // A null body stays null; otherwise the text is encoded as UTF-8, and a failed
                // encoding is logged and also yields null.
                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                Logger.error(this,
                        "Unsupported Encoding while trying to get the bytes of " +
                                mRequestBody + " using utf-8");
                return null;
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded with the charset named in the response headers, and the
                // cache headers are kept for Volley; an unknown charset becomes a ParseError sent
                // to the error listener.
                String parsed = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }


        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            if (_extraHeaders == null)
                return super.getHeaders();

            // Extra headers are copied after the base ones, so on a duplicate key the caller's
            // value wins; for example a base Accept of text/plain and an extra Accept of
            // application/json leave application/json.
            Map<String, String> result = super.getHeaders();
            HashMap<String, String> newResult = new HashMap<String, String>();
            newResult.putAll(result);
            newResult.putAll(_extraHeaders);
            return newResult;
        }
    }
}
