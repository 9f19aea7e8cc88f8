/*
 * List cell for DownloadItemState values that loads download.fxml once per cell and hands each
 * shown item to the controller that load created.
 */
package net.alremex.appshop.renault.lsf.ui.download.cell;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCell extends ListCell<DownloadItemState> {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadCell.class);

    private final Node graphic;
    private final DownloadCellController controller;

    public DownloadCell() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setControllerFactory(MainApplication.injectorInstance);
        fxmlLoader.setLocation(getClass().getResource("download.fxml"));
        graphic = fxmlLoader.load();
        this.controller = fxmlLoader.getController();
    }

    @Override
    protected void updateItem(DownloadItemState item, boolean empty) {
        super.updateItem(item, empty);

        // Passing null lets the controller detach its listeners from the previous item before the
        // cell goes blank.
        if (empty || item == null) {
            controller.setItem(null);
            setGraphic(null);
        } else {
            controller.setItem(item);
            setGraphic(graphic);
        }
    }
}
