/*
 * Checked exception whose message reports DDS as not yet initialized.
 */
package com.quavador.dui.dds.exceptions;

public class DDSNotInitCompleteException extends Exception {

    public DDSNotInitCompleteException() {
        super("DDS is not initialized");
    }
}
