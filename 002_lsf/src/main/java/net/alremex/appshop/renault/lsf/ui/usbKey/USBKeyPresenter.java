/*
 * Drives the USB key panel: whether a key is present, its free and total space, a device chooser
 * when several keys are connected, and a warning line that depends on login, download and storage
 * state. Everything runs from listeners added in initialize on the shared app and download state,
 * and most of them move node updates into Platform.runLater. A user's choice in the chooser goes
 * out as a SET_STORAGE action on the bus, and during a download a timer refreshes the free space
 * every three minutes.
 */
package net.alremex.appshop.renault.lsf.ui.usbKey;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.utils.UIUtils;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBKeyPresenter implements Initializable {
	private static final Logger LOG = LoggerFactory.getLogger(USBKeyPresenter.class);
	/**
	 * The not-present image is also shown for a key with too little space, and the present one
	 * during a download.
	 */
	private static final Image USB_NOT_PRESENT_IMAGE = new Image("images/key_ko.png");
	private static final Image USB_PRESENT_IMAGE = new Image("images/key_ok.png");
	@Inject
	protected RxBus rxBus;
	@FXML
	private Text usbSpaceLeftText;
	@FXML
	private Text usbSpaceTotalText;
	@FXML
	private Pane usbSpaceLeftFlow;
	@FXML
	private Pane usbSpaceTotalFlow;
	@FXML
	private ImageView usbStatus;
	@FXML
	private Pane usbNotPresentMessage;

	@FXML
	private Text usbSpaceLeftDescText;

	@FXML
	private Text usbSpaceTotalDescText;

	@FXML
	private Text usbNotPresent1Text;

	@FXML
	private Text usbNotPresent2Text;

	@FXML
	private Pane warningCtnr;

	@FXML
	private Label warningKey;

	@FXML
	private ComboBox<USBStorageDevice> chooseDevice;

	@Inject
	private I18nService i18nService;

	@Inject
	private AppState appState;

	@Inject
	private DownloadState downloadState;

	@Inject
	private USBKeyViewModel model;

	/**
	 * Replaced on each switch to DOWNLOADING, because a cancelled Timer cannot schedule new tasks.
	 */
	private Timer timer = new Timer();

	/**
	 * Kept so setWarningText can reload the warning label's text with processOne.
	 */
	private TextLoader textLoader;

	/**
	 * True while the program itself sets the chooser, so that only the user's choice is sent.
	 */
	private boolean settingChooser;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Starts in the no-key layout; the storageState listener below switches it once a key is
		// seen.
		UIUtils.setVisible(true,  usbNotPresentMessage);
		UIUtils.setVisible(false,  usbSpaceLeftFlow, usbSpaceTotalFlow);
		UIUtils.setVisible(false,  chooseDevice);
		UIUtils.setVisible(false,  warningCtnr);
		setUpChooseDevice();

		usbStatus.setImage(USB_NOT_PRESENT_IMAGE);
		textLoader = i18nService.textLoader();
		textLoader.
				add(usbSpaceLeftDescText, "usb.spaceLeft").
				add(usbSpaceTotalDescText, "usb.spaceTotal").
				add(usbNotPresent1Text, "usb.notPresent1").
				add(usbNotPresent2Text, "usb.notPresent2").
				process();

		// Acts only while a key is set: a non-empty vehicle list marks the single-key property
		// true and shows the present image, and an empty one shows the not-present image. Both
		// cases refresh the space.
		downloadState.vehicles.addListener((ListChangeListener<Object>) c -> {
			USBStorageDevice usbStorageDevice = appState.storage.get();
			if (usbStorageDevice != null) {
				Platform.runLater(()-> {
					if (downloadState.vehicles.size() > 0) {
						usbStatus.setImage(USB_PRESENT_IMAGE);
						model.singleUsbDevicePresentProperty().setValue(true);
						refreshSpaceLeft(usbStorageDevice);
					} else {
						usbStatus.setImage(USB_NOT_PRESENT_IMAGE);
						refreshSpaceLeft(usbStorageDevice);
					}
				});
			}
		});

		// Maps the download state to the chooser and the timer: DOWNLOADING locks the chooser and
		// starts the timer, SEARCHING_DL locks it and stops the timer, and any other state unlocks
		// it and stops the timer.
		downloadState.state.addListener((observable, oldValue, newValue) -> {
			if (downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
				Platform.runLater(() -> chooseDevice.setDisable(true));
				//start the timer
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer thread, so the space is shown on the FX thread, and only
						// while a key is set: a key removed meanwhile leaves nothing to measure.
						USBStorageDevice storage = appState.storage.get();
						if (storage != null) {
							Platform.runLater(() -> refreshSpaceLeft(storage));
						}
						LOG.debug("Timer checking key space left");
					}
				}, 0, 180 * 1000); // schedule in 0 milliseconds, 180 sec period

			} else if (downloadState.state.get().equals(DownloadStateEnum.SEARCHING_DL.toString())){
					timer.cancel();
					Platform.runLater(() -> chooseDevice.setDisable(true));
			} else {
				timer.cancel();
				Platform.runLater(() -> chooseDevice.setDisable(false));
			}
		});

		// The reducers set this state on their own thread, so the nodes change on the FX thread.
		appState.storageState.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
			// The message goes with neither a single key nor several keys being present, the space
			// rows with a single key, and the chooser with several.
			UIUtils.setVisible(model.singleUsbDevicePresentProperty().not().and(model.multipleUsbDevicePresentProperty().not()), usbNotPresentMessage);
			UIUtils.setVisible(model.singleUsbDevicePresentProperty(), usbSpaceLeftFlow, usbSpaceTotalFlow);
			UIUtils.setVisible(model.multipleUsbDevicePresentProperty(), chooseDevice);

			// Locks the chooser only while a key is being identified; any other storage state
			// unlocks it.
			if (newValue.equals(AppState.StorageStatesEnum.IDENTIFYING_KEY.toString())) {
				chooseDevice.setDisable(true);
			} else {
				chooseDevice.setDisable(false);
			}
		}));
		// manage the warning box
		appState.storageState.addListener((observable, oldValue, newValue) -> setWarningText());
		appState.userIslogged.addListener((observable, oldValue, newValue) -> setWarningText());
		downloadState.state.addListener((observable, oldValue, newValue) -> setWarningText());
		downloadState.hasEnoughSpace.addListener((observable, oldValue, newValue) -> setWarningText());

		// A null key means it was unplugged; any other value is the current key, mirrored into the
		// chooser.
		appState.storage.addListener((observable, oldValue, newValue) -> {
			LOG.debug("USB Key value update");
			Platform.runLater(()-> {
				if (newValue == null) {
					onUnplug();
				} else {
					onPlug(newValue);
				}
			});

		});

		// Rebuilds the chooser's items from a copy of the device list; the flag keeps any value
		// change this causes from being sent as a user choice.
		appState.devices.addListener((ListChangeListener<? super USBStorageDevice>) c ->
				Platform.runLater(()-> {
					settingChooser = true;
					chooseDevice.setItems(FXCollections.observableArrayList(appState.devices));
					settingChooser = false;
				})
		);
	}

	/**
	 * Picks one warning by priority. When logged out it is hidden. Otherwise the order is
	 * DOWNLOADING, then a found download with too little space, then a non-FAT32 key, then a FAT32
	 * key; in any other case it is hidden with the not-present image. Storage, download and space
	 * are read before runLater, but the login flag is read inside it.
	 */
	private void setWarningText() {
		String storage = appState.storageState.get();
		String download = downloadState.state.get();
		boolean enoughSpace = downloadState.hasEnoughSpace.get();
		LOG.debug("set warning {} {}", storage, download);
		Platform.runLater(()-> {
			// Removed first and added back only in the DOWNLOADING branch.
			warningKey.getStyleClass().remove("warning-text");
			if (appState.userIslogged.get()) {
				if (download.equals(DownloadStateEnum.DOWNLOADING.toString())) {
					warningKey.setTextFill(Color.BLACK);
					warningKey.getStyleClass().add("warning-text");
					usbStatus.setImage(USB_PRESENT_IMAGE);
					textLoader.processOne(warningKey, "help.during.download");
					usbSpaceLeftText.getStyleClass().clear();
					usbSpaceLeftText.getStyleClass().add("yellowText");
					UIUtils.setVisible(true,  warningCtnr);
				} else if (download.equals(DownloadStateEnum.DL_FOUND.toString()) && !enoughSpace) {
					UIUtils.setVisible(true,  warningCtnr);
					warningKey.setTextFill(Color.RED);
					usbStatus.setImage(USB_NOT_PRESENT_IMAGE);
					textLoader.processOne(warningKey, "help.notEnoughSpace");
					usbSpaceLeftText.getStyleClass().clear();
					usbSpaceLeftText.getStyleClass().add("redText");
				} else if (storage.equals(AppState.StorageStatesEnum.KEY_IDENTIFIED_NOT_FAT32.toString())) {
					UIUtils.setVisible(true,  warningCtnr);
					warningKey.setTextFill(Color.BLACK);
					usbStatus.setImage(USB_PRESENT_IMAGE);
					usbSpaceLeftText.getStyleClass().clear();
					usbSpaceLeftText.getStyleClass().add("yellowText");
					textLoader.processOne(warningKey, "help.notFat32");
				} else if (storage.equals(AppState.StorageStatesEnum.KEY_IDENTIFIED_FAT32.toString())) {
					UIUtils.setVisible(true,  warningCtnr);
					warningKey.setTextFill(Color.BLACK);
					usbStatus.setImage(USB_PRESENT_IMAGE);
					usbSpaceLeftText.getStyleClass().clear();
					usbSpaceLeftText.getStyleClass().add("yellowText");
					textLoader.processOne(warningKey, "help.integrity");
				} else {
					usbStatus.setImage(USB_NOT_PRESENT_IMAGE);
					UIUtils.setVisible(false,  warningCtnr);
				}
			} else {
				UIUtils.setVisible(false,  warningCtnr);
			}
		});
	}

	private void setUpChooseDevice() {
		// Shows devices by system display name and maps text back to the first device with that
		// name, or to null after logging.
		chooseDevice.setConverter(new StringConverter<USBStorageDevice>() {
			@Override
			public String toString(USBStorageDevice object) {
				return object.getSystemDisplayName();
			}

			@Override
			public USBStorageDevice fromString(String string) {
				Optional<USBStorageDevice> device = appState.devices.stream().filter(d -> d.getSystemDisplayName().equals(string)).findFirst();
				if (device.isPresent()) {
					return device.get();
				} else {
					LOG.error("Unable to find device by name {}", string);
					return null;
				}
			}
		});

		chooseDevice.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Sends SET_STORAGE only for a non-null device different from the previous one, chosen by
			// the user: onPlug and the list refresh set this value too, and send nothing.
			if (!settingChooser && newValue != null && !newValue.equals(oldValue)) {
				rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.SET_STORAGE, newValue));
			}
		});
	}

	/**
	 * Only clears the single-key flag and the image; the chooser keeps its last value.
	 */
	private void onUnplug() {
		model.singleUsbDevicePresentProperty().setValue(false);
		usbStatus.setImage(USB_NOT_PRESENT_IMAGE);
	}

	private void onPlug(USBStorageDevice storageDevice) {
		Platform.runLater(()->{
			settingChooser = true;
			chooseDevice.valueProperty().setValue(storageDevice);
			settingChooser = false;
		});
	}

	/**
	 * Reads usable and total space from the key's root directory on each call, so the figures are
	 * current. It sets node text, so callers run it on the FX thread.
	 */
	private void refreshSpaceLeft(USBStorageDevice storageDevice) {
		String spaceLeft = DownloadUtils.humanReadableByteCount(storageDevice.getRootDirectory().getUsableSpace(), true);
		usbSpaceLeftText.textProperty().set(spaceLeft);
		usbSpaceLeftText.getStyleClass().clear();
		// Red only when the formatted text equals NO_SPACE_LEFT, so the test is on the string, not
		// on the byte count.
		String styleClass = DownloadUtils.NO_SPACE_LEFT.equals(spaceLeft) ? "redText" : "yellowText";
		usbSpaceLeftText.getStyleClass().add(styleClass);

		usbSpaceTotalText.textProperty().set(DownloadUtils.humanReadableByteCount(storageDevice.getRootDirectory().getTotalSpace(), true));
	}
}
