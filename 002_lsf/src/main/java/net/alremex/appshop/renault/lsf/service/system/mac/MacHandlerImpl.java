/*
 * Supplies the macOS handler as an injected singleton whose LaunchAgent file name includes the
 * injected env value.
 */
package net.alremex.appshop.renault.lsf.service.system.mac;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class MacHandlerImpl extends MacHandler {

    @Inject
    public MacHandlerImpl(@Named("env") String environment) {
        super(environment);
    }

    @Override
    protected String getLaunchAgentName(String environment) {
        // For env prod this yields com.renault.rlink2toolboxprod.plist.
        return "com.renault.rlink2toolbox" + environment + ".plist";
    }

}
