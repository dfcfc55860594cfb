package com.constraint;

/**
 * The offline resource sets of the native engine, each with the files (relative to the unzipped
 * resource folder, starting with a separator) whose MD5 is kept.
 */
public enum OffLineSourceEnum {
    SOURCE_EN("/eval/en.res"),
    SOURCE_CN("/eval/cn.res"),
    /**
     * Both files, with English first. addResourcePathList returns them in this order.
     */
    SOURCE_BOTH("/eval/en.res", "/eval/cn.res");

    /**
     * This is the enum's own array. Callers get a copy through ZipMD5Entity.addResourcePathList.
     */
    final String[] paths;

    OffLineSourceEnum(String... paths) {
        this.paths = paths;
    }
}
