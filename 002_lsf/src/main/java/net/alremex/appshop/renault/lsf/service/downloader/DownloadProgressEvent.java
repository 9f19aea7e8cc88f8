/*
 * Holds one progress update for a file download: an alert text, the bytes loaded so far and the
 * total. It offers the counts as SI-formatted strings and as a ratio.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Progress object when downloading file
 */
public class DownloadProgressEvent {
    private String alert;
    private long loaded;
    private long total;

    public DownloadProgressEvent(String alert, long size, long total) {
        this.alert = alert;
        this.loaded = size;
        this.total = total;
    }

    /**
     * Formatted in SI units, so 1500000 becomes "1.5 MB".
     */
    public String getLoadedBytes() {
        return DownloadUtils.humanReadableByteCount(this.loaded, true);
    }

    public String getTotalBytes() {
        return DownloadUtils.humanReadableByteCount(this.total, true);
    }

    public long getLoaded() {
        return loaded;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Double division, so 250 of 1000 gives 0.25. A total of 0 gives NaN or Infinity rather than
     * an exception.
     */
    public double getProgress() {
        return (double) this.loaded / this.total;
    }

    public String getAlert() {
        return alert;
    }

    @Override
    public String toString() {
        // The alert text is not included.
        return new ToStringBuilder(this).append("loaded", loaded).append("total", total).toString();
    }
}
