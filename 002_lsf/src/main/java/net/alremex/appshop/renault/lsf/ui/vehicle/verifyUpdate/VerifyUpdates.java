/*
 * Drives the update-check popup. It translates its controls, then listens to two observables in
 * the shared VerifyUpdatesState. Status changes toggle the spinner, the error label and the close
 * button. Changes to the updates list decide whether the list or the all-up-to-date label is
 * shown. Both listeners defer their work with Platform.runLater so that node changes happen on the
 * JavaFX application thread.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle.verifyUpdate;

import static net.alremex.appshop.renault.lsf.utils.UIUtils.setDisable;
import static net.alremex.appshop.renault.lsf.utils.UIUtils.setVisible;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.StatusMapEnum;
import net.alremex.appshop.renault.lsf.dto.UpdatesDTO;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.VerifyUpdatesState;
import net.alremex.appshop.renault.lsf.ui.vehicle.verifyUpdate.verifyUpdateCell.VerifyUpdateCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyUpdates implements Initializable {
    private static final Logger LOG = LoggerFactory.getLogger(VerifyUpdates.class);

    @FXML
    public Label title;


    @FXML
    public Label allUpToDate;
    @FXML
    public StackPane basePane;
    @FXML
    public ImageView spinner;

    @FXML
    public Button closeButton;
    @Inject
    private I18nService i18nService;
    @FXML
    private ListView<UpdatesDTO> list;
    @Inject
    private VerifyUpdatesState verifyUpdatesState;

    @FXML
    public Label error;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        i18nService.textLoader().add(title, "dealer.vehicle.popup.title")
                .add(error, "dealer.vehicle.popup.label.error")
                .add(allUpToDate, "dealer.vehicle.popup.label.allUpToDate")
                .add(closeButton, "dealer.vehicle.popup.button.close")
                .process();
        // Starts with both messages hidden and close disabled, so the popup cannot be dismissed
        // until the state turns FOUND or ERROR.
        setVisible(false,error,allUpToDate);
        setDisable(true,closeButton);
        // The state holds a string, so it is compared with each enum constant's toString. Any
        // other value only hides the two messages and leaves the spinner and button as they were.
        verifyUpdatesState.state.addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                setVisible(false,error,allUpToDate);
                if (newValue.equals(VerifyUpdatesState.StatusStateEnum.SEARCHING.toString())) {
                    setVisible(true,spinner);
                    setDisable(true,closeButton);
                } else if (newValue.equals(VerifyUpdatesState.StatusStateEnum.FOUND.toString())) {
                    setVisible(false,spinner);
                    setDisable(false,closeButton);
                }else if (newValue.equals(VerifyUpdatesState.StatusStateEnum.ERROR.toString())) {
                    setDisable(false,closeButton);
                    setVisible(false,spinner);
                    setVisible(true,error);
                }
            });
        });
        // Each ListView cell loads its own FXML layout, and a load failure is logged.
        list.setCellFactory(param -> {
            try {
                return new VerifyUpdateCell();
            } catch (IOException e) {
                LOG.error("Error creating cache status cell", e);
                return null;
            }
        });

        verifyUpdatesState.updatesDTOS.addListener(
                (ListChangeListener.Change<? extends UpdatesDTO> c) -> {
                    Platform.runLater(() -> {

                        // The list is shown only when it has at least one entry whose status is
                        // not UP_TO_DATE. For example, [UP_TO_DATE, IN_DOWNLOAD] shows the list,
                        // while [] or [UP_TO_DATE] shows the all-up-to-date label instead.
                        if(!verifyUpdatesState.updatesDTOS.isEmpty() && !verifyUpdatesState.updatesDTOS.stream().allMatch(updatesDTO -> updatesDTO.getStatus().equals(StatusMapEnum.UP_TO_DATE))) {
                            // Passes the state's observable list itself, so later additions appear
                            // in the view without another setItems.
                            list.setItems(verifyUpdatesState.updatesDTOS);
                            setVisible(true,list);
                            setVisible(false,allUpToDate);
                        }else{
                            setVisible(true,allUpToDate);
                        }
                    });
                });
    }

    /**
     * Closes whatever stage holds the title label, which is the popup's own window.
     */
    public void onClose(ActionEvent actionEvent) {
        ((Stage) title.getScene().getWindow()).close();
    }
}
