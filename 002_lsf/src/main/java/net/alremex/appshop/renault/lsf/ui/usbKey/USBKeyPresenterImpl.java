/*
 * Adds the login part to the USB key panel: a help link that starts login, a step text shown only
 * while logged out, and a warning dialog for login errors. It keeps its own injected i18n service
 * and app state fields beside the parent's private ones.
 */
package net.alremex.appshop.renault.lsf.ui.usbKey;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.AppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBKeyPresenterImpl extends USBKeyPresenter {
	private static final Logger LOG = LoggerFactory.getLogger(USBKeyPresenterImpl.class);
	@FXML
	protected Hyperlink loginHelp;

	@FXML
	protected Text step2;

	@Inject
	private I18nService i18nService;

	@Inject
	private AppState appState;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Runs the parent setup first so the USB panel is ready before the login parts are added.
		super.initialize(location, resources);


		step2.visibleProperty().bind(appState.userIslogged.not());
		loginHelp.visibleProperty().bind(appState.userIslogged.not());


		appState.loginError.addListener((observable, oldValue, newValue) ->
				Platform.runLater(()-> {
					// Acts only while logged out and for a real error. The error is reset to
					// NO_ERROR first, which fires this listener again but stops at this check, so
					// one error gives one dialog.
					if (!appState.userIslogged.getValue() && !newValue.equals(AppState.LoginErrorStateEnum.NO_ERROR.toString())) {
						String message = "";
						appState.loginError.set(AppState.LoginErrorStateEnum.NO_ERROR.toString());
						if (newValue.equals(AppState.LoginErrorStateEnum.ERROR_TOKEN.toString())) {
							message = i18nService.get("dealer.login.error.1");
						} else if (newValue.equals(AppState.LoginErrorStateEnum.ERROR_PASSWORD.toString())) {
							message = i18nService.get("dealer.login.error.2");
						} else if (newValue.equals(AppState.LoginErrorStateEnum.ERROR_RIGHTS.toString())) {
							message = i18nService.get("dealer.login.error.3");
						}if (!message.isEmpty()) {
							Alert alert = new Alert(Alert.AlertType.WARNING);
							alert.setTitle(i18nService.get("dealer.login.error.title"));
							alert.setHeaderText(i18nService.get("dealer.login.error.header"));
							alert.setContentText(message);
							alert.showAndWait();
						}
					}

				}));

		i18nService.textLoader().add(loginHelp, "dealer.login.help").process();
	}

	/**
	 * Clears the link's visited state so it looks unvisited next time, then asks for login through
	 * the bus.
	 */
	public void startLogin(ActionEvent actionEvent) {
		loginHelp.setVisited(false);
		rxBus.send(new AppAction(AppAction.AppActionEnum.LOGIN));
	}
}
