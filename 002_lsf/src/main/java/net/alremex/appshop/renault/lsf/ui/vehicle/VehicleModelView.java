/*
 * Holds four JavaFX string properties for a vehicle's view, each starting with a null value. Every
 * accessor returns the same property instance, so a view bound to it sees later sets.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * What a vehicle's view shows.
 */
public class VehicleModelView {

	private final StringProperty name = new SimpleStringProperty();

	private final StringProperty friendlyName = new SimpleStringProperty();

	private final StringProperty muid = new SimpleStringProperty();

	private final StringProperty storeAddress = new SimpleStringProperty();

	public StringProperty nameProperty() {
		return name;
	}

	public StringProperty friendlyNameProperty() {
		return friendlyName;
	}

	public StringProperty muidProperty() {
		return muid;
	}

	public StringProperty storeAddressProperty() {
		return storeAddress;
	}
}
