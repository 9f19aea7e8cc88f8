/*
 * Enables or disables launching the app at login on macOS through a LaunchAgent plist in the
 * user's Library/LaunchAgents folder. Subclasses supply only the file name, which the constructor
 * turns into fixed paths. Enabling fills a bundled template with the absolute path of the
 * installed executable and writes it, disabling deletes the file, and the enabled state is simply
 * whether the file exists. I/O failures are logged, not thrown.
 */
package net.alremex.appshop.renault.lsf.service.system.mac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.controller.StartJarUtils;
import net.alremex.appshop.renault.lsf.service.system.OSStartupHandler;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the fact that the app must be lauched at the OS startup via LaunchAgents
 *
 */
public abstract class MacHandler implements OSStartupHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MacHandler.class);

    /**
     * Computed once in the constructor: for a home of /Users/u the folder is
     * /Users/u/Library/LaunchAgents and the path is that folder plus the subclass's file name.
     */
    private final String LAUNCHAGENTS_NAME;
    private final String LAUNCHAGENTS_DIR_URI;
    private final Path LAUNCHAGENTS_DIR;
    private final Path LAUNCHAGENTS_PATH;

    @Inject
    private SystemChecker systemChecker;

    /**
     * The abstract getLaunchAgentName runs here, before any subclass constructor body, so
     * implementations must build the name from the argument alone and not from subclass fields.
     */
    public MacHandler(String environment) {
        this.LAUNCHAGENTS_NAME = getLaunchAgentName(environment);
        this.LAUNCHAGENTS_DIR_URI = System.getProperty("user.home") + File.separator + "Library" + File.separator + "LaunchAgents";
        this.LAUNCHAGENTS_DIR = Paths.get(LAUNCHAGENTS_DIR_URI);
        this.LAUNCHAGENTS_PATH = Paths.get(LAUNCHAGENTS_DIR_URI + File.separator + LAUNCHAGENTS_NAME);
    }

    /**
     * @param environment the application environment
     * @return the LaunchAgent file name
     */
    protected abstract String getLaunchAgentName(String environment);

    @Override
    public boolean isLaunchAtOSStartup() {
        systemChecker.checkMac();
        LOG.debug("Searching for LaunchAgent file {}", LAUNCHAGENTS_PATH);
        // Only the file's presence is checked, not its contents.
        return Files.exists(LAUNCHAGENTS_PATH);
    }

    @Override
    public void setLaunchAtOSStartup(boolean launchAtOSStartup) {
        systemChecker.checkMac();
        LOG.debug("setLaunchAtOSStartup >");
        if (launchAtOSStartup) {
            createLaunchAgent();
        }
        else {
            deleteLaunchAgent();
        }
        LOG.debug("setLaunchAtOSStartup <");
    }

    private void deleteLaunchAgent() {
        LOG.debug("deleteLaunchAgent > Deleting LaunchAgent file {}...", LAUNCHAGENTS_PATH);
        try {
            // A missing file is not an error, so disabling twice is harmless.
            Files.deleteIfExists(LAUNCHAGENTS_PATH);
        }
        catch (IOException e) {
            LOG.error("Unable to delete LaunchAgent on {}", LAUNCHAGENTS_PATH, e);
        }
        LOG.debug("deleteLaunchAgent <");
    }

    private void createLaunchAgent() {
        LOG.debug("createLaunchAgent >");
        try (InputStream templateFile = MainApplication.class.getResourceAsStream("/mac/templateLaunchAgents.plist")) {
            LOG.debug("Reading LaunchAgent template file...");
            String template = IOUtils.toString(templateFile);
            // replaceAll treats APPPATH as a regular expression and substitutes every occurrence
            // in the template.
            template = template.replaceAll("APPPATH", getAppPath());

            LOG.debug("Checking LaunchAgents directory {}...", LAUNCHAGENTS_DIR);
            // Only the last folder is created; if Library itself is absent, createDirectory throws
            // an IOException, which is logged below.
            if (!Files.isDirectory(LAUNCHAGENTS_DIR)) {
                Files.createDirectory(LAUNCHAGENTS_DIR);
                LOG.debug("LaunchAgents directory created");
            }
            LOG.debug("Writing LaunchAgent file {}...", LAUNCHAGENTS_PATH);
            // createFile throws when the plist already exists, so enabling an already enabled
            // setup logs an error and leaves the existing file as it is.
            Path path = Files.createFile(LAUNCHAGENTS_PATH);
            FileUtils.writeStringToFile(path.toFile(), template);
        }
        catch (URISyntaxException e) {
            LOG.error("Unable to get template file", e);
        }
        catch (IOException e) {
            LOG.error("Unable to create LaunchAgent on {}", LAUNCHAGENTS_PATH, e);
        }
        LOG.debug("createLaunchAgent <");
    }

    private String getAppPath() throws URISyntaxException, IOException {
        // Resolves the executable inside the install directory held by StartJarUtils.
        Path appExecutable = SystemService.findAppExecutable(StartJarUtils.appInstallDir);
		return appExecutable.toAbsolutePath().toString();
    }

}
