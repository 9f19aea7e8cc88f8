/*
 * Turns a comma-separated locale list from configuration into an observable list of the JVM
 * locales that match it.
 */
package net.alremex.appshop.renault.lsf.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;

@Singleton
public class LanguageService {

    @Inject
    @Named("availableLocalesProperty")
    private String availableLocalesProperty;
    
    /**
     * Gets the configured languages.
     * 
     * @return the configured languages.
     */
    public ObservableList<Locale> getConfiguredLanguages() {
        // The regex tolerates spaces around commas, so "fr_FR , en" gives "fr_FR" and "en".
        List<String> availableLocales = Arrays.asList(availableLocalesProperty.split("\\s*,\\s*"));
        // A configured code is kept only if it equals Locale.toString of an available locale, so
        // "fr_FR" matches but "fr-FR" is silently dropped.
        return Arrays.stream(Locale.getAvailableLocales()).filter(l -> availableLocales.contains(l.toString())).distinct().collect(Collectors.toCollection(FXCollections::observableArrayList)).sorted();
    }
    
    @VisibleForTesting
    void setAvailableLocalesProperty(String availableLocalesProperty) {
        this.availableLocalesProperty = availableLocalesProperty;
    }

    
}
