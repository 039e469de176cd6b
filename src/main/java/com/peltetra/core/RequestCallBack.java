/*
 * Receives a request's outcome: a success body, error text or timeout message.
 */
package com.peltetra.core;

public interface RequestCallBack {
    void onRequestSuccess(String result);

    void onRequestError(String result);

    void onRequestTimeout(String result);
}
