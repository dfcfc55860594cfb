package com.quavador.dui.dsk.duiwidget;

import org.json.JSONObject;

/**
 * The data a native api answers with; it reaches the dialog as its JSON text.
 */
public class DuiWidget {

    private final JSONObject data;

    public DuiWidget(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data must be non-null, since it is read here without a check.
        return data.toString();
    }
}
