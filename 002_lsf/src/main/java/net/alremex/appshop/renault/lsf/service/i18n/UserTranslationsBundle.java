/*
 * Supplies the bundle for the locale read from user preferences when this singleton is
 * constructed; that locale stays fixed afterwards, so preference changes do not affect it.
 */
package net.alremex.appshop.renault.lsf.service.i18n;

import com.google.inject.Singleton;

import java.util.Locale;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

/**
 * <p>
 * Loads translations for user's locale
 * </p>
 */
@Singleton
public class UserTranslationsBundle extends AbstractTranslationBundle {

    @Inject
    public UserTranslationsBundle(SystemService systemService, PreferencesService preferencesService) {
        super(systemService, preferencesService);
    }

    @Override
    protected Locale loadLocale() {
        return preferencesService.getLocale();
    }
}
