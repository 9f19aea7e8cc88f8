/*
 * Starts an application by choosing a jar and running its entry method in a separate class loader.
 * main reads the app name from the "version.toolbox" system property and sets up Log4j logging
 * under the per-user data dir. It then looks in that dir's "updates" sub-dir for the
 * highest-versioned jar, falling back to a non-launcher jar beside the launcher's own code. Before
 * realMain2 is invoked, static fields on a class in the chosen jar receive the command-line args
 * and the install dir.
 */
package net.alremex.appshop.renault.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainLauncher {

    protected static final Logger LOG = LoggerFactory.getLogger(MainLauncher.class);

    /**
     * @param appName
     *            Name of the application, used as the first sub-dir when sub-dirs are given
     * @param more
     *            Sub-dirs to append under the app's root data dir
     * @return the expected data directory for an application
     */
    public static Path defaultAppDataDir(String appName, String... more) {
        // appName is used only when sub-dirs are given: on Linux with home /home/u, ("app",
        // "updates") gives /home/u/.local/share/app/updates, while ("app") gives just
        // /home/u/.local/share.
        if (ArrayUtils.isNotEmpty(more)) {
            more = ArrayUtils.insert(0, more, appName);
        } else {
            more = new String[0];
        }
        String userDataDir;
        if (SystemUtils.IS_OS_WINDOWS) {
            userDataDir = System.getenv("APPDATA");
        } else if (SystemUtils.IS_OS_MAC) {
            userDataDir = Paths.get(System.getProperty("user.home"), "Library", "Application Support").toString();
        } else {
            userDataDir = Paths.get(System.getProperty("user.home"), ".local", "share").toString();
        }
        return Paths.get(userDataDir, more);
    }

    public static File getTmpDir(String appName, String[] suffix) {
        File rootDirectory = defaultAppDataDir(appName, suffix).toFile();
        if (!rootDirectory.exists()) {
            // mkdirs also creates the missing parents, as on a first run.
            rootDirectory.mkdirs();
        }
        return rootDirectory;
    }

    public static void initLog4j(String logLevel, String appName) throws IOException {
        // Only these two logger trees get the requested level; the root stays at INFO, so other
        // libraries log INFO and above.
        org.apache.log4j.Logger.getLogger("net.alremex.appshop.renault.launcher").setLevel(Level.toLevel(logLevel));
        org.apache.log4j.Logger.getLogger("com.vinumeris.updatefx").setLevel(Level.toLevel(logLevel));
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        rootLogger.setLevel(Level.INFO);
        // With suffix "logs_launcher" the file lands at <data
        // dir>/<appName>/logs_launcher/<appName>.log, and the dir is created if absent.
        File logFile = new File(getTmpDir(appName, new String[] { "logs_launcher" }), appName + ".log");
        getLogAppenders(logFile.getAbsolutePath()).forEach(rootLogger::addAppender);
        LOG.info("Logs will be saved to {}", logFile.toURI());
    }

    private static List<Appender> getLogAppenders(String fileUrl) throws IOException {
        // Console output goes to stdout with thread and short logger name; the file rolls daily,
        // with older files renamed with a ".yyyy-MM-dd" suffix.
        return Arrays.asList(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] [%c{1}] [%M] %m%n"), "System.out"),
                new DailyRollingFileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%C] [%M] %m%n"), fileUrl, ".yyyy-MM-dd"));
    }

    /**
     * Call this to find the code path that we're currently running a class from, whether that be in dev tree or out of a JAR.
     */
    public static Path findCodePath(Class mainClass) {
        try {
            // From a jar this is the jar file itself; from a dev tree it is the classes directory.
            return Paths.get(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Derives the installation directory from the location of the launcher code, depending on the OS.
     */
    private static Path codePathToInstallDir(Path origJarPath) {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // Two levels up from the jar: /opt/app/lib/launcher.jar gives /opt/app.
            return origJarPath.getParent().getParent();
        } else if (os.contains("mac")) {
            // The jar's dir, then two more levels up: /X.app/Contents/Java/launcher.jar gives
            // /X.app.
            return origJarPath.getParent().resolve("../../").normalize().toAbsolutePath();
        }

        // And hope...
        return origJarPath.getParent().getParent();
    }

    public static void main(String[] args) throws IllegalAccessException, InvocationTargetException, IOException, NoSuchFieldException, NoSuchMethodException, ClassNotFoundException {
        try {
            String appName = System.getProperty("version.toolbox");
            initLog4j("DEBUG", appName);
            Path updateDir = defaultAppDataDir(appName, "updates");
            Optional<String> max = Optional.empty();
            try {
                try (Stream<Path> files = Files.list(updateDir)) {
                    // Candidates are names ending in "jar"; they are compared as Maven versions
                    // rather than plain strings, so 1.10 ranks above 1.9.
                    max = files.map(path -> path.getFileName().toString()).filter(path -> path.matches(".*.jar"))
                            .max(Comparator.comparing(DefaultArtifactVersion::new));
                }
            } catch (NoSuchFileException e) {
                // A missing updates dir leaves max empty so the local fallback runs; other I/O
                // errors still propagate.
                LOG.warn("No folder update dir");
            }
            Path jarToStart;
            if (max.isPresent()) {
                String maxPath = max.get();
                LOG.info("Last update is {}", maxPath);
                jarToStart = Paths.get(updateDir.toString(), maxPath);
            } else {
                LOG.info("No file found in update folder");
                // Fallback searches the launcher's own directory, skipping any name containing
                // "launcher" so the launcher never restarts itself.
                Path folderPath = findCodePath(MainLauncher.class).getParent();
                List<String> jars;
                try (Stream<Path> files = Files.list(folderPath)) {
                    jars = files.map(path -> path.getFileName().toString()).filter(path -> path.matches(".*.jar"))
                            .filter(path -> !path.contains("launcher")).collect(Collectors.toList());
                }
                LOG.info("Jars found {}", jars);
                if (jars.isEmpty()) {
                    LOG.error("Did not find any jar");
                    // Exiting here keeps jars.get(0) from being reached on an empty list; the jar
                    // picked below depends on directory listing order.
                    System.exit(1);
                }
                // Start first jar found
                jarToStart = Paths.get(folderPath.toString(), jars.get(0));
            }

            LOG.info("Starting jar {}", jarToStart);
            // The parent is the launcher loader's parent, so the jar's classes don't resolve
            // against the launcher's classpath; the loader is closed after realMain2 returns.
            try (URLClassLoader classLoader = new URLClassLoader(new URL[] { jarToStart.toUri().toURL() }, MainLauncher.class.getClassLoader().getParent())) {
                // The context loader is the new loader, so the lookup on the StartJarUtils line
                // resolves from the started jar.
                Thread.currentThread().setContextClassLoader(classLoader);
                Class<?> mainApplicationClass = Class.forName("net.alremex.appshop.renault.lsf.controller.MainApplicationImpl", true, classLoader);
                Class<?> startJarUtilsClass = Class.forName("net.alremex.appshop.renault.lsf.controller.StartJarUtils", true,
                        Thread.currentThread().getContextClassLoader());
                // Both static fields are set before realMain2 is invoked, so they are in place
                // when it runs.
                startJarUtilsClass.getField("initArgs").set(null, args);
                startJarUtilsClass.getField("appInstallDir").set(null, codePathToInstallDir(findCodePath(MainLauncher.class)));
                Method realMain2 = mainApplicationClass.getMethod("realMain2", String[].class);
                // args is wrapped in an Object[] so reflection passes it as the single String[]
                // parameter instead of spreading its elements.
                realMain2.invoke(null, new Object[] { args });
            }
        } catch (Throwable e) {
            // Every failure, including errors, is logged before being rethrown to the JVM.
            LOG.error("Global error", e);
            throw e;
        }
    }
}
