/*
 * Stages of a single download item, stored by name in DownloadItemState.downloadStatus.
 */
package net.alremex.appshop.renault.lsf.state;

public enum DownloadItemStateEnum {
    NOT_STARTED,
    DOWNLOADING,
    PAUSED,
    COMPLETE,
    CANCELLED,
    ERROR
}
