package net.alremex.appshop.renault.lsf.service.downloader;

/**
 * A download that still failed after all its retries.
 */
public class RetryException extends Exception {

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
