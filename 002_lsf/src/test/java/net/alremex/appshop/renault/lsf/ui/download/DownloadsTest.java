/*
 * Drives the running program by posting DownloadAction, DeviceAction and AppAction messages on its
 * RxBus. It then checks what the reducers leave in the shared DownloadState, AppState and
 * LocalCacheState, and which files end up on the key, in the local cache and in standIn's data
 * folder. The tests depend on one another through @Order: the first download run fills the key and
 * the cache that the checksum, refresh and cache-status tests rely on later. State changes arrive
 * asynchronously, so every step posts an action and then polls with waitFor instead of asserting
 * at once.
 */
package net.alremex.appshop.renault.lsf.ui.download;

import static net.alremex.appshop.renault.lsf.ProgramHarness.HOME;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.get;
import static net.alremex.appshop.renault.lsf.ProgramHarness.key;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.actions.DeviceAction;
import net.alremex.appshop.renault.lsf.actions.DownloadAction;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducer;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderApi;
import net.alremex.appshop.renault.lsf.service.downloader.file.DownloaderFromLocal;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadItemStateEnum;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;
import net.alremex.appshop.renault.lsf.state.LocalCacheState;
import net.alremex.appshop.renault.lsf.ui.main.MainController;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;


/**
 * The package list of a key's vehicles, the download run onto the key through the local cache,
 * and the local cache status and purge.
 */
