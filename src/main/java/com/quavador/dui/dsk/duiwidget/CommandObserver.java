/*
 * Callback receiving a command name together with its data string.
 */
package com.quavador.dui.dsk.duiwidget;

public interface CommandObserver {

    void onCall(String command, String data);
}
