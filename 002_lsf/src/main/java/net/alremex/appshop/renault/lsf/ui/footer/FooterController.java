/*
 * Shows the footer status line and the restart link from three application state strings:
 * internet, parameter and update. A change to any of them reruns onAppStateChange on the FX
 * thread. That method reads all three together and picks one message and style, or the restart
 * link when an update is available; the link restarts the application.
 */
package net.alremex.appshop.renault.lsf.ui.footer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.controller.StartJarUtils;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.update.VersionHandler;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.utils.UIUtils;

public class FooterController implements Initializable {
    @FXML
    protected Text updateText;

    @FXML
    protected Hyperlink restart;

    @Inject
    protected I18nService i18nService;

    @Inject
    private AppState appState;

    @Inject
    private VersionHandler versionHandler;

    private TextLoader textLoader;

    public void initialize(URL location, ResourceBundle resources) {
        // Both stay hidden until the first state change decides what to show.
        UIUtils.setVisible(false, this.restart, this.updateText);
        this.textLoader = this.i18nService.textLoader();
        this.textLoader.add(this.restart, "update.restart").process();

        // One handler serves all three properties, so the footer reflects the latest combination
        // rather than only the value that changed.
        appState.parameterState.addListener((observable, oldValue, newValue) -> Platform.runLater(this::onAppStateChange));
        appState.updateState.addListener((observable, oldValue, newValue) -> Platform.runLater(this::onAppStateChange));
        appState.internetState.addListener((observable, oldValue, newValue) -> Platform.runLater(this::onAppStateChange));
    }

    private void onAppStateChange() {
        String paramState = appState.parameterState.get();
        String updateState = appState.updateState.get();
        String internetState = appState.internetState.get();

        // Internet state takes precedence. Parameter state is read only for VALIDATED_ATC, and
        // update state only for VALIDATED parameters.
        // The restart link shows only with an update available; every other branch hides it.
        UIUtils.setVisible(false, this.restart);
        if (internetState.equals(AppState.InternetStateEnum.VALIDATED_ATC.toString())) {
            if (paramState.equals(AppState.ParamStateEnum.VALIDATED.toString())) {
                //gestion update
                UIUtils.setVisible(false, this.restart, this.updateText);

                if (updateState.equals(AppState.UpdateStatesEnum.UP_TO_DATE.toString())) {
                    UIUtils.setVisible(true, this.updateText);
                    this.textLoader.processOne(this.updateText, "update.upToDate", versionHandler.getPomVersion());
                    // setAll replaces every style class, so the text carries only info or error,
                    // never both.
                    this.updateText.getStyleClass().setAll("info");
                } else if (updateState.equals(AppState.UpdateStatesEnum.ERROR.toString())) {
                    UIUtils.setVisible(true, this.updateText);
                    this.textLoader.processOne(this.updateText, "update.error");
                    this.updateText.getStyleClass().setAll("error");
                } else if (updateState.equals(AppState.UpdateStatesEnum.CHECKING_FOR_UPDATES.toString())) {
                    UIUtils.setVisible(true, this.updateText);
                    this.textLoader.processOne(this.updateText, "update.checking");
                    this.updateText.getStyleClass().setAll("info");
                } else if (updateState.equals(AppState.UpdateStatesEnum.UPDATES_AVAILABLE.toString())) {
                    // The status text stays hidden here; only the link shows.
                    UIUtils.setVisible(true, restart);
                }
            } else if (paramState.equals(AppState.ParamStateEnum.R2D2_ERROR.toString())) {
                UIUtils.setVisible(true, this.updateText);
                this.textLoader.processOne(this.updateText, "dealer.footer.error.r2d2");
                this.updateText.getStyleClass().setAll("error");
            } else if (paramState.equals(AppState.ParamStateEnum.LOCAL_CACHE_ERROR.toString())) {
                UIUtils.setVisible(true, this.updateText);
                this.textLoader.processOne(this.updateText, "dealer.footer.error.localCache");
                this.updateText.getStyleClass().setAll("error");
            }
        } else if (internetState.equals(AppState.InternetStateEnum.VALIDATED_GOOGLE.toString())) {
            UIUtils.setVisible(true, this.updateText);
            this.textLoader.processOne(this.updateText, "footer.error.internet");
            this.updateText.getStyleClass().setAll("error");
        } else if (internetState.equals(AppState.InternetStateEnum.ERROR.toString())) {
            UIUtils.setVisible(true, this.updateText);
            this.textLoader.processOne(this.updateText, "footer.error.internet");
            this.updateText.getStyleClass().setAll("error");

        }

    }

    /**
     * Handler for the restart link, which is shown only when an update is available.
     */
    public void restart(ActionEvent actionEvent) {
        StartJarUtils.restartApp();
    }
}
