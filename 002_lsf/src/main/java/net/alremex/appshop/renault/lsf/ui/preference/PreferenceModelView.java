/*
 * Holds the common preference values as JavaFX properties so controls can bind to them directly.
 * The copy constructor gives a snapshot whose properties are independent of the source, so later
 * edits to one do not reach the other. equals, hashCode and toString all work from the current
 * property values, which makes two models comparable by content.
 */
package net.alremex.appshop.renault.lsf.ui.preference;

import java.util.Locale;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class PreferenceModelView {

    /**
     * String constants are declared here but not read within this class.
     */
    public static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    public static final String PROXY_MODE_KEY = "PROXY_MODE_KEY";
    public static final String PROXY_HOST_KEY = "PROXY_HOST_KEY";
    public static final String PROXY_PORT_KEY = "PROXY_PORT_KEY";
    public static final String PROXY_TYPE_KEY = "PROXY_TYPE_KEY";
    public static final String PROXY_USER_KEY = "PROXY_USER_KEY";
    public static final String PROXY_PASSWORD_KEY = "PROXY_PASSWORD_KEY";
    public static final String PREFERENCES_DEFINED_KEY = "PREFERENCES_DEFINED_KEY";

    protected final ObjectProperty<Locale> language = new SimpleObjectProperty<>();
    protected final BooleanProperty launchAuto = new SimpleBooleanProperty();
    protected final StringProperty proxyHost = new SimpleStringProperty();
    /**
     * Holds a boxed Integer, so an unset port is null rather than 0.
     */
    protected final ObjectProperty<Integer> proxyPort = new SimpleObjectProperty<>();
    protected final StringProperty proxyType = new SimpleStringProperty();
    protected final StringProperty proxyUser = new SimpleStringProperty();
    protected final StringProperty proxyPassword = new SimpleStringProperty();
    protected final StringProperty proxyMode = new SimpleStringProperty();

    /**
     * Copies current values only, not bindings or listeners; each copy owns new property objects
     * created by its field initializers.
     */
    public PreferenceModelView(PreferenceModelView copyMe) {
        this();
        language.setValue(copyMe.language.get());
        launchAuto.setValue(copyMe.launchAuto.get());
        proxyHost.setValue(copyMe.proxyHost.get());
        proxyPort.setValue(copyMe.proxyPort.get());
        proxyType.setValue(copyMe.proxyType.get());
        proxyUser.setValue(copyMe.proxyUser.get());
        proxyPassword.setValue(copyMe.proxyPassword.get());
        proxyMode.setValue(copyMe.proxyMode.get());
    }

    public Locale getLanguage() {
        return language.get();
    }

    public ObjectProperty<Locale> languageProperty() {
        return language;
    }

    /**
     * Returns false when the value was never set, as SimpleBooleanProperty starts at false.
     */
    public boolean getLaunchAuto() {
        return launchAuto.get();
    }

    public BooleanProperty launchAutoProperty() {
        return launchAuto;
    }

    public String getProxyHost() {
        return proxyHost.get();
    }

    public StringProperty proxyHostProperty() {
        return proxyHost;
    }

    /**
     * May return null, since the port property has no default value.
     */
    public Integer getProxyPort() {
        return proxyPort.get();
    }

    public ObjectProperty<Integer> proxyPortProperty() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser.get();
    }

    public StringProperty proxyUserProperty() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword.get();
    }

    public StringProperty proxyPasswordProperty() {
        return proxyPassword;
    }

    public String getProxyMode() {
        return proxyMode.get();
    }

    public StringProperty proxyModeProperty() {
        return proxyMode;
    }

    public String getProxyType() {
        return proxyType.get();
    }

    public StringProperty proxyTypeProperty() {
        return proxyType;
    }

    /**
     * Compares all eight values with Objects.equals, so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PreferenceModelView))
            return false;
        PreferenceModelView that = (PreferenceModelView) o;
        return Objects.equals(language.get(), that.language.get()) &&
                Objects.equals(launchAuto.get(), that.launchAuto.get()) &&
                Objects.equals(proxyHost.get(), that.proxyHost.get()) &&
                Objects.equals(proxyPort.get(), that.proxyPort.get()) &&
                Objects.equals(proxyType.get(), that.proxyType.get()) &&
                Objects.equals(proxyUser.get(), that.proxyUser.get()) &&
                Objects.equals(proxyPassword.get(), that.proxyPassword.get()) &&
                Objects.equals(proxyMode.get(), that.proxyMode.get());
    }

    /**
     * Hashes the same eight values that equals compares; because the properties are mutable, the
     * hash changes whenever any of them changes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(language.get(), launchAuto.get(), proxyHost.get(), proxyPort.get(),
                proxyUser.get(), proxyPassword.get(), proxyMode.get(), proxyType.get());
    }

    /**
     * Lists every field value, reading through the getters.
     */
    @Override
    public String toString() {
        return "PreferenceModelView(language=" + this.getLanguage() + ", launchAuto="
                + this.getLaunchAuto() + ", proxyHost=" + this.getProxyHost() + ", proxyPort="
                + this.getProxyPort() + ", proxyType=" + this.getProxyType() + ", proxyUser="
                + this.getProxyUser() + ", proxyPassword=" + this.getProxyPassword() + ", proxyMode="
                + this.getProxyMode() + ")";
    }
}
