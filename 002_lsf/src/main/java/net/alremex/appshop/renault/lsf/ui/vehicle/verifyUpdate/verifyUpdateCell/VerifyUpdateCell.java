/*
 * Renders one UpdatesDTO in the list. Each cell loads an FXML layout once and reuses that graphic
 * for every item the ListView recycles into it, handing each item to the layout's controller.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle.verifyUpdate.verifyUpdateCell;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.UpdatesDTO;
import net.alremex.appshop.renault.lsf.service.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyUpdateCell extends ListCell<UpdatesDTO> {
    private static final Logger LOG = LoggerFactory.getLogger(VerifyUpdateCell.class);

    public final Parent graphic;
    private final VerifyUpdateCellController controller;

    public VerifyUpdateCell() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader();
        // Controller is created through the injector
        fxmlLoader.setControllerFactory(MainApplication.injectorInstance);
        fxmlLoader.setLocation(getClass().getResource("verifyUpdateCell.fxml"));
        // load throws IOException on a missing or broken layout, and the constructor passes that
        // on to the cell factory.
        graphic = fxmlLoader.load();
        graphic.getStylesheets().add(this.getClass().getResource(Constants.Application.CSS_PATH).toExternalForm());
        controller = fxmlLoader.getController();
    }

    @Override
    protected void updateItem(UpdatesDTO item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells drop the graphic so a recycled cell does not keep showing its previous item.
        if (empty) {
            setGraphic(null);
        } else {
            controller.setItem(item);
            setGraphic(graphic);
        }
    }
}
