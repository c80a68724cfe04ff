/*
 * Callback through which HttpRequest delivers response or error text.
 */
package com.quanetix.espwificontrol;

public interface OnResponse {
    void onResponseReceive(String str);
}
