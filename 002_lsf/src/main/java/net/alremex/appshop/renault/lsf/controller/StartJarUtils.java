/*
 * Restarts the application by starting its executable from appInstallDir with the original
 * arguments, then exits this JVM; initArgs and appInstallDir must be assigned before restartApp is
 * called.
 */
package net.alremex.appshop.renault.lsf.controller;

import java.io.IOException;
import java.nio.file.Path;

import net.alremex.appshop.renault.lsf.service.system.SystemService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartJarUtils {

    protected static final Logger LOG = LoggerFactory.getLogger(StartJarUtils.class);
    public static String[] initArgs;
    public static Path appInstallDir;


    public static void restartApp() {
        try {
            Path path = SystemService.findAppExecutable(appInstallDir);
            if (path == null) {
                // If no executable is found, the restart ends with UnsupportedOperationException
                // before any process starts.
                throw new UnsupportedOperationException();
            }
            String[] cmd = new String[initArgs.length + 1];
            // The arguments shift one slot so that cmd[0] can hold the executable.
            System.arraycopy(initArgs, 0, cmd, 1, initArgs.length);
            cmd[0] = path.toAbsolutePath().toString();
            new ProcessBuilder(cmd).start();
            // Exits right after start, without waiting for the new process.
            Runtime.getRuntime().exit(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
