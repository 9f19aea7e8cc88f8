/*
 * Backs the preferences screen: it loads the stored preferences into a PreferenceModelView, binds
 * each control to that model, and uses a TextLoader to fill in the translated labels. It can test
 * the proxy connection in the background and save the model, after which a dialog is shown and the
 * app restarts. It also watches SendLogsState to open and close the log-upload popups. initialize
 * must run first, because it sets model, oldModel and textLoader, which every other method uses.
 * It also registers the listener that later reads inProgressStage.
 */
package net.alremex.appshop.renault.lsf.ui.preference;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.actions.SendLogsAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.controller.StartJarUtils;
import net.alremex.appshop.renault.lsf.service.Constants;
import net.alremex.appshop.renault.lsf.service.LanguageService;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.network.TestCallService;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.SendLogsState;
import net.alremex.appshop.renault.lsf.utils.Factory;
import net.alremex.appshop.renault.lsf.utils.ZipUtils;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceController implements Initializable {

    private static final Logger LOG = LoggerFactory.getLogger(PreferenceController.class);

    @FXML
    public GridPane manualProxyPanel;
    @FXML
    private Text networkText;
    @FXML
    private Text authText;
    @FXML
    private Text generalText;
    @FXML
    private Button testConnectionButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button goToMainSceneButton;

    @FXML
    private Text proxyAdressLabel;
    @FXML
    private Text proxyPortLabel;
    @FXML
    private RadioButton proxyHttp;
    @FXML
    private RadioButton proxySocks;
    @FXML
    private Text proxyUserLabel;
    @FXML
    private Text proxyPasswordLabel;

    @FXML
    private Text languageLabel;
    @FXML
    private Text proxyTypeLabel;
    @FXML
    private ComboBox<Locale> language;
    @FXML
    private TextField proxyHost;
    @FXML
    private Spinner<Integer> proxyPort;
    @FXML
    private TextField proxyUser;
    @FXML
    private PasswordField proxyPassword;
    @FXML
    private Text message;
    @FXML
    private Pane root;
    @FXML
    private CheckBox launchAtStartup;
    @FXML
    private Pane launchAtStartupPane;
    @FXML
    private RadioButton proxyDirect;
    @FXML
    private RadioButton proxySystem;
    @FXML
    private Text proxySystemHelp;
    @FXML
    private RadioButton proxyManual;

    @FXML
    protected Button sendLogButton;

    @Inject
    protected PreferencesService preferencesService;
    @Inject
    private LanguageService languageService;
    @Inject
    private TestCallService testCallService;
    @Inject
    private SystemService systemService;
    @Inject
    protected I18nService i18nService;
    @Inject
    private RxBus rxBus;
    @Inject
    @Named("appName")
    private String appName;
    @Inject
    private ZipUtils zipUtils;
    @Inject
    private SystemChecker systemChecker;
    @Inject
    private SendLogsState sendLogsState;
    @Inject
    private DownloadState downloadState;
    @Inject
    private Factory factory;

    /**
     * The progress popup opened on SendLogsState FIRST_STEP. It is kept here because the
     * TERMINATED, ZIP_ERROR and ERROR branches close it and use it as the owner of their alerts.
     * Those branches therefore need a FIRST_STEP to have come first.
     */
    private Stage inProgressStage;

    /**
     * Built by the factory from the freshly loaded model, before any control is bound.
     * changesDetected compares it with model using equals to decide whether save writes anything.
     */
    protected PreferenceModelView oldModel;
    /**
     * Live preferences edited through the bidirectional bindings set up in initialize. The same
     * object is what save passes to preferencesService.
     */
    protected PreferenceModelView model;
    /**
     * Created in initialize and reused later: the popups add their stage titles to it, and
     * testConnection writes the status message through processOne.
     */
    protected TextLoader textLoader;


    /**
     * Order matters here: the model is loaded and oldModel built before any binding, so control
     * defaults cannot leak into the reference copy. Each radio group is selected before its
     * listener is attached, so that first selection does not write back into the model.
     */
    public void initialize(URL location, ResourceBundle resources) {

        model = preferencesService.getPreferences();
        oldModel = factory.getPreferenceNewModelView(model);

        // The language combo starts on the JVM default locale rather than on whatever the
        // preferences service loaded.
        model.languageProperty().setValue(Locale.getDefault());
        language.setItems(languageService.getConfiguredLanguages());


        language.setConverter(new StringConverter<Locale>() {
            // Shows each language in its own language with the first letter capitalised. For
            // example, Locale "fr" gives "français", which becomes "Français".
            public String toString(Locale object) {
                String displayLanguage = object.getDisplayLanguage(object);
                return displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

            }

            // Parses the text as a BCP 47 language tag, for example "de" gives Locale.GERMAN.
            public Locale fromString(String string) {
                return Locale.forLanguageTag(string);
            }
        });
        // From here on, picking an item in the combo writes straight into
        // model.languageProperty().
        language.valueProperty().bindBidirectional(model.languageProperty());


        ToggleGroup proxyGroup = new ToggleGroup();
        proxyDirect.setToggleGroup(proxyGroup);
        proxyManual.setToggleGroup(proxyGroup);
        proxySystem.setToggleGroup(proxyGroup);
        // A null stored mode falls back to direct. An unknown value leaves no radio selected, and
        // the model keeps that value until the user clicks a radio.
        String proxyMode = model.proxyModeProperty().get();
        if (proxyMode == null) {
            proxyDirect.setSelected(true);
        } else {
            switch (proxyMode) {
                case Constants.Preference.PROXY_MODE_DIRECT:
                    proxyDirect.setSelected(true);
                    break;
                case Constants.Preference.PROXY_MODE_MANUAL:
                    proxyManual.setSelected(true);
                    break;
                case Constants.Preference.PROXY_MODE_SYSTEM:
                    proxySystem.setSelected(true);
                    break;
                default:
                    // do nothing
            }
        }
        // Writes the mode constant that matches the clicked radio. Any toggle other than system or
        // manual is stored as direct.
        proxyGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(proxySystem)) {
                model.proxyModeProperty().set(Constants.Preference.PROXY_MODE_SYSTEM);
            } else if (newValue.equals(proxyManual)) {
                model.proxyModeProperty().set(Constants.Preference.PROXY_MODE_MANUAL);
            } else {
                model.proxyModeProperty().set(Constants.Preference.PROXY_MODE_DIRECT);
            }
        });

        ToggleGroup proxyTypeGroup = new ToggleGroup();
        proxyHttp.setToggleGroup(proxyTypeGroup);
        proxySocks.setToggleGroup(proxyTypeGroup);
        // Same scheme as the mode group: a null type selects HTTP, and an unknown value selects
        // nothing.
        String proxyType = model.proxyTypeProperty().get();
        if (proxyType == null) {
            proxyHttp.setSelected(true);
        } else {
            switch (proxyType) {
                case Constants.Preference.PROXY_TYPE_HTTP:
                    proxyHttp.setSelected(true);
                    break;
                case Constants.Preference.PROXY_TYPE_SOCKS:
                    proxySocks.setSelected(true);
                    break;
                default:
                    // do nothing
            }
        }
        // Only SOCKS is recognised explicitly; every other selection is saved as the HTTP type.
        proxyTypeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(proxySocks)) {
                model.proxyTypeProperty().set(Constants.Preference.PROXY_TYPE_SOCKS);
            } else {
                model.proxyTypeProperty().set(Constants.Preference.PROXY_TYPE_HTTP);
            }
        });

        proxyHost.textProperty().bindBidirectional(model.proxyHostProperty());

        // Create a SpinnerValueFactory, IntegerSpinnerValueFactory(int min, int max)
        SpinnerValueFactory.IntegerSpinnerValueFactory integerSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(Constants.Preference.MIN_PORT_VALUE, Constants.Preference.MAX_PORT_VALUE);
        // The model's port follows the factory's value, so arrow clicks and typed text both end up
        // in model.proxyPortProperty().
        integerSpinnerValueFactory.valueProperty().bindBidirectional(model.proxyPortProperty());
        // add SpinnerValueFactory to the spinner.
        proxyPort.setValueFactory(integerSpinnerValueFactory);
        // A null port, for example after the editor text is cleared, is handled in handleSpin by
        // resetting the spinner value.
        proxyPort.valueProperty().addListener((observable, oldValue, newValue) -> handleSpin(newValue));

        // The spinner editor's text is committed through a TextFormatter that uses the factory's
        // integer converter. Its value is then bound to the factory value, so a typed port reaches
        // the model without the arrows being used.
        TextFormatter formatter = new TextFormatter(integerSpinnerValueFactory.getConverter(), integerSpinnerValueFactory.getValue());
        proxyPort.getEditor().setTextFormatter(formatter);
        integerSpinnerValueFactory.valueProperty().bindBidirectional(formatter.valueProperty());

        proxyUser.textProperty().bindBidirectional(model.proxyUserProperty());
        proxyPassword.textProperty().bindBidirectional(model.proxyPasswordProperty());

        launchAtStartup.selectedProperty().bindBidirectional(model.launchAutoProperty());

        // The manual proxy settings are only editable in manual mode
        manualProxyPanel.disableProperty().bind(proxyManual.selectedProperty().not());

        // Each add pairs a node with a message key, and process then applies the translated texts
        // to all of them.
        textLoader = i18nService.textLoader();
        textLoader
                .add(launchAtStartup, "preferences.launchAtStartup")
                .add(languageLabel, "preferences.language")
                .add(proxyDirect, "preferences.proxy.direct")
                .add(proxySystem, "preferences.proxy.system")
                .add(proxySystemHelp, "preferences.proxy.system.help")
                .add(proxyManual, "preferences.proxy.manual")
                .add(proxyTypeLabel, "preferences.proxyType")
                .add(proxyHttp, "preferences.proxyType.http")
                .add(proxySocks, "preferences.proxyType.socks")
                .add(proxyAdressLabel, "preferences.proxyAddress")
                .add(proxyPortLabel, "preferences.proxyPort")
                .add(proxyUserLabel, "preferences.proxyUser")
                .add(proxyPasswordLabel, "preferences.proxyPassword")
                .add(goToMainSceneButton, "preferences.goToMainScene")
                .add(saveButton, "preferences.save")
                .add(testConnectionButton, "preferences.testConnection")
                .add(generalText, "preferences.general")
                .add(networkText, "preferences.network.config")
                .add(authText, "preferences.network.auth")
                .add(sendLogButton, "preferences.sendLogButton")
                .process();

        // Registered once per controller. From then on, every later change of sendLogsState.step
        // drives the popups below.
        initializeLogsUploadListener();
    }

    /**
     * Opens the modal progress window for the log upload and stores it in inProgressStage. The
     * FXML controllers are produced by MainApplication.injectorInstance, which is passed as the
     * controller factory.
     */
    private void startProgressPopup() throws IOException {
        inProgressStage = new Stage();
        inProgressStage.initModality(Modality.APPLICATION_MODAL);
        inProgressStage.getIcons().add(new Image("/images/icon.png"));
        inProgressStage.setResizable(false);
        Parent progress = FXMLLoader.load(getClass().getResource("logs/progress/progress.fxml"), null, null, MainApplication.injectorInstance);
        Scene inProgressScene = new Scene(progress);

        // The title goes through the shared textLoader, so it is translated like the rest of the
        // screen.
        textLoader.add(inProgressStage.titleProperty(), "preferences.sendLog.inProgress.title").process();
        relocateStageToCenter(inProgressStage);

        inProgressScene.getStylesheets().add(this.getClass().getResource(Constants.Application.CSS_PATH).toExternalForm());
        inProgressStage.setScene(inProgressScene);
        inProgressStage.sizeToScene();

        // Closing the window by hand marks the upload as CANCELED and asks, over the bus, for the
        // work directory to be purged.
        inProgressStage.setOnCloseRequest(event -> {
            sendLogsState.step.set(SendLogsState.StepEnum.CANCELED);
            LOG.info("Send log cancelled by the user.");
            rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.PURGE_WORK_DIRECTORY));
        });
        inProgressStage.show();
    }

    /**
     * Maps upload steps to UI reactions. All window work is deferred with Platform.runLater, so it
     * runs on the JavaFX thread whichever thread changed the step. Checked IOExceptions are
     * rethrown as RuntimeException because a Runnable cannot throw them.
     */
    private void initializeLogsUploadListener() {
        sendLogsState.step.addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case FIRST_STEP:
                    Platform.runLater(() -> {
                        try {
                            startProgressPopup();
                        } catch (IOException e) {
                            throw new RuntimeException("Error occured when opening progress popup", e);
                        }
                    });
                    break;

                // On success the progress window is closed first, and only then is the success
                // popup opened.
                case TERMINATED:
                    Platform.runLater(() -> {
                        try {
                            inProgressStage.close();
                            startSuccessPopup();
                        } catch (IOException e) {
                            throw new RuntimeException("Error occured when opening success popup", e);
                        }
                    });
                    break;

                // Purges the work directory, then shows a warning attached to the progress window.
                // That window is closed only if the user answers OK.
                case ZIP_ERROR:
                    Platform.runLater(() -> {
                        rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.PURGE_WORK_DIRECTORY));
                        final Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.initOwner(inProgressStage);
                        alert.setTitle(i18nService.get("preferences.alert.title"));
                        alert.setHeaderText(i18nService.get("preferences.alert.header"));
                        alert.setContentText(i18nService.get("preferences.sendLog.zipError"));
                        alert.showAndWait().filter(response -> response == ButtonType.OK)
                                .ifPresent(response -> inProgressStage.close());
                    });
                    break;

                // Same handling as ZIP_ERROR, with only the message key differing. CANCELED and
                // every other step fall through to default and do nothing here.
                case ERROR:
                    Platform.runLater(() -> {
                        rxBus.send(new SendLogsAction(SendLogsAction.SendLogsActionEnum.PURGE_WORK_DIRECTORY));
                        final Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.initOwner(inProgressStage);
                        alert.setTitle(i18nService.get("preferences.alert.title"));
                        alert.setHeaderText(i18nService.get("preferences.alert.header"));
                        alert.setContentText(i18nService.get("preferences.sendLog.error"));
                        alert.showAndWait().filter(response -> response == ButtonType.OK)
                                .ifPresent(response -> inProgressStage.close());
                    });
                    break;
                default:
                    // Do nothing
                    break;
            }
        });
    }

    /**
     * Replaces a null spinner value with 0. Any exception thrown while doing so is logged and
     * swallowed, so the value listener never throws.
     */
    private void handleSpin(Number newValue) {
        try {
            if (newValue == null) {
                proxyPort.getValueFactory().setValue(0);
            }
        } catch (Exception e) {
            LOG.error("Error with spinner", e);
        }
    }

    /**
     * Opens the modal dialog that lets the user start a log upload. Its FXML controllers come from
     * MainApplication.injectorInstance, and the window is centred on the main window.
     */
    public void startSendLogPopup() throws IOException {
        Stage sendLogStage = new Stage();
        sendLogStage.initModality(Modality.APPLICATION_MODAL);
        sendLogStage.getIcons().add(new Image("/images/icon.png"));
        sendLogStage.setResizable(false);
        Parent startSend = FXMLLoader.load(getClass().getResource("logs/startSend/startSend.fxml"), null, null, MainApplication.injectorInstance);
        Scene startSendScene = new Scene(startSend);

        // Each call adds one more title registration to the shared textLoader before processing
        // it.
        textLoader.add(sendLogStage.titleProperty(), "preferences.sendLog.title").process();
        relocateStageToCenter(sendLogStage);

        startSendScene.getStylesheets().add(this.getClass().getResource(Constants.Application.CSS_PATH).toExternalForm());
        sendLogStage.setScene(startSendScene);
        sendLogStage.sizeToScene();

        sendLogStage.show();
    }

    /**
     * Opens the modal confirmation shown when the upload reaches TERMINATED. Unlike the other
     * popups, it sets no translated title.
     */
    private void startSuccessPopup() throws IOException {
        Stage successStage = new Stage();
        successStage.initModality(Modality.APPLICATION_MODAL);
        successStage.getIcons().add(new Image("/images/icon.png"));
        successStage.setResizable(false);
        Parent success = FXMLLoader.load(getClass().getResource("logs/success/successLogs.fxml"), null, null, MainApplication.injectorInstance);
        Scene successScene = new Scene(success);
        successStage.setScene(successScene);

        relocateStageToCenter(successStage);

        successScene.getStylesheets().add(this.getClass().getResource(Constants.Application.CSS_PATH).toExternalForm());
        successStage.setScene(successScene);
        successStage.sizeToScene();

        successStage.show();
    }

    /**
     * Centres the given stage on the main window. The target point is taken from the main window's
     * position when this is called, not when the popup appears.
     */
    private void relocateStageToCenter(Stage stage) {
        double centerXPosition = MainApplication.primaryStage.getX() + MainApplication.primaryStage.getWidth() / 2d;
        double centerYPosition = MainApplication.primaryStage.getY() + MainApplication.primaryStage.getHeight() / 2d;

        // The popup is hidden while it is still showing and repositioned once it is shown, because
        // its own width and height are only known at that point.
        stage.setOnShowing(event -> stage.hide());

        stage.setOnShown(event -> {
            // For example, with the main window at x=100 and width 800, the centre is 500, so a
            // 300-wide popup is placed at x=350.
            stage.setX(centerXPosition - stage.getWidth() / 2d);
            stage.setY(centerYPosition - stage.getHeight() / 2d);
            stage.show();
        });
    }

    /**
     * Builds the proxy test call from the current model values, which may be unsaved, then runs it
     * asynchronously. The status text moves from loading to success in green, or failure in red.
     */
    public void testConnection() {
        LOG.info("Test connection");
        try {
            // testProxy may throw IOException while building the call. That case is handled in the
            // catch block below and shows the exception text instead of the loading message.
            Call<ResponseBody> testCall = testCallService.testProxy(
                    model.getProxyMode(),
                    model.getProxyHost(),
                    model.getProxyPort(),
                    model.getProxyType(),
                    model.getProxyUser(),
                    model.getProxyPassword()
            );

            message.setVisible(true);
            textLoader.processOne(message, "preferences.testConnection.loading");

            testCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    LOG.info("onResponse test {}", response.raw());
                    // Retrofit calls back on an OkHttp thread: the message changes on the JavaFX thread.
                    Platform.runLater(() -> {
                        // Only a successful HTTP status counts as success. Any other status goes
                        // to error together with the raw response description.
                        if (response.isSuccessful()) {
                            message.setVisible(true);
                            LOG.debug("Test successful");
                            textLoader.processOne(message, "preferences.testConnection.success");
                            message.setFill(Color.GREEN);
                        } else {
                            error(response.raw().toString());
                        }
                    });
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    // Network failures reach the same error display, using the throwable's message
                    // as the logged detail.
                    Platform.runLater(() -> error(throwable.getMessage()));
                }
            });
        } catch (IOException e) {
            message.setVisible(true);
            textLoader.processOne(message, "preferences.testConnection.exception", e.getMessage());
            message.setFill(Color.RED);
            LOG.error("Unable to configure proxy", e);
        }
    }

    /**
     * The parameter shadows the message field, so this.message refers to the Text node. The detail
     * is only logged; the user sees the generic failure text.
     */
    private void error(String message) {
        this.message.setVisible(true);
        LOG.error("Test error : {}", message);
        textLoader.processOne(this.message, "preferences.testConnection.failure");
        this.message.setFill(Color.RED);
    }

    /**
     * Does nothing unless the model differs from oldModel. A ParamException from checkSettings
     * stops the save before anything is written. A false result still saves, but the dialog then
     * shows the language error text.
     */
    public void save() {
        if (changesDetected()) {
            try {
                boolean errorSavingAllSettings = !checkSettings();
                LOG.debug("Save preferences : {}", model);
                try {
                    preferencesService.savePreferences(model);
                    // The restart dialog is shown only after a successful write. A
                    // BackingStoreException is logged, and no dialog or restart follows.
                    showRestartDialog(errorSavingAllSettings);
                } catch (BackingStoreException e) {
                    LOG.error("Unable to save preferences");
                }
            } catch (ParamException e) {
                LOG.error("Some parameters are invalids, preferences were not saved");
            }
        } else {
            LOG.debug("No need to save preferences since no changes have been detected.");
        }
    }

    /**
     * Validation hook called by save. Here it always passes. Because it is protected, a subclass
     * can return false to flag a partial failure or throw ParamException to abort saving.
     */
    protected boolean checkSettings() throws ParamException {
        return true;
    }

    /**
     * Blocks until the warning is dismissed and then restarts the app, whichever button was
     * pressed, so saved preferences are always followed by a restart.
     */
    protected void showRestartDialog(Boolean errorSavingAllSettings) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(i18nService.get("preferences.alert.title"));
        alert.setHeaderText(i18nService.get("preferences.alert.header"));
        if (errorSavingAllSettings) {
            alert.setContentText(i18nService.get("preferences.save.error.language"));
        } else {
            alert.setContentText(i18nService.get("preferences.alert.content"));
        }
        alert.showAndWait();
        // Always restart the app
        StartJarUtils.restartApp();
    }

    /**
     * Posts a page change to the downloads screen on the bus, using the enum's string form.
     * Unsaved edits stay in the model and are not written.
     */
    public void goToMainScene() {
        rxBus.send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.DOWNLOADS.toString()));
    }

    /**
     * Uses Objects.equals, so it relies on PreferenceModelView's equals. Two null models count as
     * unchanged.
     */
    private boolean changesDetected() {
        return !Objects.equals(oldModel, model);
    }

    /**
     * Inner, non-static checked exception that checkSettings can throw to make save skip writing
     * the preferences.
     */
    protected class ParamException extends Exception {
        public ParamException(String message){
            super(message);
        }
    }
}
