/*
 * Drives the pending-downloads view. It first localizes its texts, then reacts to changes in the
 * shared DownloadState: the overall state, the vehicle list and the download list. On each change
 * it shows, hides or disables the refresh button, spinner, second text and select-all box on the
 * FX thread. The select-all checkbox is tied to DownloadState in two ways: it is enabled only
 * while allSameSelectedState holds, and its selection is bound both ways to checkboxSelected. Both
 * click handlers only send actions on RxBus.
 */
package net.alremex.appshop.renault.lsf.ui.download;

import static net.alremex.appshop.renault.lsf.utils.UIUtils.setVisible;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToDownloadPresenter implements Initializable  {

    private static final Logger LOG = LoggerFactory.getLogger(ToDownloadPresenter.class);

    @FXML private Text downloadText1;
    @FXML private Text downloadText2;
    @FXML public ImageView spinner;
    @FXML public Button refresh;

    @FXML private Text text;

    @FXML private Pane paneRefresh;

    @FXML public CheckBox checkboxAll;
    @FXML public Label labelCheckboxAll;
    @FXML public HBox boxCheckboxAll;

    @Inject private I18nService i18nService;
    @Inject private DownloadState downloadState;
    @Inject private RxBus rxBus;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The spinner and the select-all box start hidden until a state or list change shows them.
        setVisible(false, spinner, boxCheckboxAll);

        i18nService.textLoader()
                .add(downloadText1, "download.download1")
                .add(downloadText2, "download.download2")
                .add(labelCheckboxAll, "downloads.checkboxAll")
                .process();

        // The branches read state.get() when the queued runnable runs, not newValue, so they act
        // on the latest state. Every state first shows refresh and hides the spinner; SEARCHING_DL
        // reverses that, and states not listed change nothing else.
        downloadState.state.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {

            setVisible(true, refresh);
            setVisible(false, spinner);
            if (downloadState.state.get().equals(DownloadStateEnum.SUCCESS.toString())) {
                setVisible(false, downloadText2, boxCheckboxAll);
                paneRefresh.setDisable(false);

            } else if(downloadState.state.get().equals(DownloadStateEnum.INVALID.toString())) {
                // INVALID hides the box but enables it and selects the checkbox; through the
                // two-way binding this also sets checkboxSelected to true.
                setVisible(false,boxCheckboxAll);
                boxCheckboxAll.setDisable(false);
                checkboxAll.setSelected(true);

            } else if(downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
                // While DOWNLOADING, both select-all and refresh are disabled until a later state
                // enables them again.
                boxCheckboxAll.setDisable(true);
                paneRefresh.setDisable(true);

            } else if(downloadState.state.get().equals(DownloadStateEnum.SEARCHING_DL.toString())) {
                setVisible(false,refresh);
                setVisible(true,spinner);

            } else if(downloadState.state.get().equals(DownloadStateEnum.COMPLETE_WITH_ERROR.toString())) {
                paneRefresh.setDisable(false);
            }

        }));

        // The checkbox is disabled whenever allSameSelectedState is false.
        checkboxAll.disableProperty().bind(downloadState.allSameSelectedState.not());
        checkboxAll.selectedProperty().bindBidirectional(downloadState.checkboxSelected);


        // Any change to the vehicle list shows the second text; a later SUCCESS hides it again.
        downloadState.vehicles.addListener((ListChangeListener<Object>) observable -> Platform.runLater(() -> setVisible(true, downloadText2)));


        // The count shown is the download list's size, and select-all is shown only while that
        // list is non-empty.
        downloadState.downloads.addListener((ListChangeListener<Object>) observable -> Platform.runLater(() -> {
            text.textProperty().set(String.valueOf(observable.getList().size()));
            if (downloadState.downloads.isEmpty()) {
                setVisible(false, boxCheckboxAll);
            } else {
                setVisible(true, boxCheckboxAll);
            }
        }));
    }

    public void onRefresh(ActionEvent actionEvent) {
        rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.REFRESH_STORAGE));
    }

    /**
     * Sends the checkbox's selection as it stands after the click toggled it.
     */
    public void onCheckboxAction(ActionEvent actionEvent) {
        rxBus.send(new DownloadAction(DownloadAction.DownloadActionEnum.SELECT_UNSELECT_ALL_ITEMS, checkboxAll.isSelected()));
    }

}
