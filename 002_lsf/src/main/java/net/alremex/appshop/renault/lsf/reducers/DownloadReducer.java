/*
 * Drives the download screen. It reacts to download actions from the bus, builds the list of
 * DownloadItemState entries, keeps the selection flags and the can-start and enough-space flags
 * current, and runs the selected folders one after another. Subclasses supply the folder list and
 * the validity check for each item, and loadDownloads calls both. A run is a chain: runNextDl
 * starts one folder and attaches a status listener, and that listener calls runNextDl again on
 * COMPLETE or ERROR until the iterator is empty. The run then ends in SUCCESS or
 * COMPLETE_WITH_ERROR. The current folder, item and listener are shared by that chain, by pause
 * and resume and by stopAllDownloads, and semPause keeps a pause from slipping in while a folder
 * is being started.
 */
package net.alremex.appshop.renault.lsf.reducers;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadManager;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadVerifyService;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderFolder;
import net.alremex.appshop.renault.lsf.service.downloader.NoDLSelectedException;
import net.alremex.appshop.renault.lsf.service.downloader.RetryException;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadItemStateEnum;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.utils.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DownloadReducer {
    private final static Logger LOG = LoggerFactory.getLogger(DownloadReducer.class);
    @Inject
    protected DownloadManager downloadManager;
    @Inject
    protected DownloadState downloadState;
    @Inject
    protected RxBus rxBus;
    @Inject
    private AppState appState;
    @Inject
    private Factory factory;
    // held while downloads are paused or while a folder is being started
    private Semaphore semPause = new Semaphore(1);
    // true while a pause holds semPause; read and written on the action thread only
    private boolean paused = false;
    // store the current DL being downloaded
    private DownloadItemState currentDownloading;
    // store the current folder being downloaded
    private DownloaderFolder currentDownloadFolder;
    // store the current folder's status listener
    private ChangeListener<String> folderStatusListener;

    /**
     * Holds a folder's RetryException once a folder fails with one. While it is non-null, each
     * later folder of the run is marked ERROR without being started. START_DOWNLOADS and
     * RESTART_DOWNLOADS_IN_ERROR reset it to null.
     */
    private Throwable exception = null;

    public DownloadReducer(RxBus rxBus) {
        this.rxBus = rxBus;

        // Actions are ignored until the parameter state is VALIDATED. Each branch is chosen by
        // comparing the action's type string with the enum name.
        rxBus.subscribeComputation(action -> {
            if (appState.parameterState.get().equals(AppState.ParamStateEnum.VALIDATED.toString())) {
                if (action instanceof DownloadAction) {
                    LOG.info("Receive action {}", action);
                    String type = ((Action) action).getType();

                    if (type.equals(DownloadAction.DownloadActionEnum.LOAD_DOWNLOADS.toString())) {
                        loadDownloads(((DownloadAction) action).getPayload());
                    } else if (type.equals(DownloadAction.DownloadActionEnum.CLEAR_DOWNLOADS.toString())) {
                        clearDownloads();

                    } else if (type.equals(DownloadAction.DownloadActionEnum.SELECT_UNSELECT_ALL_ITEMS.toString())) {
                        // Only a null payload is rejected here, and then the selection stays as it
                        // was.
                        Boolean newStatus = (Boolean) ((Action) action).getPayload();

                        if (newStatus == null) {
                            LOG.error("The payload of event SELECT_UNSELECT_ALL_ITEMS is not as expected");
                            return;
                        }

                        onSelectUnselectAll(newStatus);
                        // Selection changes can change whether a download may start, so the flags
                        // are recomputed after each one.
                        checkCanStartDL();

                    } else if (type.equals(DownloadAction.DownloadActionEnum.SELECT_ITEM.toString())) {
                        DownloadItemState downloadItemStateSelect = (DownloadItemState) ((Action) action).getPayload();
                        downloadItemStateSelect.selected.set(true);
                        checkCanStartDL();
                        // Checks whether this selection made every eligible item selected, which
                        // then checks the header checkbox.
                        verifyAllSameState(true);
                    } else if (type.equals(DownloadAction.DownloadActionEnum.UNSELECT_ITEM.toString())) {
                        DownloadItemState downloadItemStateUnselect = (DownloadItemState) ((Action) action).getPayload();
                        downloadItemStateUnselect.selected.set(false);
                        checkCanStartDL();
                        verifyAllSameState(false);

                    } else if (type.equals(DownloadAction.DownloadActionEnum.START_DOWNLOADS.toString())) {
                        // DOWNLOADING is set first, so checkCanStartDL takes its DOWNLOADING
                        // branch and leaves canStartDownload true.
                        downloadState.state.set(DownloadStateEnum.DOWNLOADING.toString());
                        checkCanStartDL();
                        downloadState.numberDl.set(0);
                        downloadState.numberError.set(0);
                        exception = null;
                        // A pause still held would block the run's first folder for ever.
                        releasePause();
                        // Only selected items are run, in list order. runNextDl advances this one
                        // iterator from each folder's status listener.
                        Iterator<DownloadItemState> iterator = downloadState.downloads
                                .filtered(downloadItemState -> downloadItemState.selected.get()).iterator();
                        runNextDl(iterator);

                    } else if (type.equals(DownloadAction.DownloadActionEnum.RESTART_DOWNLOADS_IN_ERROR.toString())) {
                        downloadState.state.set(DownloadStateEnum.DOWNLOADING.toString());
                        downloadState.numberError.set(0);
                        // Only selected items whose status is ERROR are run again. numberDl is not
                        // reset, so it keeps counting from the earlier run.
                        Iterator<DownloadItemState> iterator = downloadState.downloads
                                .filtered(downloadItemState -> downloadItemState.selected.get() && downloadItemState.downloadStatus.get().equals(DownloadItemStateEnum.ERROR.toString()))
                                .iterator();
                        exception = null;
                        releasePause();
                        runNextDl(iterator);

                    } else if (type.equals(DownloadAction.DownloadActionEnum.RETRY_AFTER_ERROR.toString())) {
                        // The state is set to INVALID before reloading. When the screen state is
                        // NO_KEY the list is not reloaded, so it stays INVALID.
                        downloadState.state.set(DownloadStateEnum.INVALID.toString());
                        if (!appState.screenState.get().equals(AppState.StorageStatesEnum.NO_KEY.toString())) {
                            loadDownloads(((DownloadAction) action).getPayload());
                        }
                    } else if (type.equals(DownloadAction.DownloadActionEnum.PAUSE_DOWNLOADS.toString())) {
                        // The state changes before pauseDownloads, which may block until a folder
                        // that is being started has finished starting.
                        downloadState.state.set(DownloadStateEnum.PAUSE.toString());
                        pauseDownloads();
                    } else if (type.equals(DownloadAction.DownloadActionEnum.RESUME_DOWNLOADS.toString())) {
                        downloadState.state.set(DownloadStateEnum.DOWNLOADING.toString());
                        resumeDownloads();
                    }
                }
            }
        });
    }

    /**
     * Eligible items are those that are valid and not system updates. Example: with 3 eligible
     * items all selected after SELECT, allSame is true and the checkbox gets checked; with 2 of 3
     * selected, allSame is false and the checkbox keeps its value. With no eligible items, both
     * sizes are 0, so they count as all the same.
     */
    private void verifyAllSameState(boolean state) {
        FilteredList<DownloadItemState> filtered = downloadState.downloads
                .filtered(downloadItemState -> downloadItemState.isValidDl.get())
                .filtered(downloadItemState -> !downloadItemState.downloadFolderDTO.isSystemUpdate());

        int size = filtered.filtered(downloadItemState -> downloadItemState.selected.get() == state)
                .size();

        int sizeActual = filtered.size();

        boolean allSame = size == sizeActual;

        downloadState.allSameSelectedState.set(allSame);
        if (allSame) {
            downloadState.checkboxSelected.set(state);
        }
    }

    /**
     * Invalid items and system updates keep their selection, so select-all never selects an
     * invalid item.
     */
    private void onSelectUnselectAll(boolean newStatus) {
        downloadState.downloads
                .filtered(downloadItemState -> downloadItemState.isValidDl.get())
                .filtered(downloadItemState -> !downloadItemState.downloadFolderDTO.isSystemUpdate())
                .forEach(downloadItemState -> downloadItemState.selected.set(newStatus));
    }

    /**
     * Clears the list and shows SEARCHING_DL, then builds one item per folder. Each item gets its
     * size left against the target directory on the storage and is checked by the subclass, and
     * items found invalid are unselected before the list is published. If anything inside the try
     * throws, including a missing storage in getDownloadDirectory, the state ends INVALID and the
     * list stays empty.
     */
    private void loadDownloads(Object payload) {
        clearDownloads();
        downloadState.state.set(DownloadStateEnum.SEARCHING_DL.toString());
        checkCanStartDL();
        downloadState.allSameSelectedState.set(true);
        try {
            List<DownloadFolderDTO> downloads = getDownloadsSpecific(payload);
            if (downloads == null) {
                // A null result is treated as no folders. Loading still ends in DL_FOUND, with an
                // empty list.
                downloads = Lists.newArrayList();
            }

            downloadManager.downloadProductPictures(downloads);

            List<DownloadItemState> downloadItemStates = downloads
                    .stream()
                    .map(DownloadItemState::new)
                    .collect(Collectors.toList());

            String downloadDirectory = getDownloadDirectory();
            downloadItemStates.forEach(downloadItemState -> {
                downloadItemState.setTotalSizeLeft(downloadItemState.downloadFolderDTO.calculateSizeLeft(downloadDirectory));
                checkIsValidItem(downloadItemState);
            });

            downloadItemStates
                    .stream()
                    .filter(downloadItemState -> !downloadItemState.isValidDl.get())
                    .forEach(downloadItemState -> downloadItemState.selected.set(false));

            // Adding the items in one addAll gives observers of the observable list a single
            // change instead of one per item.
            downloadState.downloads.addAll(downloadItemStates);
            downloadState.state.set(DownloadStateEnum.DL_FOUND.toString());
            // Recomputed once DL_FOUND is set, because the earlier call saw SEARCHING_DL and
            // cleared canStartDownload.
            checkCanStartDL();
        } catch (Exception e) {
            LOG.error("Error recuperating downloads", e);
            // todo new state
            downloadState.state.set(DownloadStateEnum.INVALID.toString());
        }
    }

    /**
     * Must set isValidDl on the item. loadDownloads calls it once per item, after the item's size
     * left has been set.
     */
    protected abstract void checkIsValidItem(DownloadItemState downloadItemState);

    /**
     * May return null, which loadDownloads treats as an empty list. Any exception ends loading in
     * INVALID.
     */
    protected abstract List<DownloadFolderDTO> getDownloadsSpecific(Object payload) throws Exception;

    /**
     * Leaves the state INVALID, so checkCanStartDL turns canStartDownload off.
     */
    public void clearDownloads() {
        downloadState.downloads.clear();
        downloadState.state.set(DownloadStateEnum.INVALID.toString());
        checkCanStartDL();
    }

    /**
     * Returns the RLINK folder at the root of the current storage. A null storage makes this throw
     * NullPointerException.
     */
    private String getDownloadDirectory() {
        return appState.storage.getValue().getRootDirectory().getAbsolutePath() + File.separator
                + SynchronizationManager.RLINK_FOLDER_NAME;
    }

    /**
     * Disk space is checked only in DL_FOUND with a storage present. Enough space sets both flags
     * true and too little sets both false. With nothing selected, the download cannot start but
     * hasEnoughSpace stays true, so no space error shows. PAUSE and DOWNLOADING keep
     * canStartDownload true, and every other state sets it false.
     */
    private void checkCanStartDL() {
        String currentState = downloadState.state.get();
        if (currentState.equals(DownloadStateEnum.DL_FOUND.toString()) && appState.storage.isNotNull().get()) {
            try {
                boolean enoughSpaceAvailableOnDevice = DownloadVerifyService.isEnoughSpaceAvailableOnDevice(
                        downloadState, appState.storage.get());
                downloadState.canStartDownload.set(enoughSpaceAvailableOnDevice);
                downloadState.hasEnoughSpace.set(enoughSpaceAvailableOnDevice);
            } catch (NoDLSelectedException e) {
                downloadState.canStartDownload.set(false);
                downloadState.hasEnoughSpace.set(true);
            }
        } else if (currentState.equals(DownloadStateEnum.PAUSE.toString())
                || currentState.equals(DownloadStateEnum.DOWNLOADING.toString())) {
            downloadState.canStartDownload.set(true);
            downloadState.hasEnoughSpace.set(true);
        } else {
            downloadState.canStartDownload.set(false);
            downloadState.hasEnoughSpace.set(true);
        }
    }

    /**
     * download all folders and iterate
     *
     * @param iterator
     */
    private void runNextDl(Iterator<DownloadItemState> iterator) {
        LOG.error("run next Dl");

        // Detaches the previous folder's listener, so a late status change from that folder cannot
        // advance the run a second time.
        if (currentDownloadFolder != null && folderStatusListener != null) {
            currentDownloadFolder.downloadFolderStatus.removeListener(folderStatusListener);
            currentDownloadFolder = null;
            currentDownloading = null;
        }
        if (!iterator.hasNext()) {
            // finished all downloads
            if (0 == downloadState.numberError.get()) {
                downloadState.state.set(DownloadStateEnum.SUCCESS.toString());
            } else {
                downloadState.canStartDownload.set(true); // because we can restart in error
                downloadState.state.set(DownloadStateEnum.COMPLETE_WITH_ERROR.toString());
            }

            // The local cache status is refreshed at the end of each run, whatever the outcome.
            rxBus.send(new AppAction(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS));
            return;
        }
        DownloadItemState next = iterator.next();

        try {
            // Blocks while a pause holds the permit, so the next folder starts only after resume.
            // The permit is given back once this folder has been started or skipped.
            semPause.acquire();
        } catch (InterruptedException e) {
            LOG.error("Thread runNextDL was interrupted", e);
        }

        currentDownloading = next;
        currentDownloadFolder = factory.getNewDownloadFolder(next, getDownloadDirectory());

        // After a RetryException, each remaining folder is counted as an error in turn without
        // being started. For example, 2 folders left adds 2 to numberError, and the run ends in
        // COMPLETE_WITH_ERROR.
        if (exception != null) {
            LOG.error("Stop DL");
            semPause.release();
            currentDownloadFolder.downloadFolderStatus.removeListener(folderStatusListener);
            downloadState.numberError.setValue(downloadState.numberError.get() + 1);
            currentDownloading.downloadStatus.set(DownloadItemStateEnum.ERROR.toString());
            runNextDl(iterator);
            return;
        }
        // On COMPLETE the run moves on unless stopAllDownloads already set COMPLETE_WITH_ERROR.
        // numberDl is incremented in both cases, before the next folder or the end of the run.
        folderStatusListener = (observable, oldValue, newValue) -> {
                if (newValue.equals(DownloadItemStateEnum.COMPLETE.toString())) {
                    downloadState.numberDl.set(downloadState.numberDl.add(1).get());
                    if (!downloadState.state.get().equals(DownloadStateEnum.COMPLETE_WITH_ERROR.toString())) {
                        next.downloadStatus.set(DownloadItemStateEnum.COMPLETE.toString());
                        runNextDl(iterator);
                    }

                } else if (newValue.equals(DownloadItemStateEnum.ERROR.toString())) {
                    // onDownloadFolderError cancels and counts the failed folder before the run
                    // moves on. Only a RetryException makes the rest of the run fail as well.
                    LOG.error("Download {} in error, starting next DL", next.downloadFolderDTO.getName());
                    onDownloadFolderError();

                    if (currentDownloadFolder.exception instanceof RetryException) {
                        exception = currentDownloadFolder.exception;
                    }

                    runNextDl(iterator);

                } else if (newValue.equals(DownloadItemStateEnum.DOWNLOADING.toString())) {
                    // The folder's DOWNLOADING status is copied onto the item shown in the list.
                    next.downloadStatus.set(DownloadItemStateEnum.DOWNLOADING.toString());
                }
        };
        currentDownloadFolder.downloadFolderStatus.addListener(folderStatusListener);
        // The listener is attached before starting, so no status change caused by the start itself
        // is missed.
        currentDownloadFolder.startDownloads();
        semPause.release();
    }

    /**
     * Cancels the current download and marks the whole run as complete with errors
     */
    public void stopAllDownloads() {
        // Must be called only while a folder is in flight, because both current fields are used
        // without a null check. With the listener detached and the state set to
        // COMPLETE_WITH_ERROR, no further folder is started from this run, and numberError grows
        // by one.
        LOG.error("stop downloads");
        // this will stop all threads waiting
        currentDownloadFolder.downloadFolderStatus.removeListener(folderStatusListener);
        downloadState.numberError.setValue(downloadState.numberError.get() + 1);
        currentDownloadFolder.cancelDownloads();
        currentDownloading.downloadStatus.set(DownloadItemStateEnum.ERROR.toString());
        downloadState.state.set(DownloadStateEnum.COMPLETE_WITH_ERROR.toString());
    }

    /**
     * Called by runNextDL only
     *
     */
    private void onDownloadFolderError() {
        // this will stop all threads waiting
        currentDownloadFolder.downloadFolderStatus.removeListener(folderStatusListener);
        // Counts one error per failed folder. The end-of-run check in runNextDl uses this count to
        // choose between SUCCESS and COMPLETE_WITH_ERROR.
        downloadState.numberError.setValue(downloadState.numberError.get() + 1);
        currentDownloadFolder.cancelDownloads();
        currentDownloading.downloadStatus.set(DownloadItemStateEnum.ERROR.toString());
    }

    /**
     * Taking the permit waits for any folder start in runNextDl to finish, then blocks the next
     * start until resume or a new run releases it.
     */
    private void pauseDownloads() {
        // A second pause keeps the permit that the first one holds.
        if (paused) {
            return;
        }
        // wait until the current folder has been started
        try {
            semPause.acquire();
            paused = true;
        } catch (InterruptedException e) {
            LOG.error("Thread pauseDownloads was interrupted", e);
        }

        // Both current fields are null when no folder is in flight. In that case the pause only
        // takes the permit.
        if (currentDownloadFolder != null) {
            currentDownloadFolder.pauseDownloads();
        }
        if (currentDownloading != null) {
            currentDownloading.downloadStatus.set(DownloadItemStateEnum.PAUSED.toString());
        }
    }

    /**
     * Gives back the permit that a pause holds, if one does.
     */
    private void releasePause() {
        // The paused flag makes release happen at most once per pause, so the permit count never
        // goes above one.
        if (paused) {
            paused = false;
            semPause.release();
        }
    }

    /**
     * Resuming when not paused leaves the permit alone but still resumes the current folder and
     * marks its item DOWNLOADING.
     */
    private void resumeDownloads() {
        // releases the permit taken when pausing
        releasePause();

        if (currentDownloadFolder != null) {
            currentDownloadFolder.resumeDownloads();
        }
        if (currentDownloading != null) {
            currentDownloading.downloadStatus.set(DownloadItemStateEnum.DOWNLOADING.toString());
        }
    }
}
