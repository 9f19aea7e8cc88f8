/*
 * Resolves translation keys and refreshes the stored translations from a backend. Lookups try the
 * user-locale bundle, then the English bundle, and finally return the key itself.
 * loadNewTranslations downloads each relevant locale on an I/O thread and compares a SHA-256 of
 * the download with that of the saved JSON file. On a change it writes the file, rebuilds that
 * bundle, re-runs every TextLoader handed out by textLoader on the JavaFX thread, then posts a
 * RELOAD_MARKDOWN action.
 */
package net.alremex.appshop.renault.lsf.service.i18n;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.application.Platform;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.net.ssl.SSLHandshakeException;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.utils.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.HttpException;

import rx.Observable;
import rx.schedulers.Schedulers;

import sun.security.provider.certpath.SunCertPathBuilderException;
import sun.security.validator.ValidatorException;

/**
 * <p>
 * Handles translations. First search in user's language, and if information is
 * missing, uses english translations.
 * </p>
 */
@Singleton
public class I18nService {

    private static final Logger LOG = LoggerFactory.getLogger(I18nService.class);

    /**
     * Every loader returned by textLoader; processTexts walks this list to push reloaded text into
     * the UI.
     */
    private final List<TextLoader> textLoaders = new ArrayList<>();

    @Inject
    private UserTranslationsBundle userTranslationsBundle;

    @Inject
    private DefaultTranslationsBundle defaultTranslationsBundle;

    @Inject
    private RetrofitService retrofitService;

    @Inject
    private PreferencesService preferencesService;

    @Inject
    private RxBus rxBus;

    @Inject
    private Factory factory;

    @Nonnull
    public String get(String key) {

        // Never returns null: a missing key falls back to English, and if it is absent there too
        // the key itself is returned, e.g. get("a.b") gives "a.b".
        return safeGet(key, userTranslationsBundle.get(), () -> {

            LOG.debug("{} not found for user locale, serving default translation...", key);

            return safeGet(key, defaultTranslationsBundle.get(), () -> key);
        });
    }

    /***
     * Create a TextLoader that is refreshed when translations are reloaded
     *
     * @return TextLoader
     */
    public TextLoader textLoader() {

        // The loader translates through get, so after a reload it reads the rebuilt bundles.
        TextLoader textLoader = new TextLoader(this::get);

        textLoaders.add(textLoader);

        return textLoader;
    }

    /***
     * Load new translation version and load it if needed.
     * Process TextFlow if needed.
     */
    public void loadNewTranslations() {

        // load translations for current user language
        loadNewTranslations(userTranslationsBundle);

        // when user language is different from english, also load translations for english
        if (!Locale.ENGLISH.equals(userTranslationsBundle.getLocale())) {

            // English is fetched separately only when it is not already the user locale, so the
            // same locale is not downloaded twice.
            loadNewTranslations(defaultTranslationsBundle);
        }
    }

    /***
     * Fetch locale translation file
     * Check the sha256 of the downloaded translations to see if they have changed
     * And save the translation file if it is new
     */
    private void loadNewTranslations(AbstractTranslationBundle translationsBundle) {

        String locale = translationsBundle.getLocale().toLanguageTag();

        // The request and the hash and persist work below run on the I/O scheduler; this method
        // returns before they finish.
        getTranslations(locale)
            .subscribeOn(Schedulers.io())
            .subscribe(

                downloadedTranslations -> {

                    Optional<String> currentSha256 = getCurrentTranslationsSha256(translationsBundle);

                    boolean newTranslations;

                    // No saved file, or a failed hash of it, counts as new translations.
                    if (!currentSha256.isPresent()) {

                        newTranslations = true;

                    } else {

                        String newSha256 = getResponseTranslationsSha256(downloadedTranslations);
                        // A null hash from a serialization failure never equals the current one,
                        // so the download is then treated as new.
                        newTranslations = !currentSha256.get().equals(newSha256);
                    }

                    if (newTranslations) {

                        LOG.info("New translations detected (locale={}), saving file to user temporary folder...", locale);

                        if (persistTranslations(translationsBundle, downloadedTranslations)) {

                            LOG.info("New translations saved in user temporary folder (locale={}).", locale);

                            // Runs only after a successful write, since initTranslationsResources
                            // rereads that file.
                            processTexts(translationsBundle);

                            rxBus.send(new AppAction(AppAction.AppActionEnum.RELOAD_MARKDOWN));

                        } else {
                            LOG.warn("New translations can not be saved in user temporary folder (locale={}).", locale);
                        }

                    } else {
                        LOG.info("No changes in downloaded translations (locale={}).", locale);
                    }
                },

                throwable -> {

                    // Certificate failures get an extra hint logged, then still reach the general
                    // error log below.
                    if ((throwable instanceof SSLHandshakeException) ||
                        (throwable instanceof ValidatorException) ||
                        (throwable instanceof SunCertPathBuilderException)) {

                        LOG.error("Certificate error, please check the computer is up to date");
                    }

                    // A 404 means no remote file for this locale and is logged at info level;
                    // every other error, including the certificate ones above, is logged with its
                    // stack trace.
                    if (throwable instanceof HttpException && ((HttpException) throwable).code() == 404) {

                        LOG.info("Distant translations not found (locale={}).", locale);

                    } else {

                        LOG.error(String.format("Error retrieving translations (locale=%s)", locale), throwable);
                    }
                });
    }

