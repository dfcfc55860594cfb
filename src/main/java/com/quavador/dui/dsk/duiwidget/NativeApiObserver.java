/*
 * Callback receiving a native api query together with its data string.
 */
package com.quavador.dui.dsk.duiwidget;

public interface NativeApiObserver {

    void onQuery(String nativeApi, String data);
}
