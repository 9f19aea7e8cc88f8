/*
 * Groups the observable state of a download session: the vehicles, the per-folder
 * DownloadItemState list, counters, and flags for the screen. The class is abstract but has no
 * abstract members, so it is used through subclasses such as the singleton DownloadStateImpl.
 * state stores a DownloadStateEnum name and starts at INVALID.
 */
package net.alremex.appshop.renault.lsf.state;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.alremex.appshop.renault.lsf.dto.VehicleDTO;

public abstract class DownloadState {

    public ObservableList<VehicleDTO> vehicles = FXCollections.observableArrayList();
    public ObservableList<DownloadItemState> downloads = FXCollections.observableArrayList();
    public SimpleStringProperty state = new SimpleStringProperty(DownloadStateEnum.INVALID.toString());
    public BooleanProperty canStartDownload = new SimpleBooleanProperty(false);
    public BooleanProperty hasEnoughSpace = new SimpleBooleanProperty(false);
    public SimpleIntegerProperty numberDl = new SimpleIntegerProperty(0);
    public SimpleIntegerProperty numberError = new SimpleIntegerProperty(0);
    /**
     * Both start true, which matches new download items, since those start selected.
     */
    public BooleanProperty allSameSelectedState = new SimpleBooleanProperty(true);
    public BooleanProperty checkboxSelected = new SimpleBooleanProperty(true);
}
