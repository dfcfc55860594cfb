/*
 * Callbacks DDSUpdater invokes as it relays update found, progress, finish, upgrade and error
 * messages.
 */
package com.quavador.dui.dds.update;

public interface DDSUpdateListener {

    void onUpdateFound(String changeLogs);

    void onDownloadProgress(float progress);

    void onUpdateFinish();

    void onError(int errId, String errInfo);

    void onUpgrade(String changeLogs);
}
