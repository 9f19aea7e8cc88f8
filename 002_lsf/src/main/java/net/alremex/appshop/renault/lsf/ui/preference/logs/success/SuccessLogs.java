/*
 * Shows the result of a successful log send: the send id from the shared state, with links to copy
 * it or publish a SAVE_ZIP_TO_LOCAL action, and a close button. The stage is not reachable during
 * initialize, so a scene listener attaches a window listener. Once the window is set, that
 * listener keeps the stage, routes the window's close request to onClose and translates the stage
 * title. onClose detaches both listeners, publishes a PURGE_WORK_DIRECTORY action and closes the
 * stage.
 */
package net.alremex.appshop.renault.lsf.ui.preference.logs.success;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Border;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.SendLogsAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.SendLogsState;

/**
 * Controller for SendlogSucess view
 *
 */
public class SuccessLogs implements Initializable {

	@FXML
	public VBox successVbox;
	@FXML
	public Label successTitleLabel;
	@FXML
	public GridPane gridSuccess;	
	@FXML
	public Text info1Label;
	@FXML
	public Text info2Text;
	@FXML
	public Label userId;
	@FXML
	public Hyperlink copyLink;
	@FXML
	public Text localStorageText;
	@FXML
	public Hyperlink saveLink;
	@FXML
	public Button closeButton;


	protected TextLoader textLoader;
	
	// Inject I18nService
	@Inject
	protected I18nService i18nService;

	@Inject
	private SendLogsState sendLogsState;

	@Inject
	private RxBus rxBus;
	
	/**
	 * Set by windowChangeListener. onSave passes it with its action and onClose closes it, so both
	 * depend on the window having been set first.
	 */
	private Stage stage;

	  private ChangeListener<Window> windowChangeListener = (observable, oldValue, newValue) -> {
		  stage = (Stage)successVbox.getScene().getWindow();
		  stage.setOnCloseRequest(event -> onClose(null));
		  textLoader.add(stage.titleProperty(), "preferences.sendLog.success.title").process();
		};
		private ChangeListener<Scene> sceneChangeListener = (observable, oldValue, newValue) -> {
		  /* Move the window listener from the old scene to the new one */
		  if (oldValue != null) { 
			oldValue.windowProperty().removeListener(windowChangeListener);
		  }
		  newValue.windowProperty().addListener(windowChangeListener);
		};

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// i18n
		this.textLoader = this.i18nService.textLoader();
		this.successVbox.sceneProperty().addListener(sceneChangeListener);
		this.copyLink.setBorder(Border.EMPTY);
		this.saveLink.setBorder(Border.EMPTY);
		this.textLoader
			.add(successTitleLabel, "preferences.sendLog.success.title")
			.add(info1Label, "preferences.sendLog.success.info1")
			.add(info2Text, "preferences.sendLog.success.info2")
			.add(localStorageText, "preferences.sendLog.success.localStorage")
			.add(copyLink, "preferences.sendLog.success.copyButton")
			.add(saveLink, "preferences.sendLog.success.saveButton")
			.add(closeButton, "preferences.sendLog.success.closeButton")
			.process();

		// getValueSafe turns a missing id into empty text rather than null.
		this.userId.setText(this.sendLogsState.id.getValueSafe());
	}

	public void onCopy(ActionEvent actionEvent) {
		final ClipboardContent content = new ClipboardContent();
		// Copies the id that the start-send view's onSend stored in the shared state.
		content.putString(this.sendLogsState.id.getValue());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public void onSave(ActionEvent actionEvent) {
		// The stage sent with the action is the one kept by the window listener.
		this.rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.SAVE_ZIP_TO_LOCAL, stage));
	}

	/**
	 * Also runs, with a null event, when the window's own close request fires. It removes both
	 * listeners so this controller no longer reacts to scene or window changes.
	 */
	public void onClose(ActionEvent actionEvent) {
		this.successVbox.sceneProperty().removeListener(sceneChangeListener);
		this.successVbox.getScene().windowProperty().removeListener(windowChangeListener);
		this.rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.PURGE_WORK_DIRECTORY));
		stage.close();
	}

}
