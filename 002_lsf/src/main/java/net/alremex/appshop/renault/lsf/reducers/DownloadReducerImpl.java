/*
 * Supplies the folder list and the validity rule for the download screen. Folders come from the
 * download manager for the vehicles held in the download state. For each folder that is not a
 * system update, the product name in the current locale is stored in the local cache and a
 * local-cache status update is sent. Each item is marked valid unless it is a dealer folder that
 * is neither fully in the local cache nor reachable in the dealer repository by a HEAD request.
 */
package net.alremex.appshop.renault.lsf.reducers;

import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.service.PreferencesServiceImpl;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadManagerImpl;
import net.alremex.appshop.renault.lsf.service.localCache.LocalCacheTranslationsService;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DownloadReducerImpl extends DownloadReducer {
    private final static Logger LOG = LoggerFactory.getLogger(DownloadReducerImpl.class);

    @Inject
    private PreferencesServiceImpl preferencesService;

    @Inject
    private LocalCacheTranslationsService localCacheTranslationsService;

    @Inject
    public DownloadReducerImpl(RxBus rxBus) {
        super(rxBus);
    }

    @Override
    protected void checkIsValidItem(DownloadItemState downloadItemState) {
        // Runs for every item, not only dealer ones, because it also sets each file's inLocalCache
        // flag.
        boolean allInLocal = checkFilesInLocalCache(downloadItemState.downloadFolderDTO);

        downloadItemState.isValidDl.set(true);

        // on dealer mode, if a product is not here we try to access it online
        if (downloadItemState.downloadFolderDTO.isDealer()) {
            // The HEAD request is sent only when part of the folder is missing from the local
            // cache, since the || stops at a true left side.
            if (allInLocal || checkProductIsInDealerRepo(downloadItemState)) {
                downloadItemState.isValidDl.set(true);
            } else {
                downloadItemState.isValidDl.set(false);
            }
        }
    }

    /**
     * Procss a HEAD request on file to test if it is available
     * @param downloadItemState
     * @return true if accessible
     */
    private boolean checkProductIsInDealerRepo(DownloadItemState downloadItemState) {
        // Only the first non-licence file is probed, at repo URL R, bin id B and file name F
        // combined as R/B/F. A folder with only licence files counts as not in the repository.
        String dealerRepoUrl = ((PreferenceModelViewImpl) preferencesService.getPreferences()).getDealerRepoUrl();
        List<DownloadFileDTO> nonLicenceFiles = downloadItemState.downloadFolderDTO.getListFileToDownload()
                .stream()
                .filter(downloadFileDTO -> !downloadFileDTO.isLicence())
                .collect(Collectors.toList());
        if (!nonLicenceFiles.isEmpty()) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(dealerRepoUrl + "/" + downloadItemState.downloadFolderDTO.getBinId() + "/" + nonLicenceFiles.get(0).getName())
                    .head();
            // The try-with-resources closes the response. A non-2xx status is turned into an
            // IOException, so it is logged and reported as unavailable like a network failure.
            try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
                if (!response.isSuccessful()) throw new IOException(response.message());
                return true;
            } catch (IOException e) {
                LOG.error("Could not make a HEAD\u00a0request on file", e);
            }

        }

        return false;
    }

    /**
     * Return true if the whole product/folder is in local cache and fullfill to dowload. In other words, return false if a part is not
     * downloaded
     *
     * @param downloadFolderDTO
     * @return
     */
    private boolean checkFilesInLocalCache(DownloadFolderDTO downloadFolderDTO) {
        AtomicBoolean allInLocalCache = new AtomicBoolean(true);
        String localCachePath = ((PreferenceModelViewImpl) preferencesService.getPreferences()).getLocalCachePath();

        // System updates never count as being in the local cache, and their files' flags are left
        // as they were.
        if (downloadFolderDTO.isSystemUpdate()) {
            return false;
        }

        Path pathProduct = Paths.get(localCachePath, SynchronizationManager.RLINK_FOLDER_NAME, downloadFolderDTO.getBinId());

        // Licence files are always marked as not cached and never make the folder incomplete. Any
        // other file counts as present only if it exists with exactly the expected size, so 1000
        // bytes on disk against an expected 1024 marks it missing.
        for (DownloadFileDTO downloadFileDTO : downloadFolderDTO.getListFileToDownload()) {
            try {
                if (!downloadFileDTO.isLicence()) {
                    Path pathFile = Paths.get(pathProduct.toString(), downloadFileDTO.getName());
                    if (Files.exists(pathFile) && Files.size(pathFile) == downloadFileDTO.getSize().longValue()) {
                        downloadFileDTO.setInLocalCache(true);
                    } else {
                        downloadFileDTO.setInLocalCache(false);
                        allInLocalCache.set(false);
                    }
                } else {
                    downloadFileDTO.setInLocalCache(false);
                }
            } catch (IOException e) {
                // A file that cannot be read makes the folder incomplete, but the loop goes on and
                // flags the remaining files.
                allInLocalCache.set(false);
                LOG.error("Could not access to file " + downloadFolderDTO + " in local cache:", e);
            }
        }
        return allInLocalCache.get();
    }

    @Override
    protected List<DownloadFolderDTO> getDownloadsSpecific(Object payload) throws Exception {
        // The payload is not used. The folders depend only on the vehicles already stored in the
        // download state.
        List<DownloadFolderDTO> downloadsForVehicles = ((DownloadManagerImpl) downloadManager).getDownloadsForVehicles(downloadState.vehicles);
        downloadsForVehicles.forEach(
                downloadFolderDTO -> {
                    // store the product name for the current locale in the local cache
                    if (downloadFolderDTO.isSystemUpdate()) return;
                    String localCachePath = ((PreferenceModelViewImpl) preferencesService.getPreferences()).getLocalCachePath();
                    Path pathProduct = Paths.get(localCachePath, SynchronizationManager.RLINK_FOLDER_NAME, downloadFolderDTO.getBinId());
                    localCacheTranslationsService.setNameForProduct(
                            pathProduct, preferencesService.getLocale(), downloadFolderDTO.getName()
                    );
                    // One status update is sent for each folder that is not a system update, right
                    // after its name is stored.
                    rxBus.send(new AppAction(AppAction.AppActionEnum.UPDATE_LOCAL_CACHE_STATUS));
                }
        );
        return downloadsForVehicles;
    }
}
