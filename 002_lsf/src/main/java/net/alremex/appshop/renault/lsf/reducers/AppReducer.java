/*
 * Routes actions from the RxBus to application state and services through three subscriptions made
 * in the constructor, one per scheduler the bus offers. UI actions switch the screen state.
 * Computation actions verify parameters or drive log sending. Background actions check for updates
 * and probe internet access. Subclasses supply onVerifyParams and checkUpdates, and the injected
 * fields are read only when an action arrives.
 */
package net.alremex.appshop.renault.lsf.reducers;

import java.io.IOException;
import java.util.List;

import javafx.stage.Stage;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.actions.SendLogsAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.SendLogsService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.network.TestCallService;
import net.alremex.appshop.renault.lsf.state.AppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppReducer {

	private static final Logger LOG = LoggerFactory.getLogger(AppReducer.class);

	protected RxBus rxBus;

	@Inject
	protected AppState appState;

	@Inject
	private RetrofitService retrofitService;

	@Inject
	private TestCallService testCallService;

	@Inject
	protected SendLogsService sendLogsService;

	/**
	 * Field injection of appState and the services runs after this constructor returns, so the
	 * handlers below rely on no action being delivered before injection completes. Each handler
	 * ignores actions of other classes and types it does not list.
	 */
	public AppReducer(RxBus rxBus) {
		this.rxBus = rxBus;

		this.rxBus.subscribeUI(action -> {

			if (action instanceof AppAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(AppAction.AppActionEnum.STOP_APPLICATION.toString())) {
					appState.screenState.set(AppState.ScreenStatesEnum.TERMINATED.toString());
				} else if (type.equals(AppAction.AppActionEnum.CHANGE_PAGE.toString())) {
					// The payload's string form becomes the screen state, so a CHANGE_PAGE payload
					// must print as a screen state name.
					appState.screenState.set(((Action) action).getPayload().toString());
				}
			}

		});

		this.rxBus.subscribeComputation(action -> {
			if (action instanceof AppAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(AppAction.AppActionEnum.VERIFY_PARAMS.toString())) {
					onVerifyParams();
				}
			} else if (action instanceof SendLogsAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(SendLogsAction.SendLogsActionEnum.SEND_LOGS.toString())) {
					// Payloads are cast without checks: SEND_LOGS needs a List and
					// SAVE_ZIP_TO_LOCAL a Stage, otherwise a ClassCastException is thrown inside
					// the handler.
					sendLogsService.sendLogs((List) ((Action) action).getPayload());
				} else if (type.equals(SendLogsAction.SendLogsActionEnum.PURGE_WORK_DIRECTORY.toString())) {
					sendLogsService.purgeWorkDirectory();
				} else if (type.equals(SendLogsAction.SendLogsActionEnum.SAVE_ZIP_TO_LOCAL.toString())) {
					sendLogsService.saveZipToLocal((Stage) ((Action) action).getPayload());
				}
			}
		});

		this.rxBus.subscribeBackground(action -> {

			if (action instanceof AppAction) {
				LOG.info("Receive action {}", action);
				String type = ((Action) action).getType();
				if (type.equals(AppAction.AppActionEnum.CHECK_UPDATES.toString())) {
					checkUpdates();
				} else if (type.equals(AppAction.AppActionEnum.CHECK_INTERNET_CONNECTION.toString())) {
					checkInternetConnection();
				}
			}
		});

	}

	/**
	 * Sets internetState from the first probe that succeeds, the ATC call and then the Google
	 * call. A false result and an IOException are treated the same. For example, ATC throwing and
	 * Google returning true gives VALIDATED_GOOGLE, and both failing gives ERROR.
	 */
	private void checkInternetConnection() {
		try {
			if (testCallService.testATCCall()) {
				appState.internetState.setValue(AppState.InternetStateEnum.VALIDATED_ATC.toString());
			} else {
				tryGoogle();
			}
		} catch (IOException e) {
			tryGoogle();
		}

	}

	private void tryGoogle() {
		try {
			if (testCallService.testGoogleCall()) {
				appState.internetState.setValue(AppState.InternetStateEnum.VALIDATED_GOOGLE.toString());
			} else {
				appState.internetState.setValue(AppState.InternetStateEnum.ERROR.toString());
			}
		} catch (IOException e) {
			appState.internetState.setValue(AppState.InternetStateEnum.ERROR.toString());
			LOG.error("Error connecting to google: ", e);
		}
	}

	protected abstract void onVerifyParams();

	protected abstract void checkUpdates();

}
