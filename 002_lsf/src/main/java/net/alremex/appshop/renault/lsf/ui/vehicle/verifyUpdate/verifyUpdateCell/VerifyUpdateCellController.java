/*
 * Fills the labels of one list cell from an UpdatesDTO. The fixed caption labels are translated on
 * the first call only, then each item sets the name, the firmware version and a translated status
 * text.
 */
package net.alremex.appshop.renault.lsf.ui.vehicle.verifyUpdate.verifyUpdateCell;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.UpdatesDTO;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;

public class VerifyUpdateCellController {
    @FXML
    public Label nameLabel;
    @FXML
    public Label name;
    @FXML
    public Label statusLabel;
    @FXML
    public Label status;
    @FXML
    public HBox boxContent;
    @FXML
    public Label firmwareVersion;
    @FXML
    public Label firmwareVersionLabel;

    private UpdatesDTO item;

    /**
     * Per-controller flag. Since a controller belongs to one reused cell, its captions are
     * translated once however many items pass through.
     */
    private boolean firstTime = true;

    @Inject
    private I18nService i18nService;

    public void setItem(UpdatesDTO item) {
        this.item = item;
        if (firstTime) {
            i18nService.textLoader()
                    .add(nameLabel, "dealer.vehicle.popup.label.mapName")
                    .add(statusLabel, "dealer.vehicle.popup.label.status")
                    .add(firmwareVersionLabel, "dealer.vehicle.popup.label.firmware")
                    .process();
            firstTime = false;
        }
        // A null item leaves the labels showing whatever the previous item set.
        if (item != null) {

            name.setText(item.getAppNameLocalized());

            firmwareVersion.setText(item.getLastFirmwareVersion());
            // Each status maps to one translation key, and UNKNOW and INVALID_VERSION fall through
            // to the same unknown key.
            switch (item.getStatus()) {
                case FIRMWARE_UPDATE:
                    i18nService.textLoader().processOne(status, "dealer.vehicle.popup.label.firmwareUpdate");
                    break;
                case IN_DOWNLOAD:
                    i18nService.textLoader().processOne(status, "dealer.vehicle.popup.label.inDL");
                    break;
                case UP_TO_DATE:
                    i18nService.textLoader().processOne(status, "dealer.vehicle.popup.label.upToDate");
                    break;
                case UNKNOW:
                case INVALID_VERSION:
                    i18nService.textLoader().processOne(status, "dealer.vehicle.popup.label.unknown");
                    break;
                case NO_MUS:
                    i18nService.textLoader().processOne(status, "dealer.vehicle.popup.label.mus");
                    break;
            }
        }
    }
}
