/*
 * Handles device actions from the bus and identifies a newly inserted storage device. Once
 * parameters are validated, a CLEAN_ALL_SYNCHROPOINTS action deletes the synchro points of the
 * current storage and then removes that same device. setStorageNominalCase marks the storage as
 * being identified, asks the synchronization manager for its vehicles, records whether its root is
 * FAT32 and publishes LOAD_VEHICLES with that list. If any step of identification throws, the
 * storage ends in NO_KEY and the download state in INVALID.
 */
package net.alremex.appshop.renault.lsf.reducers;

import com.google.inject.Singleton;

import java.util.List;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.actions.VehicleAction;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManagerImpl;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeviceReducerImpl extends DeviceReducer {
    private final static Logger LOG = LoggerFactory.getLogger(DeviceReducerImpl.class);

    @Inject
    public DeviceReducerImpl(RxBus rxBus) {
        super(rxBus);

        // This handler ignores every action that arrives while the parameter state is anything
        // other than VALIDATED.
        rxBus.subscribeComputation(action -> {
            if (appState.parameterState.get().equals(AppState.ParamStateEnum.VALIDATED.toString())) {
                if (action instanceof DeviceAction) {
                    LOG.info("Receive action {}", action);

                    String type = ((Action) action).getType();
                    if (type.equals(DeviceAction.DeviceActionEnum.CLEAN_ALL_SYNCHROPOINTS.toString())) {
                        // The storage is read from the app state when the action arrives, and its
                        // synchro points are deleted before the same device is removed. With no
                        // storage there is nothing to clean.
                        USBStorageDevice storage = appState.storage.get();
                        if (storage != null) {
                            ((SynchronizationManagerImpl) synchronizationManager).deleteAllSynchroPoints(storage);
                            // removing the device resets its state
                            removeDevice(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, storage));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setStorageNominalCase(USBStorageDevice usbStorageDevice) {
        // IDENTIFYING_KEY is set before the vehicle lookup, so observers see the storage as in
        // progress while the lookup runs.
        appState.storageState.set(AppState.StorageStatesEnum.IDENTIFYING_KEY.toString());
        try {
            List<VehicleDTO> vehiclesForStorage = synchronizationManager.getVehiclesForStorage(usbStorageDevice);

            if (isFat32(usbStorageDevice.getRootDirectory())) {
                appState.storageState.set(AppState.StorageStatesEnum.KEY_IDENTIFIED_FAT32.toString());
            } else {
                appState.storageState.set(AppState.StorageStatesEnum.KEY_IDENTIFIED_NOT_FAT32.toString());
            }
            // LOAD_VEHICLES is sent only after the FAT32 state has been set, so the vehicle list
            // arrives with the key already identified.
            rxBus.send(new VehicleAction(VehicleAction.VehicleActionEnum.LOAD_VEHICLES, vehiclesForStorage));

        } catch (Exception e) {
            // The vehicle lookup, the FAT32 check and the send all fall here. The storage becomes
            // NO_KEY and downloads INVALID, and no vehicles are sent.
            LOG.info("Error on authenticate {}", e);
            appState.storageState.set(AppState.StorageStatesEnum.NO_KEY.toString());
            downloadState.state.set(DownloadStateEnum.INVALID.toString());
        }
    }

}
