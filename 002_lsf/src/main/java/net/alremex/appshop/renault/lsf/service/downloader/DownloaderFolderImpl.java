/*
 * Runs the download of one folder held in downloadItemState, moving downloadFolderStatus from
 * PAUSED to DOWNLOADING and then to COMPLETE or ERROR. startDownloads either goes straight to the
 * USB phase or first fetches the non-licence files missing from the local cache, from ATC or from
 * the dealer repository. When that succeeds it marks those files cached and calls
 * downloadToUsbKey. The USB phase rebuilds the shared downloaders and downloadersProgress lists
 * through createDownloadToUsbKey, so cached files become local copies, licences come through ATC
 * and the rest come from ATC or the dealer repository. Each downloader feeds a per-file subject,
 * and the merged stream, sampled once per second, updates the loaded byte count and sets the final
 * status.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderApi;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderFromLocal;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderFromR2D2;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadItemStateEnum;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Downloads the files of a folder to the local cache first,
 * then copies them to the USB key.
 */
public class DownloaderFolderImpl extends DownloaderFolder {

    private static final Logger LOG = LoggerFactory.getLogger(DownloaderFolderImpl.class);

    /**
     * Built once in the constructor and handed to every DownloaderFromR2D2 this class creates.
     */
    private OkHttpClient clientR2D2;
    /**
     * Per-folder cache directory (localCachePath, RLINK_FOLDER_NAME, binId); it is the target of
     * the first phase and the source of the local copies to the USB key.
     */
    private String directoryAppInLocalCache;
    private String dealerRepoUrl;
    /**
     * Holds one permit. downloadToUsbKey takes it before starting each DownloaderFromLocal, and
     * that file's observer returns it on completion or error, so no local copy starts before the
     * previous one has finished.
     */
    private Semaphore sem = new Semaphore(1);

    @Inject
    public DownloaderFolderImpl(
            RetrofitService retrofitService,
            DownloadItemState downloadItemState,
            String usbKeyDirectory) {
        super(retrofitService, downloadItemState, usbKeyDirectory);

        this.clientR2D2 = retrofitService.getOkHttpClientWithoutProxyForR2D2().build();

        // preferencesService belongs to the parent and is set up by the super call above.
        // Preferences are read only once here, so later changes to the cache path or dealer URL do
        // not reach this instance.
        PreferenceModelViewImpl preferences = (PreferenceModelViewImpl) preferencesService.getPreferences();
        String localCachePath = preferences.getLocalCachePath();
        // Example: cache path /cache and bin id 42 give /cache, RLINK_FOLDER_NAME, 42 joined with
        // the platform separator.
        this.directoryAppInLocalCache = localCachePath + File.separator + SynchronizationManager.RLINK_FOLDER_NAME + File.separator +
                downloadItemState.downloadFolderDTO.getBinId();

        this.dealerRepoUrl = preferences.getDealerRepoUrl();
    }

