/*
 * Receives an HTTP request's outcome: the response text, or a status code and raw body.
 */
package com.reactlibrary;

public interface HttpRequestCallBack {
    void onSuccess(String response);

    void onFailure(int statusCode, byte[] responseBody);
}
