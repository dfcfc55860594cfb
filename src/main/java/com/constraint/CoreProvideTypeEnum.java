package com.constraint;

/**
 * Where the evaluation runs: in the cloud or on the device's native engine.
 */
public enum CoreProvideTypeEnum {
    /**
     * getValue gives the lowercase text form, "cloud" or "native".
     */
    CLOUD("cloud"),
    NATIVE("native");

    private final String value;

    CoreProvideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
