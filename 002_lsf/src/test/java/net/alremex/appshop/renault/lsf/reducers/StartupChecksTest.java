/*
 * Drives the running program through its start-up checks: it sends AppActions on the RxBus, waits
 * for AppState string properties to reach enum values, and then reads UI nodes. All tests share
 * one program, started by ProgramHarness.start in @BeforeAll, so each test puts back what it
 * changes: the backend is restarted, the dealer URL is written back, served update jars are
 * removed and the translations are restored. States are set through fxRun on the JavaFX thread and
 * the footer is read through fx.
 */
package net.alremex.appshop.renault.lsf.reducers;

import static net.alremex.appshop.renault.lsf.ProgramHarness.HOME;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.get;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.prefs.Preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.service.R2d2ServiceImpl;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;
import net.alremex.appshop.renault.lsf.service.update.UpdateProcess;
import net.alremex.appshop.renault.lsf.state.AppState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Start-up checks against the backend stand-in: internet and footer, parameters, discovery,
 * self-update, translations.
 */
@Order(2)
class StartupChecksTest {

    /**
     * Fetched once from the program's injector and shared by every test.
     */
    private static AppState appState;

    @BeforeAll
    static void startProgram() {
        ProgramHarness.start();
        // get goes through MainApplication.injector, so it is called only after start has waited
        // for the main stage to show.
        appState = get(AppState.class);
    }

    /**
     * Callers don't treat the action as handled on return; each send is followed by waitState or
     * waitFor.
     */
    private static void send(AppAction.AppActionEnum type, Object payload) {
        get(RxBus.class).send(new AppAction(type, payload));
    }

    private static String footer() {
        // Returns "" while updateText is hidden, so a hidden footer and an empty one compare
        // equal. Both node lookups run on the FX thread.
        return fx(() -> ((Text) node("updateText")).isVisible() ? ((Text) node("updateText")).getText() : "");
    }

    private static void waitState(javafx.beans.property.StringProperty property, Enum<?> value) {
        // Compares by toString because the state properties hold enum names as strings. It polls
        // every 100 ms for up to 30 s.
        waitFor(() -> value.toString().equals(property.get()));
    }

    @Test
    void internetCheckReachesTheBackend_andTheFooterShowsEachState() throws Exception {
        // No action is sent first: these checks are expected to finish by themselves after launch.
        // The footer is compared only once all three have settled.
        waitState(appState.internetState, AppState.InternetStateEnum.VALIDATED_ATC);
        waitState(appState.parameterState, AppState.ParamStateEnum.VALIDATED);
        waitState(appState.updateState, AppState.UpdateStatesEnum.UP_TO_DATE);
        waitFor(() -> footer().equals("The application is up to date (version 1.0.0)."));

        // From here the states are set directly, bypassing the actions. Each assertion follows at
        // once with no waiting, so the footer must change within the same FX call that set the
        // state.
        fxRun(() -> appState.parameterState.set(AppState.ParamStateEnum.R2D2_ERROR.toString()));
        assertEquals("The dealer repository cannot be reached. Check the dealer settings.", footer());
        fxRun(() -> appState.parameterState.set(AppState.ParamStateEnum.LOCAL_CACHE_ERROR.toString()));
        assertEquals("The local cache folder cannot be used. Check the dealer settings.", footer());
        fxRun(() -> {
            appState.parameterState.set(AppState.ParamStateEnum.VALIDATED.toString());
            appState.updateState.set(AppState.UpdateStatesEnum.CHECKING_FOR_UPDATES.toString());
        });
        assertEquals("Checking for updates...", footer());
        fxRun(() -> appState.updateState.set(AppState.UpdateStatesEnum.ERROR.toString()));
        assertEquals("The update check failed.", footer());
        // With an update available, the restart link shows and footer() returns "" (text hidden or
        // empty).
        fxRun(() -> appState.updateState.set(AppState.UpdateStatesEnum.UPDATES_AVAILABLE.toString()));
        assertTrue(fx(() -> node("restart").isVisible()));
        assertEquals("", footer());

        // no backend and no public site: the footer tells there is no internet
        ProgramHarness.standIn.stop();
        // The finally block restarts the backend even if a wait fails, so later tests can still
        // reach it.
        try {
            send(AppAction.AppActionEnum.CHECK_INTERNET_CONNECTION, null);
            waitState(appState.internetState, AppState.InternetStateEnum.ERROR);
            waitFor(() -> footer().equals("No internet connection: the backend cannot be reached."));
        } finally {
            ProgramHarness.standIn.start();
        }
        // Runs the checks again after the restart, so internetState and updateState are back to
        // their start values for other tests.
        send(AppAction.AppActionEnum.CHECK_INTERNET_CONNECTION, null);
        waitState(appState.internetState, AppState.InternetStateEnum.VALIDATED_ATC);
        send(AppAction.AppActionEnum.CHECK_UPDATES, null);
        waitState(appState.updateState, AppState.UpdateStatesEnum.UP_TO_DATE);
    }

