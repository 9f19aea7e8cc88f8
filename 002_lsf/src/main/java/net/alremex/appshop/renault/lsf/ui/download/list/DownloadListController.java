/*
 * Drives the download list screen: it mirrors a shared download state into a list view, one start
 * button and a success panel, and turns button clicks into download actions sent on the bus.
 * Listeners on the state string and on the download list make their UI changes through
 * Platform.runLater, so they can fire from any thread. The button label follows the state. The
 * button is enabled through a binding on the state's start flag and a static block flag. Each
 * accepted click blocks the button for five seconds, and label changes that arrive during the
 * block wait until it ends.
 */
package net.alremex.appshop.renault.lsf.ui.download.list;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadVerifyService;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.ui.download.cell.DownloadCell;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadListController implements Initializable {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadListController.class);

    @FXML
    public Label labelNoDL;

    @FXML
    public StackPane paneNoDl;

    @FXML
    private ListView<DownloadItemState> list;

    @FXML
    private Button buttonStartInstall;

    @FXML
    private VBox rootPane;

    @FXML
    private Pane success;

    @FXML
    private Text successText1;

    @FXML
    private Text successText2;

    @FXML
    private StackPane loadingContainer;

    @Inject
    private I18nService i18nService;

    @Inject
    private DownloadVerifyService downloadVerifyService;

    @Inject
    private DownloadState downloadState;

    @Inject
    private RxBus rxBus;

    private TextLoader textLoader;

    private AtomicInteger numberOfSuccess;


    /**
     * Label key held back while the button is blocked; a later deferral overwrites an earlier one,
     * so only the newest key is applied when the block ends.
     */
    private String futureTradKey = null;
    /**
     * Static, so the block is shared by every instance of this controller; it feeds the disable
     * binding, so while true the button stays disabled whatever canStartDownload says.
     */
    private static BooleanProperty blockedButton = new SimpleBooleanProperty(false);


    public void initialize(URL location, ResourceBundle resources) {
        // These start hidden; the listeners below reveal the empty-list notice or the success
        // panel once the state reaches them.
        UIUtils.setVisible(false, success, loadingContainer, paneNoDl);
        buttonStartInstall.disableProperty().set(true);
        list.setCellFactory(param -> {
            try {
                return new DownloadCell();
            } catch (IOException e) {
                LOG.error("Error creating cache status cell", e);
                return null;
            }
        });
        // Compares the current state string with each enum's toString; a state not named here
        // leaves the screen unchanged. PAUSE, INVALID and COMPLETE_WITH_ERROR call
        // setButtonStartInstallText directly because it already moves to the FX thread itself.
        downloadState.state.addListener((observable, oldValue, newValue) -> {
            if (downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
                Platform.runLater(() -> {
                    list.refresh();
                    setButtonStartInstallText("downloads.pause");
                });
            } else if (downloadState.state.get().equals(DownloadStateEnum.DL_FOUND.toString())) {
                Platform.runLater(() -> {
                    // Either the empty notice or the list is shown, never both, depending on
                    // whether any downloads were found.
                    boolean emptyList = downloadState.downloads.isEmpty();
                    UIUtils.setVisible(emptyList, paneNoDl);
                    UIUtils.setVisible(!emptyList, list);
                });
            } else if (downloadState.state.get().equals(DownloadStateEnum.PAUSE.toString())) {
                setButtonStartInstallText("downloads.resume");
            } else if (downloadState.state.get().equals(DownloadStateEnum.INVALID.toString())) {
                setButtonStartInstallText("download.installAll");
            } else if (downloadState.state.get().equals(DownloadStateEnum.COMPLETE_WITH_ERROR.toString())) {
                setButtonStartInstallText("downloads.retry.error");
            } else if (downloadState.state.get().equals(DownloadStateEnum.SUCCESS.toString())) {
                Platform.runLater(() -> {
                    // On SUCCESS the button and list give way to the centred success panel.
                    UIUtils.setVisible(false, buttonStartInstall, list);
                    rootPane.setAlignment(Pos.CENTER);
                    UIUtils.setVisible(true, success);
                    // Fills the second success line from a pattern, given the two plural keys and
                    // the numberDl count, plus today's date in the short format of the default
                    // locale.
                    this.textLoader.processOne(successText2, "downloads.complete.pattern", new TextLoader.PluralBag(new String[]{"downloads.complete.one.regexp", "downloads.complete.mult.regexp"}, downloadState.numberDl.get(), false),
                            SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date()));
                });
            }
        });
        // Replaces the plain disable set above: the button is enabled only when canStartDownload
        // is true and no click block is active.
        this.buttonStartInstall.disableProperty().bind(downloadState.canStartDownload.not().or(blockedButton));

        downloadState.downloads.addListener((ListChangeListener<DownloadItemState>) observable -> {
            // This local list is the changed state list and shadows the ListView field, which is
            // reached through this.list.
            ObservableList<? extends DownloadItemState> list = observable.getList();
            if (!list.isEmpty()) {
                LOG.trace("Creating list downloadItem {}", list);

                Platform.runLater(() -> {
                    // Shows a fresh copy of the downloads, so the ListView's items are a separate
                    // list from the state's.
                    this.list.setItems(FXCollections.observableArrayList(list));
                });
            } else {
                Platform.runLater(() -> {
                    this.list.getItems().clear();
                });
            }
            // Any change to the downloads, even emptying them, hides the success panel and brings
            // the button back.
            Platform.runLater(() -> {
                UIUtils.setVisible(false, success);
                UIUtils.setVisible(true, buttonStartInstall);
            });
        });

        // The button starts with the install-all label and the empty notice gets its text.
        this.textLoader = this.i18nService.textLoader();
        this.textLoader.add(buttonStartInstall, "download.installAll").add(labelNoDL, "downloads.list.empty").process();
    }

    /**
     * While blocked, the key is only remembered and the timer in sendActionStartButton applies it
     * when the block ends; otherwise the label is updated on the FX thread.
     */
    private void setButtonStartInstallText(String key) {
        if (!this.blockedButton.get()) {
            Platform.runLater(() -> {
                this.textLoader.processOne(buttonStartInstall, key);
            });
        } else {
            this.futureTradKey = key;
        }
    }

    /**
     * Chooses the action from the state at click time: COMPLETE_WITH_ERROR retries failed
     * downloads, DL_FOUND starts, PAUSE resumes and DOWNLOADING pauses; any other state, such as
     * INVALID or SUCCESS, sends nothing.
     */
    public void onActionStart(ActionEvent actionEvent) {
        LOG.trace("onActionStart {} {}", blockedButton);

        DownloadAction downloadAction;
        if (downloadState.state.get().equals(DownloadStateEnum.COMPLETE_WITH_ERROR.toString())) {
            downloadAction = new DownloadAction(DownloadAction.DownloadActionEnum.RESTART_DOWNLOADS_IN_ERROR);
        } else if (downloadState.state.get().equals(DownloadStateEnum.DL_FOUND.toString())) {
            downloadAction = new DownloadAction(DownloadAction.DownloadActionEnum.START_DOWNLOADS);
        } else if (downloadState.state.get().equals(DownloadStateEnum.PAUSE.toString())) {
            downloadAction = new DownloadAction(DownloadAction.DownloadActionEnum.RESUME_DOWNLOADS);
        } else if (downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
            downloadAction = new DownloadAction(DownloadAction.DownloadActionEnum.PAUSE_DOWNLOADS);
        } else {
            LOG.error("Action not found on click to start button");
            return;
        }
        sendActionStartButton(downloadAction);
    }

    /**
     * Clicks made during the five-second block are dropped, so a double click sends one action.
     */
    private void sendActionStartButton(DownloadAction downloadAction) {
        if (!this.blockedButton.get()) {
            LOG.debug("send sendActionStartButton {} {}", blockedButton, downloadAction);
            // Must run before the flag is set, or the wait label would itself be deferred.
            // Example: a click in DL_FOUND shows the wait label and sends START_DOWNLOADS; if the
            // state becomes DOWNLOADING within five seconds, the pause key is stored and shown
            // when the block ends.
            this.setButtonStartInstallText("downloads.wait");
            this.blockedButton.set(true);
            // Unblock the button after a delay and apply any text deferred while it was blocked
            Timer timer = new Timer();
            // Fires on the timer's own thread after 5000 ms, which then ends. The flag bound to the
            // button and the deferred text change on the FX thread; the text is applied once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Platform.runLater(() -> {
                        LOG.trace("blocked button set to false");
                        blockedButton.set(false);
                        if (futureTradKey != null) {
                            setButtonStartInstallText(futureTradKey);
                            futureTradKey = null;
                        }
                    });
                }
            }, 5000);
            // The action goes out at once; only the button is held back by the delay.
            this.rxBus.send(downloadAction);
        } else {
            LOG.debug("action start DL button not sent");
        }
    }
}
