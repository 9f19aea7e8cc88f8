/*
 * Tests the dealer sign-in reached by firing the loginHelp link. Before all tests, a script makes
 * the certificates, a local TLS sign-in server starts with dealer1 as its only granted user, and
 * system properties name the trust store and key store password. Each login sets signin.keystore
 * to one user's store, clears userIslogged and fires the link. The result is read from AppState,
 * the alert text and the download pane. A third test lowers the inactivity limit by reflection to
 * check logout.
 */
package net.alremex.appshop.renault.lsf.service.login;

import static net.alremex.appshop.renault.lsf.ProgramHarness.alert;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.get;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.control.Hyperlink;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.reducers.AppReducer;
import net.alremex.appshop.renault.lsf.reducers.AppReducerImpl;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import stubs.signin.SignInServer;

/**
 * Dealer sign-in through the login link, against the stand-in certificate store and sign-in
 * server; logout after inactivity.
 */
@Order(5)
class SignInTest {

    private static Path certificates;
    private static SignInServer server;
    private static AppState appState;

    @BeforeAll
    static void certificatesAndServer() throws Exception {
        ProgramHarness.start();
        appState = get(AppState.class);
        certificates = Files.createTempDirectory("certificates");
        // The script gets the output folder and two user names. It must exit with 0 before the
        // server opens server.p12 and truststore.p12 from that folder.
        Process make = new ProcessBuilder("bash", Path.of("../stubs/signin/make-certs.sh").toAbsolutePath().toString(),
                certificates.toString(), "dealer1", "visitor").inheritIO().start();
        assertEquals(0, make.waitFor());
        char[] password = "changeit".toCharArray();
        server = new SignInServer("127.0.0.1", 443, certificates.resolve("server.p12").toString(),
                certificates.resolve("truststore.p12").toString(), password, Arrays.asList("dealer1")).start();
        // The trust store and its password use the standard JSSE properties.
        // signin.keystore.password is set once here, and signin.keystore is set per login in
        // loginAs.
        System.setProperty("javax.net.ssl.trustStore", certificates.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("signin.keystore.password", "changeit");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        // Leaves the user logged in for test classes that run later against the same program.
        fxRun(() -> appState.userIslogged.set(true));
    }

    private static void loginAs(String store) {
        System.setProperty("signin.keystore", certificates.resolve(store).toString());
        // Cleared first so a test can wait for it to turn true. The link is then fired on the FX
        // thread, as a click would be.
        fxRun(() -> appState.userIslogged.set(false));
        fxRun(() -> ((Hyperlink) node("loginHelp")).fire());
    }

    @Test
    void grantedDealerLogsIn_andTheDownloadPaneUnlocks() {
        loginAs("user-dealer1.p12");
        // the panes follow the login on the thread that signs in
        waitFor(() -> appState.userIslogged.get() && !fx(() -> node("download").isDisabled() || node("loginHelp").isVisible()));
    }

    @Test
    void refusedUserGetsTheRightsError_andAnEmptyStoreTheCertificateError() {
        loginAs("user-visitor.p12");
        // alert waits for the dialog, closes it and returns its text, so the checks after it see
        // the state after the error.
        assertEquals("You do not have the rights to use this application.", alert());
        assertFalse(appState.userIslogged.get());
        assertTrue(fx(() -> node("download").isDisabled()));

        // A key store path that doesn't exist gets the certificate error instead of the rights
        // error.
        loginAs("no-such-store.p12");
        assertEquals("No valid dealer certificate was found.", alert());
        assertFalse(appState.userIslogged.get());
    }

    @Test
    void inactivityLogsOut_atOnceOrAtTheEndOfARunningDownload() throws Exception {
        AppReducerImpl reducer = (AppReducerImpl) get(AppReducer.class);
        // The limit is a String field reached by reflection. It is set to "0" so that a page
        // change is expected to log out, and set back to "30" in the finally block.
        Field max = AppReducerImpl.class.getDeclaredField("inactivityTimeMax");
        max.setAccessible(true);
        DownloadState downloadState = get(DownloadState.class);
        // The current download state is kept so the finally block can put it back.
        String before = downloadState.state.get();
        max.set(reducer, "0");
        try {
            fxRun(() -> appState.userIslogged.set(true));
            get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.DOWNLOADS.toString()));
            // With the limit at zero, this page change must log the user out.
            waitFor(() -> !appState.userIslogged.get());

            fxRun(() -> {
                // With a download marked running, the same page change must not log out.
                downloadState.state.set(DownloadStateEnum.DOWNLOADING.toString());
                appState.userIslogged.set(true);
            });
            get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.DOWNLOADS.toString()));
            // A one-second pause gives a wrong logout time to happen before the check that it
            // didn't.
            Thread.sleep(1000);
            assertTrue(appState.userIslogged.get());
            // Ending the download must let the held-back logout go through.
            fxRun(() -> downloadState.state.set(DownloadStateEnum.SUCCESS.toString()));
            waitFor(() -> !appState.userIslogged.get());
        } finally {
            max.set(reducer, "30");
            fxRun(() -> downloadState.state.set(before));
        }
    }
}
