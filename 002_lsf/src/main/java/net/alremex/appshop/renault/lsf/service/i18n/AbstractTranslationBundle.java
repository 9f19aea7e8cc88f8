/*
 * Builds the ResourceBundle used for one locale: a classpath bundle named translations, optionally
 * overlaid by a JSON file of downloaded translations kept in a temporary directory. The
 * constructor asks the subclass for the locale and then builds the bundle, so loadLocale runs
 * before any subclass constructor body. initTranslationsResources can be called again later to
 * pick up a newer file. Lookups hit the JSON map first and fall back to the classpath bundle
 * through the parent link.
 */
package net.alremex.appshop.renault.lsf.service.i18n;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Holds internal translation bundle
 * </p>
 */
public abstract class AbstractTranslationBundle {

    /**
     * Subdirectory name under which the per-locale translation JSON files are kept.
     */
    public static final String TRANSLATIONS_DIR_NAME = "translations";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTranslationBundle.class);

    private static final String TRANSLATIONS = "translations";

    /**
     * Fixed once at construction; later preference changes do not alter it.
     */
    private final Locale locale;
    protected final PreferencesService preferencesService;
    private SystemService systemService;
    /**
     * Not final because initTranslationsResources swaps in a fresh bundle on each reload.
     */
    private ResourceBundle translations;

    public AbstractTranslationBundle(SystemService systemService, PreferencesService preferencesService) {
        this.systemService = systemService;
        this.preferencesService = preferencesService;
        // The locale must be set before building the bundle, since both the classpath lookup and
        // the file name depend on it.
        locale = loadLocale();
        initTranslationsResources();

    }

    protected abstract Locale loadLocale();

    Locale getLocale() {
        return locale;
    }

    ResourceBundle get() {
        return translations;
    }

    void initTranslationsResources() {
        ResourceBundle defaultTranslations = ResourceBundle.getBundle(TRANSLATIONS, locale);

        // If the file is absent or unreadable, the classpath bundle is used on its own.
        translations = readTmpTranslations(defaultTranslations).orElse(defaultTranslations);
    }

    @Nonnull
    File getTranslationsFileFromFS() {
        // The file name is the locale's language tag plus .json, e.g. Locale.ENGLISH gives
        // en.json.
        return new File(systemService.getTmpDir(TRANSLATIONS_DIR_NAME), locale.toLanguageTag() + ".json");
    }

    /**
     * Check for translation file in the user temporary directory, and returns it if exists
     */
    private Optional<ResourceBundle> readTmpTranslations(ResourceBundle parent) {

        File translationsFileFromFS = getTranslationsFileFromFS();

        if (translationsFileFromFS.exists()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Parsed as a raw Map, so values may be any JSON type; a parse failure is logged
                // and falls through to empty.
                Map tmpTranslations = mapper.readValue(translationsFileFromFS, Map.class);
                return Optional.of(new MapResourceBundle(tmpTranslations, parent));
            } catch (IOException e) {
                LOG.error("Error reading translation file from temporary folder.", e);
            }
        }
        return Optional.empty();
    }

    private static class MapResourceBundle extends ResourceBundle {

        private Map<String, Object> map;

        public MapResourceBundle(Map<String, Object> map, ResourceBundle parent) {
            this.map = map;
            // Keys absent from the map are resolved by ResourceBundle through this parent.
            setParent(parent);
        }

        @Override
        protected Object handleGetObject(@Nonnull String key) {
            return map.get(key);
        }

        @Nonnull
        @Override
        public Enumeration<String> getKeys() {
            // Lists only the map's own keys, not the parent's.
            return Collections.enumeration(map.keySet());
        }
    }
}
