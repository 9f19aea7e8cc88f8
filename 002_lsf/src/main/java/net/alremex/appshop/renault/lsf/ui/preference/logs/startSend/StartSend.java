/*
 * Collects the reference, mail and comment for a log send, prefilled from the most recent vehicle
 * in the download state. initialize picks that vehicle, stores its sVin in the send-logs state,
 * and puts the sVin in the reference field, or the muid when the sVin is empty. After translating
 * the labels, it sizes the label column and the disclaimer wrap from the translated text. onSend
 * checks the reference, then the mail, and marks the first failing label red. When both pass, it
 * stores the reference as the send id, closes the window and publishes a SEND_LOGS action carrying
 * three text lines.
 */
package net.alremex.appshop.renault.lsf.ui.preference.logs.startSend;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.SendLogsAction;
import net.alremex.appshop.renault.lsf.components.LimitedTextField;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.SendLogsState;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller for start send logs
 *
 */
public class StartSend implements Initializable {

	@FXML
	public VBox sendLogVbox;
	@FXML
	public Label titleText;
	@FXML
	public Label mailLabel;
	@FXML
	public TextField mailText;
	@FXML
	public Label refLabel;	
	@FXML
	public Label commentLabel;
	@FXML
	public TextArea commentText;	
	@FXML
	public Label disclaimerLabel;
	@FXML
	public Text disclaimerText;
	@FXML
	public Button sendButton, cancelButton;
	@FXML
	public LimitedTextField refText;
	@FXML
	public Tooltip tt1, tt2, tt3;
	@FXML
	public  GridPane gripPane;

	@Inject
	private SendLogsState sendLogsState;

	@Inject
	private DownloadState downloadState;

	@Inject
	private RxBus rxBus;

	@Inject
	protected I18nService i18nService;
	protected TextLoader textLoader;

	/** Characters accepted in the reference. */
	public static final Pattern LEGAL_CHARACTERS = Pattern.compile("^[a-zA-Z0-9\u00e8_\u00e7\u00e0\u00f9+-]+$");

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Picks the vehicle with the latest date. With no vehicles at all, a new VehicleDTO is
		// used instead.
		VehicleDTO vehicleDTO = this.downloadState.vehicles.stream().max(Comparator.comparing(VehicleDTO::getDate))
				.orElse(new VehicleDTO());

		this.sendLogsState.sVin.set(vehicleDTO.getSvin());

		if (StringUtils.isEmpty(vehicleDTO.getSvin())) {
			this.refText.setText(vehicleDTO.getMuid());
		} else {
			this.refText.setText(vehicleDTO.getSvin());
		}

		// Init i18n translation
		this.textLoader = this.i18nService.textLoader();
		this.textLoader.add(titleText, "preferences.sendLog.title")
				.add(refLabel, "preferences.sendLog.refLabel")
				.add(tt1, "preferences.sendLog.refLabel.tooltip")
				.add(mailLabel, "preferences.sendLog.mailLabel")
				.add(tt2, "preferences.sendLog.mailLabel.tooltip")
				.add(commentLabel, "preferences.sendLog.commentLabel")
				.add(tt3, "preferences.sendLog.commentLabel.tooltip")
				.add(disclaimerLabel, "preferences.sendLog.disclaimerLabel")
				.add(disclaimerText, "preferences.sendLog.disclaimerText")
				.add(cancelButton, "preferences.sendLog.cancelButton")
				.add(sendButton, "preferences.sendLog.sendButton")
				.process();

		// Measures each label by setting its text on one detached Text node and reading the layout
		// width. This must come after process() so the widths are those of the translated strings.
		List<Double> widths = new ArrayList<>();
		Text text = new Text(refLabel.getText());
		widths.add(text.getLayoutBounds().getWidth());
		
		text.setText(mailLabel.getText());
		widths.add(text.getLayoutBounds().getWidth());
		
		text.setText(commentLabel.getText());
		widths.add(text.getLayoutBounds().getWidth());
		
		text.setText(disclaimerLabel.getText());
		widths.add(text.getLayoutBounds().getWidth());
		
		// This is the widest label. For widths 80, 120, 95 and 110 it is 120, which makes column 0
		// 135.
		final Double widestLabelWidth = Collections.max(widths);

		final double column0Width = widestLabelWidth + 15.0;

		this.refLabel.setMinWidth(column0Width);  


		// Column 1 gets whatever the VBox's preferred width leaves after column 0, both side
		// paddings and the grid gap. Example: 600 - 135 - 20 - 20 - 10 = 415 for the disclaimer
		// wrap.
		double column1Width = this.sendLogVbox.getPrefWidth() - column0Width - this.sendLogVbox.getPadding().getLeft()
				- this.sendLogVbox.getPadding().getRight() - this.gripPane.getHgap();

		this.disclaimerText.setWrappingWidth(column1Width);
	}



	public void onSend(ActionEvent actionEvent) {
		// An empty reference, or one with any character outside LEGAL_CHARACTERS, fails first.
		// Each branch sets the other label back to black, so only the current error stays red.
		if (StringUtils.isEmpty(this.refText.getText())
				|| !LEGAL_CHARACTERS.matcher(this.refText.getText()).matches()) {
				this.refLabel.setTextFill(Color.RED);
				this.mailLabel.setTextFill(Color.BLACK);
		} else if (StringUtils.isEmpty(this.mailText.getText())) {
			this.refLabel.setTextFill(Color.BLACK);
			this.mailLabel.setTextFill(Color.RED);
		} else {
			// Each line is a prefix followed by the field text, such as Reference:AB12. An empty
			// comment still gives the line Comment:.
			final List<String> lines = Arrays.asList("Reference:" + this.refText.getText(),
					"Mail:" + this.mailText.getText(), "Comment:" + this.commentText.getText());
			this.sendLogsState.id.set(this.refText.getText());
			
			((Stage) this.sendLogVbox.getScene().getWindow()).close();
			this.rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.SEND_LOGS, lines));
		}
	}

	/**
	 * Closes the window without changing any state or publishing an action.
	 */
	public void onCancel(ActionEvent actionEvent) {
		((Stage) this.sendLogVbox.getScene().getWindow()).close();
	}

}
