/*
 * Shows the vehicles of the shared download state as a column of cards, one loaded from
 * vehicle.fxml per vehicle, or a wrapped no-vehicle text when the list is empty. A list listener
 * rebuilds the panel on the FX thread after every change, and the back button sends a page change
 * to the downloads screen.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;

public class VehiclesController implements Initializable {
	@FXML
	private VBox panel;
	@FXML
	private Text infoText;
	@FXML
	private Button backButton;

	@Inject
	private I18nService i18nService;
	private TextLoader textLoader;

	@Inject
	private DownloadState downloadState;
	@Inject
	private RxBus rxBus;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The empty message is posted with runLater, so when initialize itself runs on the FX
		// thread it runs after textLoader has been assigned below.
		setEmptyMessage();

		downloadState.vehicles.addListener((ListChangeListener<VehicleDTO>) c -> Platform.runLater(() -> {
            panel.getChildren().removeAll();

            if (downloadState.vehicles.isEmpty()) {
                setEmptyMessage();
            } else {
                // setAll replaces every child with the new cards in list order. The IOException is
                // rethrown unchecked because the stream lambda cannot throw it, so one failing
                // card stops the whole rebuild.
                panel.getChildren().setAll(downloadState.vehicles.stream().map(vehicleDTO -> {
					try {
						return getVehicleView(vehicleDTO);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}).collect(Collectors.toList()));
            }
        }));

		this.textLoader = i18nService.textLoader();
		this.textLoader.add(infoText, "vehicle.informations")
					   .add(backButton, "vehicle.back").process();
	}

	private Parent getVehicleView(VehicleDTO vehicle) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Each card gets its own loader with the injector as controller factory, so its controller
		// is injected before setVehicle fills the model.
		fxmlLoader.setControllerFactory(MainApplication.injectorInstance);
		fxmlLoader.setLocation(VehicleController.class.getResource("vehicle.fxml"));

		Parent root = fxmlLoader.load();
		VehicleController controller = fxmlLoader.getController();

		controller.setVehicle(vehicle);

		return root;
	}

	private void setEmptyMessage() {
		Platform.runLater(() -> {
			Text text = new Text();
			text.setWrappingWidth(600d);
			this.textLoader.processOne(text,"vehicle.noVehicle");
			panel.getChildren().setAll(text);
		});
	}

	public void goToMainScene() {
		rxBus
				.send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE,
						AppState.ScreenStatesEnum.DOWNLOADS.toString()));
	}
}
