package net.alremex.appshop.renault.lsf.service.downloader;

/**
 * A source answered a download request with an error.
 */
public class DownloaderException extends Exception {

    public DownloaderException(String message) {
        super(message);
    }
}
