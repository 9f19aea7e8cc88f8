/*
 * Base download manager that turns a backend download response into its folder list and fetches
 * product icons into a temporary "icons" folder. Icon downloads run in parallel on a five-thread
 * pool. An icon is skipped when it has no URL, when its name resolves outside the folder, or when
 * its file already exists. The calling thread blocks for at most about ten seconds while the pool
 * works.
 */
package net.alremex.appshop.renault.lsf.service.downloadList;

import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseDownloadDTO;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.network.CertificateManager;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DownloadManager {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadManager.class);

    @Inject
    private CertificateManager certificateManager;

    @Inject
    protected DownloadService downloadService;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    private RetrofitService retrofitService;

    @Inject
    @Named("appNameOS")
    private String appNameOS;

    /**
     * Fails only when the response or its inner DTO is null. The inner folder list is returned as
     * is, without a null check.
     */
    protected List<DownloadFolderDTO> getDownloadFolderDTOS(ResponseDownloadDTO downloadDTO) throws Exception {
        LOG.info("Call list download success {}", downloadDTO);
        if (downloadDTO == null || downloadDTO.getDownloadDTO() == null) {
            throw new Exception("DTO was not as expected: " + downloadDTO);
        }
        return downloadDTO.getDownloadDTO().getListFolder();
    }

    /**
     * Each folder entry becomes one task, and at most five downloads run at once.
     */
    public void downloadProductPictures(List<DownloadFolderDTO> downloads) {
        ExecutorService pool = Executors.newFixedThreadPool(5);

        // The Thread object is only used as a Runnable by the pool and is never started itself.
        downloads.forEach(downloadFolderDTO -> pool.submit(new Thread(() -> {
            Path iconsPath = SystemService.getTmpDir(appNameOS, new String[] { "icons" }).toPath();
            if (StringUtils.isNotEmpty(downloadFolderDTO.getIconUrl())) {
                final Path filePath = Paths.get(iconsPath.toString(), downloadFolderDTO.getIconName());
                // Names such as "../x.png" normalize to a path outside the icons folder and are
                // rejected before any request is made.
                if (!isInsideFolder(iconsPath, filePath)) {
                    LOG.error("Icon name does not resolve inside the icons folder. " +
                            "Product id = {}, Icon name = {}", downloadFolderDTO.getAppId(), downloadFolderDTO.getIconName());
                    return;
                }
                // Files that already exist are kept, so each icon name is downloaded only once
                // across runs.
                if (Files.notExists(filePath)) {
                    // The request runs synchronously on the pool thread, and try-with-resources
                    // closes the response.
                    try (Response response = retrofitService.getOkHttpClientBuilderWithPrefProxy().build()
                                .newCall(new Request.Builder()
                                        .url(downloadFolderDTO.getIconUrl())
                                        .build())
                                .execute()) {
                        if (response.isSuccessful()) {
                            // The whole body is read into memory before it is written out.
                            Files.write(filePath, response.body().bytes());
                        } else {
                            LOG.error("Error when we tried to download products pictures." +
                                            "Product id = {}, Icon url = {}, HTTP code = {}",
                                    downloadFolderDTO.getAppId(), downloadFolderDTO.getIconUrl(),
                                    response.code());
                        }
                    } catch (IOException e) {
                        LOG.error("Error when we tried to download products pictures. " +
                                "Product id = {}, Icon url = {}", downloadFolderDTO.getAppId(), downloadFolderDTO.getIconUrl(), e);
                        try {
                            // The partial file is removed so that a later run's notExists check
                            // tries the download again.
                            Files.deleteIfExists(filePath);
                        } catch (IOException ioException) {
                            LOG.error("Error when we tried to remove current picture", ioException);
                        }
                    }
                }
            }
        })));
        // Stops new submissions. Tasks already queued still run.
        pool.shutdown();
        try {
            // After ten seconds the remaining tasks are interrupted and the method returns, so
            // icons still in flight may never be written.
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            LOG.error("Time to download product pictures is over");
        }
    }

    /**
     * Compares normalized absolute paths element by element. With folder /tmp/icons,
     * "/tmp/icons/../a.png" becomes /tmp/a.png and fails, and /tmp/icons2/a.png also fails because
     * startsWith matches whole names. The folder itself fails too, which covers an empty icon
     * name.
     */
    private static boolean isInsideFolder(Path folder, Path file) {
        Path base = folder.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
}
