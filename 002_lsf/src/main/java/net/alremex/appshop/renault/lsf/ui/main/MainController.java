/*
 * Builds the main window: four views are loaded into one stack pane, each shifted sideways by its
 * ScenePosition, and only one is shown at a time. The goTo* button handlers do not switch views
 * themselves; goToOrBack sends a CHANGE_PAGE action on the RxBus, and the AppState screenState
 * listener registered in initialize answers by calling goTo, which slides and fades the views on
 * the FX thread. A DownloadState listener disables the navigation buttons while a download runs.
 * In the dev profile, extra buttons simulate USB keys, login and a crash. Subclasses extend
 * initialize and rely on the views map being filled by super.initialize.
 */
package net.alremex.appshop.renault.lsf.ui.main;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducer;
import net.alremex.appshop.renault.lsf.service.Constants;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.ui.ScenePosition;
import net.alremex.appshop.renault.lsf.ui.helpme.HelpMeController;
import net.alremex.appshop.renault.lsf.ui.home.HomeController;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceController;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;
import net.alremex.appshop.renault.lsf.ui.vehicle.VehicleController;
import net.alremex.appshop.renault.lsf.utils.Factory;
import net.alremex.appshop.renault.lsf.utils.UIUtils;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MainController implements Initializable {

    /**
     * Length of both the slide and the fade in goTo.
     */
    public static final Duration ANIMATION_DURATION = Duration.millis(150);
    private static final Logger LOG = LoggerFactory.getLogger(MainController.class);

    /**
     * Filled in initialize in the order VEHICLES, HOME, PREFERENCES, HELP; goTo iterates it, and
     * subclasses look up nodes in its views.
     */
    protected final LinkedHashMap<ScenePosition, Parent> views = new LinkedHashMap<>();
    @FXML
    public Button buttonClearPref;


    @FXML
    protected Text applicationTitle1;
    @FXML
    protected Text applicationTitle2;
    @FXML
    protected Text applicationTitle3;
    @FXML
    protected Text applicationTitle4;
    @FXML
    protected Text applicationTitle5;
    @FXML
    protected Text applicationTitle6;

    @Inject
    protected I18nService i18nService;
    protected TextLoader textLoader;
    @FXML
    protected Button buttonVehicles;
    @FXML
    protected Button buttonHome;
    @FXML
    protected Button buttonHelp;
    @FXML
    private StackPane rootPane;
    @FXML
    private Button buttonToggleLogin;
    @FXML
    private Button buttonSimulateConnect1;
    @FXML
    private Button buttonSimulateConnect2;
    @FXML
    private Button buttonSimulateConnect3;
    @FXML
    private Button buttonSimulateDisconnect;
    @FXML
    private Button buttonTranslations;
    @FXML
    private Button buttonCrash;
    @FXML
    private Button buttonPref;

    @Inject
    private PreferencesService preferencesService;
    @Inject
    @Named("profile")
    private String profile;
    @Inject
    private SystemService systemService;

    /**
     * Starts at HOME and changes only at the end of goTo's queued block; goToOrBack compares
     * against it to detect a press on the current view's button.
     */
    private ScenePosition currentPosition;
    @Inject
    private SynchronizationManager synchronizationManager;
    @Inject
    private DownloadState downloadState;
    @Inject
    private RxBus rxBus;
    @Inject
    private AppState appState;
    @Inject
    private DeviceReducer deviceReducer;
    @Inject
    private Factory factory;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Titles 1 to 5 are plain keys handed to the text loader, while title 6 is set separately
        // because it appends the application title suffix.
        i18nService.textLoader()
                .add(applicationTitle1, "application.title.1")
                .add(applicationTitle2, "application.title.2")
                .add(applicationTitle3, "application.title.3")
                .add(applicationTitle4, "application.title.4")
                .add(applicationTitle5, "application.title.5")
                .process();
        applicationTitle6.textProperty().setValue(i18nService.textLoader()
                .getText("application.title.6")
                .concat(MainApplication.getAppTitleSuffix())
        );

        // load the views
        Preferences config = preferencesService.getConfig();
        try {
            // The injector is passed as the controller factory, so each loaded view gets its
            // controller from it. Only HOME is loaded as current; the other three start at opacity
            // 0.
            Parent cars = FXMLLoader.load(VehicleController.class.getResource("vehicles.fxml"), null, null, MainApplication.injectorInstance);
            initView(cars, ScenePosition.VEHICLES, false);
            Parent home = getParentWithCss("home", HomeController.class);
            initView(home, ScenePosition.HOME, true);
            Parent preference = getParentWithCss("preference", PreferenceController.class);
            initView(preference, ScenePosition.PREFERENCES, false);
            Parent help = FXMLLoader.load(HelpMeController.class.getResource("helpme.fxml"), null, null, MainApplication.injectorInstance);
            initView(help, ScenePosition.HELP, false);
        } catch (IOException e) {
            // initialize cannot throw a checked exception, so a failed load stops startup as an
            // unchecked one.
            throw new RuntimeException("Could not load fxml in MainController", e);
        }
        // Matches the HOME view, the only one added as current above.
        currentPosition = ScenePosition.HOME;

        // set up buttons
        UIUtils.setVisible(new SimpleBooleanProperty(profile.equals(Constants.Profile.DEV)), buttonToggleLogin, buttonSimulateConnect1,
                buttonSimulateConnect2, buttonSimulateConnect3, buttonSimulateDisconnect, buttonTranslations,
                buttonCrash, buttonClearPref);

        // react to events
        // Both states are set on the reducers' threads, so the buttons change on the FX thread.
        this.downloadState.state.addListener((o, oldValue, newValue) -> Platform.runLater(() -> {
            // The runnable reads the property when it runs instead of using newValue, so after
            // several queued changes the buttons follow the latest state.
            if (this.downloadState.state.get().equals(DownloadStateEnum.DOWNLOADING.toString())) {
                UIUtils.setDisable(true, buttonVehicles, buttonHome, buttonPref, buttonHelp);
            } else {
                UIUtils.setDisable(false, buttonVehicles, buttonHome, buttonPref, buttonHelp);
            }
        }));


        // newValue is matched by equals against the enum names. An unmatched value leaves every
        // button deselected and the view unchanged.
        this.appState.screenState.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            // All four buttons are deselected first so at most one ends up selected; for example,
            // CARS moves to the VEHICLES view and selects only buttonVehicles.
            UIUtils.setSelect(false, buttonVehicles, buttonHome, buttonPref, buttonHelp);
            if (newValue.equals(AppState.ScreenStatesEnum.CARS.toString())) {
                goTo(ScenePosition.VEHICLES);
                UIUtils.setSelect(true, buttonVehicles);
            } else if (newValue.equals(AppState.ScreenStatesEnum.DOWNLOADS.toString())) {
                // The DOWNLOADS screen state is shown by the HOME view.
                goTo(ScenePosition.HOME);
                UIUtils.setSelect(true, buttonHome);
            } else if (newValue.equals(AppState.ScreenStatesEnum.SETTINGS.toString())) {
                goTo(ScenePosition.PREFERENCES);
                UIUtils.setSelect(true, buttonPref);
            } else if (newValue.equals(AppState.ScreenStatesEnum.HELP.toString())) {
                goTo(ScenePosition.HELP);
                UIUtils.setSelect(true, buttonHelp);
            }
        }));


        // set up views, once the screen state listener above can follow the change
        if (!config.getBoolean(PreferenceModelView.PREFERENCES_DEFINED_KEY, false)) {
            // Until the preferences are marked defined, the first screen is settings; goTo marks
            // them defined when the preference view is left. Otherwise HOME is brought to front
            // directly, with no action sent.
            rxBus.send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.SETTINGS.toString()));
        } else {
            views.get(ScenePosition.HOME).toFront();
            UIUtils.setSelect(true, buttonHome);
        }

        // Each suffix gives a separate temporary directory, so the three buttons can simulate
        // three different keys.
        buttonSimulateConnect1.setOnAction(event -> simulateUSBConnect("1"));

        buttonSimulateConnect2.setOnAction(event -> simulateUSBConnect("2"));

        buttonSimulateConnect3.setOnAction(event -> simulateUSBConnect("3"));
    }

    /**
     * Loads name.fxml and adds name.css, both resolved next to the given controller class.
     */
    private Parent getParentWithCss(String name, Class classController) throws IOException {
        Parent parent = FXMLLoader.load(classController.getResource(name + ".fxml"), null, null, MainApplication.injectorInstance);
        parent.getStylesheets().add(classController.getResource(name + ".css").toExternalForm());
        return parent;
    }

    public void clearPref(ActionEvent actionEvent) {
        preferencesService.clearProperties();
    }

    public void goToPreferences() {
        goToOrBack(ScenePosition.PREFERENCES);
    }

    public void goToHelp(ActionEvent actionEvent) {
        goToOrBack(ScenePosition.HELP);
    }

    public void goToVehicles() {
        goToOrBack(ScenePosition.VEHICLES);
    }

    public void goToHome() {
        goToOrBack(ScenePosition.HOME);
    }

    /**
     * The simulated device is rooted in a temporary directory; NEW_DEVICE is sent only if that
     * device is not already listed, the synchronization manager accepts it as a key and a user is
     * logged in.
     */
    public void simulateUSBConnect(String suffix) {
        USBStorageDevice device = new USBStorageDevice(systemService.getTmpDir(suffix), null, null, null);
        if (!appState.devices.contains(device) && synchronizationManager.isValidKey(device) && appState.userIslogged.getValue()) {
            rxBus.send(new DeviceAction(DeviceAction.DeviceActionEnum.NEW_DEVICE, device));
        }
    }

    /**
     * Removes at most one device, the first whose root is a temporary directory, by calling the
     * reducer directly instead of going through the RxBus.
     */
    public void simulateUSBDisconnect() throws InterruptedException {
        if(appState.devices.size()>0) {
            // only simulated devices (in the temporary directory) are removed
            final ObservableList<USBStorageDevice> simulatedDevices = appState.devices.filtered(u -> systemService.isTmpDir(u.getRootDirectory()));
            final USBStorageDevice usbStorageDevice = simulatedDevices.isEmpty() ? null : simulatedDevices.get(0);
            if (usbStorageDevice != null) {

                deviceReducer.removeDevice(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, usbStorageDevice));
            }
        }
    }

    public void getNewTranslations() {
        i18nService.loadNewTranslations();
    }

    public void crash() {
        throw new RuntimeException("This is how to crash the app");
    }

    /**
     * Maps a view to a screen state and sends it, so the switch itself happens in the screenState
     * listener.
     */
    private void goToOrBack(ScenePosition scenePosition) {
        String to;
        // Pressing the current view's button returns to HOME: on VEHICLES, pressing the vehicles
        // button sends DOWNLOADS, which the listener shows as HOME.
        if (scenePosition.equals(currentPosition)) {
            // the same button, actualize the view
            to = AppState.ScreenStatesEnum.DOWNLOADS.toString();
        } else if (scenePosition.equals(ScenePosition.PREFERENCES)) {
            to = AppState.ScreenStatesEnum.SETTINGS.toString();
        } else if (scenePosition.equals(ScenePosition.VEHICLES)) {
            to = AppState.ScreenStatesEnum.CARS.toString();
        } else if (scenePosition.equals(ScenePosition.HELP)) {
            to = AppState.ScreenStatesEnum.HELP.toString();
        } else {
            to = AppState.ScreenStatesEnum.DOWNLOADS.toString();
        }
        rxBus.send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, to));
    }

    private void goTo(ScenePosition target) {
        // Queued on the FX thread, and skipped when the target is already current, so repeated
        // calls do not replay the animation.
        Platform.runLater(() -> {
            if (!currentPosition.equals(target)) {
                Timeline fade = new Timeline();
                ObservableList<KeyFrame> keyFrames = fade.getKeyFrames();

                Parent targetView = views.get(target);

                // Every view gets a start key frame at its current offset and opacity, then an end
                // key frame at ANIMATION_DURATION.
                for (ScenePosition scenePosition : views.keySet()) {
                    Parent view = views.get(scenePosition);
                    DoubleProperty translateXProperty = view.translateXProperty();
                    keyFrames.add(new KeyFrame(Duration.ZERO,
                            new KeyValue(translateXProperty, translateXProperty.getValue(), Interpolator.EASE_BOTH)));
                    keyFrames.add(new KeyFrame(Duration.ZERO,
                            new KeyValue(view.opacityProperty(), view.opacityProperty().getValue(), Interpolator.EASE_BOTH)));

                    if (target.equals(scenePosition)) {
                        // The target slides to offset 0 and fades in to full opacity.
                        keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                                new KeyValue(translateXProperty, 0, Interpolator.EASE_BOTH)));
                        keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                                new KeyValue(view.opacityProperty(), 1, Interpolator.EASE_BOTH)));
                        // Raised at once so the target is on top during the fade.
                        view.toFront();
                    } else {
                        // Every other view moves by minus the target's offset, read before the
                        // animation starts, so spacing is kept: with the target at 800 and a view
                        // at 0, the target ends at 0 and that view at -800.
                        keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                                new KeyValue(translateXProperty, translateXProperty.getValue() - targetView.translateXProperty().getValue(),
                                        Interpolator.EASE_BOTH)));
                        keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                                new KeyValue(view.opacityProperty(), 0)));
                        view.toBack();
                    }
                }

                fade.play();

                // currentPosition still holds the view being left here, so this fires when moving
                // away from PREFERENCES.
                if (currentPosition.equals(ScenePosition.PREFERENCES)) {
                    // leaving the preference view marks the preferences as defined
                    preferencesService.setPreferencesDefined();
                }

                currentPosition = target;
            }
        });
    }

    /**
     * Registers the view, adds it to the stack pane and shifts it by its position's x; a view that
     * is not current starts fully transparent.
     */
    private void initView(final Parent view, final ScenePosition scenePosition, final boolean isCurrent) {
        views.put(scenePosition, view);
        rootPane.getChildren().add(view);
        view.translateXProperty().setValue(scenePosition.x);
        if (!isCurrent) view.opacityProperty().setValue(0);
    }

    /**
     * Flips the login flag in AppState; the subclass listener and bindings react to the change.
     */
    public void toggleLogin() {
        appState.userIslogged.setValue(!appState.userIslogged.getValue());
        LOG.info("userIslogged = " + appState.userIslogged.getValue());
    }
}
