package net.alremex.appshop.renault.lsf.ui.vehicle;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;

public class VehicleController implements Initializable {
	@FXML
	private Text name;
	@FXML
	private Text friendlyName;
	@FXML
	private Label muid;
	@FXML
	private Label muidLabel;

	@Inject
	protected I18nService i18nService;

	protected VehicleModelView model;
	protected VehicleDTO vehicle;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The model is created here, so setVehicle must only be called after the FXML load has run
		// initialize.
		model = new VehicleModelView();

		name.textProperty().bind(model.nameProperty());
		friendlyName.textProperty().bind(model.friendlyNameProperty());

		// The muid is shown through a read-only text field so the user can select and copy it,
		// which a plain label does not allow.
		makeSelectable(muid, model.muidProperty());

		i18nService.textLoader()
				.add(muidLabel,   "vehicle.muid")
				.process();
	}

	/**
	 * Example: brand "Clio" and model "V" give the name "Clio V".
	 */
	public void setVehicle(VehicleDTO vehicle) {
		this.vehicle = vehicle;
		model.nameProperty().set(String.join(" ", vehicle.getModelBrand(), vehicle.getModelName()));
		model.friendlyNameProperty().set(vehicle.getFriendlyName());
		model.muidProperty().set(vehicle.getMuid());
		model.storeAddressProperty().set(vehicle.getStoreAddress());
	}

	/**
	 *  Add a textField into a stackPane @linked into the muid label.
	 *
	 * */
	private void makeSelectable(Label label, StringProperty stringProperty) {
		// cache content into stackpane to keep the label content shaping, but only show the textfield content
		final StackPane textStack = new StackPane();
		// The field is bound one-way to the model, so only setVehicle changes its text; the user
		// cannot edit it.
		final TextField textField = new TextField();

		textField.textProperty().bind(stringProperty);
		textField.setEditable(false);

		textField.getStyleClass().add("vehicle-muid");

		// use an invisible label to ensure that the stackpane is always big enough to show the label content
		Label invisibleLabel = new Label();
		// This copy follows the label text, which itself follows the muid through the
		// bidirectional binding below, so the stack always sizes to the current muid.
		invisibleLabel.textProperty().bind(label.textProperty());
		invisibleLabel.setVisible(false);

		textStack.getChildren().addAll(invisibleLabel, textField);

		// bind label text in order to let the magic happen. DO NOT REMOVE.
		label.textProperty().bindBidirectional(textField.textProperty());

		// show only the textfield when drawing the label
		label.setGraphic(textStack);
		// With GRAPHIC_ONLY, only the stack is drawn and the label's own text never shows twice.
		label.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	}
}
