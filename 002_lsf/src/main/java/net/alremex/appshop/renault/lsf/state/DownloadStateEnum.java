/*
 * Stages of a whole download session, stored by name in DownloadState.state.
 */
package net.alremex.appshop.renault.lsf.state;

public enum DownloadStateEnum {
    INVALID,
    SEARCHING_DL,
    DL_FOUND,
    DOWNLOADING,
    PAUSE,
    COMPLETE_WITH_ERROR,
    SUCCESS

}
