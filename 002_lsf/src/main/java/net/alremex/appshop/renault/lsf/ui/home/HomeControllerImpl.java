/*
 * Concrete home screen controller that picks the visible pane from login state, download state and
 * storage state. All these changes lead to onStateChanged, which recomputes visibility on the FX
 * thread. A separate listener shows the download pane whenever the vehicle list is non-empty.
 */
package net.alremex.appshop.renault.lsf.ui.home;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.layout.Pane;

import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

public class HomeControllerImpl extends HomeController {

	@FXML
	protected Pane helpNotLogged;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The base setup runs first, so its listeners and initial hiding are in place before
		// download and helpNotLogged are hidden and the first layout is computed.
		super.initialize(location, resources);

		downloadState.vehicles.addListener((ListChangeListener<Object>) c -> {
			Platform.runLater(() -> {
				UIUtils.setVisible(!downloadState.vehicles.isEmpty(), download);
			});
		});

		UIUtils.setVisible(false, download, helpNotLogged);
		
		appState.userIslogged.addListener((observable, oldValue, newValue) -> {
			this.onStateChanged();
		});
		
		this.onStateChanged();
	}


	@Override
	protected void onStateChanged() {
		Platform.runLater(()->{
			if(this.appState.userIslogged.get()){
				UIUtils.setVisible(false,spinnerVBox,helpNotLogged); //spinner
				// The checks run in order, so a SUCCESS download wins over any storage state. A
				// storage state matching no branch only hides the spinner and helpNotLogged and
				// leaves the other panes as they were.
				if (this.downloadState.state.get().equals(
						DownloadStateEnum.SUCCESS.toString())) {
					UIUtils.setVisible(true, help3,download);
					UIUtils.setVisible(false, help,help2); // help
				} else if (this.appState.storageState.get().equals(
						AppState.StorageStatesEnum.NO_KEY.toString())) {
					UIUtils.setVisible(true, help,help2); // help and help2
					UIUtils.setVisible(false, help3);
					UIUtils.setVisible(false, download);
				} else if (this.appState.storageState.get()
						.equals(AppState.StorageStatesEnum.IDENTIFYING_KEY
								.toString())) {
					UIUtils.setVisible(true, spinnerVBox);
				} else if (this.appState.storageState
						.get()
						.equals(AppState.StorageStatesEnum.KEY_IDENTIFIED_FAT32
								.toString())
						|| this.appState.storageState
								.get()
								.equals(AppState.StorageStatesEnum.KEY_IDENTIFIED_NOT_FAT32
										.toString())) {
					UIUtils.setVisible(true, download);
					UIUtils.setVisible(false, help3,help,help2);

				}

			}else{
				// When logged out, every content pane is hidden and only the not-logged help is
				// shown; the spinner keeps its current visibility.
				UIUtils.setVisible(false, help,help2,download,help3); 
				UIUtils.setVisible(true, helpNotLogged);
			}
		});
		

	}
}
