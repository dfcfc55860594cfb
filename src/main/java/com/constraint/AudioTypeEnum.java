package com.constraint;

/**
 * The audio format that the engine is given.
 */
public enum AudioTypeEnum {
    /**
     * getValue gives the lowercase text form, "wav" or "mp3".
     */
    WAV("wav"),
    MP3("mp3");

    private final String value;

    AudioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
