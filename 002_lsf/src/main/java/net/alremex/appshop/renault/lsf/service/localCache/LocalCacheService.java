/*
 * Builds a listing of the local product cache and prunes files from product folders that have gone
 * stale. Each direct subfolder of a root is treated as one product. The listing counts and sizes a
 * product's files, and takes its display name from LocalCacheTranslationsService. It dates the
 * product by the folder's modification time. The same month count that sets the estimated deletion
 * date in the listing also sets the cutoff in cleanLocalCache. isLocalCacheOK checks the root and
 * creates the R-LINK subfolder, so it is expected to run before the cache is used.
 */
package net.alremex.appshop.renault.lsf.service.localCache;

import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.state.LocalCacheItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LocalCacheService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCacheService.class);

    @Inject
    private LocalCacheTranslationsService localCacheTranslationsService;

    /**
     * Returns one item per non-empty subfolder of path, in the order the directory stream yields
     * them. Only the failure to list path itself propagates as IOException. Per-folder errors are
     * logged and skipped.
     */
    public List<LocalCacheItem> getLocalCacheItems(Path path, Locale userLanguage,
            DateTimeFormatter dateTimeFormatterForLocalCache,
            int monthsToSubtractToDeleteCacheLocal) throws IOException {
        List<LocalCacheItem> localCacheItems = new ArrayList<>();

        try (DirectoryStream<Path> folders = Files.newDirectoryStream(path)) {
            folders.forEach(pathFolder -> {

                // These are atomic holders only because the lambda below can capture effectively
                // final locals alone. There is no concurrency here.
                final AtomicInteger numberOfFiles = new AtomicInteger(0);
                final AtomicLong spaceOnDisk = new AtomicLong(0L);

                try (DirectoryStream<Path> files = Files.newDirectoryStream(pathFolder)) {
                    files.forEach(pathFile -> {
                        // translations.properties is left out of both count and size. A folder
                        // with two downloads and that file counts as 2.
                        if (!pathFile.getFileName().toString().equals(LocalCacheTranslationsService.propertyFileName)) {
                            spaceOnDisk.addAndGet(pathFile.toFile().length());
                            numberOfFiles.incrementAndGet();
                        }
                    });
                } catch (IOException e) {
                    // An entry that is not a directory makes newDirectoryStream throw
                    // NotDirectoryException, which is logged here. Its count stays 0, so the check
                    // below skips it. Counts gathered before a mid-listing failure are kept.
                    LOG.error("A problem occured while checking local cache", e);
                }

                // A folder that holds only translations.properties, or nothing, yields no item.
                if (numberOfFiles.intValue() == 0) {
                    return;
                }

                LocalCacheItem localCacheItem = new LocalCacheItem();
                // The item is added before its fields are set. If reading the modification time
                // fails below, it still appears, with both dates left unset.
                localCacheItems.add(localCacheItem);

                localCacheItem.setNumberOfFiles(numberOfFiles.intValue());
                localCacheItem.setProductSize(DownloadUtils
                        .humanRenaultReadableMegabyteCount(spaceOnDisk.longValue()));

                localCacheItem.setDpm_sku_id(pathFolder.getFileName().toString());
                // Falls back to the folder name when no translation exists for the exact language
                // tag.
                localCacheItem.setName(localCacheTranslationsService.getNameForSkuId(pathFolder, userLanguage));

                try {
                    Instant lastUseDate = Files.getLastModifiedTime(pathFolder).toInstant();

                    localCacheItem.setLastUseDate(dateTimeFormatterForLocalCache.format(lastUseDate));

                    // The deletion date is the last use plus N months in the system zone, turned
                    // back into an instant with today's offset. plusMonths clamps the day: a last
                    // use on day 31 with N = 1 lands on day 30 of a 30-day month.
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(lastUseDate, ZoneId.systemDefault());
                    localCacheItem.setEstimatedDeletionDate(
                            dateTimeFormatterForLocalCache.format(localDateTime.plusMonths(monthsToSubtractToDeleteCacheLocal)
                                    .toInstant(OffsetDateTime.now(ZoneId.systemDefault()).getOffset())));

                } catch (IOException e) {
                    LOG.error("Could not get last modified time for path:  " + pathFolder.toString(), e);
                }
            });
        }

        return localCacheItems;
    }

    /**
     * Only direct entries of stale folders are deleted. The folders and rootPath stay. IOException
     * propagates only when rootPath cannot be listed.
     */
    public void cleanLocalCache(Path rootPath, int monthsToSubtractToDeleteCacheLocal) throws IOException {

        // The cutoff is midnight at the start of today minus N months, in the system zone. With N
        // = 6 on the 15th, it is midnight of the 15th six months earlier. N = 0 gives the start of
        // today.
        Instant toSubtract = LocalDate.now(ZoneId.systemDefault()).minusMonths(monthsToSubtractToDeleteCacheLocal)
                .atStartOfDay(ZoneId.systemDefault()).toInstant();

        try (DirectoryStream<Path> folders = Files.newDirectoryStream(rootPath)) {
            folders.forEach(pathFolder -> {
                try {
                    Instant instant = Files.getLastModifiedTime(pathFolder).toInstant();

                    // The comparison is strict, so a folder modified exactly at the cutoff is
                    // kept.
                    if (instant.isBefore(toSubtract)) {
                        LOG.info("Folder {} has not been modified since {}, deleting files", pathFolder, instant);

                        // If this folder cannot be listed, the IOException reaches the outer catch
                        // and is logged under the modification-time message.
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(pathFolder)) {
                            files.forEach(pathFile -> {
                                try {
                                    LOG.info("Deleting file {} in local cache", pathFile);
                                    // A non-empty subdirectory makes deleteIfExists throw
                                    // DirectoryNotEmptyException. That is logged, and the
                                    // remaining entries are still processed.
                                    Files.deleteIfExists(pathFile);
                                } catch (IOException e1) {
                                    LOG.error("Could not delete file: " + pathFile.toString(), e1);
                                }
                            });
                        }

                    }
                } catch (IOException e) {
                    LOG.error("Could not get last modified time for path:  " + pathFolder.toString(), e);
                }
            });
        }
    }

    /**
     * Returns true when path is a directory and its R-LINK subfolder exists or could be created.
     * It returns false otherwise, creating at most that one level.
     */
    public boolean isLocalCacheOK(Path path) {

        if (Files.isDirectory(path)) {
            Path pathFolder = Paths.get(path.toString(), SynchronizationManager.RLINK_FOLDER_NAME);
            if (!Files.isDirectory(pathFolder)) {
                try {
                    Files.createDirectory(pathFolder);
                } catch (IOException e) {
                    LOG.error("Cannot create directory R-LINK", e);
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
