/*
 * Tracks the progress of one download folder as observable properties a view can bind to, paired
 * with its DownloadFolderDTO. Instances are kept in DownloadState.downloads. A new item starts
 * selected, not started, at 0% and marked not valid, and -1 in a counter means not known yet.
 * totalSizeLeft and the local cache flag are plain fields, so changing them fires no listeners.
 */
package net.alremex.appshop.renault.lsf.state;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadItemState {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadItemState.class);
    public DownloadFolderDTO downloadFolderDTO;
    public SimpleBooleanProperty selected = new SimpleBooleanProperty(true);
    public SimpleDoubleProperty percentLoaded = new SimpleDoubleProperty(0);
    /**
     * Text copy of percentLoaded. Nothing here keeps the two in step, so whoever updates one must
     * also update the other.
     */
    public SimpleStringProperty percentLoadedString = new SimpleStringProperty("0%");
    public SimpleLongProperty loaded = new SimpleLongProperty(0);
    /**
     * Holds a DownloadItemStateEnum name as a string, starting at NOT_STARTED.
     */
    public SimpleStringProperty downloadStatus = new SimpleStringProperty(DownloadItemStateEnum.NOT_STARTED.toString());
    public SimpleBooleanProperty isValidDl = new SimpleBooleanProperty(false);
    public SimpleIntegerProperty numberOfFilesDownloaded = new SimpleIntegerProperty(-1);
    public SimpleIntegerProperty remainingTime = new SimpleIntegerProperty(-1);
    /**
     * Boxed and null until set, so callers of the getter must handle null.
     */
    private Long totalSizeLeft;
    private boolean toLocalCache = false;

    public DownloadItemState(DownloadFolderDTO downloadFolderDTO) {
        this.downloadFolderDTO = downloadFolderDTO;
    }

    public Long getTotalSizeLeft() {
        return totalSizeLeft;
    }

    public void setTotalSizeLeft(Long totalSizeLeft) {
        this.totalSizeLeft = totalSizeLeft;
    }

    public boolean isToLocalCache() {
        return toLocalCache;
    }

    public void setToLocalCache(boolean toLocalCache) {
        this.toLocalCache = toLocalCache;
    }
}
