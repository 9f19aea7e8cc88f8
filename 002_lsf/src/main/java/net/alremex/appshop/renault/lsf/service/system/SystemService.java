/*
 * Resolves per-user application data folders for the current OS and finds an application's
 * executable inside an install folder. Every folder helper goes through defaultAppDataDir, which
 * puts the app name in front of any suffix segments. Instance methods supply the injected
 * appNameOS, and static ones take the name as an argument. Launch-at-startup calls are forwarded
 * to the injected OSStartupHandler.
 */
package net.alremex.appshop.renault.lsf.service.system;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;

@Singleton
public class SystemService {

    @Inject
    @Named("appNameOS")
    private String appNameOS;

    private OSStartupHandler handler;

    @Inject
    public SystemService( OSStartupHandler handler ) {
        this.handler = handler;
    }

    /**
     * Creates the folder and any missing parents; an existing folder is returned as it is.
     */
    public static File getTmpDir(String appName, String[] suffix){
        final Path path = defaultAppDataDir( appName, suffix );
        final File rootDirectory = path.toFile();

        if(!rootDirectory.exists()){
            rootDirectory.mkdirs();
        }

        return rootDirectory;
    }

    /**
     * With no arguments, suffix is an empty array and the result is the bare app folder.
     */
    public File getTmpDir(String... suffix){
        return getTmpDir( appNameOS, suffix );
    }

    public static File getTmpDirWithoutCreation(String appName, String[] suffix){

        return defaultAppDataDir( appName, suffix ).toFile();
    }

    public static Path defaultAppDataDir(String appName, String... more) {
        // For appName app and more {cache, x}, the segments become {app, cache, x}; a null or
        // empty more gives just {app}.
        if (ArrayUtils.isNotEmpty(more)) {
            more = ArrayUtils.insert(0, more, appName);
        } else {
            more = new String[]{appName};
        }

        String userDataDir;
        if (SystemUtils.IS_OS_WINDOWS) {
            userDataDir = System.getenv("APPDATA");
        }else if(SystemUtils.IS_OS_MAC){
            userDataDir = Paths.get(System.getProperty("user.home"), "Library", "Application Support").toString();
        }else{
            userDataDir = Paths.get(System.getProperty("user.home"), ".local", "share").toString();
        }
        
        // On macOS that example gives ~/Library/Application Support/app/cache/x, on Windows
        // APPDATA\app\cache\x, and elsewhere ~/.local/share/app/cache/x.
        return Paths.get(userDataDir, more);
    }

    public static Path findAppExecutable(Path appInstallDir) throws IOException {
        if(appInstallDir == null){
            throw new NullPointerException();
        }else{
            String os = System.getProperty("os.name").toLowerCase();
            if(SystemUtils.IS_OS_MAC){
                // Returns the first entry not ending in .dylib, in the order Files.list yields
                // them.
                List<Path> exe = listDir(appInstallDir.resolve("Contents/MacOS"));

                for(Path e : exe){
                    if(!e.toString().toLowerCase().endsWith(".dylib")){
                        return e;
                    }
                }
                throw new IllegalStateException("We did not find the application.");
            } else if(SystemUtils.IS_OS_WINDOWS) {
                List<Path> exes = listDir(appInstallDir);
                // Copy of the full listing, kept only for the error message because exes is
                // filtered in place.
                List<Path> orig = new LinkedList<>(exes);
                if(os.contains("win")) {
                    // Keeps only .exe files and drops the three uninstaller names.
                    exes.removeIf((path) -> {
                        return !path.toString().toLowerCase().endsWith(".exe");
                    });
                    exes.removeIf((path) -> {
                        return path.toString().toLowerCase().endsWith("unins000.exe");
                    });
                    exes.removeIf((path) -> {
                        return path.toString().toLowerCase().endsWith("unins001.exe");
                    });
                    exes.removeIf((path) -> {
                        return path.toString().toLowerCase().endsWith("unins002.exe");
                    });
                } else {
                    // Keeps executable entries that are not folders and whose names contain no
                    // dot.
                    exes.removeIf((path) -> {
                        return !Files.isExecutable(path) || path.getFileName().toString().contains(".") || Files.isDirectory(path);
                    });
                }

                // Zero or several candidates both fail, so one extra .exe in the folder breaks the
                // lookup.
                if(exes.size() != 1) {
                    throw new IllegalStateException("App install dir didn't look like what we expected: " + orig + " vs " + exes);
                } else {
                    return exes.get(0);
                }
            } else{
                throw new IllegalStateException("This OS is not supported");
            }
        }
    }

    private static List<Path> listDir(Path dir) throws IOException {
        List<Path> contents = new LinkedList<>();
        // Try-with-resources closes the directory stream, and the LinkedList copy lets callers
        // filter with removeIf.
        try (Stream<Path> list = Files.list(dir)) {
            list.forEach(contents::add);
        }

        return contents;
    }

    public boolean isLaunchAtOSStartup() { return this.handler.isLaunchAtOSStartup(); }

    public void setLaunchAtOSStartup( boolean launchAtOSStartup ) { this.handler.setLaunchAtOSStartup( launchAtOSStartup ); }

    public File getTmpDirWithoutCreation( String... suffix ) {
        return getTmpDirWithoutCreation( appNameOS, suffix );
    }

    /**
     * Creates the base folder as a side effect before returning its absolute path.
     */
    public String getBaseTmpDir() { return getTmpDir( appNameOS ).getAbsolutePath(); }

    public boolean isTmpDir( File file ) {
        Path path = defaultAppDataDir( appNameOS );
        // A plain substring test on path strings: any path whose text contains the base folder's
        // path, such as a file under it, counts.
        return file.getPath().contains( path.toString() );
    }

    public Path defaultAppDataDir() {
        return defaultAppDataDir( appNameOS );
    }
}
