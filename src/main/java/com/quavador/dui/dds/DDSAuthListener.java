/*
 * Callback reporting authorization success, or failure with an error id and message.
 */
package com.quavador.dui.dds;

public interface DDSAuthListener {

    void onAuthSuccess();

    void onAuthFailed(String errId, String error);
}
