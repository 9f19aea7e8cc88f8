/*
 * Shared constants grouped by use: classpath paths for the tray icon and stylesheet, port bounds
 * and the proxy mode and type values stored in preferences, and profile names.
 */
package net.alremex.appshop.renault.lsf.service;

public final class Constants {
    
    public static final class Application {
        
        /**
         * The leading slash makes these paths absolute from the classpath root when passed to
         * Class.getResourceAsStream, as the tray service does.
         */
        public static final String TRAY_ICON_IMAGE_PATH = "/images/icon.png";
        public static final String CSS_PATH = "/styles/styles.css";
        
    }
    
    /**
     * The port bounds span the full unsigned 16-bit range, from 0 to 65535.
     */
    public static final class Preference {
        
        /** minimum port value. */
        public static final int MIN_PORT_VALUE = 0;
        /** maximum port value. */
        public static final int MAX_PORT_VALUE = 65535;
        
        /**
         * These strings are the exact values stored in preferences.
         */
        public static final String PROXY_MODE_DIRECT = "PROXY_MODE_DIRECT";
        public static final String PROXY_MODE_SYSTEM = "PROXY_MODE_SYSTEM";
        public static final String PROXY_MODE_MANUAL = "PROXY_MODE_MANUAL";
        
        public static final String PROXY_TYPE_HTTP = "PROXY_TYPE_HTTP";
        public static final String PROXY_TYPE_SOCKS = "PROXY_TYPE_SOCKS";
    }
    
    public static final class Profile {
        
        public static final String DEV = "dev";
        public static final String PREPROD = "preprod";
        public static final String PROD = "prod";
        
    }
}
