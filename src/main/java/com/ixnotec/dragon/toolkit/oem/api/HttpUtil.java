package com.ixnotec.dragon.toolkit.oem.api;

import java.util.Map;

/**
 * Asynchronous HTTP(S) requests.
 */
public interface HttpUtil {
    enum HttpConnectionStatus {
        HTTP_CONNECTION_OK, HTTP_CONNECTION_ERROR
    }

    interface ResponseCallback {
        void okCallback(String response);

        /**
         * @param status HTTP_CONNECTION_ERROR when the server could not be reached, otherwise HTTP_CONNECTION_OK
         * @param httpStatus the HTTP status code, or 0 when there was no response
         * @param message the response body, or the error message when there was none
         */
        void errorCallback(HttpConnectionStatus status, int httpStatus, String message);
    }

    /**
     * @param method 0 for GET, anything else for POST
     */
    void request(int method, String url, String requestBodyContentType, String requestBody,
                 ResponseCallback responseCallback);

    void request(int method, String url, String requestBodyContentType, String requestBody,
                 ResponseCallback responseCallback, Map<String, String> extraHeaders);

    void release();
}
