/*
 * Fills one row's labels from a local cache item. The cell calls setItem each time the row gets an
 * item, so one controller serves many items over its life. The fixed caption labels are translated
 * only on the first call, while the value labels are rewritten for every non-null item.
 */
package net.alremex.appshop.renault.lsf.ui.preference.statusCache.cell;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCacheCellController {
	private static final Logger LOG = LoggerFactory.getLogger(StatusCacheCellController.class);
	/**
	 * Set to false after the first setItem, so the caption texts are loaded once per row and not
	 * on every redraw.
	 */
	Boolean firstTime = true;
	@FXML
	private Label productName;
	@FXML
	private Label dpmSkuId;
	@FXML
	private Label dateLastUse;
	@FXML
	private Label deletionDate;
	@FXML
	private Label size;
	@FXML
	private Label fileNumber;
	@FXML
	private Label dpmSkuIdLabel;
	@FXML
	private Label fileNumberLabel;
	@FXML
	private Label sizeLabel;
	@FXML
	private Label deletionDateLabel;

	private LocalCacheItem item;

	@FXML
	private Label dateLastUseLabel;

	@Inject
	private I18nService i18nService;

	public void setItem(LocalCacheItem item) {
		this.item = item;
		if (firstTime) {
			i18nService.textLoader()
					.add(dpmSkuIdLabel, "dealer.preferences.localCacheStatus.dpmSkuIdLabel")
					.add(fileNumberLabel, "dealer.preferences.localCacheStatus.fileNumberLabel")
					.add(sizeLabel, "dealer.preferences.localCacheStatus.sizeLabel")
					.add(deletionDateLabel, "dealer.preferences.localCacheStatus.deletionDateLabel")
					.add(dateLastUseLabel, "dealer.preferences.localCacheStatus.dateLastUseLabel")
					.process();
			firstTime = false;
		}

		// A null item leaves the value labels showing whatever they held before.
		if (item != null) {
			productName.setText(item.getName());
			dpmSkuId.setText(item.getDpm_sku_id());
			dateLastUse.setText(item.getLastUseDate());
			deletionDate.setText(item.getEstimatedDeletionDate());
			size.setText(item.getProductSize());
			fileNumber.setText(item.getNumberOfFiles().toString());
		}
	}
}