    @Override
    public void startDownloads() {
        // Only a PAUSED folder is started; any other status makes the call do nothing, so a
        // repeated call does not launch a second set of downloaders.
        String status = downloadFolderStatus.get();
        LOG.info("Start DL for {}, current status is {}", downloadItemState.downloadFolderDTO.getName(), status);

        if (status.equals(DownloadItemStateEnum.PAUSED.name())) {
            downloadFolderStatus.set(DownloadItemStateEnum.DOWNLOADING.toString());

            DownloadFolderDTO downloadFolderDTO = downloadItemState.downloadFolderDTO;

            LOG.info("Start downloads for {}", downloadItemState);

            // System updates skip the local cache and go straight to the USB key.
            if (downloadFolderDTO.isSystemUpdate()) {
                downloadToUsbKey();
            } else {
                LOG.debug("It is not a system update");
                boolean shouldDownloadToUsbKeyDirectly;

                // Only dealer folders can go direct, and only when the dealer-repository-in-local
                // preference is set; every other folder passes through the local cache.
                if (downloadFolderDTO.isDealer()) {

                    shouldDownloadToUsbKeyDirectly = ((PreferenceModelViewImpl) preferencesService.getPreferences()).isDealerRepoInLocal();
                } else {
                    shouldDownloadToUsbKeyDirectly = false;
                }

                if (shouldDownloadToUsbKeyDirectly) {
                    downloadToUsbKey();
                } else {


                    LOG.info("Creating jobs to copy to local cache");

                    // download those files to local cache first
                    List<DownloadFileDTO> filesToDlToLocalCache = downloadFolderDTO.getListFileToDownload().stream()
                            .filter(downloadFileDTO -> !downloadFileDTO.isLicence() && !downloadFileDTO.isInLocalCache())
                            .collect(Collectors.toList());

                    // Licences and already cached files are filtered out above. If nothing
                    // remains, for example after a finished cache phase, the USB phase starts at
                    // once.
                    if (!filesToDlToLocalCache.isEmpty()) {
                        try {
                            LOG.info("There are file to DL to local cache");

                            // Fresh progress list: the add-observer helpers append one subject per
                            // downloader to it, and the merge below waits on all of them.
                            downloadersProgress = new ArrayList<>();
                            Files.createDirectories(Paths.get(directoryAppInLocalCache));
                            // Set before any downloader starts, because the observers added by
                            // addObserversOnDownloadersWithoutStats read it at completion and skip
                            // checksum verification during the cache phase.
                            downloadItemState.setToLocalCache(true);
                            downloaders = new ArrayList<>();

                            Subscriber<DownloadProgressEvent> subscriber;

                            if (!downloadFolderDTO.isDealer()) {
                                // ATC downloads get the stats observers and dealer downloads do
                                // not. Dealer file URLs are dealerRepoUrl/binId/fileName, so R, 7
                                // and a.bin give R/7/a.bin.
                                downloaders = createDownloadersFromATC(new ArrayList<>(filesToDlToLocalCache), directoryAppInLocalCache);
                                addObserversOnDownloadersWithStats(downloaders);
                            } else {
                                downloaders = createDownloadersFromR2D2(filesToDlToLocalCache, directoryAppInLocalCache, dealerRepoUrl + "/" + downloadFolderDTO.getBinId());
                                addObserversOnDownloadersWithoutStats(downloaders);
                            }

                            subscriber = new Subscriber<DownloadProgressEvent>() {
                                @Override
                                public void onCompleted() {
                                    LOG.info("Download of {} finished", downloadItemState.downloadFolderDTO.getName());

                                    // set files in local cache
                                    filesToDlToLocalCache.forEach(downloadFileDTO -> downloadFileDTO.setInLocalCache(true));

                                    downloadItemState.loaded.set(downloadItemState.downloadFolderDTO.getTotalSize());

                                    // Starts the second phase, in which the files just flagged as
                                    // cached are copied from the cache directory instead of
                                    // downloaded again.
                                    downloadToUsbKey();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("Download of {} error", downloadItemState.downloadFolderDTO.getName(), e);
                                    // The first failing file errors the merged stream, so the
                                    // whole folder is marked ERROR and the USB phase never runs.
                                    downloadFolderStatus.set(DownloadItemStateEnum.ERROR.toString());

                                }

                                @Override
                                public void onNext(DownloadProgressEvent downloadProgressEvent) {
                                    // The total is recomputed from every downloader's byte count
                                    // rather than taken from the event, so a sample from one file
                                    // still gives the folder total: two files at 300 and 500 bytes
                                    // set 800.
                                    Long newLoadedValue = downloaders.stream()
                                            .map(DownloaderApi::getDownloadedSize)
                                            .reduce((aLong, aLong2) -> aLong + aLong2).orElse(0L);
                                    downloadItemState.loaded.set(newLoadedValue);
                                    calculRemainingTime(newLoadedValue);
                                }
                            };

                            // merge completes only once every per-file subject has completed, and
                            // sample passes on at most one event per second.
                            Observable.merge(downloadersProgress)
                                    .sample(1, TimeUnit.SECONDS)
                                    .subscribe(subscriber);

                            // All cache downloads are started from the calling thread, unlike the
                            // USB phase, which starts them on a separate thread.
                            downloaders.forEach(DownloaderApi::startDL);
                        } catch (IOException e) {
                            // Without the cache directory nothing can be stored, so the folder
                            // ends in ERROR and no downloader is started.
                            LOG.error("Could not create dest directory in local cache");
                            downloadFolderStatus.set(DownloadItemStateEnum.ERROR.toString());
                        }

                    } else {
                        downloadToUsbKey();
                    }
                }
            }
        }
    }

