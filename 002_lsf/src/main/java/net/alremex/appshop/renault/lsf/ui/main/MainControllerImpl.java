/*
 * Adds login handling to the main controller once its views are loaded: it clears the login flag,
 * and on login picks the first connected device as storage when none is set. It also disables four
 * home-view controls whenever no user is logged in.
 */
package net.alremex.appshop.renault.lsf.ui.main;

import java.net.URL;
import java.util.ResourceBundle;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.ui.ScenePosition;

public class MainControllerImpl extends MainController {

    @Inject
    private AppState appState;
    @Inject
    private RxBus rxBus;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Cleared before the listener is added, so this reset does not trigger it.
        this.appState.userIslogged.setValue(false);
        this.appState.userIslogged.addListener((observable, oldValue, newValue) -> {
            // Acts only on a change to logged in, when no storage is chosen yet and at least one
            // device is listed.
            if (newValue && appState.storage.isNull().getValue() && !appState.devices.isEmpty()) {
                rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.SET_STORAGE, this.appState.devices.get(0)));
            }
        });

        // Nodes are found by id inside the HOME view; the bindings keep them disabled while logged
        // out.
        views.get(ScenePosition.HOME).lookup("#help").disableProperty().bind(this.appState.userIslogged.not());
        views.get(ScenePosition.HOME).lookup("#help2").disableProperty().bind(this.appState.userIslogged.not());
        views.get(ScenePosition.HOME).lookup("#download").disableProperty().bind(this.appState.userIslogged.not());
        views.get(ScenePosition.HOME).lookup("#usbBlock").disableProperty().bind(this.appState.userIslogged.not());

    }
}
