/*
 * Keeps the list of accepted USB keys and the one selected as storage, driven by device actions on
 * the computation scheduler. Actions are handled only while parameterState is VALIDATED, and
 * others are dropped. Changing the storage stops a running download and clears the vehicles. For a
 * non-null key it then hands over to the subclass's setStorageNominalCase. isFat32 is a file
 * system test for subclasses.
 */
package net.alremex.appshop.renault.lsf.reducers;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceReducer {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceReducer.class);

	private static final String FAT32 = "FAT32";

	private static final String MSDOS = "MSDOS";

	protected RxBus rxBus;

	@Inject
	protected AppState appState;

	@Inject
	protected SynchronizationManager synchronizationManager;

	@Inject
	protected DownloadState downloadState;

	@Inject
	private VehicleReducer vehicleReducer;

	@Inject
	private DownloadReducer downloadReducer;

	public DeviceReducer(RxBus rxBus) {
		this.rxBus = rxBus;

		this.rxBus.subscribeComputation(action -> {
			if (appState.parameterState.get().equals(AppState.ParamStateEnum.VALIDATED.toString()) && action instanceof DeviceAction) {
				String type = ((Action) action).getType();
				if (type.equals(DeviceAction.DeviceActionEnum.NEW_DEVICE.toString())) {
					USBStorageDevice usbStorageDevice = (USBStorageDevice) ((Action) action).getPayload();
					if (synchronizationManager.isValidKey(usbStorageDevice)) {
						appState.devices.add(usbStorageDevice);

						LOG.info("Receive action {}, usb key validated and user is logged : {}", action,
								appState.userIslogged.getValue());
						// A key is selected automatically only when it is the first accepted one
						// and the user is logged in. For example, a second key inserted while one
						// is selected is only added to the list.
						if (appState.devices.size() == 1 && appState.userIslogged.getValue()) {
							rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.SET_STORAGE, usbStorageDevice));
						}

					}
				} else if (type.equals(DeviceAction.DeviceActionEnum.REMOVE_DEVICE.toString())) {
					removeDevice((Action) action);
				} else if (type.equals(DeviceAction.DeviceActionEnum.SET_STORAGE.toString())) {
					USBStorageDevice usbStorageDevice = (USBStorageDevice) ((Action) action).getPayload();
					setStorage(usbStorageDevice);
				} else if (type.equals(DeviceAction.DeviceActionEnum.REFRESH_STORAGE.toString())) {
					// setStorage ignores the key already selected, so the storage passes through
					// null first to force the clear-and-reselect steps for the same key.
					downloadState.state.set(DownloadStateEnum.INVALID.toString());
					USBStorageDevice oldStorage = appState.storage.get();
					setStorage(null);
					setStorage(oldStorage);
				}
			}
		});

	}

	/**
	 * The payload must be a non-null USBStorageDevice. Removing the selected key falls back to the
	 * first remaining key, or to no key when the list becomes empty.
	 */
	public void removeDevice(Action action) {
		USBStorageDevice usbStorageDevice = (USBStorageDevice) action.getPayload();
		appState.devices.remove(usbStorageDevice);
		if (usbStorageDevice.equals(appState.storage.getValue())) {
			if (appState.devices.size() > 0) {
				setStorage(appState.devices.get(0));
			} else {
				setStorage(null);
			}
		}
	}

	private void setStorage(USBStorageDevice usbStorageDevice) {
		USBStorageDevice oldStorage = appState.storage.get();

		// A null current storage always proceeds, so setStorage(null) with nothing selected still
		// runs the null branch and sets NO_KEY.
		if (oldStorage == null || !oldStorage.equals(usbStorageDevice)) {
			if (downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
				downloadReducer.stopAllDownloads();
			}

			appState.storage.set(usbStorageDevice);

			if (usbStorageDevice == null) {
				appState.storage.set(null);
				vehicleReducer.clearVehicles();
				appState.storageState.set(AppState.StorageStatesEnum.NO_KEY.toString());
			} else {
				vehicleReducer.clearVehicles();
				// Subclasses handle a newly selected storage
				setStorageNominalCase(usbStorageDevice);
			}
		}
	}

	protected abstract void setStorageNominalCase(USBStorageDevice usbStorageDevice);

	/**
	 * Matches by substring on the upper-cased file store type, so "msdos" becomes MSDOS and
	 * matches. Files.getFileStore throws IOException on an I/O error.
	 */
	protected boolean isFat32(File rootDirectory) throws IOException {
		FileStore fileSystem = Files.getFileStore(rootDirectory.toPath());
		String type = fileSystem.type().toUpperCase();
		LOG.info("Path {} is {}", rootDirectory.toPath(), type);

		return type.contains(FAT32) || type.contains(MSDOS);
	}
}
