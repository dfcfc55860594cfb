/*
 * Callback for DDS initialization: completion with a flag, or an error code and message.
 */
package com.quavador.dui.dds;

public interface DDSInitListener {
    public void onInitComplete(boolean isFull);
    public void onError(int errorId, String error);
}