@Order(4)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadsTest {

    /**
     * Shared by all tests; set once in keyOfTwoVehicles through ProgramHarness.get and read from
     * any thread the waits poll on.
     */
    private static AppState appState;
    private static DownloadState downloadState;
    /**
     * Root of the simulated key "1", returned by key(...) and used to find the files written under
     * its R-LINK folder.
     */
    private static Path key;
    /**
     * Local cache root for R-LINK packages under the test HOME; tests check which files land in it
     * and which stay out.
     */
    private static final Path CACHE = HOME.resolve(".local/share/MapToolbox/LocalCache/R-LINK");

    @BeforeAll
    static void keyOfTwoVehicles() throws Exception {
        ProgramHarness.start();
        appState = get(AppState.class);
        downloadState = get(DownloadState.class);
        // The login is only set after parameter validation, because the package list for a key is
        // read with those parameters.
        waitFor(() -> AppState.ParamStateEnum.VALIDATED.toString().equals(appState.parameterState.get()));
        fxRun(() -> appState.userIslogged.set(true));
        // Creates key "1" holding the two VINs; together they give the four packages with bin ids
        // 1000, 1001, 1002 and 2001 used below.
        key = key("1", "VF1DEMO0000000001", "VF1DEMO0000000002");
        MainController main = MainApplication.fxmlLoader.getController();
        fxRun(() -> main.simulateUSBConnect("1"));
        // Checking the list size as well as DL_FOUND makes sure all four entries are present
        // before item() looks them up.
        waitFor(() -> DownloadStateEnum.DL_FOUND.toString().equals(downloadState.state.get()) && downloadState.downloads.size() == 4);
    }

    /**
     * Wraps the type and payload in a DownloadAction and posts it; nothing is applied
     * synchronously, so callers follow it with a wait.
     */
    private static void send(DownloadAction.DownloadActionEnum type, Object payload) {
        get(RxBus.class).send(new DownloadAction(type, payload));
    }

    /**
     * The state is stored as a String, so the enum is compared through toString().
     */
    private static void waitState(DownloadStateEnum state) {
        waitFor(() -> state.toString().equals(downloadState.state.get()));
    }

    /**
     * Looks a package up by its bin id; findFirst().get() throws if no entry matches, which fails
     * the calling test.
     */
    private static DownloadItemState item(String binId) {
        return downloadState.downloads.stream().filter(d -> d.downloadFolderDTO.getBinId().equals(binId)).findFirst().get();
    }

    @Test
    @Order(1)
    void packageListOfTheVehicles_withPictures_validity_andSelection() {
        // Collects the display names to show in the assertion message when an expected package is
        // missing.
        List<String> names = downloadState.downloads.stream().map(d -> d.downloadFolderDTO.getName()).collect(Collectors.toList());
        assertTrue(names.containsAll(Arrays.asList("Europe map", "Fuel stations", "Dealer pack")), names.toString());
        assertTrue(downloadState.downloads.stream().allMatch(d -> d.isValidDl.get() && d.selected.get()));
        // Each package's picture is stored as <binId>.png in the icons folder; the bin id is the
        // assertion message.
        for (String binId : new String[] { "1000", "1001", "1002", "2001" }) {
            assertTrue(Files.exists(HOME.resolve(".local/share/MapToolbox/icons/" + binId + ".png")), binId);
        }
        // set just after the list is found
        waitFor(() -> downloadState.canStartDownload.get());

        // Unselecting a single package is enough to make the selection mixed, so
        // allSameSelectedState turns false.
        send(DownloadAction.DownloadActionEnum.UNSELECT_ITEM, item("1002"));
        waitFor(() -> !downloadState.allSameSelectedState.get());
        // Passing false unselects all packages; the check below shows that package 1000 is
        // excluded from this.
        send(DownloadAction.DownloadActionEnum.SELECT_UNSELECT_ALL_ITEMS, false);
        waitFor(() -> !item("1001").selected.get() && !item("2001").selected.get());
        // the system update stays selected
        assertTrue(item("1000").selected.get());
        // Passing true selects all four again, and canStartDownload comes back once the selection
        // is full.
        send(DownloadAction.DownloadActionEnum.SELECT_UNSELECT_ALL_ITEMS, true);
        waitFor(() -> downloadState.downloads.stream().allMatch(d -> d.selected.get()) && downloadState.canStartDownload.get());
    }

    @Test
    @Order(2)
    void downloadRun_pausedAndResumed_endsInSuccess_withTheFilesOnTheKeyAndInTheCache() throws Exception {
        // Starts the run with every package selected, as the previous test left them.
        send(DownloadAction.DownloadActionEnum.START_DOWNLOADS, null);
        waitState(DownloadStateEnum.DOWNLOADING);
        // The warning label is read on the JavaFX thread through fx, repeatedly, until the
        // download text appears.
        waitFor(() -> fx(() -> ((Label) node("warningKey")).getText()).equals("Do not remove the USB key during the download."));
        send(DownloadAction.DownloadActionEnum.PAUSE_DOWNLOADS, null);
        waitState(DownloadStateEnum.PAUSE);
        // a second pause changes nothing: the resume still reaches the run
        send(DownloadAction.DownloadActionEnum.PAUSE_DOWNLOADS, null);
        send(DownloadAction.DownloadActionEnum.RESUME_DOWNLOADS, null);
        // Four completed downloads, one for each selected package.
        waitState(DownloadStateEnum.SUCCESS);
        assertEquals(4, downloadState.numberDl.get());

        Path served = ProgramHarness.standIn.dataFolder().resolve("files");
        for (String file : new String[] { "1001/europe_1.bin", "1001/europe_2.bin", "1001/europe.lic", "1002/fuel.bin",
                "2001/dealer.bin", "2001/dealer.lic", "1000/system_update.bin" }) {
            // Every path starts with a four-digit bin id and a slash, so substring(5) leaves the
            // bare name, e.g. "1001/europe_1.bin" becomes "europe_1.bin", matching the flat R-LINK
            // folder on the key.
            String name = file.substring(5);
            // Equal SHA-256 of the served and the written file shows a byte-exact copy; the path
            // is the failure message.
            assertEquals(DownloadUtils.calculateSHA256(served.resolve(file).toFile()),
                    DownloadUtils.calculateSHA256(key.resolve("R-LINK").resolve(name).toFile()), file);
        }
        // files go through the local cache, licences straight to the key, the system update and the
        // packages of a dealer repository on this machine never cached
        assertTrue(Files.exists(CACHE.resolve("1001/europe_1.bin")));
        assertFalse(Files.exists(CACHE.resolve("2001/dealer.bin")));
        assertFalse(Files.exists(CACHE.resolve("1001/europe.lic")));
        assertFalse(Files.exists(CACHE.resolve("1000")));
        // stats are sent in the background
        waitFor(() -> {
            // stats.log is re-read on each poll until it holds both the END status and a file of
            // the run.
            String stats = ProgramHarness.text(ProgramHarness.standIn.dataFolder().resolve("stats.log"));
            return stats.contains("\"downloadStatus\":\"END\"") && stats.contains("europe_1.bin");
        });
        // a signed file URL expired between two requests: the file server was asked for a new one
        String log = new String(Files.readAllBytes(HOME.resolve(".local/share/MapToolbox/logs/MapToolbox.log")), StandardCharsets.UTF_8);
        // The program's own log file is the evidence that an expired signed URL was renewed during
        // the run.
        assertTrue(log.contains("signed URL is expired, requesting a new one"));
    }

    @Test
    @Order(3)
    void aFileFailingItsChecksum_endsItsPackageInError_whileTheRunGoesOn_andARetrySucceeds() throws Exception {
        // Tampers with the system update served by standIn so that its download fails its checksum
        // check.
        Path served = ProgramHarness.standIn.dataFolder().resolve("files/1000/system_update.bin");
        byte[] good = Files.readAllBytes(served);
        byte[] bad = good.clone();
        // Flipping the lowest bit of the first byte changes the file's checksum without changing
        // its size.
        bad[0] ^= 1;
        get(RxBus.class).send(new DeviceAction(DeviceAction.DeviceActionEnum.REFRESH_STORAGE));
        // The refresh rebuilds the list from the key after the first run; the wait is the same as
        // at start.
        waitFor(() -> DownloadStateEnum.DL_FOUND.toString().equals(downloadState.state.get()) && downloadState.downloads.size() == 4);
        // Package 2001 is left out of this run, and the check below confirms the unselection has
        // been applied.
        send(DownloadAction.DownloadActionEnum.UNSELECT_ITEM, item("2001"));
        waitFor(() -> !item("2001").selected.get());
        Files.write(served, bad);
        // the key's copy from the first run is gone, so the file is downloaded again
        Files.delete(key.resolve("R-LINK/system_update.bin"));
        // The finally block puts the good bytes back even if an assertion fails, since the retry
        // below and later tests read this file.
        try {
            send(DownloadAction.DownloadActionEnum.START_DOWNLOADS, null);
            waitState(DownloadStateEnum.COMPLETE_WITH_ERROR);
            // Only the tampered package ends in ERROR; 1001 still completes, so one failing
            // package does not stop the run.
            assertEquals(DownloadItemStateEnum.ERROR.toString(), item("1000").downloadStatus.get());
            assertEquals(DownloadItemStateEnum.COMPLETE.toString(), item("1001").downloadStatus.get());
            // The file that failed its check is not left on the key.
            assertFalse(Files.exists(key.resolve("R-LINK/system_update.bin")));
        } finally {
            Files.write(served, good);
        }
        // Restarts only the packages in error, now that the served file is correct again.
        send(DownloadAction.DownloadActionEnum.RESTART_DOWNLOADS_IN_ERROR, null);
        waitState(DownloadStateEnum.SUCCESS);
        // The retried copy on the key matches the restored served file byte for byte.
        assertEquals(DownloadUtils.calculateSHA256(served.toFile()), DownloadUtils.calculateSHA256(key.resolve("R-LINK/system_update.bin").toFile()));
    }

    @Test
    @Order(4)
    void refreshedList_knowsThePackagesAlreadyInTheLocalCache() {
        get(RxBus.class).send(new DeviceAction(DeviceAction.DeviceActionEnum.REFRESH_STORAGE));
        // Refreshes the list so that its entries are built again from the cache that the earlier
        // runs filled.
        waitFor(() -> DownloadStateEnum.DL_FOUND.toString().equals(downloadState.state.get()) && downloadState.downloads.size() == 4);
        List<DownloadFileDTO> europe = item("1001").downloadFolderDTO.getListFileToDownload();
        // The non-licence files of 1001 are flagged as already cached, matching the files the
        // first run put in CACHE.
        assertTrue(europe.stream().filter(f -> !f.isLicence()).allMatch(DownloadFileDTO::isInLocalCache));
        // Licence files never go into the cache, so none of them is flagged as cached.
        assertFalse(europe.stream().filter(DownloadFileDTO::isLicence).anyMatch(DownloadFileDTO::isInLocalCache));
    }

    @Test
    @Order(5)
    void localCacheStatus_namesInTheUsersLanguage_andPurgeOfFoldersUnusedForSixMonths() throws Exception {
        LocalCacheState localCacheState = get(LocalCacheState.class);
        // Adds a folder for package 3001 that no run ever wrote, to be the target of the purge.
        Path old = Files.createDirectories(CACHE.resolve("3001"));
        Files.write(old.resolve("old.bin"), new byte[] { 1, 2, 3 });
        // The age is set on the folder itself: 200 days back, well past six months.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(200, ChronoUnit.DAYS)));

        get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS));
        // Three cache folders are expected once the status is rebuilt, including the old 3001 one.
        waitFor(() -> localCacheState.localCacheItems.size() == 3);
        LocalCacheItem europe = localCacheState.localCacheItems.stream().filter(i -> i.getDpm_sku_id().equals("1001")).findFirst().get();
        assertEquals("Europe map", europe.getName());
        // Two files for 1001: europe_1.bin and europe_2.bin, since its licence stayed out of the
        // cache.
        assertEquals(2, europe.getNumberOfFiles().intValue());

        get(RxBus.class).send(new AppAction(AppAction.AppActionEnum.CLEAN_LOCAL_CACHE));
        // The purge removes the old folder's content, while the recently written 1001 files stay.
        waitFor(() -> !Files.exists(old.resolve("old.bin")));
        assertTrue(Files.exists(CACHE.resolve("1001/europe_1.bin")));
    }

    @Test
    @Order(6)
    void keyWithoutEnoughFreeSpace_blocksTheStart_andShowsItsWarning() throws Exception {
        // a 2 MB key: a file system of its own (the tests run in a mount namespace)
        Path small = Files.createDirectories(HOME.resolve(".local/share/MapToolbox/4"));
        // A 2 MB tmpfs mounted on the key's folder gives the key its own small free-space figure;
        // the mount must exit with 0 or the test fails here.
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=2m", "tmpfs", small.toString()).inheritIO().start();
        assertEquals(0, mount.waitFor());
        try {
            key("4", "VF1DEMO0000000001");
            MainController main = MainApplication.fxmlLoader.getController();
            fxRun(() -> main.simulateUSBConnect("4"));
            // The simulated connect adds the device asynchronously; it is matched by its root
            // directory.
            waitFor(() -> appState.devices.stream().anyMatch(d -> d.getRootDirectory().equals(small.toFile())));
            USBStorageDevice device = appState.devices.stream().filter(d -> d.getRootDirectory().equals(small.toFile())).findFirst().get();
            get(RxBus.class).send(new DeviceAction(DeviceAction.DeviceActionEnum.SET_STORAGE, device));
            // One vehicle gives three packages here; the wait also requires hasEnoughSpace to have
            // turned false.
            waitFor(() -> DownloadStateEnum.DL_FOUND.toString().equals(downloadState.state.get()) && downloadState.downloads.size() == 3
                    && !downloadState.hasEnoughSpace.get());
            assertFalse(downloadState.canStartDownload.get());
            waitFor(() -> fx(() -> ((Label) node("warningKey")).getText()).equals("Not enough free space on the USB key."));
            get(DeviceReducer.class).removeDevice(new DeviceAction(DeviceAction.DeviceActionEnum.REMOVE_DEVICE, device));
        } finally {
            // The lazy unmount runs in finally so the tmpfs goes away even when an assertion
            // fails.
            new ProcessBuilder("umount", "-l", small.toString()).inheritIO().start().waitFor();
        }
    }

    @Test
    @Order(7)
    void anEmptyFileIsCopiedFromTheLocalCache() throws Exception {
        // Calls DownloaderFromLocal directly, with no bus or state, to check the zero-length case
        // on its own.
        Path cache = Files.createDirectories(HOME.resolve("empty-cache"));
        Path target = Files.createDirectories(HOME.resolve("empty-key"));
        Files.write(cache.resolve("empty.lic"), new byte[0]);
        DownloadFileDTO file = new DownloadFileDTO();
        file.setName("empty.lic");
        file.setUrl("http://127.0.0.1:8180/files/empty.lic");
        file.setSize(0L);
        // The arguments are the file entry, the target folder and the cache folder that the copy
        // reads from.
        DownloaderFromLocal copy = new DownloaderFromLocal(file, target.toString(), cache.toString());
        copy.startDL();
        // A zero-byte file must still reach COMPLETE and be created on the target.
        waitFor(() -> copy.getStatus() == DownloaderApi.COMPLETE);
        assertTrue(Files.exists(target.resolve("empty.lic")));
    }
}
