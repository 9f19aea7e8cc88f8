/*
 * Listens on the RxBus for vehicle actions and acts on them only once the parameter state equals
 * VALIDATED. LOAD_VEHICLES replaces the shared vehicle list in DownloadState with the action's
 * payload, and CLEAR_VEHICLES empties it. Clearing vehicles also clears downloads through
 * DownloadReducer. After a load, each subclass adds its own follow-up in loadVehiclesSpecific.
 */
package net.alremex.appshop.renault.lsf.reducers;

import java.util.List;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.VehicleAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VehicleReducer {
    private static final Logger LOG = LoggerFactory.getLogger(VehicleReducer.class);

    @Inject
    protected DownloadState downloadState;

    @Inject
    protected DownloadReducer downloadReducer;

    @Inject
    protected RxBus rxBus;

    @Inject
    protected AppState appState;

    public VehicleReducer(RxBus rxBus) {
        this.rxBus = rxBus;
        // The handler reads appState, downloadState and downloadReducer only when an action
        // arrives, so field injection must be finished before the first action.
        rxBus.subscribeComputation((action) -> {
            // Any action that arrives before the parameters are validated is ignored by this
            // handler.
            if (appState.parameterState.get().equals(AppState.ParamStateEnum.VALIDATED.toString())) {
                if (action instanceof VehicleAction) {
                    LOG.info("Receive action {}", action);
                    String type = ((Action) action).getType();
                    if (type.equals(VehicleAction.VehicleActionEnum.LOAD_VEHICLES.toString())) {
                        // Clearing first makes the list hold exactly the payload instead of adding
                        // to it, and it also drops the downloads tied to the old vehicles.
                        clearVehicles();
                        // The payload is cast to a raw List, so a LOAD_VEHICLES action whose
                        // payload is not a List throws ClassCastException here.
                        downloadState.vehicles.addAll((List) ((Action) action).getPayload());
                        loadVehiclesSpecific();
                    } else if (type.equals(VehicleAction.VehicleActionEnum.CLEAR_VEHICLES.toString())) {
                        clearVehicles();
                    }
                }
            }
        });

    }

    /**
     * Runs right after the vehicle list has been refilled, so implementations can rely on it
     * holding the new vehicles.
     */
    protected abstract void loadVehiclesSpecific();

    public void clearVehicles() {
        downloadState.vehicles.clear();
        downloadReducer.clearDownloads();
    }
}
