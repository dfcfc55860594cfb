/*
 * Receives DUI widget commands and only writes each one to the info log, with its data and the
 * activity it was built with; it acts on none of them.
 */
package cn.alleria.plugin.edu;

import android.app.Activity;
import android.util.Log;

import com.quavador.dui.dsk.duiwidget.CommandObserver;

public class DuiCommandObserver implements CommandObserver {

    private static final String TAG = "DuiCommandObserver";
    private final Activity activity;

    public DuiCommandObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCall(String command, String data) {
        // The activity is joined by its toString text, so a null activity is logged as "null"
        // rather than failing.
        Log.i(TAG, "command: " + command + " data: " + data + " activity: " + activity);
    }
}
