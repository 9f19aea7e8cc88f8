/*
 * Drives the running program through its USB key flow with simulated keys. The four tests run in a
 * fixed order, and each one builds on what the previous one left behind. Key "1" is plugged in the
 * first test, the second test falls back to it, the third reads its vehicles, and the fourth
 * empties it. All checks read the shared AppState and DownloadState and poll with waitFor until
 * the asynchronous reactions settle.
 */
package net.alremex.appshop.renault.lsf.ui.usbKey;

import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.get;
import static net.alremex.appshop.renault.lsf.ProgramHarness.key;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.actions.VehicleAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.StatusMapEnum;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducer;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.state.VerifyUpdatesState;
import net.alremex.appshop.renault.lsf.ui.main.MainController;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Simulated USB keys (dev profile) of a logged-in dealer, their identification at the stand-in,
 * the vehicles screen and the map update check.
 */
@Order(3)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsbKeyAndVehiclesTest {

    /**
     * CAR_ONE is also the svin written into the old synchropoint of the first test and the vehicle
     * whose map updates the third test checks.
     */
    static final String CAR_ONE = "VF1DEMO0000000001";
    static final String CAR_TWO = "VF1DEMO0000000002";

    private static AppState appState;
    private static DownloadState downloadState;

    @BeforeAll
    static void loggedIn() {
        ProgramHarness.start();
        appState = get(AppState.class);
        downloadState = get(DownloadState.class);
        // The logged-in flag is set through fxRun only after the parameter state reads VALIDATED,
        // so every test starts from a logged-in program with validated parameters.
        waitFor(() -> AppState.ParamStateEnum.VALIDATED.toString().equals(appState.parameterState.get()));
        fxRun(() -> appState.userIslogged.set(true));
    }

    /**
     * The number is the key's folder name: key "1" is later found as
     * HOME/.local/share/MapToolbox/1.
     */
    static void plug(String number) {
        MainController main = MainApplication.fxmlLoader.getController();
        fxRun(() -> main.simulateUSBConnect(number));
    }

    static File root(Path key) {
        return key.toFile();
    }

    /**
     * False while no storage is chosen; true only when the current storage's root is this key's
     * folder.
     */
    private static boolean isStorage(Path key) {
        USBStorageDevice storage = appState.storage.get();
        return storage != null && storage.getRootDirectory().equals(key.toFile());
    }

    /**
     * Names of the .wls files directly under the key's R-LINK folder.
     */
    private static Stream<String> synchropoints(Path key) throws Exception {
        return Files.list(key.resolve("R-LINK")).map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".wls"));
    }

    @Test
    @Order(1)
    void firstValidKeyBecomesTheStorage_itsVehiclesAreIdentified_andOldSynchropointsPurged() throws Exception {
        Path key = key("1", CAR_ONE, CAR_TWO);
        // An "abcdef" file dated eight days back that names CAR_ONE; it must be gone once the key
        // is identified.
        Path old = key.resolve("R-LINK/abcdef1600000000000.wls");
        Files.write(old, "svin=VF1DEMO0000000001\n".getBytes());
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(8, ChronoUnit.DAYS)));
        // a synchropoint without a timestamp, older than the vehicle's other one
        String newer = synchropoints(key).filter(n -> !n.startsWith("abcdef")).findFirst().get();
        Files.copy(key.resolve("R-LINK/" + newer), key.resolve("R-LINK/" + newer.substring(0, 6) + ".wls"));

        plug("1");
        waitFor(() -> isStorage(key));
        waitFor(() -> downloadState.vehicles.size() == 2);
        // The same condition is shown to the user as the warning text checked at the end of this
        // test.
        assertEquals(AppState.StorageStatesEnum.KEY_IDENTIFIED_NOT_FAT32.toString(), appState.storageState.get());
        // Both vehicles pass authentication, so the count is 2, not the number of .wls files.
        assertEquals(2, appState.numberOfPSAuthentified.get());
        assertFalse(Files.exists(old));
        assertEquals(Stream.of(CAR_ONE, CAR_TWO).collect(Collectors.toSet()),
                downloadState.vehicles.stream().map(VehicleDTO::getSvin).collect(Collectors.toSet()));
        waitFor(() -> fx(() -> ((Label) node("warningKey")).getText()).equals("The USB key is not formatted in FAT32."));
    }

    @Test
    @Order(2)
    void keyWithoutSynchropoints_isRefused_twoKeysShowTheChooser_andRemovingTheStorageFallsBack() throws Exception {
        Path empty = key("2");
        plug("2");
        // Absence cannot be polled for, so a fixed pause gives the program time to react before
        // checking that key "2" never joined the devices.
        Thread.sleep(1000);
        assertFalse(appState.devices.stream().anyMatch(d -> d.getRootDirectory().equals(empty.toFile())));

        // a key whose only synchropoint the stand-in refuses
        Path refused = key("3", "VF1UNKNOWN0000000");
        plug("3");
        // Two devices means key "1" and key "3"; key "2" stays out.
        waitFor(() -> appState.devices.size() == 2);
        waitFor(() -> fx(() -> node("chooseDevice").isVisible()));
        USBStorageDevice third = appState.devices.stream().filter(d -> d.getRootDirectory().equals(refused.toFile())).findFirst().get();
        get(RxBus.class).send(new DeviceAction(DeviceAction.DeviceActionEnum.SET_STORAGE, third));
        // The storage switches to key "3", but its state is NO_KEY because its only synchropoint
        // is refused, and the vehicle list is empty.
        waitFor(() -> isStorage(refused) && AppState.StorageStatesEnum.NO_KEY.toString().equals(appState.storageState.get()));
        assertTrue(downloadState.vehicles.isEmpty());

        // removing the storage falls back to the other key
        get(DeviceReducer.class).removeDevice(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, third));
        waitFor(() -> isStorage(ProgramHarness.HOME.resolve(".local/share/MapToolbox/1")));
        // Falling back to key "1" identifies its two vehicles again.
        waitFor(() -> downloadState.vehicles.size() == 2);
    }

    @Test
    @Order(3)
    void vehiclesScreenListsTheVehicles_andTheMapUpdateCheckShowsStatusesOrAnError() {
        VerifyUpdatesState verify = get(VerifyUpdatesState.class);
        // One child per vehicle of key "1".
        waitFor(() -> fx(() -> ((VBox) node("panel")).getChildren().size()) == 2);
        get(RxBus.class).send(new VehicleAction(VehicleAction.VehicleActionEnum.VERIFY_VEHICLE_UPDATES, CAR_ONE));
        // the maps are listed just after the state becomes FOUND
        waitFor(() -> VerifyUpdatesState.StatusStateEnum.FOUND.toString().equals(verify.state.get()) && verify.updatesDTOS.size() == 2);
        // Compared as lists, so the order of the two statuses matters, not just the set.
        assertEquals(Stream.of(StatusMapEnum.IN_DOWNLOAD, StatusMapEnum.UP_TO_DATE).collect(Collectors.toList()),
                verify.updatesDTOS.stream().map(u -> u.getStatus()).collect(Collectors.toList()));

        get(RxBus.class).send(new VehicleAction(VehicleAction.VehicleActionEnum.VERIFY_VEHICLE_UPDATES, "VF1UNKNOWN0000000"));
        // An svin with no data ends the check in ERROR rather than FOUND.
        waitFor(() -> VerifyUpdatesState.StatusStateEnum.ERROR.toString().equals(verify.state.get()));
    }

    @Test
    @Order(4)
    void removingAllSynchropointsRemovesTheKey() throws Exception {
        Path key = ProgramHarness.HOME.resolve(".local/share/MapToolbox/1");
        fxRun(() -> ((Button) node("cleanSynchropointsButton")).fire());
        // the state follows the storage
        waitFor(() -> appState.storage.get() == null && AppState.StorageStatesEnum.NO_KEY.toString().equals(appState.storageState.get()));
        assertEquals(0, synchropoints(key).count());
        assertTrue(appState.devices.isEmpty());

        // with no key left there is nothing to clean, and the next key is still served
        get(RxBus.class).send(new DeviceAction(DeviceAction.DeviceActionEnum.CLEAN_ALL_SYNCHROPOINTS));
        // Key "1" is recreated with only CAR_ONE, so one vehicle and DL_FOUND are expected.
        key("1", CAR_ONE);
        plug("1");
        waitFor(() -> isStorage(key) && downloadState.vehicles.size() == 1
                && DownloadStateEnum.DL_FOUND.toString().equals(downloadState.state.get()));
        get(DeviceReducer.class).removeDevice(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, appState.storage.get()));
        waitFor(() -> appState.storage.get() == null);
    }
}
