/*
 * Receives a synthesis request's id and text when it starts, then a stop signal.
 */
package com.quavador.dui.dds.agent;

/**
 * 语音合成请求消息监听器
 */
public interface TTSRequestListener {
    void onStart(String id, String text);
    void onStop();
}