    @Test
    void parameters_dealerUrlTest_andLocalCacheMadeUnderTheDataDir() {
        // no local cache was set: one was made under the data dir and saved
        Path localCache = HOME.resolve(".local/share/MapToolbox/LocalCache");
        // The test waits for VALIDATED before looking, expecting the folder to exist by then.
        waitState(appState.parameterState, AppState.ParamStateEnum.VALIDATED);
        assertTrue(Files.isDirectory(localCache));
        // The state holds the folder's path as a string.
        assertEquals(localCache.toString(), appState.localCachePath.get());

        // the settings' test button on a URL with a catalog, then on one without
        Text message = node("dealerRepoTestMessage");
        send(AppAction.AppActionEnum.CHECK_DEALER_REPO, ProgramHarness.DEALER_URL);
        waitState(appState.dealerRepoState, AppState.DealerRepoStateEnum.VALIDATED);
        // The message text is read on the FX thread at each poll, since the result lands after the
        // send.
        waitFor(() -> fx(() -> message.getText()).equals("Connection successful."));
        // The same message node must then switch to the failure text once REFUSED is reached.
        send(AppAction.AppActionEnum.CHECK_DEALER_REPO, "http://127.0.0.1:8180/no-repository");
        waitState(appState.dealerRepoState, AppState.DealerRepoStateEnum.REFUSED);
        waitFor(() -> fx(() -> message.getText()).equals("Connection failed."));
    }

    @Test
    void discovery_unansweredOnLoopbackOnly_answeredOnABroadcastNetwork() throws Exception {
        R2d2ServiceImpl r2d2Service = get(R2d2ServiceImpl.class);
        Preferences config = Preferences.userRoot().node(ProgramHarness.SETTINGS);
        try {
            // Expected to be false while loopback is the only network with nothing to broadcast
            // on.
            assertFalse(r2d2Service.lookingForR2D2());
            // The ip commands need a Linux host with network admin rights, and each must exit with
            // 0.
            ip("link add v0 type veth peer name v1");
            ip("addr add 10.9.0.1/24 brd + dev v0");
            ip("addr add 10.9.0.2/24 brd + dev v1");
            ip("link set v0 up");
            ip("link set v1 up");
            // the pair carries packets once the kernel marks both ends running, a moment later
            waitFor(() -> running("v0") && running("v1"));
            assertTrue(r2d2Service.lookingForR2D2());
            // Either end of the pair may answer, hence [12]. The port and path must match those in
            // DEALER_URL.
            assertTrue(appState.r2d2Url.get().matches("http://10\\.9\\.0\\.[12]:8190/r2d2-webapp/rlink2_downloads"),
                    appState.r2d2Url.get());
            // The found URL must also be saved in the settings node under DEALER_URL_KEY.
            assertEquals(appState.r2d2Url.get(), config.get("DEALER_URL_KEY", ""));
        } finally {
            // Deleting v0 removes its peer v1 as well. The saved dealer URL is reset because
            // discovery overwrote it.
            new ProcessBuilder("ip", "link", "del", "v0").start().waitFor();
            config.put("DEALER_URL_KEY", ProgramHarness.DEALER_URL);
            config.sync();
        }
    }

    private static boolean running(String name) {
        try {
            // Reports the interface's up flag; the waitFor above polls this until both ends pass.
            return NetworkInterface.getByName(name).isUp();
        } catch (SocketException e) {
            return false;
        }
    }

    private static void ip(String arguments) throws Exception {
        // Splits on single spaces, so arguments cannot hold quoted parts. The command's output
        // goes to the test console.
        Process process = new ProcessBuilder(("ip " + arguments).split(" ")).inheritIO().start();
        assertEquals(0, process.waitFor(), arguments);
    }

