/*
 * Singleton holding the result of an update check: the UpdatesDTO entries found, an svin that
 * starts empty, and a state string holding a StatusStateEnum name, which starts at ERROR, not
 * SEARCHING.
 */
package net.alremex.appshop.renault.lsf.state;

import com.google.inject.Singleton;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.alremex.appshop.renault.lsf.dto.UpdatesDTO;

@Singleton
public class VerifyUpdatesState {

    public ObservableList<UpdatesDTO> updatesDTOS = FXCollections.observableArrayList();
    public SimpleStringProperty state = new SimpleStringProperty(StatusStateEnum.ERROR.toString());
    public SimpleStringProperty svin = new SimpleStringProperty("");

    public enum StatusStateEnum {
        SEARCHING,
        ERROR,
        FOUND
    }
}
