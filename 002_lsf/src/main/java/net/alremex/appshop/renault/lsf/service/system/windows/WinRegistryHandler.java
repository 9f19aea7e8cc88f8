/*
 * Enables or disables launching the app at login on Windows through a string value, named by the
 * injected appNameOS, under the current user's Run key. The value's data is the absolute path of
 * the installed executable. Reads are cached in keyValue: the first check reads the registry,
 * later checks reuse the result, and each attempted change through setLaunchAtOSStartup clears the
 * cache so the next check reads again. Each public method first calls the injected SystemChecker's
 * checkWindows.
 */
package net.alremex.appshop.renault.lsf.service.system.windows;

import com.google.inject.Singleton;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.controller.StartJarUtils;
import net.alremex.appshop.renault.lsf.service.system.OSStartupHandler;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the fact that the app must be lauched at the OS startup via Windows
 * registry
 *
 */
@Singleton
public class WinRegistryHandler implements OSStartupHandler {
    /**
     * Opened under HKEY_CURRENT_USER, so entries affect only the current user.
     */
    public static final String REG_STARTUP_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";

    private static final Logger LOG = LoggerFactory.getLogger(WinRegistryHandler.class);

    private SystemChecker systemChecker;

    @Inject
    @Named("appNameOS")
    private String appNameOS;

    // Cache to avoid read the registry every time
    private Optional<String> keyValue;

    @Inject
    public WinRegistryHandler(SystemChecker systemChecker) {
        this.systemChecker = systemChecker;
    }

    @Override
    public boolean isLaunchAtOSStartup() {
        systemChecker.checkWindows();
        // null means the registry has not been read yet; an empty Optional means the read failed
        // and is remembered as disabled.
        if (keyValue == null) {
            try {
                LOG.debug("Reading key from Windows registry (HKEY_CURRENT_USER{}{})...", '\\', REG_STARTUP_KEY);
                // JNA throws Win32Exception when the key or value is missing, which the catch
                // below turns into a cached disabled state.
                keyValue = Optional.ofNullable(Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY, appNameOS));
            }
            catch (Win32Exception e) {
                keyValue = Optional.empty();
                return false;
            }

        }
        // A value holding an empty string counts as disabled, the same as a missing one.
        return StringUtils.isNotEmpty(keyValue.orElse(""));
    }

    @Override
    public void setLaunchAtOSStartup(boolean launchAtOSStartup) {
        systemChecker.checkWindows();
        // Nothing is written when the requested state already matches, for example enabling while
        // the value is present; this call also fills the cache.
        if (launchAtOSStartup != isLaunchAtOSStartup()) {
            LOG.debug("setLaunchAtOSStartup >");
            try {
                boolean registryKeyExists = Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY);
                if (launchAtOSStartup) {
                    createRegistryEntries(registryKeyExists);
                }
                else {
                    // Deletion is skipped when the Run key itself is missing, since no value can
                    // exist there.
                    if (registryKeyExists) {
                        deleteRegistryEntries();
                    }
                }
            }
            catch (Exception e) {
                // Catches failures from locating the executable and from the registry calls; they
                // are only logged, and the cache is still cleared.
                LOG.error("Error while retrieving current path", e);
            }
            // Registry changed: read it again next time
            keyValue = null;
            LOG.debug("setLaunchAtOSStartup <");
        }
    }

    private void deleteRegistryEntries() {
        LOG.debug("deleteRegistryEntries > Deleting values from Windows registry (HKEY_CURRENT_USER{}{})...", '\\', REG_STARTUP_KEY);
        Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY, appNameOS);
        LOG.debug("deleteRegistryEntries <");
    }

    private void createRegistryEntries(boolean registryKeyExists) throws URISyntaxException, IOException {
        LOG.debug("createRegistryEntries > Writing values into Windows registry (HKEY_CURRENT_USER{}{})...", '\\', REG_STARTUP_KEY);
        // Creating the Run key first means setting the value cannot fail because the key is
        // missing.
        if (!registryKeyExists) {
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY);
        }
        String exePath = getExePath();
        LOG.debug("exePath = {}", exePath);
        // Overwrites any existing value of the same name.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY, appNameOS, exePath);
        LOG.debug("createRegistryEntries <");
    }

    private String getExePath() throws URISyntaxException, IOException {
        Path appExecutable = SystemService.findAppExecutable(StartJarUtils.appInstallDir);
		return appExecutable.toAbsolutePath().toString();
    }

}
