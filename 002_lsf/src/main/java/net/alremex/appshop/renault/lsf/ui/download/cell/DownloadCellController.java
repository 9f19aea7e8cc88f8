/*
 * Drives one download row. setItem first unbinds the row from its previous DownloadItemState, then
 * binds it to the new one. changeVisibility then picks the visible widgets and the bar's style
 * class from the global download state and the item's status. Listeners on the item push percent,
 * progress and loaded bytes to the widgets on the FX thread. The checkbox and item.selected mirror
 * each other, and only user changes go out as SELECT_ITEM or UNSELECT_ITEM actions on the bus.
 * While the item downloads, a daemon scheduler refreshes a bar tooltip every five seconds with the
 * files done and the remaining time.
 */
package net.alremex.appshop.renault.lsf.ui.download.cell;

import static net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils.humanRenaultReadableMegabyteCount;
import static net.alremex.appshop.renault.lsf.utils.UIUtils.installToolTip;
import static net.alremex.appshop.renault.lsf.utils.UIUtils.setVisible;
import static net.alremex.appshop.renault.lsf.utils.UIUtils.uninstallToolTip;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.scene.image.CircleImageView;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadItemStateEnum;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCellController {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadCellController.class);

    @FXML public VBox barBox;
    @FXML public ProgressBar progressBar;
    @FXML public Text legendBar;
    @FXML public Label percent;
    @FXML public HBox boxSelected;
    @FXML public HBox hbox;
    @FXML public ImageView warning;
    @FXML public HBox boxContent;
    @FXML public CircleImageView picture;

    @FXML private Label name;
    @FXML private Label size;
    @FXML private CheckBox selected;
    @FXML private ImageView valid;
    @FXML private ImageView invalid;

    @Inject private RxBus rxBus;
    @Inject private I18nService i18nService;
    @Inject private DownloadState downloadState;

    /**
     * Directory named icons under the temp dir, where the product icon is looked up by the
     * folder's icon name.
     */
    private Path iconsPath;
    /**
     * Taken fresh in setItem for each non-null item, and used by the legend, both tooltips and the
     * repeated task, so these need an item to have been set.
     */
    private TextLoader textLoader;
    private ScheduledExecutorService executorService;
    /**
     * Handle of the periodic tooltip task: null until the first DOWNLOADING status, then kept even
     * after it is cancelled.
     */
    private ScheduledFuture schedule;
    private DownloadItemState item;
    private Image defaultPicture;
    private Tooltip downloadTooltip = new Tooltip();

    @Inject
    public DownloadCellController(@Named("appNameOS") String appNameOS) {
        // One scheduler thread per controller runs the periodic tooltip refresh. It is a daemon,
        // so the cells' threads never keep the program from exiting.
        executorService = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        this.iconsPath = SystemService.getTmpDir(appNameOS, new String[] { "icons" }).toPath();
        // The default picture is loaded once per controller at 50 by 50 pixels, keeping its ratio.
        defaultPicture = new Image("images/default_product_picture.jpg", 50, 50, true, true);
    }

    private static final String progressBarProgress = "progress-bar-progress";
    private static final String progressBarSuccess = "progress-bar-success";
    private static final String progressBarError = "progress-bar-error";
    /**
     * Used only as a Runnable for the scheduler. Its body is queued onto the FX thread because it
     * reads and changes nodes.
     */
    private TimerTask repeatedTask = new TimerTask() {
        public void run() {
            Platform.runLater(() -> {
                if (item != null ) {
                    // The value is in seconds, as the TimeUnit.SECONDS conversions below assume.
                    long remainingTime = item.remainingTime.getValue().intValue();
                    // The tooltip is installed only when barBox has no entry under this key, so
                    // repeated runs do not install it again after the first.
                    if(!barBox.getProperties().containsKey("javafx.scene.control.Tooltip")) {
                        installToolTip(barBox, downloadTooltip);
                    }
                    String remainingFileLabel = textLoader.getText("downloads.line.remainingFile",
                            (item.numberOfFilesDownloaded.getValue() ),
                            (item.downloadFolderDTO.getListFileToDownload().size()));
                    // Stays empty when the time is unknown, so the tooltip then shows only the
                    // file line.
                    AtomicReference<String> remainingTimeLabel = new AtomicReference<>("");
                    String timeUnit;
                    // The time shows in the largest unit whose threshold it exceeds, truncated.
                    // For example, 7500 s gives 2 hours and 150 s gives 2 minutes, while 45 s
                    // stays 45 seconds. Exactly 3600 s goes to the minutes branch as 60.
                    if (remainingTime != -1) {
                        if (remainingTime > 3600) {
                            timeUnit = " ".concat(textLoader.getText("hour"));
                            remainingTime = TimeUnit.SECONDS.toHours(remainingTime);
                        } else if (remainingTime > 60) {
                            timeUnit = " ".concat(textLoader.getText("minute"));
                            remainingTime = TimeUnit.SECONDS.toMinutes(remainingTime);
                        } else {
                            timeUnit = " ".concat(textLoader.getText("second"));
                        }
                        remainingTimeLabel.set("\n" + textLoader.getText("downloads.line.remainingTime", remainingTime, timeUnit));
                    }
                    downloadTooltip.setText(remainingFileLabel + remainingTimeLabel.get());
                } else {
                    // A run already queued with runLater can land after setItem(null) cleared the
                    // item; it then only logs.
                    LOG.error("Item is null in repeated task");
                }
            });
            }

    };
    /**
     * Casts the new value to Long, so item.loaded must hold Long values.
     */
    private ChangeListener<Number> onLoadedChange = (observable, oldValue, newValue) -> Platform.runLater(() -> setDownloadingLegend((Long) newValue));
    /**
     * End value of the bar animation: statusCountProperty climbs from 1 toward 11 over each 800 ms
     * cycle.
     */
    int maxStatus = 11;

    /**
     * Sends an action only when the checkbox differs from item.selected. A change that came from
     * the item through onItemSelectedChange finds the two equal, so it does not echo back onto the
     * bus.
     */
    private ChangeListener<Boolean> onSelectedChange = (observable, oldValue, newValue) -> {
        if(item.selected.get() != newValue) {
            if(newValue) {
                rxBus.send(new DownloadAction(DownloadAction.DownloadActionEnum.SELECT_ITEM, item));
            } else {
                rxBus.send(new DownloadAction(DownloadAction.DownloadActionEnum.UNSELECT_ITEM, item));
            }
        }
    };

    private ChangeListener<Boolean> onItemSelectedChange = (observable, oldValue, newValue) -> Platform.runLater(() -> selected.selectedProperty().set(newValue));

    /**
     * Keeps only the current step's pseudo-class set, so stylesheets can style each step. For
     * example, moving from 4 to 5 clears status4 and sets status5.
     */
    private ChangeListener<Number> onStatusCountChange = (ov, statusOld, statusNewNumber) -> {
        int statusNew = statusNewNumber.intValue();
        progressBar.pseudoClassStateChanged(PseudoClass.getPseudoClass("status" + statusOld.intValue()), false);
        progressBar.pseudoClassStateChanged(PseudoClass.getPseudoClass("status" + statusNew), true);
    };

    private IntegerProperty statusCountProperty = new SimpleIntegerProperty(1);
    private Tooltip tooltip = new Tooltip();
    /**
     * setItem makes this cycle indefinitely, and changeVisibility plays it only while the item's
     * status is DOWNLOADING.
     */
    private Timeline timelineBar = new Timeline(new KeyFrame(
            Duration.millis(800),
            new KeyValue(statusCountProperty, maxStatus)));
    /**
     * Keeps the error tooltip at a quarter of the main window width; a 1200 px stage gives 300 px.
     */
    private ChangeListener<Number> onMainStageWidthChange = (observable, oldValue, newValue) -> Platform.runLater(() -> tooltip.setMaxWidth(newValue.doubleValue() * 0.25));
    /**
     * One listener instance delegates to changeVisibility, so the same object can be added to and
     * removed from both downloadState.state and item.downloadStatus.
     */
    private InvalidationListener changeVisibility = observable ->
        changeVisibility();

    private ChangeListener<String> percentLoadedStringListener = (observable, oldValue, newValue) -> Platform.runLater(() -> percent.textProperty().setValue(newValue));

    private ChangeListener<Number> percentLoadedListener = (observable, oldValue, newValue) -> Platform.runLater(() -> progressBar.progressProperty().setValue(newValue));

    /**
     * A reused cell must never react to its old item. So every tooltip, binding, listener and the
     * scheduled task tied to the previous item is detached first. For a non-null item, the widgets
     * are then filled and the listeners attached again. Removing a listener that was never added
     * has no effect, so a first call is fine.
     */
    public void setItem(DownloadItemState newItem) {
        stopOrRemoveTooltipUpdater();
        uninstallToolTip(barBox, downloadTooltip);
        legendBar.wrappingWidthProperty().unbind();
        percent.textProperty().unbind();
        progressBar.progressProperty().unbind();

        MainApplication.primaryStage.widthProperty().removeListener(onMainStageWidthChange);

        Tooltip.uninstall(this.boxContent, tooltip);
        selected.selectedProperty().removeListener(onSelectedChange);
        downloadState.state.removeListener(changeVisibility);
        statusCountProperty.removeListener(onStatusCountChange);
        // The item-bound listeners can only be removed while the old item is still referenced, so
        // this runs before the assignment.
        if (item != null) {
            item.loaded.removeListener(onLoadedChange);
            item.selected.removeListener(onItemSelectedChange);
            item.downloadStatus.removeListener(changeVisibility);
            item.percentLoadedString.removeListener(percentLoadedStringListener);
            item.percentLoaded.removeListener(percentLoadedListener);
        }


        item = newItem;

        if (item != null) {
            setVisible(false, warning);

            textLoader = i18nService.textLoader();

            legendBar.wrappingWidthProperty().bind(progressBar.widthProperty());
            legendBar.setTextAlignment(TextAlignment.CENTER);

            // The widgets are seeded from the current values before the listeners are added,
            // because those listeners fire only on later changes.
            percent.textProperty().setValue(item.percentLoadedString.getValue());
            progressBar.progressProperty().setValue(item.percentLoaded.getValue());
            item.percentLoadedString.addListener(percentLoadedStringListener);
            item.percentLoaded.addListener(percentLoadedListener);
            item.loaded.addListener(onLoadedChange);
            String productName = item.downloadFolderDTO.getName();
            // A name equal to the app id, ignoring case, is replaced by a localized default
            // product name.
            if(productName.equalsIgnoreCase(item.downloadFolderDTO.getAppId())) {
                productName = textLoader.getText("product.default.name");
            }
            name.setText(productName);
            name.setWrapText(true);

            Image img = defaultPicture;
            Path imgPath = Paths.get(iconsPath.toString() + File.separator + item.downloadFolderDTO.getIconName());
            // The icon is used only if its name is non-empty and the file exists; otherwise the
            // default picture stays.
            if (StringUtils.isNotEmpty(item.downloadFolderDTO.getIconName()) && Files.exists(imgPath)) {
                // The icon is stretched to 50 by 50 pixels without keeping its ratio.
                img = new Image("file:" + imgPath.toString(), 50, 50, false, true);
            }
            picture.setImage(img);
            // The user cannot toggle system updates.
            selected.disableProperty().set(item.downloadFolderDTO.isSystemUpdate());

            hbox.disableProperty().set(!item.isValidDl.get());

            selected.selectedProperty().set(item.selected.get());
            // An invalid download has its row disabled and shows the warning icon. An error
            // tooltip is added whose width follows the main window.
            if (!item.isValidDl.get()) {
                tooltip.setWrapText(true);
                textLoader.add(tooltip, "downloads.line.downloading.error").process();
                tooltip.setMaxWidth(MainApplication.primaryStage.getWidth() * 0.25);
                MainApplication.primaryStage.widthProperty().addListener(onMainStageWidthChange);
                Tooltip.install(this.boxContent, tooltip);
                setVisible(true, warning);
            }
            // Added after the checkbox was set from the item, so that initial set sends no action.
            selected.selectedProperty().addListener(onSelectedChange);
            item.selected.addListener(onItemSelectedChange);

            size.textProperty().set(humanRenaultReadableMegabyteCount(item.downloadFolderDTO.getTotalSize()));
            timelineBar.setCycleCount(Timeline.INDEFINITE);
            // Re-added on each call, because the COMPLETE branch removes it.
            statusCountProperty.addListener(onStatusCountChange);

            //Add listener
            item.downloadStatus.addListener(changeVisibility);

            downloadState.state.addListener(changeVisibility);
            // Applies the layout at once instead of waiting for the first state or status change.
            changeVisibility();
        }
    }

    /**
     * Runs on the FX thread. Outside the DOWNLOADING, COMPLETE_WITH_ERROR and PAUSE states, the
     * row shows an enabled selection box. Within them, an unchecked row shows a disabled selection
     * box. A checked row shows the bar styled by the item's status.
     */
    private void changeVisibility() {
        Platform.runLater(() -> {
            ObservableList<String> styleClass = progressBar.getStyleClass();
            if ((downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) ||
                    (downloadState.state.get().equals(DownloadStateEnum.COMPLETE_WITH_ERROR.toString())) ||
                    (downloadState.state.get().equals(DownloadStateEnum.PAUSE.toString()))) {

                // Reads the checkbox, which onItemSelectedChange keeps in step with item.selected. A
                // cell emptied before this runs has no item left to show.
                if (item != null && selected.selectedProperty().get()) {
                    setVisible(false, boxSelected);
                    setVisible(true, barBox);
                    // DOWNLOADING runs the animation, uses the progress style, starts the tooltip
                    // updater and writes the loaded and total sizes into the legend.
                    if (item.downloadStatus.get().equals(DownloadItemStateEnum.DOWNLOADING.toString())) {
                        timelineBar.play();
                        setVisible(false, valid, invalid);
                        setVisible(true, percent);
                        styleClass.remove(progressBarError);
                        styleClass.remove(progressBarSuccess);
                        if (!styleClass.contains(progressBarProgress)) {
                            styleClass.add(progressBarProgress);
                        }
                        startOrRestartTooltipUpdater();
                        setDownloadingLegend(item.loaded.getValue());
                    } else if (item.downloadStatus.get().equals(DownloadItemStateEnum.PAUSED.toString())) {
                        timelineBar.stop();
                        setVisible(false, valid, invalid);
                        setVisible(true, percent);
                        styleClass.remove(progressBarError);
                        styleClass.remove(progressBarSuccess);
                        if (!styleClass.contains(progressBarProgress)) {
                            styleClass.add(progressBarProgress);
                        }
                        stopOrRemoveTooltipUpdater();
                        uninstallToolTip(barBox, downloadTooltip);
                        setDownloadingLegend(item.loaded.getValue());
                    } else if (item.downloadStatus.get().equals(DownloadItemStateEnum.COMPLETE.toString())) {
                        setVisible(false, percent, invalid);
                        setVisible(true, valid);
                        timelineBar.stop();
                        statusCountProperty.removeListener(onStatusCountChange);
                        styleClass.remove(progressBarProgress);
                        styleClass.remove(progressBarError);
                        if (!styleClass.contains(progressBarSuccess)) {
                            styleClass.add(progressBarSuccess);
                        }
                        stopOrRemoveTooltipUpdater();
                        uninstallToolTip(barBox, downloadTooltip);
                        textLoader.processOne(legendBar, "downloads.line.finished");
                    } else if (item.downloadStatus.get().equals(DownloadItemStateEnum.ERROR.toString())) {
                        timelineBar.stop();
                        setVisible(false, percent, valid);
                        setVisible(true, invalid);
                        styleClass.remove(progressBarProgress);
                        styleClass.remove(progressBarSuccess);
                        if (!styleClass.contains(progressBarError)) {
                            styleClass.add(progressBarError);
                        }
                        stopOrRemoveTooltipUpdater();
                        uninstallToolTip(barBox, downloadTooltip);
                        textLoader.processOne(legendBar, "downloads.line.error");
                    } else {
                        // A reused cell drops the bar's look and animation of its previous item.
                        timelineBar.stop();
                        styleClass.removeAll(progressBarProgress, progressBarSuccess, progressBarError);
                        setVisible(false, valid, invalid);
                        setVisible(true, percent);
                        textLoader.processOne(legendBar, "downloads.line.pending");
                    }
                } else {
                    // An unchecked row during a download shows its selection box disabled, so its
                    // choice cannot change mid-download.
                    setVisible(false, barBox, valid, invalid, percent);
                    boxSelected.setDisable(true);
                    setVisible(true, boxSelected);
                }
            } else {
                // In any other global state the row can be selected again.
                setVisible(false, barBox, valid, invalid, percent);
                boxSelected.setDisable(false);
                setVisible(true, boxSelected);
            }
        });
    }

    /**
     * cancel(false) lets a run in progress finish, and the handle stays set so
     * startOrRestartTooltipUpdater can see it was cancelled.
     */
    private void stopOrRemoveTooltipUpdater() {
        if (schedule != null) {
            schedule.cancel(false);
        }
    }

    private void startOrRestartTooltipUpdater() {
        // Schedules only when there is no task yet or the last one was cancelled, so repeated
        // DOWNLOADING updates do not stack tasks. The first run is immediate, then one every 5
        // seconds.
        if (schedule == null || (schedule.isDone() && schedule.isCancelled())) {
            schedule = executorService.scheduleAtFixedRate(repeatedTask, 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * The legend key depends on whether the item goes to the local cache; both forms show the
     * loaded and total sizes in megabytes. It reads item, so it is called only while one is set.
     */
    private void setDownloadingLegend(long newValue) {
        if(item.isToLocalCache()) {
            textLoader.processOne(legendBar, "dealer.downloads.line.downloading.local",
                    humanRenaultReadableMegabyteCount(newValue),
                    humanRenaultReadableMegabyteCount(item.downloadFolderDTO.getTotalSize()));
        } else {
            textLoader.processOne(legendBar, "downloads.line.downloading.usb",
                    humanRenaultReadableMegabyteCount(newValue),
                    humanRenaultReadableMegabyteCount(item.downloadFolderDTO.getTotalSize()));
        }
    }
}
