// Stand-in for the Unity player (com.unity3d.player.UnityPlayer), the host engine that loads this
// plug-in. It holds the current activity and, for UnitySendMessage, prints the message and keeps it
// so that the Unity host example and the tests can read what the game would receive.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Every message sent, as "object method text".
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity calls the method on the named GameObject; this stub only records it.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        String line = object + " " + method + " " + text;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
