package net.alremex.appshop.renault.lsf.service;

import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.dto.ProxyDTO;
import net.alremex.appshop.renault.lsf.service.network.ProxyFactory;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;
import net.alremex.appshop.renault.lsf.utils.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services to get and set the preferences.
 */
public abstract class PreferencesService {

    /**
     * Stores user preferences under a node path chosen by the subclass.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PreferencesService.class);
    /** base folder where to store preferences. */
    protected static String pathNameOnOsBase = "net.alremex.appshop.renault.lsf.service.Preferences";
    /** proxy service. */
    @Inject
    private ProxyFactory proxyFactory;
    /** system service. */
    @Inject
    private SystemService systemService;
    
    /** Backend user */
    @Inject
    @Named("backendUser")
    private String backendUser;
    
    /** Backend password */
    @Inject
    @Named("backendPassword")
    private String backendPassword;

    /** Application name. */
    @Inject
    @Named("appName")
    protected String appName;

    @Inject
    private LanguageService languageService;

    @Inject
    private Factory factory;

    /**
     * Method used to construct the preferences path name on the os.
     * 
     * @return the preferences path name on the os.
     */
    public abstract String getPathNameOnOs();

    /**
     * Method used to store the preferences.
     * 
     * @param model
     *            the preferences model
     * @throws BackingStoreException
     *             in case preferences access failed
     */
    public void savePreferences(PreferenceModelView model) throws BackingStoreException {
        if (model == null) {
            return;
        }

        Preferences config = getConfig();

        // Only the language code is stored, so fr_FR is saved as "fr" and the country is lost on
        // reload. A null language throws NullPointerException.
        safePut(model.getLanguage().getLanguage(), v -> config.put(PreferenceModelView.LANGUAGE_KEY, v));
        safePut(model.getProxyMode(), v -> config.put(PreferenceModelView.PROXY_MODE_KEY, v));
        safePut(model.getProxyHost(), v -> config.put(PreferenceModelView.PROXY_HOST_KEY, v));
        safePutInt(model.getProxyPort(), v -> config.putInt(PreferenceModelView.PROXY_PORT_KEY, v));
        safePut(model.getProxyType(), v -> config.put(PreferenceModelView.PROXY_TYPE_KEY, v));
        safePut(model.getProxyUser(), v -> config.put(PreferenceModelView.PROXY_USER_KEY, v));
        safePut(model.getProxyPassword(), v -> config.put(PreferenceModelView.PROXY_PASSWORD_KEY, v));
        // Every save marks the preferences as defined.
        safePutBoolean(true, v -> config.putBoolean(PreferenceModelView.PREFERENCES_DEFINED_KEY, v));

        // Preference writes are flushed before the startup setting, so they persist even if that
        // call throws.
        config.sync();

        // Launch at startup is kept by the system service, not in this preferences node.
        systemService.setLaunchAtOSStartup(model.getLaunchAuto());
    }

    @VisibleForTesting
    /** method used to remove preferences used by unit test to process all cases. */
    public void removePreferences() throws BackingStoreException {
        Preferences config = getConfig();
        config.removeNode();
    }

    /**
     * Method to returns Preference, use the default language.
     * 
     * @return the preferences.
     */
    public PreferenceModelView getPreferences() {
        // The system locale is used only when it is one of the configured languages; otherwise
        // English is used.
        return getPreferences(getCompatibleDefaultLocale(Locale.getDefault()));
    }

    @VisibleForTesting
    protected Locale getCompatibleDefaultLocale(Locale defaultLocale) {
        // Matching is exact Locale equality, so fr_FR does not match a configured fr.
        if (!languageService.getConfiguredLanguages().contains(defaultLocale)) {
            return Locale.ENGLISH;
        }
        return defaultLocale;
    }

    /**
     * Gets the proxy configuration from preferences.
     * 
     * @return the ProxyDTO.
     */
    @Nonnull
    public ProxyDTO getProxyDTOFromPreferences() {
        // Reads fresh values from the store on every call.
        PreferenceModelView preferences = getPreferences();
        return proxyFactory.getProxyDTO(preferences.getProxyMode(), preferences.getProxyHost(),
                preferences.getProxyPort(), preferences.getProxyType(), preferences.getProxyUser(),
                preferences.getProxyPassword());
    }

