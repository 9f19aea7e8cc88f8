package net.alremex.appshop.renault.lsf.controller;

import com.google.common.collect.Lists;
import com.google.inject.Injector;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.reducers.AppReducer;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducer;
import net.alremex.appshop.renault.lsf.reducers.DownloadReducer;
import net.alremex.appshop.renault.lsf.reducers.VehicleReducer;
import net.alremex.appshop.renault.lsf.service.AppToTrayService;
import net.alremex.appshop.renault.lsf.service.Constants;
import net.alremex.appshop.renault.lsf.service.CrashFXService;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.service.usb.USBDriveDetectorService;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.ui.main.MainController;
import net.samuelcampos.usbdrivedetector.process.CommandExecutor;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application class.
 */
public abstract class MainApplication extends Application {
    public static final String WAKE_MESSAGE_OK = "WAKE_OK";
    protected static final Logger LOG = LoggerFactory.getLogger(MainApplication.class);
    private static final String WAKE_MESSAGE = "WAKE";
    private static final int STAGE_WIDTH = 900;
    private static final int STAGE_HEIGHT = 700;
    public static Stage primaryStage;
    public static Callback<Class<?>, Object> injectorInstance;
    public static Injector injector;
    public static FXMLLoader fxmlLoader;
    @Inject
    private AppToTrayService appToTrayService;
    @Inject
    private PreferencesService preferencesService;
    @Inject
    private CrashFXService crashFXService;
    @Inject
    private I18nService i18nService;
    @Inject
    private SynchronizationManager synchronizationManager;
    @Inject
    private USBDriveDetectorService usbDriveDetectorService;
    @Inject
    private SystemChecker systemChecker;
    @Inject
    private RxBus rxBus;
    @Inject
    @Named("usbPoolingInterval")
    private String usbPoolingInterval;
    @Inject
    @Named("appNameOS")
    private String appNameOS;
    @Inject
    private VehicleReducer vehicleReducer;
    @Inject
    private AppReducer appReducer;
    @Inject
    private DownloadReducer downloadReducer;
    @Inject
    private DeviceReducer deviceReducer;
    private boolean isStageDimensionSetted = false;
    @Inject
    private SystemService systemService;
    @Inject
    @Named("env")
    private static String env;
    @Inject
    @Named("updatePollingInterval")
    private String updatePollingInterval;
    @Inject
    private AppState appState;

    /**
     * The file is re-read on every call. On an IOException this returns an empty map, so every
     * lookup yields null, which String.valueOf renders as "null".
     */
    public static Map<Object, Object> getApplicationProperties() {
        try {
            Properties config = new Properties();
            try (InputStream in = MainApplication.class.getResourceAsStream("/config.properties")) {
                config.load(in);
            }
            return config;
        } catch (IOException e) {
            LOG.error("Unable to load properties", e);
            return new HashMap<>();
        }
    }

    public static void main(String[] args) throws Exception {
        throw new Exception("test");
    }

    public static void realMain(String[] args) throws Exception {
        main(args);
    }

    /**
     * Only the application packages get the requested level. The root logger stays at WARN, so
     * other libraries log warnings and above.
     */
    public static void initLog4j(String logLevel, String appName) throws IOException {
        // Level.toLevel falls back to DEBUG for an unrecognised name, such as "null" when the
        // property is missing.
        org.apache.log4j.Logger.getLogger("net.alremex.appshop.renault.lsf").setLevel(Level.toLevel(logLevel));
        org.apache.log4j.Logger.getLogger("com.vinumeris.updatefx").setLevel(Level.toLevel(logLevel));

        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        rootLogger.setLevel(Level.WARN);


        // The log file is appName + ".log" inside the "logs" subfolder of the app's temp dir.
        File logFile = new File(SystemService.getTmpDir(appName, new String[]{"logs"}), appName + ".log");
        getLogAppenders(logFile.getAbsolutePath()).stream().forEach(rootLogger::addAppender);
        LOG.info("Logs will be saved to {}", logFile.toURI());
    }

