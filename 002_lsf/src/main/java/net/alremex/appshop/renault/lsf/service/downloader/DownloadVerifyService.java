/*
 * Checks downloaded files and storage space before writing to a USB device. verify compares the
 * length first and then the SHA-256 checksum, and throws FileVerificationException on the first
 * mismatch. isEnoughSpaceAvailableOnDevice requires at least one valid selected download. It adds
 * a 5% margin to the bytes left for every selected item and compares the sum with the device
 * root's free space.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DOWNLOAD VERIFY SERVICE
 */
public class DownloadVerifyService {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadVerifyService.class);

    public static void verify(File file, String checksum, long size) throws Exception {
        // Checking the length first avoids hashing a file that already has the wrong size.
        if(size != file.length()) {
            LOG.error("Wrong file size" + size + " " + file.length());
            throw new FileVerificationException("Wrong file size");
        }
        if(!DownloadUtils.checkSHA256(checksum, file)) {
            throw new FileVerificationException("Wrong checksum");

        }
    }

    public static boolean isEnoughSpaceAvailableOnDevice(DownloadState downloadState, USBStorageDevice storage) throws NoDLSelectedException {
        List<DownloadItemState> validDownloads = downloadState.downloads.stream()
                .filter((download) -> download.isValidDl.get() && download.selected.get()).collect(Collectors.toList());
        if (validDownloads.isEmpty()) {
            throw new NoDLSelectedException();
        }
        // This sum covers every selected item, including those not marked valid by the filter
        // above.
        Long totalSize = downloadState.downloads.stream()
                .filter((downloadItemState -> downloadItemState.selected.get()))
                .map(DownloadItemState::getTotalSizeLeft).reduce(0L, (size1, size2) -> size1 + size2);
        // The margin uses integer division, so 1000000 bytes needs more than 1050000 free, and
        // totals under 20 bytes get no margin. Equal free space counts as not enough.
        return totalSize + totalSize * 5 / 100 < storage.getRootDirectory().getFreeSpace();
    }
}
