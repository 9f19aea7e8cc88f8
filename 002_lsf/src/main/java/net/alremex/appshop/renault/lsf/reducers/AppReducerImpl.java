/*
 * Extends the base reducer with the concrete work: it maps update process states into appState,
 * verifies the dealer repository and local cache, logs the user in, and cleans and lists the local
 * cache. It also ends the session after inactivity. Every computation or UI action passes through
 * restartInactivityTime, which shares sessionTimer and isTimerWaitingForEndOfDl with the timer
 * thread under this object's lock. preferencesDealer holds the dealer preferences read at
 * construction and is replaced whenever verifyLocalCacheExist saves a new cache path.
 */
package net.alremex.appshop.renault.lsf.reducers;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.exception.LoginException;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.PreferencesServiceImpl;
import net.alremex.appshop.renault.lsf.service.R2d2ServiceImpl;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.localCache.LocalCacheService;
import net.alremex.appshop.renault.lsf.service.login.UserServiceImpl;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.service.update.UpdateProcess;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.state.DownloadStateImpl;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;
import net.alremex.appshop.renault.lsf.state.LocalCacheState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AppReducerImpl extends AppReducer {

	private static final Logger LOG = LoggerFactory.getLogger(AppReducerImpl.class);

	/**
	 * Age limit in months given to the local cache service both when listing and when cleaning, so
	 * the status view and the cleanup share one threshold.
	 */
	private static final int monthsToSubtractToDeleteCacheLocal = 6;

	private static final String DEFAULT_LOCAL_CACHE_DIR = "LocalCache";

	/**
	 * Compared against usable space in MiB, so 20480 means more than 20 GiB free. For example, 25
	 * GiB usable is 25600 MiB and passes.
	 */
	private static final long MINIMUM_SPACE_NEEDED_FOR_LOCAL_CACHE = 20480;

	@Inject
	protected DownloadStateImpl downloadState;

	@Inject
	@Named("inactivityTimeMax")
	private String inactivityTimeMax;

	@Inject
	private UpdateProcess updateProcess;

	@Inject
	private PreferencesServiceImpl preferencesService;
	/**
	 * Loaded from the constructor's preferences parameter, because the injected field is set only
	 * after construction.
	 */
	private PreferenceModelViewImpl preferencesDealer;

	@Inject
	private R2d2ServiceImpl r2d2Service;

	@Inject
	private UserServiceImpl userService;

	@Inject
	private SystemService systemService;

	@Inject
	private LocalCacheState localCacheState;

	private final Locale userLanguage;
	private final DateTimeFormatter dateTimeFormatterForLocalCache;

	/**
	 * A cancelled java.util.Timer cannot schedule again, so each restart replaces this instance.
	 */
	private Timer sessionTimer = new Timer();
	/**
	 * True while an expired timeout waits for a download to finish. It stops restartInactivityTime
	 * from detaching the listener below.
	 */
	private boolean isTimerWaitingForEndOfDl = false;
	/**
	 * Attached only by an expired session timer during a download. It logs the user out on the
	 * next change of the download state, whatever the new value, and clears the flag so the next
	 * restart detaches it.
	 */
	private ChangeListener<String> logoutAtEndOfDownloadListener = (observable, oldValue, newValue) -> {
		appState.userIslogged.setValue(false);
		isTimerWaitingForEndOfDl = false;
		LOG.info("Inactivity time max detected at the end of DL. Please login again !");
	};

	@Inject
	private LocalCacheService localCacheService;

	/**
	 * Does nothing unless the user is logged in. The delay is inactivityTimeMax minutes in
	 * milliseconds, so "15" gives 900000, and a non-numeric value makes Integer.parseInt throw.
	 * When the timeout fires outside a download, the user is logged out at once; otherwise logout
	 * waits for the download listener.
	 */
	private synchronized void restartInactivityTime() {
		if (appState.userIslogged.getValue()) {
			if (!isTimerWaitingForEndOfDl) {
				downloadState.state.removeListener(logoutAtEndOfDownloadListener);
			}
			sessionTimer.cancel();
			sessionTimer = new Timer();
			LOG.debug("Session timer restarted");
			sessionTimer.schedule(new TimerTask() {

				@Override public void run() {
					if (!downloadState.state.getValue().equals(DownloadStateEnum.DOWNLOADING.toString())) {
						appState.userIslogged.setValue(false);
						LOG.info("Inactivity time max detected. Please login again !");
					} else {
						LOG.info("Waiting end of DL to terminate the user session");
						downloadState.state.addListener(logoutAtEndOfDownloadListener);
						isTimerWaitingForEndOfDl = true;
					}
				}
			}, 1000 * 60 * Integer.parseInt(inactivityTimeMax));
		}
	}

	/**
	 * The constructor parameters are used rather than the injected fields of the same names, which
	 * are still unset here. The formatter parses yyyy-MM-dd in the dealer's language and the
	 * system default zone, and is handed to the local cache service.
	 */
	@Inject
	public AppReducerImpl(RxBus rxBus, UpdateProcess updateProcess, PreferencesService preferencesService) {
		super(rxBus);
		preferencesDealer = (PreferenceModelViewImpl) preferencesService.getPreferences();
		userLanguage = preferencesDealer.getLanguage();
		dateTimeFormatterForLocalCache = new DateTimeFormatterBuilder()
				.appendPattern("yyyy-MM-dd")
				.toFormatter()
				.withResolverStyle(ResolverStyle.SMART)
				.withChronology(IsoChronology.INSTANCE)
				.withLocale(userLanguage)
				.withZone(ZoneId.systemDefault());

		this.rxBus.subscribeBackground(action -> {
			if (action instanceof AppAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(AppAction.AppActionEnum.CLEAN_LOCAL_CACHE.toString())) {
					cleanLocalCache();
				} else if (type.equals(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS.toString())) {
					updateLocalCacheStatus();
				}
			}
		});

		// Any computation action, whatever its type, counts as activity and restarts the timer
		// before it is handled.
		this.rxBus.subscribeComputation(action -> {
			restartInactivityTime();
			if (action instanceof AppAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(AppAction.AppActionEnum.CHECK_DEALER_REPO.toString())) {
					String url = ((Action) action).getPayload().toString();
					boolean accessible = r2d2Service.verifyDealerRepositoryAccessible(url);

					if (accessible) {
						appState.dealerRepoState.set(AppState.DealerRepoStateEnum.VALIDATED.toString());
					} else {
						appState.dealerRepoState.set(AppState.DealerRepoStateEnum.REFUSED.toString());
					}
				} else if (type.equals(AppAction.AppActionEnum.LOGIN.toString())) {
					try {
						if (userService.login()) {
							appState.userIslogged.setValue(true);
							// Restarted again because the restart at the top of this handler ran
							// while the user was still logged out and did nothing.
							restartInactivityTime();
						}
					} catch (LoginException le) {
						// Codes without a case leave loginError unchanged, as does login returning
						// false.
						switch (le.getCode()) {
						case LoginException.MISSING_CERTIFICATE:
							appState.loginError.set(AppState.LoginErrorStateEnum.ERROR_TOKEN.toString());
							break;
						case 2:
							appState.loginError.set(AppState.LoginErrorStateEnum.ERROR_PASSWORD.toString());
							break;
						case LoginException.NOT_GRANTED:
							appState.loginError.set(AppState.LoginErrorStateEnum.ERROR_RIGHTS.toString());
							break;
						}
					}
				}
			}
		});

		// Every UI action also counts as activity.
		this.rxBus.subscribeUI(action -> {
			restartInactivityTime();
		});

		// Mirrors each UpdateProcess state into appState.updateState, and states not listed leave
		// it unchanged.
		updateProcess.state.addListener((observable, oldValue, newValue) -> {
			LOG.error("NEW\u00a0VALUE\u00a0UPDATE {}", newValue);
			switch (newValue) {
			case CHECK_FOR_UPDATES:
				appState.updateState.set(AppState.UpdateStatesEnum.CHECKING_FOR_UPDATES.toString());
				break;
			case UPDATE_AVAILABLE:
				appState.updateState.set(AppState.UpdateStatesEnum.UPDATES_AVAILABLE.toString());
				break;
			case UP_TO_DATE:
				appState.updateState.set(AppState.UpdateStatesEnum.UP_TO_DATE.toString());
				break;
			case FAILURE:
				appState.updateState.set(AppState.UpdateStatesEnum.ERROR.toString());
				break;
			}
		});

	}

	/**
	 * Reads the RLINK folder under the configured cache path and publishes its items. The list is
	 * replaced through Platform.runLater so the change happens on the JavaFX application thread,
	 * not the background thread running this. On an invalid path or an I/O error the previous
	 * items stay.
	 */
	private void updateLocalCacheStatus() {
		try {
			String localCachePath = preferencesDealer.getLocalCachePath();
			LOG.info("Updating local cache status with path {}", localCachePath);
			Path path = Paths.get(localCachePath, SynchronizationManager.RLINK_FOLDER_NAME);
			List<LocalCacheItem> localCacheItems = localCacheService.getLocalCacheItems(path, userLanguage,
					dateTimeFormatterForLocalCache, monthsToSubtractToDeleteCacheLocal);
			Platform.runLater(() -> localCacheState.localCacheItems.setAll(localCacheItems));
		} catch (InvalidPathException e) {
			LOG.error("Could not check local cache because it is not a valid path", e);
		} catch (IOException e) {
			LOG.error("Could not check local cache", e);
		}
	}

	/**
	 * Cleans the RLINK folder under the cache path, then always requests a status refresh, even
	 * after a failure, so the published list is read again from disk.
	 */
	private void cleanLocalCache() {
		try {
			String localCachePath = preferencesDealer.getLocalCachePath();
			LOG.info("Checking local cache with path {}", localCachePath);
			Path path = Paths.get(localCachePath, SynchronizationManager.RLINK_FOLDER_NAME);
			localCacheService.cleanLocalCache(path, monthsToSubtractToDeleteCacheLocal);
		} catch (InvalidPathException e) {
			LOG.error("Could not check local cache because it is not a valid path", e);
		} catch (IOException e) {
			LOG.error("Could not check local cache", e);
		}
		rxBus.send(new AppAction(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS));
	}

	/**
	 * Marks the check as started at once. Later states arrive through the updateProcess listener
	 * added in the constructor.
	 */
	@Override
	protected void checkUpdates() {
		appState.updateState.set(AppState.UpdateStatesEnum.CHECKING_FOR_UPDATES.toString());
		updateProcess.init("DEALER");
	}

	/**
	 * With a manual setting, discovery is skipped, r2d2Found stays true and the stored dealer URL
	 * is checked: reachable gives R2D2_FOUND_WITH_CATALOG, otherwise REFUSED. Otherwise discovery
	 * runs and the discovered r2d2Url is checked: reachable gives R2D2_FOUND_WITH_CATALOG,
	 * unreachable gives R2D2_FOUND_WITHOUT_CATALOG, and not found gives R2D2_NOT_FOUND.
	 */
	@Override
	protected void onVerifyParams() {
		boolean r2d2Found = true;
		boolean dealerRepoAccessible = false;
		if (!preferencesDealer.getDealerRepoManualSetting()) {
			r2d2Found = r2d2Service.lookingForR2D2();
			if (r2d2Found) {
				dealerRepoAccessible = r2d2Service.verifyDealerRepositoryAccessible(appState.r2d2Url.getValue());
			}
		} else {
			dealerRepoAccessible = r2d2Service.verifyDealerRepositoryAccessible(preferencesDealer.getDealerRepoUrl());
		}

		if (r2d2Found) {
			if (dealerRepoAccessible) {
				appState.dealerRepoState.set(AppState.DealerRepoStateEnum.R2D2_FOUND_WITH_CATALOG.toString());
			} else if (preferencesDealer.getDealerRepoManualSetting()) {
				appState.dealerRepoState.set(AppState.DealerRepoStateEnum.REFUSED.toString());
			} else {
				appState.dealerRepoState.set(AppState.DealerRepoStateEnum.R2D2_FOUND_WITHOUT_CATALOG.toString());
			}
		} else {
			dealerRepoAccessible = false;
			appState.dealerRepoState.set(AppState.DealerRepoStateEnum.R2D2_NOT_FOUND.toString());
		}

		// The local cache is checked only once the repository is reachable, so a repository error
		// hides any cache problem.
		if (!dealerRepoAccessible) {
			appState.parameterState.set(AppState.ParamStateEnum.R2D2_ERROR.toString());
		} else if (!verifyLocalCacheExist()) {
			appState.parameterState.set(AppState.ParamStateEnum.LOCAL_CACHE_ERROR.toString());
		} else {
			appState.parameterState.set(AppState.ParamStateEnum.VALIDATED.toString());
		}

	}

	/**
	 * Returns whether the configured cache path passes isLocalCacheOK. An empty path is first
	 * replaced by a default directory under the temp folder when more than 20480 MiB are free. If
	 * space is short or saving fails, localCachePath stays empty and the result is false.
	 */
	private boolean verifyLocalCacheExist() {
		String localCachePath = preferencesDealer.getLocalCachePath();
		if (StringUtils.isEmpty(localCachePath)) {
			LOG.info("Local cache pash is empty, let's see if we can setup it.");

			File tmpDir = systemService.getTmpDir();
			File localCacheDir = systemService.getTmpDirWithoutCreation(DEFAULT_LOCAL_CACHE_DIR);
			long usableSpace = tmpDir.getUsableSpace();
			LOG.info("Usable space is {} for path {}", usableSpace, localCacheDir.getAbsolutePath());
			if (usableSpace / (1024 * 1024) > MINIMUM_SPACE_NEEDED_FOR_LOCAL_CACHE) {
				try {
					// mkdir also returns false when the directory already exists. In either case
					// the path is saved and later checked by isLocalCacheOK.
					if (!localCacheDir.mkdir()) {
						LOG.error("Cannot create local cache directory, return false");
					}
				} catch (SecurityException e) {
					LOG.error("Cannot create local cache directory", e);
				}

				String newLocalPathString = localCacheDir.toPath().toString();
				// Reloaded first, so that saving does not overwrite the URL that discovery saved.
				preferencesDealer = (PreferenceModelViewImpl) preferencesService.getPreferences();
				preferencesDealer.localCachePathProperty().setValue(newLocalPathString); // UI preference
				try {
					LOG.info("Set local cache path to {}", newLocalPathString);
					preferencesService.savePreferences(preferencesDealer); // SAVE AS PREFERENCE
					preferencesDealer = (PreferenceModelViewImpl) preferencesService.getPreferences(); // RELOAD PREFERENCE
					// Assigned only after the save succeeds, so a BackingStoreException leaves the
					// path empty and the method returns false.
					localCachePath = newLocalPathString;
					appState.localCachePath.setValue(newLocalPathString);
				} catch (BackingStoreException e) {
					LOG.error("Could not set local cache to" + newLocalPathString, e);
				}
			}
		}

		if (StringUtils.isEmpty(localCachePath)) {
			return false;
		} else {
			Path path = Paths.get(localCachePath);
			return localCacheService.isLocalCacheOK(path);
		}
	}

}