    /**
     * Gets the config use to store the preferences.
     * 
     * @return the config.
     */
    @Nonnull
    public Preferences getConfig() {
        // The node is created if it does not exist yet.
        return Preferences.userRoot().node(getPathNameOnOs());
    }

    /**
     * Mark the fact that preferences where defined.
     */
    public void setPreferencesDefined() {
        // Written without sync, so the flush is left to the Preferences implementation.
        safePutBoolean(true, v -> getConfig().putBoolean(PreferenceModelView.PREFERENCES_DEFINED_KEY, v));
    }

    /**
     * Retrieve the preferred locale.
     * 
     * @return the preferred locale.
     */
    public Locale getLocale() {
        return getPreferences().getLanguage();
    }

    /**
     * Method use to get the preferences. In case it is not store use the default language.
     * 
     * @param defaultLanguage
     *            the default language
     * @return the preferences
     */
    public PreferenceModelView getPreferences(Locale defaultLanguage) {
        Preferences config = getConfig();
        PreferenceModelView preferencesDTO = factory.getPreferenceNewModelView();

        // The stored value is a bare language code such as "fr", which forLanguageTag turns back
        // into a Locale. Only the language part of the default is used.
        preferencesDTO.languageProperty().setValue(
                Locale.forLanguageTag(config.get(PreferenceModelView.LANGUAGE_KEY, defaultLanguage.getLanguage())));
        // Defaults when a key is absent: system proxy, HTTP, empty host, user and password, and
        // port 3128.
        preferencesDTO.proxyModeProperty().setValue(config.get(PreferenceModelView.PROXY_MODE_KEY, Constants.Preference.PROXY_MODE_SYSTEM));
        preferencesDTO.proxyTypeProperty().setValue(config.get(PreferenceModelView.PROXY_TYPE_KEY, Constants.Preference.PROXY_TYPE_HTTP));
        preferencesDTO.proxyHostProperty().setValue(config.get(PreferenceModelView.PROXY_HOST_KEY, ""));
        preferencesDTO.proxyPortProperty().setValue(config.getInt(PreferenceModelView.PROXY_PORT_KEY, 3128));
        preferencesDTO.proxyUserProperty().setValue(config.get(PreferenceModelView.PROXY_USER_KEY, ""));
        preferencesDTO.proxyPasswordProperty()
                .setValue(config.get(PreferenceModelView.PROXY_PASSWORD_KEY, ""));
        // Launch at startup is always read from the system, never from preferences.
        preferencesDTO.launchAutoProperty().setValue(systemService.isLaunchAtOSStartup());
        return preferencesDTO;
    }

    /**
     * call 'put' method only if value is not null.
     * 
     * @param value
     *            the value
     * @param put
     *            the method reference to put value.
     */
    protected void safePut(String value, Consumer<String> put) {
        if (value != null) {
            put.accept(value);
        }
    }

    /**
     * call 'put' method only if value is not null.
     * 
     * @param value
     *            the value
     * @param put
     *            the method reference to put value.
     */
    protected void safePutBoolean(Boolean value, Consumer<Boolean> put) {
        if (value != null) {
            put.accept(value);
        }
    }

    /**
     * call 'put' method only if value is not null.
     * 
     * @param value
     *            the value
     * @param put
     *            the method reference to put value.
     */
    protected void safePutInt(Integer value, IntConsumer put) {
        // The null check also prevents a NullPointerException when unboxing to int.
        if (value != null) {
            put.accept(value);
        }
    }

    /** Clear properties from preferences. */
    public void clearProperties() {
        LOG.debug("Trying clear properties");
        try {
            // clear() removes this node's keys only, not its child nodes. A failure is only
            // logged, and callers cannot tell it happened.
            getConfig().clear();
            LOG.debug("Properties cleared");
        } catch (BackingStoreException e) {
            LOG.error("Could not clear properties");
        }
    }

    @VisibleForTesting
    void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    @VisibleForTesting
    void setLanguageService(LanguageService languageService) {
        this.languageService = languageService;
    }

    @VisibleForTesting
    void setFactory(Factory factory) {
        this.factory = factory;
    }

}
