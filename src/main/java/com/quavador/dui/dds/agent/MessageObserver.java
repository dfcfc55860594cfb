/*
 * Callback receiving one message together with its data string.
 */
package com.quavador.dui.dds.agent;

public interface MessageObserver {

    void onMessage(String message, String data);
}
