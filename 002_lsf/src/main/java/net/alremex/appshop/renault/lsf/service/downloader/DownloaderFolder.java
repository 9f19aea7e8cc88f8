/*
 * Downloads one folder's files into a USB key directory using one DownloaderFromATC per file, and
 * feeds their progress into the shared DownloadItemState. Each file's progress subject is sampled
 * once a second and relayed through a BehaviorSubject, which also reports start, restart, progress
 * and error to StatsService and verifies checksums. The relays are merged and sampled again to sum
 * the downloaded bytes, which updates the percentage and a remaining-time estimate. startDownloads
 * builds the downloaders only when the status string equals PAUSED's name; pause, resume and
 * cancel forward to whatever downloaders exist. The remaining-time baseline is guarded by the
 * synchro lock, which resume and the estimate both use.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.StatsService;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderApi;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderFromATC;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadItemStateEnum;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class DownloaderFolder {
	private static final Logger LOG = LoggerFactory.getLogger(DownloaderFolder.class);
	
	protected static final int SIZE_FOR_UPDATE_TOOLTIP = 100;
	/**
	 * Decimal megabyte of 1,000,000 bytes, used both as a divisor and as the 100 MB step that
	 * triggers a new estimate.
	 */
	private static final float MEGA = 1E06f;

	/**
	 * Monitor for the synchronized blocks that read or reset previousLoaded, previousTime and
	 * remainingTime.
	 */
	protected final String synchro = "";
		
	@Inject
	protected PreferencesService preferencesService;
	@Inject
	protected StatsService statsService;
	
	protected DownloadItemState downloadItemState;
	protected String usbKeyDirectory;

	protected OkHttpClient clientATC;
	protected OkHttpClient clientAWS;
	
	/**
	 * Empty until createDownloadToUsbKey replaces it, so pause, resume or cancel before a start
	 * reach no downloader.
	 */
	protected List<DownloaderApi> downloaders = new ArrayList<>();
	/**
	 * One relay subject per downloader, added in the same order as downloaders; null until
	 * createDownloadToUsbKey runs.
	 */
	protected List<BehaviorSubject<DownloadProgressEvent>> downloadersProgress;
	
	/**
	 * Starts as PAUSED, the status startDownloads requires before it does anything.
	 */
	public SimpleStringProperty downloadFolderStatus = new SimpleStringProperty(DownloadItemStateEnum.PAUSED.toString());
	public Throwable exception = null;

	/**
	 * A value of -1 means no baseline, so the next progress sample only records a starting point.
	 */
	private AtomicLong previousLoaded = new AtomicLong(-1L);
	private AtomicLong previousTime = new AtomicLong(-1L);
	
	protected RetrofitService retrofitService;
		
	public DownloaderFolder(RetrofitService retrofitService, DownloadItemState downloadItemState, String usbKeyDirectory) {
		// Members are injected first, so statsService and preferencesService are set before any
		// download starts.
		MainApplication.injector.injectMembers(this);
		this.retrofitService = retrofitService;
		this.downloadItemState = downloadItemState;
		this.usbKeyDirectory = usbKeyDirectory;
		clientATC = retrofitService.getOkHttpClientBuilderWithPrefProxy().build();
		downloadItemState.percentLoaded.set(0.0);
		downloadItemState.percentLoadedString.set("0%");
		// Rounds to a whole percent: 250 loaded of 1000 total gives pc 25, so percentLoaded is
		// 0.25 and the text is "25%".
		downloadItemState.loaded.addListener((Observable observable) -> {
			long pc = Math.round((double)downloadItemState.loaded.get() / downloadItemState.downloadFolderDTO.getTotalSize() * 100);
			downloadItemState.percentLoaded.set(pc/100d);
			downloadItemState.percentLoadedString.set(pc + "%");
		});
		downloadItemState.loaded.set(0L);
		downloadItemState.numberOfFilesDownloaded.setValue(0);
	}

	public void cancelDownloads() {
		LOG.info("Cancel downloads for {}", downloadItemState.downloadFolderDTO.getName());
		downloadFolderStatus.set(DownloadItemStateEnum.ERROR.toString());
		downloaders.forEach(DownloaderApi::cancel);
	}

	public void pauseDownloads() {
		downloadFolderStatus.set(DownloadItemStateEnum.PAUSED.toString());
		downloaders.forEach(DownloaderApi::pause);
	}

	public void resumeDownloads() {
		downloadFolderStatus.set(DownloadItemStateEnum.DOWNLOADING.toString());
		// Clears the baseline so the next estimate does not count the paused period.
		synchronized (synchro) {
			previousLoaded.set(-1);
			previousTime.set(-1);
			downloadItemState.remainingTime.setValue(-1);
		}
		downloaders.forEach(DownloaderApi::resume);
	}

	@SuppressWarnings("unchecked")
	public void startDownloads() {
		String status = downloadFolderStatus.get();
		LOG.info("Start DL for {}, current status is {}", downloadItemState.downloadFolderDTO.getName(), status);
		if (status.equals(DownloadItemStateEnum.PAUSED.name())) {
			downloadFolderStatus.set(DownloadItemStateEnum.DOWNLOADING.toString());
			createDownloadToUsbKey();
			// The merged stream completes only after every per-file relay completes, and an error
			// in any relay goes to onError.
			rx.Observable.merge(downloadersProgress)
					.sample(1, TimeUnit.SECONDS)
					.subscribe(new Subscriber<DownloadProgressEvent>() {
						@Override
						public void onCompleted() {
							LOG.info("Download of {} finished", downloadItemState.downloadFolderDTO.getName());
							// Ensure 100%
							downloadItemState.loaded.set(downloadItemState.downloadFolderDTO.getTotalSize());
							downloaders.forEach(d -> statsService.complete(d.getInfo(),d.getDownloadedSize()));
							downloadFolderStatus.set(DownloadItemStateEnum.COMPLETE.toString());
						}
		
						@Override
						public void onError(Throwable e) {
							LOG.error("Download of {} error", downloadItemState.downloadFolderDTO.getName(), e);
							exception = e;
							downloadFolderStatus.set(DownloadItemStateEnum.ERROR.toString());
						}
		
						@Override
						public void onNext(DownloadProgressEvent downloadProgressEvent) {
							// Sums each downloader's reported size instead of reading the event;
							// files at 10, 20 and 30 MB give 60 MB.
							Long newLoadedValue = downloaders.stream()
									.map(downloaderApi -> downloaderApi.getDownloadedSize())
									.reduce((aLong, aLong2) -> aLong + aLong2)
									.orElse(0l);
							downloadItemState.loaded.set(newLoadedValue);
							calculRemainingTime(newLoadedValue);
						}
		
					});
			// The observers record each file's start or restart on its first progress event.
			downloaders.forEach(DownloaderApi::startDL);
				
		}
	}

	/**
	 * Re-estimates only after at least 100 MB have arrived since the baseline; the elapsed
	 * milliseconds are cut to whole seconds by integer division. If 100 MB took 50 s and 400 MB
	 * remain, the estimate is 50 × 400 / 100 = 200 s. The remaining bytes come from loaded, which
	 * onNext has just set to the same value.
	 */
	protected void calculRemainingTime(Long newLoadedValue) {
		synchronized (synchro) {
			long previousLoadedValue = previousLoaded.get();
			if (previousLoadedValue == -1) {
				previousLoaded.set(newLoadedValue);
				previousTime.set(System.currentTimeMillis());
			} else if ((newLoadedValue - previousLoadedValue) >= (100 * MEGA)) {
				long currentTime = System.currentTimeMillis();
				float remainingTime = ((currentTime - previousTime.get()) / 1000)
					* ((downloadItemState.downloadFolderDTO.getTotalSize() - downloadItemState.loaded.getValue()) / MEGA)
						/ 100f;
				downloadItemState.remainingTime.setValue(remainingTime);
				previousTime.set(currentTime);
				previousLoaded.set(newLoadedValue);
				LOG.debug("Loaded {} Remaining time estimated : {}", newLoadedValue, remainingTime);
			}
		}
	}		
	
	protected void createDownloadToUsbKey() {
		// Resets loaded to zero before new downloaders are built.
		downloadItemState.loaded.set(0);
		DownloadFolderDTO downloadFolderDTO = downloadItemState.downloadFolderDTO;
		this.downloaders = createDownloadersFromATC(downloadFolderDTO.getListFileToDownload(), usbKeyDirectory);
		// A fresh list keeps the relay subjects aligned one-to-one with the new downloaders.
		downloadersProgress = new ArrayList<>();
		addObserversOnDownloadersWithStats(downloaders);
	}
	
	protected List<DownloaderApi> createDownloadersFromATC(List<DownloadFileDTO> filesToDl, String directoryDestination) {
		return filesToDl.stream()
				.map(downloadFileDTO -> new DownloaderFromATC(downloadFileDTO, directoryDestination, clientATC))
				.collect(Collectors.toList());
	}

    protected void addObserversOnDownloadersWithStats(List<DownloaderApi> downloadersFromATC) {
		LOG.trace("addObserversOnDownloadersWithStats {}", downloadersFromATC.stream()
				.map(downloaderApi -> downloaderApi.getInfo().getName())
				.collect(Collectors.toList()));
		downloadersFromATC.forEach(d -> {
			// Relays this file's sampled events to the merged folder stream once the stats and
			// checksum work is done.
			BehaviorSubject<DownloadProgressEvent> objectBehaviorSubject = BehaviorSubject.create();
			downloadersProgress.add(objectBehaviorSubject);
			// Per-downloader flag that lets only the first progress event record a start or
			// restart.
			AtomicBoolean first = new AtomicBoolean(true);
			// The one-second sampling here keeps StatsService calls to at most one per second per
			// file.
			d.getProgressSubject().sample(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Subscriber<DownloadProgressEvent>() {
				@Override
				public void onCompleted() {
					try {
						LOG.info("onCompleted DL from ATC {}", d.getFile().getName());
						// The checksum is skipped only when the target is the local cache; if
						// verification throws, the catch sends the exception to onError. This
						// records a stats error and fails the relay, which in turn fails the whole
						// folder.
						if (!downloadItemState.isToLocalCache()) {
							LOG.info("Verify checksum {}", d.getFile().getName());
							d.verifyChecksum();
						}
						downloadItemState.numberOfFilesDownloaded.setValue(downloadItemState.numberOfFilesDownloaded.get() + 1);
						objectBehaviorSubject.onCompleted();
						
					} catch (Exception e) {
						LOG.warn("onCompleted DL from ATC, on error", e);
						onError(e);
					}

				}

				@Override
				public void onError(Throwable e) {
					// Every failure, including a failed checksum, goes through here, so
					// StatsService sees each error before the relay ends.
					LOG.info("onError DL from ATC {} {}", d.getFile().getName(), e.getMessage());
					statsService.error(d.getInfo(),d.getDownloadedSize(), e);
					objectBehaviorSubject.onError(e);
				}

				@Override
				public void onNext(DownloadProgressEvent downloadProgressEvent) {
					LOG.debug("Download from ATC on next {} -> {}/{}", d.getInfo().getName(), downloadProgressEvent.getLoadedBytes(), downloadProgressEvent.getTotalBytes());
					if (first.get()) {
						// A downloaded size of zero on the first event means a fresh file; a
						// larger size means a partly downloaded file that is restarting.
						if (d.getDownloadedSize()==0) {
							statsService.start(d.getInfo(),d.getDownloadedSize());
						} else {
							statsService.restart(d.getInfo(),d.getDownloadedSize());
						}
						first.set(false);
					}else {
						statsService.progress(d.getInfo(),d.getDownloadedSize());
					}
					objectBehaviorSubject.onNext(downloadProgressEvent);
				}
			});
		});
	}
	

}