    /**
     * Bridges each downloader's progress into a new BehaviorSubject appended to
     * downloadersProgress. The caller must therefore reset that list first and merge it only after
     * this returns. Failures are reported to statsService here.
     */
    private void addObserversOnDownloadersWithoutStats(List<DownloaderApi> downloadersFromR2d2) {
        LOG.trace("addObserversOnDownloadersWithoutStats {}", downloadersFromR2d2.stream().map(downloaderApi -> downloaderApi.getFile().getName()).collect(Collectors.toList()));
        downloadersFromR2d2.forEach(d -> {
            BehaviorSubject<DownloadProgressEvent> objectBehaviorSubject = BehaviorSubject.create();
            downloadersProgress.add(objectBehaviorSubject);

            // Progress is sampled to one event per second and subscribed on the io scheduler.
            d.getProgressSubject()
                    .sample(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<DownloadProgressEvent>() {
                        long previousLoaded = 0;
                        long previousTime = System.currentTimeMillis();

                        @Override
                        public void onCompleted() {
                            try {
                                // Checksums are verified only in the USB phase; during the cache
                                // phase the flag set by startDownloads skips the check.
                                if (!downloadItemState.isToLocalCache()) {
                                    d.verifyChecksum();
                                }
                                // The release comes after verifyChecksum, so a failed check skips
                                // it and releases once through onError. Without a release, the
                                // next local copy would wait forever.
                                if (d instanceof DownloaderFromLocal) {
                                    sem.release();
                                }
                                // Counts finished files; downloadToUsbKey resets it to 0 at the
                                // start of each USB phase.
                                downloadItemState.numberOfFilesDownloaded.setValue(downloadItemState.numberOfFilesDownloaded.get() + 1);
                                objectBehaviorSubject.onCompleted();

                            } catch (Exception e) {
                                // Forwarding to onError frees the permit, records the failure and
                                // fails this file's subject.
                                onError(e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (d instanceof DownloaderFromLocal) {
                                sem.release();
                            }
                            // Reports the bytes reached before the failure.
                            statsService.error(d.getInfo(), d.getDownloadedSize(), e);
                            // Propagates to the merged stream, which ends the folder in ERROR.
                            objectBehaviorSubject.onError(e);
                        }

                        @Override
                        public void onNext(DownloadProgressEvent downloadProgressEvent) {
                            LOG.debug("Download from R2D2 {} -> {}/{}", d.getInfo().getName(), downloadProgressEvent.getLoadedBytes(), downloadProgressEvent.getTotalBytes());

                            objectBehaviorSubject.onNext(downloadProgressEvent);
                        }
                    });

        });
    }

    /**
     * Each file URL is the base plus / and the file name; all downloaders share clientR2D2.
     */
    protected List<DownloaderApi> createDownloadersFromR2D2(List<DownloadFileDTO> filesToDl, String directoryDestination, String baseUrlSource) {
        return filesToDl.stream()
                .map(downloadFileDTO -> new DownloaderFromR2D2(downloadFileDTO,
                        directoryDestination,
                        clientR2D2,
                        baseUrlSource + "/" + downloadFileDTO.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Second phase. It resets the file counter and the cache flag, which turns checksum checks
     * back on, then rebuilds the downloaders and subscribes to their merged progress. The
     * downloaders are started on a new thread because acquiring the semaphore for local copies can
     * block.
     */
    private void downloadToUsbKey() {
        downloadItemState.numberOfFilesDownloaded.setValue(0);
        downloadItemState.setToLocalCache(false);

        createDownloadToUsbKey();

        Subscriber<DownloadProgressEvent> subscriber;

        subscriber = new Subscriber<DownloadProgressEvent>() {
            @Override
            public void onCompleted() {
                LOG.info("Download of {} finished", downloadItemState.downloadFolderDTO.getName());
                downloadItemState.loaded.set(downloadItemState.downloadFolderDTO.getTotalSize());
                // statsService.complete gets the downloaded byte count only for files flagged as
                // from ATC by createDownloadersFromATC; other files report 0.
                downloaders.forEach(downloader -> {
                    if (downloader.getInfo().isFromAtc()) {
                        statsService.complete(downloader.getInfo(), downloader.getDownloadedSize());
                    } else {
                        statsService.complete(downloader.getInfo(), 0L);
                    }
                });
                // Each file's observer has already counted it.
                downloadFolderStatus.set(DownloadItemStateEnum.COMPLETE.toString());

            }

            @Override
            public void onError(Throwable e) {
                LOG.error("Download of {} error", downloadItemState.downloadFolderDTO.getName(), e);
                downloadFolderStatus.set(DownloadItemStateEnum.ERROR.toString());

            }

            @Override
            public void onNext(DownloadProgressEvent downloadProgressEvent) {
                Long newLoadedValue = downloaders.stream()
                        .map(DownloaderApi::getDownloadedSize)
                        .reduce((aLong, aLong2) -> aLong + aLong2).orElse(0L);
                downloadItemState.loaded.set(newLoadedValue);
                calculRemainingTime(newLoadedValue);
            }
        };

        Observable.merge(downloadersProgress)
                .sample(1, TimeUnit.SECONDS)
                .subscribe(subscriber);

        // Downloaders start in list order: ATC ones first, then local copies and dealer downloads.
        // Each DownloaderFromLocal waits for the permit released when the previous local copy
        // finished.
        new Thread(() -> {

            downloaders.forEach(downloaderApi -> {
                if (downloaderApi instanceof DownloaderFromLocal) {
                    try {
                        sem.acquire();
                    } catch (InterruptedException e) {
                        LOG.error("Thread was interrupted", e);
                    }
                }
                downloaderApi.startDL();
            });
        }).start();
    }

    @Override
    protected void createDownloadToUsbKey() {
        // Replaces both shared lists and zeroes the byte count, so anything built by a cache phase
        // is discarded before the USB downloaders are created.
        downloaders = new ArrayList<>();
        downloadItemState.loaded.set(0L);
        downloadersProgress = new ArrayList<>();

        DownloadFolderDTO downloadFolderDTO = downloadItemState.downloadFolderDTO;
        List<DownloadFileDTO> listFileToDownload = downloadFolderDTO.getListFileToDownload();

        // licence files
        List<DownloadFileDTO> filesToDlFromATC = listFileToDownload.stream()
                .filter(DownloadFileDTO::isLicence)
                .collect(Collectors.toList());
        // Licences go through createDownloadersFromATC for every folder type, straight to the USB
        // key.
        List<DownloaderApi> downloadersFromATC = createDownloadersFromATC(filesToDlFromATC, usbKeyDirectory);

        //files in local cache
        List<DownloadFileDTO> filesToDlFromLocalCache = listFileToDownload.stream()
                .filter(DownloadFileDTO::isInLocalCache)
                .collect(Collectors.toList());
        // Cached files are copied from directoryAppInLocalCache; dealer downloads are appended to
        // this list below.
        List<DownloaderApi> downloadersWithoutStats = createDownloadersFromFile(filesToDlFromLocalCache, usbKeyDirectory, directoryAppInLocalCache);

        //any other files
        List<DownloadFileDTO> otherFiles = listFileToDownload.stream()
                .filter(downloadFileDTO -> !downloadFileDTO.isLicence() && !downloadFileDTO.isInLocalCache())
                .collect(Collectors.toList());

        // The remaining files are downloaded directly to the key: from the dealer repository for
        // dealer folders, otherwise from ATC.
        if (downloadFolderDTO.isDealer()) {
            downloadersWithoutStats.addAll(createDownloadersFromR2D2(otherFiles, usbKeyDirectory, dealerRepoUrl + "/" + downloadFolderDTO.getBinId()));
        } else {
            downloadersFromATC.addAll(createDownloadersFromATC(otherFiles, usbKeyDirectory));
        }

        // Observers must be attached before the merge in downloadToUsbKey, because each one adds
        // its subject to downloadersProgress.
        addObserversOnDownloadersWithStats(downloadersFromATC);
        addObserversOnDownloadersWithoutStats(downloadersWithoutStats);

        downloaders.addAll(downloadersFromATC);
        downloaders.addAll(downloadersWithoutStats);
    }

    @Override
    protected List<DownloaderApi> createDownloadersFromATC(List<DownloadFileDTO> filesToDl, String directoryDestination) {
        LOG.trace("createDownloadersFromATC {} {}", directoryDestination, filesToDl.stream().map(DownloadFileDTO::getName).collect(Collectors.toList()));
        filesToDl.forEach(downloadFileDTO -> downloadFileDTO.setFromAtc(true));
        return super.createDownloadersFromATC(filesToDl, directoryDestination);
    }

    /**
     * Creates one local copy per file, reading from sourceFolder and writing to
     * directoryDestination.
     */
    private List<DownloaderApi> createDownloadersFromFile(List<DownloadFileDTO> filesToDl, String directoryDestination, String sourceFolder) {
        return filesToDl.stream()
                .map(downloadFileDTO -> new DownloaderFromLocal(downloadFileDTO, directoryDestination, sourceFolder))
                .collect(Collectors.toList());
    }
}
