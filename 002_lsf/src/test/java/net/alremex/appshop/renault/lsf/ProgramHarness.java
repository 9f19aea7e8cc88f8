package net.alremex.appshop.renault.lsf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.controller.MainApplicationImpl;
import net.alremex.appshop.renault.lsf.controller.StartJarUtils;

/**
 * Starts the program once per test JVM, as the launcher does, with user.home in a new temporary
 * folder, and gives the tests access to its JavaFX thread.
 */
public final class ProgramHarness {

    public static final Path HOME;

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

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) {
        return fx(() -> (T) MainApplication.primaryStage.getScene().lookup("#" + id));
    }
}
