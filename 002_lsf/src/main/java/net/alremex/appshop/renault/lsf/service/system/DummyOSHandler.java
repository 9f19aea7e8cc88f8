/*
 * Startup handler that always reports no launch at OS startup and ignores changes.
 */
package net.alremex.appshop.renault.lsf.service.system;

import com.google.inject.Singleton;

@Singleton
public class DummyOSHandler implements OSStartupHandler {

    public DummyOSHandler() {

    }

    @Override
    public boolean isLaunchAtOSStartup() { return false; }

    @Override
    public void setLaunchAtOSStartup(boolean launchAtOSStartup) {

    }
}
