/*
 * Renders one local cache item per list row. The constructor loads the row's FXML once, with
 * controllers made by the application's injector, and updateItem reuses that graphic, pushing each
 * new item into its controller.
 */
package net.alremex.appshop.renault.lsf.ui.preference.statusCache.cell;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCacheCell extends ListCell<LocalCacheItem> {
	private static final Logger LOG = LoggerFactory.getLogger(StatusCacheCell.class);

	private final Node graphic;
	private final StatusCacheCellController controller;

	public StatusCacheCell() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader();
		// The injector builds the FXML controller, so the controller's @Inject fields are set.
		fxmlLoader.setControllerFactory(MainApplication.injectorInstance);
		fxmlLoader.setLocation(getClass().getResource("statusCacheCell.fxml"));
		graphic = fxmlLoader.load();

		controller = fxmlLoader.getController();
	}

	@Override
	protected void updateItem(LocalCacheItem item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are recycled, so an empty row must drop the graphic or it would keep showing the
		// item it held before.
		if (empty) {
			setGraphic(null);
		} else {
			controller.setItem(item);
			setGraphic(graphic);
		}
	}
}
