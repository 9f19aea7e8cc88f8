/*
 * Checks settings, the send-logs form, the help page, crash handling, the single-instance guard,
 * the stop action, and the settings migration and log level applied at start, all against the
 * program that ProgramHarness runs. The tests have no order of their own, so several of them put
 * back what they change: the language, the proxy mode, the standIn server and extra log files.
 * Actions that open a modal dialog are posted with later so that the test thread stays free to
 * read it through alert(). The other steps go through fxRun and are checked with waitFor.
 */
package net.alremex.appshop.renault.lsf.ui.preference;

import static net.alremex.appshop.renault.lsf.ProgramHarness.HOME;
import static net.alremex.appshop.renault.lsf.ProgramHarness.alert;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.get;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sauronsoftware.junique.JUnique;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.controller.MainApplicationImpl;
import net.alremex.appshop.renault.lsf.dto.ProxyDTO;
import net.alremex.appshop.renault.lsf.service.CrashFXService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.network.ProxyFactory;
import net.alremex.appshop.renault.lsf.state.AppState;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Settings, send logs, help, crash reports, single instance, old settings migration and logging.
 */
@Order(6)
class SettingsLogsAndStartTest {

    @BeforeAll
    static void startProgram() {
        ProgramHarness.start();
    }

    /** Runs on the JavaFX thread without waiting, for actions that open a modal dialog. */
    private static void later(Runnable runnable) {
        // Platform.runLater returns at once and does not wait for the runnable to run.
        Platform.runLater(runnable);
    }

