package net.alremex.appshop.renault.lsf.service;

import com.vinumeris.crashfx.CrashFX;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.service.system.SystemService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to create crash report, using CrashFX.
 */
public class CrashFXService {
    
    private static final Logger LOG = LoggerFactory.getLogger(CrashFXService.class);
    
    @Inject
    @Named("appNameOS")
    private String appNameOS;
    
    @Inject
    @Named("version")
    private String version;
    
    @Inject
    @Named("backendUrl")
    private String backendUrl;
    
    @Inject
    private SystemService systemService;
    
    /**
     * Crash reports are kept in a folder of their own in the application data directory, since the
     * reporter stops its upload at the first other file, and uploaded to backendUrl +
     * "/crashfx/upload", so backendUrl should have no trailing slash.
     */
    public void init() throws IOException {
        Path tmp = systemService.getTmpDir("crashes").toPath();
        // The report label is the OS application name and the version joined by one space.
        CrashFX.setup(String.format("%s %s", appNameOS, version), tmp, URI.create(String.format("%s/crashfx/upload", backendUrl)));
        // CrashFX log output goes to this class's logger at info level.
        CrashFX.LOGGER = LOG::info;
    }
}
