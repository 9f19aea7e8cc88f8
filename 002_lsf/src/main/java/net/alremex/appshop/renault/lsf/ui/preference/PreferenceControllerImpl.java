/*
 * Holds the dealer-side preferences screen: it sizes the tab titles to the pane width, binds the
 * local cache path, dealer repository URL and manual-setting checkbox to the shared
 * PreferenceModelViewImpl, and reflects AppState changes back into those controls. Listeners on
 * appState push cache-path and repository-state updates onto the JavaFX thread, where they edit
 * the bound fields or show a coloured, localized test message. Button handlers either pick a
 * directory into the model or post a CHECK_DEALER_REPO action on the RxBus. checkSettings
 * normalizes and validates the URL before the inherited save logic is allowed to proceed.
 */
package net.alremex.appshop.renault.lsf.ui.preference;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceControllerImpl extends PreferenceController {

    /**
     * Built with ALLOW_LOCAL_URLS so hosts such as localhost pass; with the library's default
     * schemes only http, https and ftp URLs are accepted.
     */
    public static final UrlValidator urlValidator =
            new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS);
    private static final Logger LOG = LoggerFactory.getLogger(PreferenceControllerImpl.class);
    @FXML
    public TabPane tabPane;

    @FXML
    public Button saveButtonDealer;
    @FXML
    public Button goToMainSceneButtonDealer;
    @FXML
    public Text localCacheTitle;
    @FXML
    public Label localCachePathLabel;
    @FXML
    public TextField localCachePath;
    @FXML
    public Button localCacheDirectoryChooserButton;
    @FXML
    public Button dealerRepoUrlTesterButton;
    @FXML
    public Text dealerRepoTitle;
    @FXML
    public Label dealerRepoUrlLabel;
    @FXML
    public TextField dealerRepoUrlField;
    @FXML
    public Label dealerRepoHelp;
    @FXML
    public Label localCacheHelp;
    @FXML
    public Button goToMainSceneButtonCacheStatus;

    Thread thread;
    @FXML
    private Text dealerRepoTestMessage;

    @FXML
    private CheckBox dealerRepoManualSetting;

    @Inject
    private AppState appState;

    @Inject
    private RxBus rxBus;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Must run first: model, textLoader and sendLogButton are inherited, and the code below
        // assumes they are already set up.
        super.initialize(url, resourceBundle);
        sendLogButton.setVisible(true);
        // Tab indexes 0, 1 and 2 must exist in the FXML tab pane, or createTabTitle fails with an
        // index error.
        Text titleParam = createTabTitle(0);
        Text titleDealer = createTabTitle(1);
        Text titleLocalCache = createTabTitle(2);

        String keyPrefTitleCommun = "preferences.commun.title";
        String keyPrefTitleDealer = "dealer.preferences.title";
        String keyPrefTitleLocalCache = "dealer.preferences.localCacheStatus.title";

        // Runs on every width change; the three titles share one font size so they stay visually
        // aligned.
        tabPane.widthProperty().addListener((obs, oldVal, newVal) -> {

            // Measures all three localized titles joined into one string, so the chosen size makes
            // them fit together rather than each on its own.
            Text text = new Text(textLoader.getText(keyPrefTitleDealer)
                    + textLoader.getText(keyPrefTitleCommun)
                    + textLoader.getText(keyPrefTitleLocalCache));

            // Starting size 60; each loop step lowers it by one and re-measures.
            int i = 60;
            Font f = Font.font("RenaultLife", i);
            text.setFont(f);

            double width = text.getLayoutBounds().getWidth(); // this is the ~width of the text

            // shrink the font until all titles fit in the tab pane width, down to 1 px when the
            // pane leaves no room at all
            while (width > newVal.doubleValue() - 240 && i > 1) {
                i--;
                f = Font.font("RenaultLife", i);
                text.setFont(f);

                width = text.getLayoutBounds().getWidth();
            }

            // apply the fitted font to the titles
            titleParam.setFont(f);
            titleDealer.setFont(f);
            titleLocalCache.setFont(f);

            // The inline style is set as well as the Font, matching how createTabTitle sizes the
            // titles, so a stylesheet font size does not override the fitted one.
            titleParam.setStyle("-fx-font-size: " + i + "px;");
            titleDealer.setStyle("-fx-font-size: " + i + "px;");
            titleLocalCache.setStyle("-fx-font-size: " + i + "px;");

        });

        // Bind local cache directory
        this.appState.localCachePath.addListener((observable, oldValue, newValue) -> {
            // Control updates are queued on the JavaFX application thread whichever thread changes
            // the AppState property.
            Platform.runLater(() -> {
                LOG.info("Set local cache path to {} in settings", newValue);
                this.localCachePath.setText(newValue);
            });
        });

        // Follow the dealer repository state
        this.appState.dealerRepoState.addListener(
                (observable, oldValue, newValue) -> {
                    Platform.runLater(() -> {
                        // Enum.valueOf throws if the state string is null or names no constant, so
                        // only exact constant names are handled.
                        switch (AppState.DealerRepoStateEnum.valueOf(newValue)) {
                            case R2D2_NOT_FOUND: {
                                // The URL field is cleared, which through the bidirectional
                                // binding also clears the model's dealerRepoUrl.
                                dealerRepoUrlField.setText("");
                                r2d2testMessage("R2D2 not found", "dealer.preferences.r2d2.missing",
                                        Color.RED);
                            }
                            break;
                            case R2D2_FOUND_WITHOUT_CATALOG: {
                                dealerRepoUrlField.setText(appState.r2d2Url.getValue());
                                r2d2testMessage("R2D2 found but catalog is missing",
                                        "dealer.preferences.r2d2.catalog.missing", Color.RED);
                            }
                            break;
                            // No test message is written here, so whatever message was last shown
                            // stays on screen.
                            case R2D2_FOUND_WITH_CATALOG: {
                                LOG.info("R2d2 found and catalog is available");
                                dealerRepoUrlField.setText(appState.r2d2Url.getValue());
                            }
                            break;
                            case VALIDATED: {
                                LOG.info("Test successful");
                                r2d2testMessage("Test successful",
                                        "preferences.testConnection.success", Color.GREEN);
                            }
                            break;
                            // Every other state is reported as an invalid URL.
                            default:
                                r2d2testMessage("Test error : Invalid dealer repo url",
                                        "preferences.testConnection.failure", Color.RED);
                                break;
                        }

                    });
                });

        // From here on, text typed in these controls and values set on the model stay in sync both
        // ways; the casts require the model to be a PreferenceModelViewImpl.
        localCachePath.textProperty()
                .bindBidirectional(((PreferenceModelViewImpl) model).localCachePathProperty());

        dealerRepoUrlField.textProperty()
                .bindBidirectional(((PreferenceModelViewImpl) model).dealerRepoUrlProperty());

        dealerRepoManualSetting.selectedProperty().bindBidirectional(
                ((PreferenceModelViewImpl) model).dealerRepoManualSettingProperty());

        // Registers each control with its text key, and process() then fills them all in one pass.
        this.textLoader.add(titleParam, keyPrefTitleCommun)
                .add(goToMainSceneButtonDealer, "preferences.goToMainScene")
                .add(goToMainSceneButtonCacheStatus, "preferences.goToMainScene")
                .add(saveButtonDealer, "preferences.save").add(titleDealer, keyPrefTitleDealer)
                .add(localCacheTitle, "dealer.preferences.localCache.title")
                .add(localCachePathLabel, "dealer.preferences.localCache.label")
                .add(localCacheDirectoryChooserButton, "dealer.preferences.localCache.button")
                .add(dealerRepoManualSetting, "dealer.preferences.r2d2.box")
                .add(dealerRepoUrlTesterButton, "dealer.preferences.r2d2.button")
                .add(dealerRepoTitle, "dealer.preferences.r2d2.title")
                .add(dealerRepoUrlLabel, "dealer.preferences.r2d2.label")
                .add(saveButtonDealer, "preferences.save")
                .add(dealerRepoHelp, "dealer.preferences.r2d2.help")
                .add(localCacheHelp, "dealer.preferences.localCache.help")
                .add(titleLocalCache, keyPrefTitleLocalCache)
                .process();

    }

    /**
     * Opens a directory picker over the current window; cancelling returns null and leaves the
     * path unchanged.
     */
    public void onLocalCacheChooser(ActionEvent actionEvent) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File selectedDirectory =
                directoryChooser.showDialog(localCacheDirectoryChooserButton.getScene().getWindow());
        if (selectedDirectory != null) {
            ((PreferenceModelViewImpl) this.model).localCachePathProperty()
                    .set(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Posts the current model URL for checking and shows nothing itself; the test message changes
     * only through the dealerRepoState listener set up in initialize.
     */
    public void onDealerRepoUrlTester(ActionEvent actionEvent) {
        rxBus.send(new AppAction(AppAction.AppActionEnum.CHECK_DEALER_REPO,
                ((PreferenceModelViewImpl) this.model).getDealerRepoUrl()));
    }

    @Override
    protected boolean checkSettings() throws PreferenceController.ParamException {
        Boolean languageChanged =
                (oldModel.getLanguage() != ((PreferenceModelViewImpl) model).getLanguage());

        // delete the ending "/"
        String dealerRepoUrl = ((PreferenceModelViewImpl) model).getDealerRepoUrl();
        if (StringUtils.isNotEmpty(dealerRepoUrl)
                && dealerRepoUrl.lastIndexOf("/") == dealerRepoUrl.length() - 1) {
            ((PreferenceModelViewImpl) model).dealerRepoUrlProperty()
                    .set(dealerRepoUrl.substring(0, dealerRepoUrl.length() - 1));
        }

        // The URL is validated only when the manual-setting box is ticked; otherwise any value,
        // including an empty one, is accepted.
        if (dealerRepoManualSetting.isSelected()
                && !urlValidator.isValid(((PreferenceModelViewImpl) model).getDealerRepoUrl())) {
            // On a language change the invalid URL is replaced by the one in oldModel and no
            // dialog is shown.
            if (languageChanged) {
                ((PreferenceModelViewImpl) model).dealerRepoUrlProperty()
                        .setValue(((PreferenceModelViewImpl) oldModel).getDealerRepoUrl());
                return false;
            } else {

                javafx.scene.control.Alert alert =
                        new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING);
                alert.setTitle(this.i18nService.get("preferences.alert.title"));
                alert.setHeaderText(this.i18nService.get("preferences.alert.title"));
                alert.setContentText(
                        this.i18nService.get("dealer.preferences.save.error.label"));
                alert.showAndWait();
                // The exception follows showAndWait, so the caller sees it only after the user
                // closes the dialog.
                throw new PreferenceController.ParamException("Settings are invalid");
            }
        }

        return true;
    }

    /**
     * Builds an icon-plus-text HBox as the tab's graphic and returns the Text, so the caller can
     * later set its font and localized content.
     */
    private Text createTabTitle(int index) {

        final Tab tab = tabPane.getTabs().get(index);
        final HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_RIGHT);
        hBox.setPadding(new Insets(0, 10, 0, 0));
        hBox.getStyleClass().add("tab-custom");

        final ImageView imageView = new ImageView();
        imageView.getStyleClass().add("preferences-icon");
        hBox.getChildren().add(imageView);

        final Text titleText = new Text();
        titleText.setFont(Font.font("RenaultLife", 40));
        titleText.setStyle("-fx-font-size: 40px;");

        hBox.getChildren().add(titleText);
        // Lets the title take the remaining width of the HBox, while the box itself keeps its
        // content to the right.
        HBox.setHgrow(titleText, Priority.ALWAYS);
        tab.setGraphic(hBox);
        return titleText;
    }

    /**
     * Makes the message visible, logs the English debug text, fills in the localized text for key
     * and applies the colour.
     */
    private void r2d2testMessage(String debugMessage, String key, javafx.scene.paint.Color color) {
        dealerRepoTestMessage.setVisible(true);
        LOG.debug(debugMessage);
        textLoader.processOne(dealerRepoTestMessage, key);
        dealerRepoTestMessage.setFill(color);
    }
}