    @Test
    void selfUpdate_newerJarDownloadedAndChecked_olderRemoved_badChecksumRefused() throws Exception {
        Path served = ProgramHarness.standIn.dataFolder().resolve("updates");
        Path updates = Files.createDirectories(HOME.resolve(".local/share/MapToolbox/updates"));
        // An older jar in the program's updates folder, expected to be deleted once the newer one
        // has arrived.
        Files.write(updates.resolve("0.9.jar"), new byte[] { 0 });
        byte[] newer = "newer program".getBytes(StandardCharsets.UTF_8);
        Files.write(served.resolve("1.0.1.jar"), newer);
        UpdateProcess updateProcess = get(UpdateProcess.class);
        // updatesURL is private, so it is swapped by reflection to point the later check at a
        // local server. The real value is kept for the finally block.
        Field updatesURL = UpdateProcess.class.getDeclaredField("updatesURL");
        updatesURL.setAccessible(true);
        String realUrl = (String) updatesURL.get(updateProcess);
        // Port 0 lets the OS pick a free port, read back later through getAddress.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        try {
            send(AppAction.AppActionEnum.CHECK_UPDATES, null);
            waitState(appState.updateState, AppState.UpdateStatesEnum.UPDATES_AVAILABLE);
            // The downloaded jar must match the served bytes exactly.
            assertArrayEquals(newer, Files.readAllBytes(updates.resolve("1.0.1.jar")));
            // the older jars are removed, and the footer updated, just after the state is set
            waitFor(() -> !Files.exists(updates.resolve("0.9.jar")));
            waitFor(() -> fx(() -> ((Hyperlink) node("restart")).isVisible()));

            // a jar whose bytes differ from the announced checksum is refused and removed
            Files.write(served.resolve("1.0.2.jar"), "announced".getBytes(StandardCharsets.UTF_8));
            // Any path on this server returns "tampered", whose bytes differ from the "announced"
            // content written for 1.0.2.jar.
            other.createContext("/", exchange -> {
                byte[] body = "tampered".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            other.start();
            updatesURL.set(updateProcess, "http://127.0.0.1:" + other.getAddress().getPort() + "/");
            send(AppAction.AppActionEnum.CHECK_UPDATES, null);
            waitState(appState.updateState, AppState.UpdateStatesEnum.ERROR);
            // The refused jar must be deleted, not left in the updates folder.
            assertFalse(Files.exists(updates.resolve("1.0.2.jar")));
        } finally {
            other.stop(0);
            // Restores the URL, removes the served newer jars and checks once more, so later tests
            // see UP_TO_DATE.
            updatesURL.set(updateProcess, realUrl);
            Files.deleteIfExists(served.resolve("1.0.1.jar"));
            Files.deleteIfExists(served.resolve("1.0.2.jar"));
            send(AppAction.AppActionEnum.CHECK_UPDATES, null);
            waitState(appState.updateState, AppState.UpdateStatesEnum.UP_TO_DATE);
        }
    }

    @Test
    void translations_serverTextsAppliedAtOnce_withEnglishFallback() throws Exception {
        I18nService i18n = get(I18nService.class);
        Text helpUsb = node("helpUsbText");
        // the stand-in's newer English text replaced the bundled one at start
        waitFor(() -> fx(() -> helpUsb.getText()).endsWith("(texts from the server)."));
        // A known key returns its text, while an unknown key comes back unchanged as itself.
        assertEquals("Help", i18n.get("helpme.title"));
        assertEquals("no.such.key", i18n.get("no.such.key"));

        Path served = ProgramHarness.standIn.dataFolder().resolve("translations/en.json");
        // The original bytes are kept and written back after the change, followed by a reload.
        byte[] before = Files.readAllBytes(served);
        // help.usb feeds helpUsbText. helpme.markdown is expected to appear in the en.html help
        // page under the data dir.
        Files.write(served, "{\"help.usb\":\"Changed on the server\",\"helpme.markdown\":\"# Changed help\"}".getBytes(StandardCharsets.UTF_8));
        i18n.loadNewTranslations();
        // Both the node and the help file are polled, since they change only after the reload.
        waitFor(() -> fx(() -> helpUsb.getText()).equals("Changed on the server"));
        Path helpPage = HOME.resolve(".local/share/MapToolbox/translations/en.html");
        waitFor(() -> ProgramHarness.text(helpPage).contains("Changed help"));
        Files.write(served, before);
        i18n.loadNewTranslations();
        waitFor(() -> fx(() -> helpUsb.getText()).endsWith("(texts from the server)."));

        // a text that is no valid pattern fails to format, and its loader goes on serving
        TextLoader loader = i18n.textLoader();
        StringProperty text = new SimpleStringProperty();
        // An unknown key falls back to itself, so the key becomes the pattern, and its unmatched {
        // makes formatting throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> loader.add(text, "no.such.key {", 1).process());
        // The 5 s limit fails the test if the earlier failure left the loader stuck. These calls
        // must come back normally, or throw as before.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertThrows(IllegalArgumentException.class, () -> loader.getText("no.such.key {", 1));
            assertEquals("Help", loader.getText("helpme.title"));
            loader.add(text, "helpme.title").process();
        });
    }
}
