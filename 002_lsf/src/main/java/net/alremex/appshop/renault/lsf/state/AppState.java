/*
 * Holds the application-wide observable state as one Guice singleton, so every class that injects
 * it shares the same JavaFX properties and can bind to them or listen to them. Most status fields
 * are string properties holding the name of one of the nested enums, not the enum itself. Writers
 * set them through toString(), and readers compare against enum names, as the USB detector does
 * with TERMINATED. By default the user is logged in, there is no login error, nothing has been
 * checked, no key is present and the downloads screen is shown.
 */
package net.alremex.appshop.renault.lsf.state;

import com.google.inject.Singleton;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

@Singleton
public class AppState {

    public SimpleBooleanProperty userIslogged = new SimpleBooleanProperty(true);
    public SimpleStringProperty loginError = new SimpleStringProperty(LoginErrorStateEnum.NO_ERROR.toString());
    public SimpleStringProperty r2d2Url = new SimpleStringProperty("");
    public SimpleStringProperty localCachePath = new SimpleStringProperty("");
    /**
     * Currently known USB drives. The USB detector checks membership here before it sends
     * NEW_DEVICE or REMOVE_DEVICE, so this list decides whether an event is forwarded at all.
     */
    public ObservableList<USBStorageDevice> devices = FXCollections.observableArrayList();
    /**
     * Starts as null, so readers must handle the case where no drive has been chosen yet.
     */
    public SimpleObjectProperty<USBStorageDevice> storage = new SimpleObjectProperty(null);
    public SimpleIntegerProperty numberOfPSAuthentified = new SimpleIntegerProperty(0);
    public SimpleIntegerProperty numberOfPS = new SimpleIntegerProperty(0);
    public SimpleStringProperty internetState = new SimpleStringProperty(InternetStateEnum.NOT_CHECKED.toString());
    public SimpleStringProperty parameterState = new SimpleStringProperty(ParamStateEnum.NOT_CHECKED.toString());
    public SimpleStringProperty updateState = new SimpleStringProperty(UpdateStatesEnum.NOT_CHECKED.toString());
    public SimpleStringProperty storageState = new SimpleStringProperty(StorageStatesEnum.NO_KEY.toString());

    /**
     * Setting this to the TERMINATED name makes the USB detector remove its drive listener.
     */
    public SimpleStringProperty screenState = new SimpleStringProperty(ScreenStatesEnum.DOWNLOADS.toString());
    /**
     * The default is the name NOT_CHECKED. DealerRepoStateEnum defines a constant with the same
     * name, so a comparison by name against either enum matches.
     */
    public SimpleStringProperty dealerRepoState = new SimpleStringProperty(ParamStateEnum.NOT_CHECKED.toString());

    public enum InternetStateEnum {
        VALIDATED_ATC,
        VALIDATED_GOOGLE,
        ERROR,
        NOT_CHECKED
    }

    public enum LoginErrorStateEnum {
        NO_ERROR,
        ERROR_TOKEN,
        ERROR_PASSWORD,
        ERROR_RIGHTS
    }

    public enum ParamStateEnum {
        NOT_CHECKED,
        VALIDATED,
        R2D2_ERROR,
        LOCAL_CACHE_ERROR
    }

    public enum UpdateStatesEnum {
        NOT_CHECKED,
        CHECKING_FOR_UPDATES,
        UPDATES_AVAILABLE,
        UP_TO_DATE,
        ERROR
    }

    public enum StorageStatesEnum {
        NO_KEY,
        IDENTIFYING_KEY,
        KEY_IDENTIFIED_NOT_FAT32,
        KEY_IDENTIFIED_FAT32
    }

    /**
     * TERMINATED is the value the USB detector watches for to stop listening for drives.
     */
    public enum ScreenStatesEnum {
        TERMINATED,
        DOWNLOADS,
        CARS,
        HELP,
        SETTINGS
    }

    public enum DealerRepoStateEnum {
        NOT_CHECKED,
        R2D2_NOT_FOUND,
        R2D2_FOUND_WITH_CATALOG,
        R2D2_FOUND_WITHOUT_CATALOG,
        VALIDATED,
        REFUSED
    }

}
