/*
 * Supplies the English bundle used as fallback when a key is missing from the user's bundle; as a
 * Guice singleton, one instance is shared and reloaded in place by I18nService.
 */
package net.alremex.appshop.renault.lsf.service.i18n;

import com.google.inject.Singleton;

import java.util.Locale;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

/**
 * <p>
 * Loads default en translations
 * </p>
 */
@Singleton
public class DefaultTranslationsBundle extends AbstractTranslationBundle {

    @Inject
    public DefaultTranslationsBundle(SystemService systemService, PreferencesService preferencesService) {
        super(systemService, preferencesService);
    }

    @Override
    protected Locale loadLocale() {
        return Locale.ENGLISH;
    }
}
