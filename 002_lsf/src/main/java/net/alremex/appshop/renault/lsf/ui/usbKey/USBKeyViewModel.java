package net.alremex.appshop.renault.lsf.ui.usbKey;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.state.AppState;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBKeyViewModel {

	private static final Logger LOG = LoggerFactory.getLogger(USBKeyViewModel.class);

	/**
	 * Espace restant
	 */
	private StringProperty spaceLeft = new SimpleStringProperty();

	/**
	 * Espace total
	 */
	private StringProperty spaceTotal = new SimpleStringProperty();

	/**
	 * Boolean de présence d'un (1) USB
     */
	private BooleanProperty singleUsbDevicePresent = new SimpleBooleanProperty();

    /**
     * Boolean de présence de plusieurs (n) USB
     */
    private BooleanProperty multipleUsbDevicePresent = new SimpleBooleanProperty();

    /**
     * AppState DI
     */
    private AppState appState;


    /**
     * Constructeur avec le dependency injection
     * @param appState
     */
	@Inject
    public USBKeyViewModel(AppState appState) {
        // The listeners below are registered once per instance and are never removed, so they live
        // as long as the shared state lists do. The reducers change that state on their own
        // threads, and the flags are bound to nodes, so the flags change on the FX thread.
        this.appState = appState;

        // Mise à jour de la présence de plusieurs clés à chaque changement de la liste
        appState.devices.addListener((ListChangeListener<USBStorageDevice>) c -> Platform.runLater(() -> {
            if (appState.devices.size() > 1)
                multipleUsbDevicePresent.setValue(true);
            else
                multipleUsbDevicePresent.setValue(false);
        }));

        // Any non-null storage clears the single-device flag; switching back to null leaves the
        // flag as it was.
        appState.storage.addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                // Only this listener and the setter ever write this flag; nothing here sets it
                // back to true.
                Platform.runLater(() -> singleUsbDevicePresentProperty().setValue(false));
            }
        });
    }

	/**
	 * Getter SpaceLeft
	 * @return String
	 */
	public String getSpaceLeft() {
		return spaceLeft.get();
	}

	/**
	 * Setter SpaceLeft
	 * @return void
	 */
	public void setSpaceLeft(String spaceLeft) {
		this.spaceLeft.set(spaceLeft);
	}

	/**
	 * SpaceLeftProperty
	 * @return StringProperty
	 */
	public StringProperty spaceLeftProperty() {
		return spaceLeft;
	}

	/**
	 * Getter SpaceTotal
	 * @return String
	 */
	public String getSpaceTotal() {
		return spaceTotal.get();
	}

	/**
	 * Setter SpaceTotal
	 * @param spaceTotal String
	 * @return void
	 */
	public void setSpaceTotal(String spaceTotal) {
		this.spaceTotal.set(spaceTotal);
	}

	/**
	 * SPaceTotalProperty
	 * @return StringProperty
	 */
	public StringProperty spaceTotalProperty() {
		return spaceTotal;
	}

    /**
     * Getter Boolean d'un USB
     * @return boolean
     */
    public boolean getSingleUsbDevicePresent() {
            return singleUsbDevicePresent.get();
	}

    /**
     * Setter Boolean d'un USB
     * @param singleUsbDevicePresent boolean
     * @return void
     */
    public void setSingleUsbDevicePresent(boolean singleUsbDevicePresent) {
        this.singleUsbDevicePresent.set(singleUsbDevicePresent);
    }

    /**
     * SingleUsbDevicePresentProperty
     * @return BooleanProperty
     */
    public BooleanProperty singleUsbDevicePresentProperty() {
        return singleUsbDevicePresent;
    }

    /**
     * Getter Boolean de plusieurs (n) USB
     * @return boolean
     */
    public boolean getMultipleUsbDevicePresent() {
        return multipleUsbDevicePresent.get();
    }

    /**
     * MultipleUsbDevicePresentProperty
     * @return BooleanProperty
     */
    public BooleanProperty multipleUsbDevicePresentProperty() {
        return multipleUsbDevicePresent;
    }
}
