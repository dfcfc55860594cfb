/*
 * Integer constants for TTS output and microphone pickup distance; the values do not overlap
 * between the two groups.
 */
package com.quavador.dui.dds;

public class DDSMode {
    /**
     * 设定TTS模式：静默模式
     */
    public static final int TTS_SILENCE = 0;

    /**
     * 设定TTS模式：正常模式
     */
    public static final int TTS_NORMAL = 1;

    /**
     * 设定拾音模式：近场模式
     */
    public static final int PICKUP_NEAR = 2;

    /**
     * 设定拾音模式：远场模式
     */
    public static final int PICKUP_FAR = 3;
}
