/*
 * Reports the running operating system through commons-lang SystemUtils, whose values are fixed
 * when that class loads.
 */
package net.alremex.appshop.renault.lsf.service.system;

import com.google.inject.Singleton;

import org.apache.commons.lang3.SystemUtils;

@Singleton
public class SystemChecker {

    public SystemChecker() {
    }

    public boolean isWindows() { return SystemUtils.IS_OS_WINDOWS; }

    /**
     * Throws UnsupportedOperationException on any other OS, so callers can fail fast.
     */
    public void checkWindows() {
        if ( !isWindows() ) {
            throw new UnsupportedOperationException( "Not Windows OS" );
        }
    }

    public boolean isMac() { return SystemUtils.IS_OS_MAC; }

    public void checkMac() {
        if ( !isMac() ) {
            throw new UnsupportedOperationException( "Not Mac OS" );
        }
    }

    /**
     * Raw os.name and os.version values as read by SystemUtils.
     */
    public String getOSName() { return SystemUtils.OS_NAME; }

    public String getOSVersion() { return SystemUtils.OS_VERSION; }
}
