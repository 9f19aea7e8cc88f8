/*
 * Extends the single-vehicle card with a verify button: clicking it posts a verify-updates action
 * for the shown vehicle on the bus and opens a modal popup loaded from its own FXML, centred over
 * the main window. The button follows the shared verify state and stays disabled only while that
 * state reads SEARCHING, so no new check can be started from it during a search. initialize calls
 * the parent first, which builds the model the card depends on.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.VehicleAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.service.Constants;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.state.VerifyUpdatesState;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

public class VehicleControllerImpl extends VehicleController {
	@FXML
	public Button verifyButton;

	@Inject
	private RxBus rxBus;
	@Inject
	private VerifyUpdatesState verifyUpdatesState;
	@Inject
	private RetrofitService retrofitService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		i18nService.textLoader().add(verifyButton, "dealer.vehicle.button.verify").process();

		// The state listener may fire off the FX thread, so the button change is posted with
		// runLater; any value other than SEARCHING enables the button again.
		verifyUpdatesState.state.addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				if (newValue.equals(VerifyUpdatesState.StatusStateEnum.SEARCHING.toString()))
					UIUtils.setDisable(true, verifyButton);
				else
					UIUtils.setDisable(false, verifyButton);
			});

		});
	}

	public void onVerifyUpdates(ActionEvent actionEvent) throws IOException {
		// setVehicle must have run first, since the action carries that vehicle's svin.
		rxBus.send(new VehicleAction(VehicleAction.VehicleActionEnum.VERIFY_VEHICLE_UPDATES, vehicle.getSvin()));

		Stage popupVerify = new Stage();
		popupVerify.initModality(Modality.APPLICATION_MODAL);
		popupVerify.getIcons().add(new Image("/images/icon.png"));
		popupVerify.setResizable(false);

		// Passing the injector as controller factory lets the popup's controller receive its
		// injected fields.
		Parent progress = FXMLLoader
				.load(getClass()
						.getResource("verifyUpdate/verifyUpdates.fxml"),
						null, null, MainApplication.injectorInstance);
		Scene scene = new Scene(progress);
		i18nService.textLoader()
				.add(popupVerify.titleProperty(), "dealer.vehicle.popup.title")
				.process();

		relocateStageToCenter(popupVerify);

		scene.getStylesheets().add(getClass().getResource(Constants.Application.CSS_PATH).toExternalForm());
		popupVerify.setScene(scene);
		popupVerify.sizeToScene();
		popupVerify.show();
	}

	private void relocateStageToCenter(Stage stage) {
		// Centre of the main window at call time: x 100 and width 800 give 500, and once shown, a
		// popup 300 wide is placed at 500 - 150 = 350.
		double centerXPosition = MainApplication.primaryStage.getX() + MainApplication.primaryStage.getWidth() / 2d;
		double centerYPosition = MainApplication.primaryStage.getY() + MainApplication.primaryStage.getHeight() / 2d;

		// hide while showing so the stage only appears once centered on the main window
		stage.setOnShowing(event -> stage.hide());
		stage.setOnShown(event -> {
            stage.setX(centerXPosition - stage.getWidth() / 2d);
            stage.setY(centerYPosition - stage.getHeight() / 2d);
            stage.show();
        });
	}
}
