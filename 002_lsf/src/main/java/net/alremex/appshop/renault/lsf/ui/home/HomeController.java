/*
 * Base controller of the home screen that switches its help, download and spinner panes from the
 * shared application and download state. At start it hides the third help pane and the spinner. It
 * reacts on its own to storage changes and to changes in the downloads list. Every change of
 * download state or storage state goes to onStateChanged, which subclasses implement. It also
 * keeps the spinner count text in step with numberOfPSAuthentified and numberOfPS.
 */
package net.alremex.appshop.renault.lsf.ui.home;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HomeController implements Initializable {
	
	private static final Logger LOG = LoggerFactory.getLogger(HomeController.class);
	
	@FXML
	public Label spinnerLabel;

	@FXML
	public Label spinnerCount;

	/**
	 * Download pane.
	 */
	@FXML
	protected Pane download;

	/**
	 * Help3 pane.
	 */
	@FXML
	protected Pane help3;

	/**
	 * Help pane.
	 */
	@FXML
	protected Pane help;
	
	/**
	 * Help 2 pane
	 */
	@FXML
	protected Pane help2;

	@FXML
	protected VBox spinnerVBox;
	
	/**
	 * Application state.
	 */
	@Inject
	protected AppState appState;
	
	/**
	 * Download state.
	 */
	@Inject
	protected DownloadState downloadState;

	protected TextLoader textLoader;

    @Inject
    private I18nService i18nService;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		UIUtils.setVisible(false, help3);
		UIUtils.setVisible(false, spinnerVBox);

		// Whenever storage changes, help and help2 are shown only if it became null. Help3 and
		// download are hidden in both cases, so any later display is left to onStateChanged.
		appState.storage.addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				UIUtils.setVisible((newValue == null), help,help2);
				UIUtils.setVisible(false, help3);
				UIUtils.setVisible(false, download);
			});
		});

		downloadState.state.addListener((observable, oldValue, newValue) -> {
			onStateChanged();
		});
		appState.storageState.addListener((observable, oldValue, newValue) -> {
			onStateChanged();
		});
		// Any change to the downloads list hides help3, including an addition.
		downloadState.downloads.addListener((ListChangeListener<Object>) c -> {
			Platform.runLater(() -> {
				UIUtils.setVisible(false, help3);
			});
		});
		
		// The loader is kept in a field because updateSpinner reuses it. It is assigned before the
		// count listeners are registered, so they never find it null.
		this.textLoader = this.i18nService.textLoader();
		this.textLoader.add(this.spinnerLabel, "spinner.label").process();
		
		this.appState.numberOfPS.addListener((observable,oldValue,newValue)->{
			this.updateSpinner();
		});
		this.appState.numberOfPSAuthentified.addListener((observable,oldValue,newValue)->{
			this.updateSpinner();
		});
		// The count starts at 0 of 0 until either count property first changes.
		this.textLoader.processOne(this.spinnerCount, "spinner.count", 0,0);
	}
	
	private void updateSpinner(){
		Platform.runLater(()->{
			// The authenticated count goes first and the total second; for example, 2 and 5 fill
			// the spinner.count pattern with 2, then 5.
			this.textLoader.processOne(this.spinnerCount, "spinner.count", this.appState.numberOfPSAuthentified.getValue(), this.appState.numberOfPS.getValue());
		});
	}

	/**
	 * Called when storage or download state changed.
	 */
	abstract protected void onStateChanged();
}
