/*
 * Shows the shared list of local cache items in the preferences, one FXML-built cell per row, and
 * a localized label in place of the list whenever the list has no items. The list view is given
 * the state's own observable list, so rows follow its changes with no copying.
 */
package net.alremex.appshop.renault.lsf.ui.preference.statusCache;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;
import net.alremex.appshop.renault.lsf.state.LocalCacheState;
import net.alremex.appshop.renault.lsf.ui.preference.statusCache.cell.StatusCacheCell;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCacheController implements Initializable {
	private static final Logger LOG = LoggerFactory.getLogger(StatusCacheController.class);
	@FXML
	public Label labelStatusEmpty;
	@FXML
	private ListView<LocalCacheItem> list;

	@Inject
	private LocalCacheState localCacheState;

	@Inject
	private I18nService i18nService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The empty label shows while the shared list is empty, and the list otherwise. The change
		// listener below switches them afterwards.
		boolean emptyAtStart = localCacheState.localCacheItems.isEmpty();
		UIUtils.setVisible(emptyAtStart,  labelStatusEmpty);
		UIUtils.setVisible(!emptyAtStart,  list);
		// Registers the empty label's translation key and applies it with process().
		i18nService.textLoader().add(labelStatusEmpty, "dealer.preferences.localCacheStatus.empty").process();



		// Each cell loads its own FXML graphic; a load failure is logged and the factory returns
		// null for that cell.
		list.setCellFactory(listView -> {
			try {
				return new StatusCacheCell();
			} catch (IOException e) {
				LOG.error("Error creating cache status cell", e);
				return null;
			}
		});


		list.setItems(localCacheState.localCacheItems);

		// Fires on every change to the shared list, so adding the first item shows the list and
		// removing the last one shows the label again.
		localCacheState.localCacheItems.addListener((ListChangeListener<? super LocalCacheItem>) c -> {
			boolean empty = c.getList().size() == 0;
			UIUtils.setVisible(empty,  labelStatusEmpty);
			UIUtils.setVisible(!empty,  list);
		});
	}


}
