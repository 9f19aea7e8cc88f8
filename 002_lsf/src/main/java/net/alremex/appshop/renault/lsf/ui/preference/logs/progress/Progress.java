/*
 * Shows a four-step progress view for sending logs, with one icon and one label per step, and
 * keeps it in step with the step property of the shared send-logs state. Initialization first
 * fills the labels with translated text. It then listens to the step and applies the current value
 * at once, so a view opened partway through a send starts on the right step. setStatus turns a
 * step into style classes and disabled flags. Steps before the current one get a success icon and
 * a disabled label, the current one gets a loading icon, later ones get no icon, and TERMINATED
 * marks all four as done.
 */
package net.alremex.appshop.renault.lsf.ui.preference.logs.progress;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.SendLogsState;

/**
 * Controller for the send logs progress view
 *
 */
public class Progress implements Initializable {

	@FXML
	public Label inProgressTitleLabel;
	@FXML
	public ImageView img0, img1, img2, img3;
	@FXML
	public Label firstItem, secondItem, thirdItem, fourthItem;

	@Inject
	private SendLogsState sendLogsState;

	@Inject
	private DownloadState downloadState;
	
	@Inject
	private RxBus rxBus;

	@Inject
	protected I18nService i18nService;
	/**
	 * Built from the injected i18n service in initialize, and null until then.
	 */
	protected TextLoader textLoader;

	/**
	 * Kept by this controller, so that the weak listener lives as long as the view.
	 */
	private final ChangeListener<SendLogsState.StepEnum> stepListener = (observable, oldValue, newValue) -> setStatus(newValue);

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Init i18n translation
		this.textLoader = this.i18nService.textLoader();
		textLoader	
			.add(inProgressTitleLabel, "preferences.sendLog.inProgress.title")
			.add(inProgressTitleLabel, "preferences.sendLog.inProgress.title")
			.add(firstItem, "preferences.sendLog.inProgress.firstItem")
			.add(secondItem, "preferences.sendLog.inProgress.secondItem")
			.add(thirdItem, "preferences.sendLog.inProgress.thirdItem")
			.add(fourthItem, "preferences.sendLog.inProgress.fourthItem")
			.process();
		
		// This runs before the update that setStatus queues below. That update clears img0's
		// classes before setting its own, so the final icon always follows the current step.
		Platform.runLater(() -> {
			img0.getStyleClass().add("loading-icon");
		});
		// The step may change off the JavaFX thread, so setStatus routes every UI change through
		// Platform.runLater. The state outlives this view, so it holds the listener weakly.
		this.sendLogsState.step.addListener(new WeakChangeListener<>(stepListener));
		// Applies the step already in place, since the listener only fires on later changes.
		setStatus(this.sendLogsState.step.getValue());

	}

	/**
	 * Each case clears the style classes of all four icons before adding its own, so a repeated or
	 * skipped step leaves no stale class. Example: THIRD_STEP gives success on img0 and img1,
	 * loading on img2 and nothing on img3, and disables the first two labels.
	 */
	private void setStatus(SendLogsState.StepEnum newValue) {

		switch (newValue) {
		case FIRST_STEP:
			Platform.runLater(() -> {
				img0.getStyleClass().clear();
				img0.getStyleClass().add("loading-icon");
				img1.getStyleClass().clear();
				img2.getStyleClass().clear();
				img3.getStyleClass().clear();
				firstItem.setDisable(false);
				secondItem.setDisable(false);
				thirdItem.setDisable(false);
				fourthItem.setDisable(false);
			});
			break;
		case SECOND_STEP:
			Platform.runLater(() -> {
				img0.getStyleClass().clear();
				img0.getStyleClass().add("success-icon");
				img1.getStyleClass().clear();
				img1.getStyleClass().add("loading-icon");
				img2.getStyleClass().clear();
				img3.getStyleClass().clear();
				firstItem.setDisable(true);
				secondItem.setDisable(false);
				thirdItem.setDisable(false);
				fourthItem.setDisable(false);
			});
			break;
		case THIRD_STEP:
			Platform.runLater(() -> {
				img0.getStyleClass().clear();
				img0.getStyleClass().add("success-icon");
				img1.getStyleClass().clear();
				img1.getStyleClass().add("success-icon");
				img2.getStyleClass().clear();
				img2.getStyleClass().add("loading-icon");
				img3.getStyleClass().clear();
				firstItem.setDisable(true);
				secondItem.setDisable(true);
				thirdItem.setDisable(false);
				fourthItem.setDisable(false);
			});
			break;
		case FOURTH_STEP:
			Platform.runLater(() -> {
				img0.getStyleClass().clear();
				img0.getStyleClass().add("success-icon");
				img1.getStyleClass().clear();
				img1.getStyleClass().add("success-icon");
				img2.getStyleClass().clear();
				img2.getStyleClass().add("success-icon");
				img3.getStyleClass().clear();
				img3.getStyleClass().add("loading-icon");
				firstItem.setDisable(true);
				secondItem.setDisable(true);
				thirdItem.setDisable(true);
				fourthItem.setDisable(false);
			});
			break;
		case TERMINATED:
			Platform.runLater(() -> {
				img0.getStyleClass().clear();
				img0.getStyleClass().add("success-icon");
				img1.getStyleClass().clear();
				img1.getStyleClass().add("success-icon");
				img2.getStyleClass().clear();
				img2.getStyleClass().add("success-icon");
				img3.getStyleClass().clear();
				img3.getStyleClass().add("success-icon");
				firstItem.setDisable(true);
				secondItem.setDisable(true);
				thirdItem.setDisable(true);
				fourthItem.setDisable(true);
			});
			break;
		// Any other step value leaves the view as it is.
		default:
			break;
		}

	}

}