    private static List<Appender> getLogAppenders(String fileUrl) throws IOException {
        return Arrays.asList(
                new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] [%c{1}] [%M] %m%n"), "System.out"),
                new DailyRollingFileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%C] [%M] %m%n"), fileUrl, ".yyyy-MM-dd")
        );
    }

    /**
     * This requires the static env to have been injected, which happens through
     * requestStaticInjection; a null env throws here. "preprod" gives "_PP", "dev" gives "_DEV",
     * and any other value gives no suffix.
     */
    public static String getAppTitleSuffix() {
        String suffix = "";
        if (env.equals(Constants.Profile.PREPROD)) {
            suffix = "_PP";
        } else if (env.equals(Constants.Profile.DEV)) {
            suffix = "_DEV";
        }

        return suffix;
    }

    @Override
    public void init() throws Exception {
        super.init();

        // This must run first, because systemService below is an injected field.
        initInjection();

        //Initialize logger level, overridden by trace.txt / debug.txt in the app data dir
        Map<Object, Object> applicationProperties = getApplicationProperties();
        String logLevel = String.valueOf(applicationProperties.get("logger.level"));
        // trace.txt takes precedence over debug.txt when both are present.
        if (Files.exists(Paths.get(systemService.defaultAppDataDir().toString(), "trace.txt"))) {
            logLevel = "TRACE";
        } else if (Files.exists(Paths.get(systemService.defaultAppDataDir().toString(), "debug.txt"))) {
            logLevel = "DEBUG";
        }

        // Logging is configured only after injection, so anything logged during injection uses
        // log4j's prior configuration.
        initLog4j(logLevel, String.valueOf(applicationProperties.get("appNameOS")));
        LOG.trace("trace enabled");
        LOG.debug("debug enabled");
    }

    @Override
    public final void start(Stage stage) throws Exception {
        LOG.debug("Attempt to start R-Link 2 Toolbox...");
        addLogsAtStartup();
        primaryStage = stage;

        // The stage is built only when no other instance answered the wake message.
        if (!wakeOldInstance()) {
            LOG.debug("No other running instance detected > init");
            try {
                initStage(stage);
            } catch (Exception e) {
                LOG.error("Error while initializing stage", e);
            }

        } else {
            LOG.debug("Another instance is running... Exit...");
            // No stage of this instance is shown while it exits.
            primaryStage = null;
            Platform.exit();
        }
        // This runs in both branches, and showStage does nothing while primaryStage is null.
        showStage();
    }

    protected abstract void initInjection();

    private void addLogsAtStartup() {
        LOG.info("Toolbox environment is: {}", env);
        LOG.info("System is : {}", systemChecker.getOSName());
        LOG.info("System version is : {}", systemChecker.getOSVersion());
        LOG.info("User language is : {}", SystemUtils.USER_LANGUAGE);
        LOG.info("User country is : {}", SystemUtils.USER_COUNTRY);
        String appName = String.valueOf(getApplicationProperties().get("appName"));
        LOG.info("Temp dir: {}", systemService.getBaseTmpDir());
        LOG.info("App data dir: {}", SystemService.defaultAppDataDir(appName));

        LOG.info("File.listRoots()");
        LOG.info(Lists.newArrayList(File.listRoots()).stream().map(File::getPath).collect(Collectors.toList()).toString());

        // The OS probe commands run on a separate thread so their output does not hold up start.
        // Their combined output is logged as one entry.
        new Thread(() -> {
            if (systemChecker.isWindows()) {
                try {
                    StringBuilder report = new StringBuilder();
                    // This queries drive types 0 through 6, one command each.
                    for (int i = 0; i < 7; i++) {
                        appendOutput("wmic logicaldisk where drivetype=" + i + " get deviceid", report);
                    }
                    appendOutput("wmic logicaldisk get deviceid", report);

                    appendOutput("wmic path Win32_OperatingSystem get CSDVersion,Manufacturer,Name,OperatingSystemSKU,OSArchitecture,Version /value", report);
                    appendOutput("wmic diskdrive get InterfaceType,Manufacturer,MediaType,Model,SerialNumber,Size /value", report);

                    LOG.info(report.toString());

                } catch (IOException e) {
                    LOG.error("Could not execute command WMIC to get USB Keys");
                }

            } else if (systemChecker.isMac()) {
                try {
                    StringBuilder report = new StringBuilder();

                    appendOutput("system_profiler SPSoftwareDataType", report);
                    appendOutput("system_profiler SPUSBDataType", report);

                    LOG.info(report.toString());
                } catch (IOException e) {
                    LOG.error("Could not execute commandExecutor");
                }
            }

        }).start();
    }

    /**
     * The command line is echoed before its output. Empty lines and the "DeviceID" header lines
     * are dropped, and a blank line separates commands.
     */
    private void appendOutput(String command, StringBuilder result) throws IOException {
        CommandExecutor execCommand = new CommandExecutor(command);
        result.append(command).append("\n");
        execCommand.processOutput(outputLine -> {
            if (!outputLine.isEmpty() && !"DeviceID".equals(outputLine)) {
                result.append(outputLine).append("\n");
            }
        });
        result.append("\n");
    }

    @Override
    public void stop() throws Exception {
        // The tray is removed and STOP_APPLICATION is broadcast only after the JavaFX stop hook
        // has run.
        super.stop();
        LOG.info("Stopping...");
        appToTrayService.exit();
        rxBus.send(new AppAction(AppAction.AppActionEnum.STOP_APPLICATION));
    }

    private void initStage(Stage stage) throws IOException {

        // The default locale is set from preferences before translations and FXML are loaded.
        Locale.setDefault(preferencesService.getPreferences().getLanguage());
        LOG.info("Locale : {}", Locale.getDefault());

        appToTrayService.addAppToTray(this::showStage, this.getClass());

        crashFXService.init();

        i18nService.loadNewTranslations();
        String suffix = getAppTitleSuffix();
        stage.setTitle(i18nService.get("application.title") + suffix);
        stage.getIcons().add(new Image("images/icon.png"));

        fxmlLoader = new FXMLLoader();
        // FXML controllers are created through this callback, so they can receive injected
        // members.
        fxmlLoader.setControllerFactory(injectorInstance);

        fxmlLoader.setLocation(MainController.class.getResource("main.fxml"));
        URL uri = this.getClass().getResource(Constants.Application.CSS_PATH);

        Parent root = fxmlLoader.load();
        // This throws if /styles/styles.css is absent from the classpath, because uri is then
        // null.
        root.getStylesheets().add(uri.toExternalForm());
        stage.setScene(new Scene(root));
        stage.xProperty().addListener((observable, oldValue, newValue) -> {
            // Flipping resizable twice leaves its value unchanged. This happens on every
            // x-position change while the stage is iconified.
            if (stage.isIconified()) {
                stage.setResizable(!stage.isResizable());
                stage.setResizable(!stage.isResizable());
            }
        });

        // Both checks are sent once at startup. The three actions in the timer task repeat.
        rxBus.send(new AppAction(AppAction.AppActionEnum.CHECK_INTERNET_CONNECTION));
        rxBus.send(new AppAction(AppAction.AppActionEnum.VERIFY_PARAMS));

        //Periodic local cache refresh and update check
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                rxBus.send(new AppAction(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS));
                rxBus.send(new AppAction(AppAction.AppActionEnum.CLEAN_LOCAL_CACHE));
                rxBus.send(new AppAction(AppAction.AppActionEnum.CHECK_UPDATES));
            }
        }, 0, Duration.ofMinutes(Long.valueOf(updatePollingInterval)).toMillis());

        // The timer thread is a non-daemon thread, so it is cancelled here once the screen state
        // becomes TERMINATED.
        appState.screenState.addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(AppState.ScreenStatesEnum.TERMINATED.toString())) {
                LOG.trace("Cancelling update timer...");
                timer.cancel();
            }
        });

        //USB stick listener
        usbDriveDetectorService.init(Duration.ofSeconds(Integer.parseInt(usbPoolingInterval)).toMillis());
    }

    /**
     * This is called both at start and from the wake handler. The stage is sized only on the first
     * show, but it is centred and brought to front every time.
     */
    private void showStage() {
        LOG.debug("Showing stage...");
        if (primaryStage != null) {
            primaryStage.show();

            if (!isStageDimensionSetted) {
                setStageDimension();
            }

            primaryStage.centerOnScreen();
            primaryStage.toFront();
        }
        LOG.debug("Showing stage... Done");
    }

    /**
     * The size is fixed at 900x700, with the same value as the minimum. isStageDimensionSetted
     * makes this run only once.
     */
    private void setStageDimension() {
        primaryStage.setWidth(STAGE_WIDTH);
        primaryStage.setHeight(STAGE_HEIGHT);

        // minimum size of the stage
        primaryStage.setMinWidth(STAGE_WIDTH);
        primaryStage.setMinHeight(STAGE_HEIGHT);

        // briefly grow the stage by one pixel, then restore its size
        Thread resizeThread = new Thread(() -> {
            try {
                Thread.sleep(150);
                Platform.runLater(() -> {
                    primaryStage.setWidth(STAGE_WIDTH + 1);
                    primaryStage.setHeight(STAGE_HEIGHT + 1);
                });

                Thread restoreThread = new Thread(() -> {
                    try {
                        Thread.sleep(150);
                        Platform.runLater(() -> {
                            primaryStage.setWidth(STAGE_WIDTH);
                            primaryStage.setHeight(STAGE_HEIGHT);
                        });
                    } catch (InterruptedException e) {
                        LOG.error("Error main thread sleep 2", e);
                    }
                });

                restoreThread.start();

            } catch (InterruptedException e) {
                LOG.error("Error main thread sleep 1", e);
            }
        });
        resizeThread.start();

        isStageDimensionSetted = true;
    }

    /**
     * This returns false when this process took the lock, meaning it is the only instance. It
     * returns true only if the running instance replied WAKE_OK. Any other reply also returns
     * false, so this instance then builds its own stage.
     */
    private boolean wakeOldInstance() {

        try {
            //Attempt to put a lock
            LOG.debug("JUnique.acquireLock...");
            // The lock name is appNameOS, so instances with a different appNameOS do not see each
            // other.
            JUnique.acquireLock(appNameOS, onWakeHandler());
            LOG.debug("JUnique.acquireLock... Done");
            return false;

        } catch (AlreadyLockedException e) {
            LOG.debug("JUnique.acquireLock > already locked : sending wake message to the other running instance...");
            //Send a message to the older instance
            return WAKE_MESSAGE_OK.equals(JUnique.sendMessage(appNameOS, WAKE_MESSAGE));
        }
    }

    /**
     * Replies WAKE_OK only to WAKE. The handler is not on the JavaFX thread, so showStage is
     * queued with runLater.
     */
    private MessageHandler onWakeHandler() {
        return (message) -> {
            LOG.debug("Receiving message {}", message);
            if (WAKE_MESSAGE.equals(message)) {
                Platform.runLater(this::showStage);
                return WAKE_MESSAGE_OK;
            }
            //Other messages get no reply
            return null;
        };
    }

}
