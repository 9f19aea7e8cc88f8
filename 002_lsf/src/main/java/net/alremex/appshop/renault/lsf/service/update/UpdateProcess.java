/*
 * Asks the backend for the newest app JAR, downloads it into an updates temp folder when it is
 * newer than the running version, then prunes older JARs from that folder. Progress is published
 * through the observable state property: each run starts at CHECK_FOR_UPDATES and ends at
 * UPDATE_AVAILABLE, UP_TO_DATE or FAILURE. The backend client and User-Agent are built on the
 * first init call and reused afterward. Each download is checked against the backend's SHA-256
 * checksum and deleted when it does not match.
 */
package net.alremex.appshop.renault.lsf.service.update;

import com.google.common.hash.Hashing;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.dto.ResponseUpdateDTO;
import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.AppState;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Process for checking if an update is available and download it
 *
 */
@Singleton
public class UpdateProcess {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateProcess.class);

    public enum State {
        CHECK_FOR_UPDATES, UPDATE_AVAILABLE, UP_TO_DATE, FAILURE
    };

    /**
     * A JavaFX property, so listeners see every transition, set from whichever thread runs init.
     */
    public final ObjectProperty<State> state = new SimpleObjectProperty<>(State.CHECK_FOR_UPDATES);

    @Inject
    @Named("appNameOS")
    private String appNameOs;

    @Inject
    private VersionHandler versionHandler;

    @Inject
    private SystemService systemService;

    @Inject
    private AppState appState;

    @Inject
    private RetrofitService retrofitService;

    /**
     * Created on the first init and reused by later runs.
     */
    private BackendService clientBack;

    @Inject
    @Named("updatesURL")
    private String updatesURL;

    private String userAgent;

    /**
     * Performs checks and start downloads if necessary
     *
     * @param client client sent to the backend to get the last version
     */
    public void init(String client) {
        LOG.info("Run update process, current version is {}", versionHandler.getPomVersion());

        state.set(State.CHECK_FOR_UPDATES);

        if (clientBack == null) {
            clientBack = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();
        }
        if (userAgent == null) {
            // For appNameOs App and version 2.1.0 this is App/2.1.0; it is sent with download
            // requests.
            userAgent = appNameOs.concat("/").concat(versionHandler.getPomVersion());
        }

        try {
            // A blocking call; a network failure throws IOException, which the catch below turns
            // into FAILURE.
            Response<ResponseUpdateDTO> response = clientBack.getLastVersion(client).execute();
            ResponseUpdateDTO body = response.body();
            if (response.isSuccessful() && body != null) {
                File appDir = SystemService.getTmpDir(appNameOs, new String[] { "updates" });

                Path path = Paths.get(appDir.toPath().toString(), body.getFileName());
                LOG.info("Last server version is {}", body.getFileName());

                // A server file name such as ../x.jar normalizes outside the updates folder and is
                // refused before any file is checked or written.
                if (!isInDirectory(path, appDir.toPath())) {
                    LOG.error("Update file name {} does not resolve into the updates directory", body.getFileName());
                    state.set(State.FAILURE);
                }
                else if (Files.exists(path) && Files.size(path) == body.getSize() || new DefaultArtifactVersion(body.getFileName().substring(0, body.getFileName().length() - 4))
                        .compareTo(new DefaultArtifactVersion(versionHandler.getPomVersion())) <= 0) {
                    state.set(State.UP_TO_DATE);

                }
                else {
                    // Short-circuit evaluation gives at most two attempts; the second runs only
                    // when the first returns false.
                    if (downloadUpdate(body.getFileName(), body.getChecksum(), path) || downloadUpdate(body.getFileName(), body.getChecksum(), path)) {
                        state.set(State.UPDATE_AVAILABLE);
                    }
                    else {
                        LOG.error("Could not download last update");
                        state.set(State.FAILURE);
                        // Returning here skips the cleanup below, while the other failure paths
                        // still reach it.
                        return;
                    }
                }
            }
            else {
                LOG.error("Error occured while calling server for last update {}", response.toString());

                state.set(State.FAILURE);
            }
        }
        catch (IOException e) {
            state.set(State.FAILURE);
            LOG.error("Error occured while recuperating last update", e);
        }

        // Deletion of the older versions in update dir
        try {
            // Keeps only the highest version JAR in the folder.
            Path updateDir = systemService.getTmpDir("updates").toPath();
            Optional<String> max;
            try (Stream<Path> files = Files.list(updateDir)) {
                // Whole names, .jar suffix included, are compared as DefaultArtifactVersion, so of
                // 2.0.9.jar and 2.1.0.jar the latter is kept.
                max = files.map(fileEntry -> fileEntry.getFileName().toString()).filter(fileName -> fileName.matches(".*.jar"))
                        .max(Comparator.comparing(DefaultArtifactVersion::new));
            }
            if (max.isPresent()) {
                LOG.info("Last update is {}", max.get());

                // The folder is listed again because a Stream can be consumed only once; a file
                // that cannot be deleted is logged and the loop continues.
                try (Stream<Path> files = Files.list(updateDir)) {
                    files.filter(file -> file.getFileName().toString().matches(".*.jar")).forEach(file -> {
                        if (!file.getFileName().toString().equals(max.get())) {
                            try {
                                Files.delete(file);
                            }
                            catch (IOException deleteError) {
                                LOG.error("Could not delete file {}", file.toString());
                            }
                        }

                    });
                }
            }
        }
        catch (NoSuchFileException e) {
            // Reached when Files.list finds no updates folder.
            LOG.warn("No folder update dir");
        }
        catch (IOException e) {
            LOG.error("Error trying to delete the old updates", e);
        }

    }

    /**
     * Normalizing both paths resolves .. segments, and the target must lie strictly below the
     * folder, so a name that resolves to the folder itself is refused too.
     */
    private static boolean isInDirectory(Path file, Path dir) {
        Path base = dir.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Download update of a new version
     *
     * @param fileName : file name to save
     * @param checksum : OK version checksum
     * @return true if file is downloads done correctly
     */
    private boolean downloadUpdate(String fileName, String checksum, Path destinationPath) throws IOException {
        LOG.info("Downloading update {}", fileName);
        // A new client is built on each call.
        OkHttpClient client = retrofitService.getOkHttpClientBuilderWithPrefProxy().build();

        // Create request
        Request.Builder builder = new Request.Builder().url(updatesURL + fileName).addHeader("User-Agent", userAgent);

        // Closed on every way out, the checksum error and the server error included.
        try (okhttp3.Response httpResponse = client.newCall(builder.build()).execute()) {

            if (httpResponse.isSuccessful()) {

                // REPLACE_EXISTING overwrites any file left by an earlier attempt.
                Files.copy(httpResponse.body().byteStream(), destinationPath, StandardCopyOption.REPLACE_EXISTING);

                // Checksum preparation
                String hash = com.google.common.io.Files.asByteSource(destinationPath.toFile()).hash(Hashing.sha256()).toString();
                if (!hash.equalsIgnoreCase(checksum)) {
                    LOG.error("Update checksum is wrong, expceted {}, found {}", checksum, hash);
                    // Removing the bad file keeps the size check in init from later treating it as
                    // already downloaded.
                    Files.delete(destinationPath);
                    return false;
                }
                LOG.info("Update downloaded with success");
                return true;
            }
            else {
                // A non-success status falls through to return false, letting init try once more.
                LOG.error("Error while getting update JAR {}", httpResponse.toString());
            }
        }
        return false;
    }
}