    private void processTexts(AbstractTranslationBundle translationsBundle) {

        LOG.debug("Reloading translations...");

        // Rebuilds the bundle from the newly written file on the calling I/O thread.
        translationsBundle.initTranslationsResources();

        // report changes to all the text flow
        Platform.runLater(() -> textLoaders.stream().forEach(TextLoader::process));
    }

    /**
     * @return download response translations sha256
     */
    private String getResponseTranslationsSha256(Map<String, Object> translations) {
        try {
            // Serializes with a default ObjectMapper, the same writer persistTranslations uses for
            // the file, before hashing.
            return DownloadUtils.calculateSHA256(asJsonStream(translations));
        } catch (Exception e) {
            LOG.error("Error calculating sha256 from remote translations", e);
            // Returns null instead of throwing; the caller then treats the download as new.
            return null;
        }
    }

    /**
     * @return translation files sha256 for specified locale
     */
    private Optional<String> getCurrentTranslationsSha256(AbstractTranslationBundle translationsBundle) {
        return getTranslationsFile(translationsBundle).flatMap(file -> {
            try {
                // A null hash becomes an empty Optional, which the caller treats as new
                // translations.
                return Optional.ofNullable(DownloadUtils.calculateSHA256(file));
            } catch (Exception e) {
                LOG.error("Error while calculating sha256", e);
                return Optional.empty();
            }
        });
    }

    /**
     * @return translations file for the specified locale
     */
    private Optional<File> getTranslationsFile(AbstractTranslationBundle translationsBundle) {

        File translationsFileFromFS = translationsBundle.getTranslationsFileFromFS();

        if (translationsFileFromFS.exists()) {

            return Optional.of(translationsFileFromFS);
        }

        return Optional.empty();
    }

    private String asJsonStream(Map<String, Object> translations) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(translations);
        } catch (JsonProcessingException e) {
            LOG.error("Error processing json translations", e);
            // A failure yields an empty string rather than an exception.
            return "";
        }
    }

    private Observable<Map<String, Object>> getTranslations(String locale) {

        try {

            LOG.debug("getTranslations > locale:" + locale);

            BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();
            Observable<Map<String, Object>> observable = backendService.getTranslations(locale, factory.getClientName());

            LOG.debug("getTranslations <");

            return observable;

        } catch (Exception e) {

            LOG.error("Error while retrieving newer translation file", e);

            // Exceptions thrown while obtaining the service or building the observable are
            // returned as Observable.error, so they reach the same error handler as network
            // failures.
            return Observable.error(e);

        }
    }

    private boolean persistTranslations(AbstractTranslationBundle translationsBundle, Map<String, Object> translations) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Overwrites any existing file for this locale; false is returned rather than thrown
            // so the caller can skip the reload.
            mapper.writeValue(translationsBundle.getTranslationsFileFromFS(), translations);
            return true;
        } catch (IOException e) {
            LOG.error("Unable to persist translation file", e);
            return false;
        }
    }

    private String safeGet(String key, ResourceBundle resourceBundle, Supplier<String> fallback) {

        try {

            // getString throws MissingResourceException when neither the bundle nor its parents
            // hold the key; only then is the fallback supplier evaluated.
            return resourceBundle.getString(key);

        } catch (MissingResourceException e) {

            return fallback.get();
        }
    }
}
