/*
 * Contract for reading and setting launch at OS startup.
 */
package net.alremex.appshop.renault.lsf.service.system;

public interface OSStartupHandler {

    boolean isLaunchAtOSStartup();

    void setLaunchAtOSStartup( boolean launchAtOSStartup );

}
