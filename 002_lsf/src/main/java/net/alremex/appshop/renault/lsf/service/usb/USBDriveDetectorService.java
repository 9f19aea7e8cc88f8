/*
 * Watches for USB storage drives being plugged in or removed and turns each change into a
 * DeviceAction sent on the RxBus. Before sending, it checks the device list in the shared
 * AppState, so a drive already listed is not announced as new. init must run after injection
 * because it reads appState. It starts a polling detector manager, registers this service as its
 * listener, and detaches it once the screen state becomes TERMINATED.
 */
package net.alremex.appshop.renault.lsf.service.usb;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.samuelcampos.usbdrivedetector.events.DeviceEventType;
import net.samuelcampos.usbdrivedetector.events.IUSBDriveListener;
import net.samuelcampos.usbdrivedetector.events.USBStorageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBDriveDetectorService implements IUSBDriveListener {

    private static final Logger LOG = LoggerFactory.getLogger(USBDriveDetectorService.class);
    @Inject
    private RxBus rxBus;

    @Inject
    private AppState appState;

    //#########################################################################
    // Methods
    //#########################################################################

    public void init(long pollingInterval) {

        LOG.debug("Start detect usb drive");

        final USBDeviceDetectorManager manager = new USBDeviceDetectorManager(pollingInterval);
        manager.addDriveListener(this);

        // screenState holds enum names as strings, so the new value is compared with the name.
        appState.screenState.addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(AppState.ScreenStatesEnum.TERMINATED.toString())) {
                LOG.debug("Stopping USBDriveDetectorService...");
                manager.removeDriveListener(this);
            }
        });
    }

    //#########################################################################
    // IUSBDriveListener
    //#########################################################################

    @Override
    public void usbDriveEvent(USBStorageEvent usbStorageEvent) {
        LOG.info("Drive detected {}", usbStorageEvent);

        final USBStorageDevice storageDevice = usbStorageEvent.getStorageDevice();

        // Every event type other than CONNECTED is handled as a removal.
        if (usbStorageEvent.getEventType().equals(DeviceEventType.CONNECTED)) {
            // A connection is announced only for a non-null device that is not already in
            // appState.devices, so a drive that is already known does not produce a second
            // NEW_DEVICE action.
            if (storageDevice != null && !appState.devices.contains(storageDevice))
                rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.NEW_DEVICE, storageDevice));
        } else {
            // A removal is announced only for a drive present in appState.devices. This service
            // only sends the action and never edits the list itself.
            if (appState.devices.contains(storageDevice))
                rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, storageDevice));
        }
    }
}
