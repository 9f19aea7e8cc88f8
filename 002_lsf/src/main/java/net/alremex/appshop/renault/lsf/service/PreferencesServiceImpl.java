/*
 * Extends the base preferences with three more keys: local cache path, dealer repository URL and a
 * manual-setting flag. They are stored in a node that is separate for each application name and
 * environment. Both overrides let the base class handle the common keys first and then read or
 * write the extra keys on the same node.
 */
package net.alremex.appshop.renault.lsf.service;

import com.google.inject.Singleton;

import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

/**
 * Services to get and set the preferences.
 */
@Singleton
public class PreferencesServiceImpl extends PreferencesService {

    /** Environment. */ 
    @Inject
    @Named("env")
    private String environment;
    
    @Override
    public String getPathNameOnOs() {
        // With appName "lsf" and env "prod" the path is
        // "net.alremex.appshop.renault.lsf.service.Preferences/lsf/prod". Each environment keeps
        // separate preferences under the user root.
        return PreferencesService.pathNameOnOsBase + "/" + appName + "/" + environment;
    }
    
    @Override
    public void savePreferences(PreferenceModelView model) throws BackingStoreException {
        if (model == null) {
            return;
        }
        // The model must be a PreferenceModelViewImpl, otherwise this cast throws
        // ClassCastException.
        PreferenceModelViewImpl modelImpl = (PreferenceModelViewImpl) model;
        // The base call writes the common keys, syncs, and updates launch at startup before the
        // extra keys are written.
        super.savePreferences(modelImpl);
        Preferences config = getConfig();

        // Null values are skipped, so whatever is already stored for that key is kept.
        safePut(modelImpl.getLocalCachePath(), v -> config.put(PreferenceModelViewImpl.LOCAL_CACHE_KEY, v));
        safePut(modelImpl.getDealerRepoUrl(), v -> config.put(PreferenceModelViewImpl.DEALER_URL_KEY, v));
        safePutBoolean(modelImpl.getDealerRepoManualSetting(), v -> config.putBoolean(PreferenceModelViewImpl.DEALER_MANUAL_SETTING_KEY, v));

        // A second sync flushes the extra keys, which the base class sync did not include.
        config.sync();
    }
    
    @Override
    public PreferenceModelViewImpl getPreferences(Locale defaultLanguage) {
        // The cast relies on the factory used by the base class creating PreferenceModelViewImpl
        // instances.
        PreferenceModelViewImpl preferences = (PreferenceModelViewImpl) super.getPreferences(defaultLanguage);
        Preferences config = getConfig();

        // Keys that are missing read back as an empty string for the path and URL and as false for
        // the manual flag.
        preferences.localCachePathProperty().set(config.get(PreferenceModelViewImpl.LOCAL_CACHE_KEY, ""));
        preferences.dealerRepoUrlProperty().set(config.get(PreferenceModelViewImpl.DEALER_URL_KEY, ""));
        preferences.dealerRepoManualSettingProperty().set(config.getBoolean(PreferenceModelViewImpl.DEALER_MANUAL_SETTING_KEY, false));

        return preferences;
    }
    
}
