/*
 * Concrete vehicle reducer that adds handling for VERIFY_VEHICLE_UPDATES. It queries the download
 * service with the action's vehicle identifier and records progress and outcome in
 * VerifyUpdatesState. After vehicles are loaded, it sends LOAD_DOWNLOADS on the bus. Two handlers
 * are registered, the base one and this one, so each VehicleAction passes through both.
 */
package net.alremex.appshop.renault.lsf.reducers;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.actions.VehicleAction;
import net.alremex.appshop.renault.lsf.dto.ResponseVerifyUpdatesDTO;
import net.alremex.appshop.renault.lsf.dto.VerifyUpdateDTO;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadServiceImpl;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.VerifyUpdatesState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class VehicleReducerImpl extends VehicleReducer {
    private static final Logger LOG = LoggerFactory.getLogger(VehicleReducerImpl.class);

    @Inject
    private DownloadServiceImpl downloadService;
    @Inject
    private VerifyUpdatesState verifyUpdatesState;

    @Inject
    public VehicleReducerImpl(RxBus rxBus) {
        // The super call registers the base load and clear handler before this constructor adds
        // its own subscription.
        super(rxBus);

        rxBus.subscribeComputation((action) -> {
            if (appState.parameterState.get().equals(AppState.ParamStateEnum.VALIDATED.toString())) {
                if (action instanceof VehicleAction) {
                    LOG.info("Receive action {}", action);
                    String type = ((Action) action).getType();
                    if (type.equals(VehicleAction.VehicleActionEnum.VERIFY_VEHICLE_UPDATES.toString())) {
                        String svin = (String) ((Action) action).getPayload();
                        // With a null payload the state goes straight to ERROR and no server call
                        // is made. A payload that is not a String throws ClassCastException on the
                        // cast above.
                        if (svin == null) {
                            LOG.error("An error occured with verify vehicle updates, payload is null");
                            verifyUpdatesState.state.set(VerifyUpdatesState.StatusStateEnum.ERROR.toString());
                            return;
                        }
                        // SEARCHING is set before the blocking call, and svin is stored so
                        // observers know which vehicle is being checked.
                        verifyUpdatesState.state.set(VerifyUpdatesState.StatusStateEnum.SEARCHING.toString());
                        verifyUpdatesState.svin.set(svin);
                        Call<ResponseVerifyUpdatesDTO> responseVerifyUpdatesDTOCall = downloadService.verifyUpdates(svin);
                        try {
                            // Retrofit's execute() runs the request synchronously on the thread
                            // delivering the action. Only IOException is caught below.
                            Response<ResponseVerifyUpdatesDTO> response = responseVerifyUpdatesDTOCall.execute();
                            // A non-2xx response, an empty body, or a body without a
                            // VerifyUpdateDTO all lead to ERROR, and the result is left unchanged.
                            if (!response.isSuccessful() || response.body() == null || response.body().getVerifyUpdateDTO() == null) {
                                verifyUpdatesState.state.set(VerifyUpdatesState.StatusStateEnum.ERROR.toString());
                                LOG.error("An error occured with verify vehicle updates, error calling server {}", response.raw().toString());
                                return;
                            }
                            VerifyUpdateDTO verifyUpdateDTO = response.body().getVerifyUpdateDTO();
                            LOG.info("Verify updates response {}", verifyUpdateDTO);
                            verifyUpdatesState.state.set(VerifyUpdatesState.StatusStateEnum.FOUND.toString());
                            // setAll replaces the whole content of the observable list with the
                            // maps from the response.
                            verifyUpdatesState.updatesDTOS.setAll(verifyUpdateDTO.getMaps());
                        } catch (IOException e) {
                            verifyUpdatesState.state.set(VerifyUpdatesState.StatusStateEnum.ERROR.toString());
                            LOG.error("An error occured with verify vehicle updates, exception calling server", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void loadVehiclesSpecific() {
        // Asks the download reducer, through the bus, to load downloads for the vehicles just
        // stored.
        rxBus.send(new DownloadAction(DownloadAction.DownloadActionEnum.LOAD_DOWNLOADS));
    }
}