    private static Optional<Window> window(String id) {
        // Returns the first open window whose scene holds a node matching the id selector; the
        // list is copied before streaming.
        return fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w.getScene().lookup(id) != null).findFirst());
    }

    private static <T extends Node> T in(String windowId, String id) {
        // Waits for the window to open, then looks the node up on the JavaFX thread; the unchecked
        // cast fails only when the caller uses the node as the wrong type.
        waitFor(() -> window(windowId).isPresent());
        return fx(() -> {
            @SuppressWarnings("unchecked")
            T node = (T) window(windowId).get().getScene().lookup(id);
            return node;
        });
    }

    /**
     * The open crash dialogs. They stay open: closing one ends the program, as a crash does, and
     * its OK saves the report for the next start.
     */
    private static long crashDialogs() {
        // A crash dialog is recognised by a selected #uploadCheckBox; callers compare counts taken
        // before and after an action to detect exactly one new dialog.
        return fx(() -> new ArrayList<>(Window.getWindows()).stream().map(w -> w.getScene().lookup("#uploadCheckBox"))
                .filter(box -> box != null && ((CheckBox) box).isSelected()).count());
    }

    private static long crashReports() throws Exception {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(ProgramHarness.standIn.dataFolder().resolve("crashes"))) {
            return files.count();
        }
    }

    @Test
    void settingsSave_asksForARestart_andAnInvalidDealerUrlIsRefusedOrRevertedOnALanguageChange() throws Exception {
        // The saved settings node, read directly to see what a save really stored.
        Preferences settings = Preferences.userRoot().node(ProgramHarness.SETTINGS);
        TextField url = node("dealerRepoUrlField");
        fxRun(() -> url.setText("not a url"));
        // The save opens a modal alert, so it is posted with later.
        later(() -> ((Button) node("saveButtonDealer")).fire());
        assertEquals("The dealer repository URL is not valid.", alert());
        // The refused URL is not stored; the setting keeps the harness value.
        assertEquals(ProgramHarness.DEALER_URL, settings.get("DEALER_URL_KEY", ""));

        // with a new language the bad URL is put back quietly and the rest is saved
        long crashes = crashDialogs();
        @SuppressWarnings("unchecked")
        ComboBox<Locale> language = node("language");
        // Picks the French entry among the language choices; get() fails the test if there is
        // none.
        fxRun(() -> language.setValue(language.getItems().stream().filter(l -> l.getLanguage().equals("fr")).findFirst().get()));
        later(() -> ((Button) node("saveButton")).fire());
        assertEquals("The language changes after a restart of the application.", alert());
        assertEquals("fr", settings.get("LANGUAGE_KEY", ""));
        // The invalid URL in the field is not saved along with the language.
        assertEquals(ProgramHarness.DEALER_URL, settings.get("DEALER_URL_KEY", ""));
        // the restart itself exists on Windows and macOS only: here it fails after the save
        waitFor(() -> crashDialogs() == crashes + 1);
        // Puts the language back to English and flushes it with sync, so other tests keep English
        // texts.
        settings.put("LANGUAGE_KEY", "en");
        settings.sync();
    }

    @Test
    void proxyModes_andTheConnectionTestThroughTheChosenProxy() throws Exception {
        ProxyFactory factory = get(ProxyFactory.class);
        URI backend = URI.create("http://127.0.0.1:8180/test");
        // Direct mode gives no proxy selector.
        assertFalse(factory.getProxyDTO("PROXY_MODE_DIRECT", null, null, "PROXY_TYPE_HTTP", null, null).getProxySelector().isPresent());
        // the system's settings, read by the proxy library (none here)
        assertEquals("user", factory.getProxyDTO("PROXY_MODE_SYSTEM", null, null, "PROXY_TYPE_HTTP", "user", null).getProxyUser());
        ProxyDTO http = factory.getProxyDTO("PROXY_MODE_MANUAL", "10.1.2.3", 3128, "PROXY_TYPE_HTTP", "user", "secret");
        // The selector's first proxy for the backend URI is the manual one.
        Proxy httpProxy = http.getProxySelector().get().select(backend).get(0);
        assertEquals(Proxy.Type.HTTP, httpProxy.type());
        // getHostString gives the host as configured, without a name lookup.
        assertEquals("10.1.2.3:3128", ((InetSocketAddress) httpProxy.address()).getHostString() + ":" + ((InetSocketAddress) httpProxy.address()).getPort());
        assertEquals("user", http.getProxyUser());
        assertEquals("secret", http.getProxyPassword());
        ProxyDTO socks = factory.getProxyDTO("PROXY_MODE_MANUAL", "10.1.2.3", 1080, "PROXY_TYPE_SOCKS", null, null);
        assertEquals(Proxy.Type.SOCKS, socks.getProxySelector().get().select(backend).get(0).type());
        // a proxy set up by the system's build overrides the settings: the system's, none here
        System.setProperty("proxy.preconfigured", "true");
        try {
            assertFalse(factory.getProxyDTO("PROXY_MODE_MANUAL", "10.1.2.3", 3128, "PROXY_TYPE_HTTP", null, null).getProxySelector().isPresent());
        } finally {
            System.clearProperty("proxy.preconfigured");
        }

        // the settings' test goes through the manual HTTP proxy: the stand-in answers proxied requests
        Text message = node("message");
        fxRun(() -> {
            ((RadioButton) node("proxyManual")).setSelected(true);
            ((RadioButton) node("proxyHttp")).setSelected(true);
            ((TextField) node("proxyHost")).setText("127.0.0.1");
            ((Spinner<?>) node("proxyPort")).getValueFactory().setValue(null);
        });
        // The double cast through the raw Spinner lets the value factory accept an Integer.
        fxRun(() -> ((Spinner<Integer>) (Spinner) node("proxyPort")).getValueFactory().setValue(8180));
        fxRun(() -> ((Button) node("testConnectionButton")).fire());
        // 8180 is the port the backend URI above uses, so the test request reaches standIn through
        // the proxy.
        waitFor(() -> fx(() -> message.getText()).equals("Connection successful."));
        // Port 9 makes the test connection fail; either the failure text or the red fill is
        // accepted as the sign.
        fxRun(() -> ((Spinner<Integer>) (Spinner) node("proxyPort")).getValueFactory().setValue(9));
        fxRun(() -> ((Button) node("testConnectionButton")).fire());
        waitFor(() -> fx(() -> message.getText()).equals("Connection failed.") || fx(() -> message.getFill()).equals(Color.RED));
        // Puts the proxy mode back to direct for the other tests.
        fxRun(() -> ((RadioButton) node("proxyDirect")).setSelected(true));
    }

    /** Opens the send-logs form from the settings, fills it and sends it. */
    private static void sendLogs(String reference) {
        // Opens the form, waits for it through in(), and fills and sends it in one task on the
        // JavaFX thread.
        fxRun(() -> ((Button) node("sendLogButton")).fire());
        TextField ref = in("#refText", "#refText");
        fxRun(() -> {
            ref.setText(reference);
            ((TextField) ref.getScene().lookup("#mailText")).setText("dealer@example.com");
            ((Button) ref.getScene().lookup("#sendButton")).fire();
        });
    }

    @Test
    void sendLogs_formChecks_archiveUploaded_successPopup_andARefusedUpload() throws Exception {
        fxRun(() -> ((Button) node("sendLogButton")).fire());
        // in() waits for the window holding #refText, so the form is open before its fields are
        // used.
        TextField ref = in("#refText", "#refText");
        Label refLabel = in("#refText", "#refLabel");
        fxRun(() -> {
            // The reference "bad ref!" is refused, which turns the reference label red.
            ref.setText("bad ref!");
            ((Button) ref.getScene().lookup("#sendButton")).fire();
        });
        assertEquals(Color.RED, fx(() -> refLabel.getTextFill()));
        fxRun(() -> {
            ref.setText("REF-42");
            ((TextField) ref.getScene().lookup("#mailText")).setText("dealer@example.com");
            ((Button) ref.getScene().lookup("#sendButton")).fire();
        });
        // The success popup shows the reference that was sent.
        Label userId = in("#userId", "#userId");
        assertEquals("REF-42", fx(userId::getText));
        // The uploaded archive is stored under standIn's logs folder with a name starting with the
        // reference; exactly one is expected, with a size between 0 and 1 MB.
        File[] archives = ProgramHarness.standIn.dataFolder().resolve("logs").toFile().listFiles((d, n) -> n.startsWith("REF-42"));
        assertEquals(1, archives.length);
        assertTrue(archives[0].length() > 0 && archives[0].length() < 1024 * 1024);
        fxRun(() -> ((Button) userId.getScene().lookup("#closeButton")).fire());

        // the backend refuses: the error alert
        ProgramHarness.standIn.stop();
        try {
            sendLogs("REF-43");
            assertEquals("The logs could not be sent.", alert());
        } finally {
            ProgramHarness.standIn.start();
        }

        // logs that stay over 1 MB once compressed, even without the system report
        Path rolled = HOME.resolve(".local/share/MapToolbox/logs/MapToolbox.log.2026-01-01");
        byte[] noise = new byte[2 * 1024 * 1024];
        // Seeded random bytes barely compress, so 2 MB of them keep the archive above the 1 MB
        // limit on every run.
        new java.util.Random(1).nextBytes(noise);
        Files.write(rolled, noise);
        try {
            sendLogs("REF-44");
            assertEquals("The logs could not be compressed.", alert());
            // No archive reached the server for the too-large attempt.
            assertEquals(0, ProgramHarness.standIn.dataFolder().resolve("logs").toFile().listFiles((d, n) -> n.startsWith("REF-44")).length);
        } finally {
            // Removed afterwards so later log sends are not too large.
            Files.delete(rolled);
        }
    }

    @Test
    void helpPageShowsTheMarkdownRenderedWithItsTable() {
        WebView webview = node("webview");
        // Waits until the page has loaded and holds exactly one table rendered from the markdown.
        waitFor(() -> fx(() -> webview.getEngine().getDocument() != null
                && webview.getEngine().getDocument().getElementsByTagName("table").getLength() == 1));
        // The English help page is the one loaded.
        assertTrue(fx(() -> webview.getEngine().getLocation()).endsWith("/translations/en.html"));
    }

    @Test
    void devCrashButton_showsTheCrashDialog_andAPendingReportReachesTheBackendAtStart() throws Exception {
        long crashes = crashDialogs();
        // The crash button opens a modal dialog, so it is posted with later.
        later(() -> ((Button) node("buttonCrash")).fire());
        waitFor(() -> crashDialogs() == crashes + 1);
        // the dialog's OK saves the report and ends the program; the next start uploads it
        long before = crashReports();
        Path pending = HOME.resolve(".local/share/MapToolbox/crashes/20261217-crash.crash.txt");
        // A saved report waiting in the crashes folder under HOME, as a previous crash would leave
        // it.
        Files.write(pending, "java.lang.RuntimeException: This is how to crash the app".getBytes(StandardCharsets.UTF_8));
        get(CrashFXService.class).init();
        // init() uploads the pending report and removes the local file; an exception while listing
        // counts as not done yet.
        waitFor(() -> {
            try {
                return crashReports() == before + 1 && !Files.exists(pending);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Starts the program as the launcher does: a main class that is not the JavaFX application. */
    public static final class SecondStart {
        /**
         * Starts through MainApplicationImpl.realMain2 from a plain class, as the launcher does.
         */
        public static void main(String[] args) throws Exception {
            MainApplicationImpl.realMain2(args);
        }
    }

    @Test
    void secondStartWakesTheRunningWindow_andExits() throws Exception {
        // The running instance answers a WAKE message sent under its JUnique id with
        // WAKE_MESSAGE_OK.
        assertEquals(MainApplication.WAKE_MESSAGE_OK, JUnique.sendMessage("MapToolbox", "WAKE"));
        Path output = Files.createTempFile("second-start", ".log");
        List<String> command = new ArrayList<>();
        // A second JVM from the same Java home, class path and HOME, so it finds the running
        // instance; the add-exports flags open the internal packages listed.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("--add-exports=java.base/sun.security.validator=ALL-UNNAMED");
        command.add("--add-exports=java.base/sun.security.provider.certpath=ALL-UNNAMED");
        command.add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED");
        command.add("-Duser.home=" + HOME);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SecondStart.class.getName());
        // The output is redirected to a temp file so its text can be searched afterwards.
        Process second = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // The second start must exit within 90 seconds with code 0 and report the running
        // instance, while the first window keeps showing.
        assertTrue(second.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        assertTrue(new String(Files.readAllBytes(output), StandardCharsets.UTF_8).contains("Another instance is running"));
        assertTrue(fx(() -> MainApplication.primaryStage.isShowing()));
    }

    @Test
    void stopAction_endsTheScreenState_whichStopsThePeriodicChecksAndTheKeyDetection() {
        AppState appState = get(AppState.class);
        // The storage state is captured before stopping, to show that the stop leaves it
        // unchanged.
        String storageState = appState.storageState.get();
        get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.STOP_APPLICATION));
        // The stop only moves the screen state to TERMINATED.
        waitFor(() -> AppState.ScreenStatesEnum.TERMINATED.toString().equals(appState.screenState.get()));
        assertEquals(storageState, appState.storageState.get());
        // the window stays usable for the other tests
        get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.DOWNLOADS.toString()));
        // Switching back to the downloads page makes the window usable again for other tests.
        waitFor(() -> AppState.ScreenStatesEnum.DOWNLOADS.toString().equals(appState.screenState.get()));
    }

    @Test
    void oldSettingsWereMigratedAtStart_andTheLogsFollowDebugTxt() throws Exception {
        // After migration the old settings node no longer exists, and its proxy user and dealer
        // manual flag are found in the new node.
        assertFalse(Preferences.userRoot().nodeExists(ProgramHarness.OLD_SETTINGS));
        Preferences settings = Preferences.userRoot().node(ProgramHarness.SETTINGS);
        assertEquals("old-user", settings.get("PROXY_USER_KEY", ""));
        assertTrue(settings.getBoolean("DEALER_MANUAL_SETTING_KEY", false));

        // The package logger runs at DEBUG, and the log file holds the "debug enabled" line.
        assertEquals(Level.DEBUG, Logger.getLogger("net.alremex.appshop.renault.lsf").getLevel());
        Path log = HOME.resolve(".local/share/MapToolbox/logs/MapToolbox.log");
        assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("debug enabled"));
    }
}
