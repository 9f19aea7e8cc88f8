package net.alremex.appshop.renault.lsf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.controller.MainApplicationImpl;
import net.alremex.appshop.renault.lsf.controller.StartJarUtils;

import stubs.backend.BackendStandIn;

/**
 * Starts the backend stand-in and the program once per test JVM, the program as the launcher does,
 * with user.home in a new temporary folder, and gives the tests access to its JavaFX thread.
 */
public final class ProgramHarness {

    public static final Path HOME;

    public static final String OLD_SETTINGS = "net.alremex.appshop.renault.lsf.service.PreferencesService";

    public static final String SETTINGS = "net.alremex.appshop.renault.lsf.service.Preferences/MapToolbox/dev";

    public static final String DEALER_URL = "http://127.0.0.1:8190/r2d2-webapp/rlink2_downloads";

    /** The backend stand-in the program's settings point at. */
    public static BackendStandIn standIn;

    private static boolean started;

    static {
        try {
            HOME = Files.createTempDirectory("lsf-home");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.toString());
    }

    private ProgramHarness() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            Map<String, String> options = new HashMap<>();
            options.put("data", HOME.resolve("standin").toString());
            options.put("signed-seconds", "1");
            // slow enough that a signed URL expires between the parts of a big file
            options.put("rate-kbps", "4000");
            standIn = new BackendStandIn(options);
            // the update server offers the running version
            Files.write(standIn.dataFolder().resolve("updates").resolve("1.0.0.jar"), new byte[] { 1 });
            standIn.start();
            // settings of an older version, migrated at start: the dealer repository set by URL
            Preferences old = Preferences.userRoot().node(OLD_SETTINGS);
            old.putBoolean("DEALER_MANUAL_SETTING_KEY", true);
            old.put("DEALER_URL_KEY", DEALER_URL);
            old.put("PROXY_MODE_KEY", "PROXY_MODE_DIRECT");
            old.put("PROXY_USER_KEY", "old-user");
            old.sync();
            // debug.txt in the data dir raises the log level
            Files.write(Files.createDirectories(HOME.resolve(".local/share/MapToolbox")).resolve("debug.txt"), new byte[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StartJarUtils.initArgs = new String[0];
        StartJarUtils.appInstallDir = HOME;
        Thread program = new Thread(() -> {
            try {
                MainApplicationImpl.realMain2(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "program");
        program.setDaemon(true);
        program.start();
        waitFor(() -> MainApplication.primaryStage != null && fx(() -> MainApplication.primaryStage.isShowing()));
    }

    public static <T> T fx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void fxRun(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits up to 30 seconds for the condition, then fails. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A simulated USB key (dev profile): folder N under the data dir, with these synchropoints. */
    public static Path key(String number, String... svins) throws java.io.IOException {
        Path rlink = Files.createDirectories(HOME.resolve(".local/share/MapToolbox").resolve(number).resolve("R-LINK"));
        for (int i = 0; i < svins.length; i++) {
            String prefix = String.format("%06x", Math.abs((number + svins[i]).hashCode()) % 0xffffff);
            Files.write(rlink.resolve(prefix + System.currentTimeMillis() + ".wls"),
                    ("svin=" + svins[i] + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return rlink.getParent();
    }

    /** Waits for an alert, closes it and returns its message. */
    public static String alert() {
        waitFor(() -> dialogWindow().isPresent());
        Window window = dialogWindow().get();
        String text = fx(() -> ((DialogPane) window.getScene().getRoot()).getContentText());
        fxRun(() -> ((Stage) window).close());
        return text;
    }

    private static Optional<Window> dialogWindow() {
        return fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst());
    }

    /** The file's text, or "" while it can't be read, for conditions that wait for a file. */
    public static String text(Path file) {
        try {
            return new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public static <T> T get(Class<T> type) {
        return MainApplication.injector.getInstance(type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) {
        return fx(() -> (T) MainApplication.primaryStage.getScene().lookup("#" + id));
    }
}
