package net.alremex.appshop.renault.lsf.ui.vehicle;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManagerImpl;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadStateImpl;

/**
 * Adds a clean-all-synchropoints button to the vehicle list: it is shown only while the list holds
 * at least one vehicle and enabled only while a user is logged in, and clicking it posts a single
 * clean action on the bus. The parent initialize runs first, so the list and its texts are set up
 * before this button.
 */
public class VehiclesControllerImpl extends VehiclesController {
	@FXML
	private Button cleanSynchropointsButton;

	@Inject
	private I18nService i18nService;
	@Inject
	private SynchronizationManagerImpl synchronizationManager;
	@Inject
	private DownloadStateImpl downloadState;
	@Inject
	private AppState appState;
	@Inject
	private RxBus rxBus;

	private TextLoader textLoader;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		// Visible only while the vehicle list is not empty, from the start on.
		cleanSynchropointsButton.setVisible(!downloadState.vehicles.isEmpty());

		// Visibility is recomputed from the whole list on the FX thread after any change, so adds
		// and removals are handled alike.
		downloadState.vehicles.addListener((ListChangeListener<VehicleDTO>) c -> Platform.runLater(() -> {
			if (downloadState.vehicles.isEmpty()) {
				cleanSynchropointsButton.setVisible(false);
			} else {
				cleanSynchropointsButton.setVisible(true);
			}
		}));

		// Bound, so the disabled state can no longer be set directly; it flips with each login
		// change.
		cleanSynchropointsButton.disableProperty().bind(appState.userIslogged.not());

		this.textLoader = i18nService.textLoader();

		this.textLoader.add(cleanSynchropointsButton, "dealer.vehicle.cleanSynchropoints").process();
	}

	public void cleanAllSynchroPoints() {
		rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.CLEAN_ALL_SYNCHROPOINTS));
	}
}
