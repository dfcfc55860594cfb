/*
 * Receives DUI native API queries and only writes each one to the info log, with its data and the
 * activity it was built with; it sends no answer back.
 */
package cn.alleria.plugin.edu;

import android.app.Activity;
import android.util.Log;

import com.quavador.dui.dsk.duiwidget.NativeApiObserver;

public class DuiNativeApiObserver implements NativeApiObserver {

    private static final String TAG = "DuiNativeApiObserver";
    private final Activity activity;

    public DuiNativeApiObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onQuery(String nativeApi, String data) {
        // The activity is joined by its toString text, so a null activity is logged as "null"
        // rather than failing.
        Log.i(TAG, "nativeApi: " + nativeApi + " data: " + data + " activity: " + activity);
    }
}
