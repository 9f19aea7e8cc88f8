/*
 * JavaFX property holder for the preference form: language, automatic launch, proxy switches and
 * proxy details, plus key names for storing them. Each field is a final property a view can bind
 * to, and values change through set on the property rather than by replacing it. Lombok @Data
 * keeps the hand-written getters and adds equals, hashCode and toString over the property objects
 * themselves.
 */
package net.alremex.appshop.renault.lsf.dto;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Data;

@Data
public class PreferencesViewModel {

    /**
     * Each key string equals its constant's name.
     */
    public static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    public static final String PROXY_KEY = "PROXY_KEY";
    public static final String SYSTEM_PROXY_KEY = "SYSTEM_PROXY_KEY";
    public static final String PROXY_HOST_KEY = "PROXY_HOST_KEY";
    public static final String PROXY_PORT_KEY = "PROXY_PORT_KEY";
    public static final String PROXY_USER_KEY = "PROXY_USER_KEY";
    public static final String PROXY_PASSWORD_KEY = "PROXY_PASSWORD_KEY";

    public static final String PREFERENCES_DEFINED_KEY = "PREFERENCES_DEFINED_KEY";

    /**
     * Final, so a binding made on a property stays attached for the life of this object.
     */
    private final ObjectProperty<Locale> language = new SimpleObjectProperty<>();
    private final BooleanProperty launchAuto = new SimpleBooleanProperty();
    private final BooleanProperty proxy = new SimpleBooleanProperty();
    private final BooleanProperty systemProxy = new SimpleBooleanProperty();
    private final StringProperty proxyHost = new SimpleStringProperty();
    /**
     * An object property rather than an int one, so the port can be null until it is set.
     */
    private final ObjectProperty<Integer> proxyPort = new SimpleObjectProperty<>();
    private final StringProperty proxyUser = new SimpleStringProperty();
    private final StringProperty proxyPassword = new SimpleStringProperty();

    /**
     * Returns null until a locale is set.
     */
    public Locale getLanguage() { return language.get(); }
    public ObjectProperty<Locale> languageProperty() { return language; }

    /**
     * The boolean getters return false until their property is set.
     */
    public boolean getLaunchAuto() { return launchAuto.get(); }
    public BooleanProperty launchAutoProperty() { return launchAuto; }

    public boolean getProxy() { return proxy.get(); }
    public BooleanProperty proxyProperty() { return proxy; }

    public boolean getSystemProxy() { return systemProxy.get(); }
    public BooleanProperty systemProxyProperty() { return systemProxy; }

    public String getProxyHost() { return proxyHost.get(); }
    public StringProperty proxyHostProperty() { return proxyHost; }

    public Integer getProxyPort() { return proxyPort.get(); }
    public ObjectProperty<Integer> proxyPortProperty() { return proxyPort; }

    public String getProxyUser() { return proxyUser.get(); }
    public StringProperty proxyUserProperty() { return proxyUser; }

    public String getProxyPassword() { return proxyPassword.get(); }
    public StringProperty proxyPasswordProperty() { return proxyPassword; }
}
