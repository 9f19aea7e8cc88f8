/*
 * Checked exception that carries a message and, optionally, the cause that triggered it.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

public class FileVerificationException extends Exception {

    public FileVerificationException(String message) {
        super(message);
    }

    public FileVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
