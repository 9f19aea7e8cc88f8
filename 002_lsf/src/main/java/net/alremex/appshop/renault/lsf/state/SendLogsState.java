/*
 * Singleton tracking one run of sending logs. id and sVin start null, and step holds the StepEnum
 * value itself, unlike the string-based states, starting at NOTHING.
 */
package net.alremex.appshop.renault.lsf.state;

import com.google.inject.Singleton;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

@Singleton
public class SendLogsState {

    public SimpleStringProperty id = new SimpleStringProperty(null);
    public SimpleStringProperty sVin = new SimpleStringProperty(null);
    public ObjectProperty<StepEnum> step = new SimpleObjectProperty<>(StepEnum.NOTHING);

    public enum StepEnum {
        NOTHING,
        FIRST_STEP,
        SECOND_STEP,
        THIRD_STEP,
        FOURTH_STEP,
        TERMINATED,
        CANCELED,
        ZIP_ERROR,
        ERROR;
    }


}
