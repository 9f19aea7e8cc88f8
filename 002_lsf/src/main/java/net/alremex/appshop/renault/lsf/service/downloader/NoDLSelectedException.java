/*
 * Checked exception with three constructors: no message, a message only, or a message with its
 * cause.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

public class NoDLSelectedException extends Exception {
    public NoDLSelectedException() {
    }

    public NoDLSelectedException(String message) {
        super(message);
    }

    public NoDLSelectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
