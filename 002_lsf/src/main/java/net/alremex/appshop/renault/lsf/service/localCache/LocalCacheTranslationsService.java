/*
 * Stores product display names per locale in a translations.properties file inside each product
 * folder, keyed by the locale's language tag. Reads fall back to the folder name. Writes load the
 * existing file, set one key and rewrite the whole file in UTF-8, so other locales' names are
 * kept.
 */
package net.alremex.appshop.renault.lsf.service.localCache;

import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LocalCacheTranslationsService {

	private static final Logger LOG = LoggerFactory.getLogger(LocalCacheTranslationsService.class);

	/**
	 * Public so LocalCacheService can exclude this file from its counts and sizes.
	 */
	public static final String propertyFileName = "translations.properties";

	/**
	 * Keys must match exactly: Locale.FRANCE looks up "fr-FR", so a name stored under "fr" is not
	 * found and the folder name is returned.
	 */
	public String getNameForSkuId(Path productFolder, Locale locale) {

		Path propertiesPath = Paths.get(productFolder.toString(), propertyFileName);

		Properties appProps = loadProperties(propertiesPath);

		String property = appProps.getProperty(locale.toLanguageTag());

		if (property != null) {
			LOG.debug("Found trad {} for path {} and locale {}", property, productFolder, locale);
			return property;
		} else {
			LOG.warn("No trads for path {} and locale {}", productFolder, locale);
			return productFolder.getFileName().toString();
		}

	}

	public void setNameForProduct(Path productFolder, Locale locale, String productName) {

		Path propertiesPath = Paths.get(productFolder.toString(), propertyFileName);

		File file = propertiesPath.toFile();

		try {
			// createDirectory makes only the last level. With missing parents, this error and the
			// later write failure are both logged, and the method never throws.
			Files.createDirectory(productFolder);
		} catch (FileAlreadyExistsException e) {
			LOG.trace("Directory {} already exists", productFolder.toString());
		} catch (IOException e) {
			LOG.error("Could not create directory " + productFolder.toString(), e);
		}

		Properties appProps = loadProperties(propertiesPath);

		appProps.setProperty(locale.toLanguageTag(), productName);

		// Written in UTF-8, the charset used by loadProperties
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8.name())) {

			LOG.debug("Added {} to {} in {}", productName, productFolder, locale);
			appProps.store(writer, null);

		} catch (IOException e) {
			LOG.error("Could not write to file " + productFolder, e);
		}
	}

	/**
	 * Any IOException, including a missing file, yields empty Properties. So the first
	 * setNameForProduct starts a fresh file.
	 */
	private Properties loadProperties(Path propertiesPath) {
		Properties appProps = new Properties();
		try (InputStreamReader inStream = new InputStreamReader(new FileInputStream(propertiesPath.toFile()),
				Charsets.UTF_8.name());) {

			appProps.load(inStream);

		} catch (IOException e) {
			LOG.info("Could not find {}", propertiesPath);
		}
		return appProps;
	}

}
