/*
 * Copies a file from a local cache folder, named by the DTO, into the destination with the same
 * chunked, resumable loop. It reads through one FileInputStream kept open across chunks and closes
 * it on completion, error or cancel. verifyChecksum also checks the cache copy and deletes it when
 * it is wrong, and run updates the cache folder's modified time before copying.
 */
package net.alremex.appshop.renault.lsf.service.downloader.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadVerifyService;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderException;

public class DownloaderFromLocal extends DownloaderApi {

    private final Path sourceFilePath;
    /**
     * Opened on the first chunk and reused by every later chunk and retry.
     */
    private FileInputStream inputStream;

    public DownloaderFromLocal(final DownloadFileDTO downloadFileDTO, final String directory, final String downloadsCache) {
        super(downloadFileDTO, directory);
        this.sourceFilePath = Paths.get(downloadsCache, downloadFileDTO.getName());
    }

    @Override
    protected void throwError(Exception e) throws Exception{
        closeStream();
        super.throwError(e);
    }

    @Override
    protected void complete() {
        closeStream();
        super.complete();
    }

    /**
     * Logs a close failure instead of throwing, so throwError and complete still carry out their
     * own steps.
     */
    private void closeStream()  {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e1) {
            LOG.error("Could not close File stream", e1);
        }

    }

    @Override
    protected Long requestFileSize() throws IOException {
      // Read from disk and compared with the expected size in the base class.
      return Files.size(sourceFilePath);
    }

    @Override
    protected void downloadPartSpecific(FileChannel fileChannel, long endOfChunk, long sizeTodl)
            throws IOException, DownloaderException {
        InputStream in = getStreamNextPart(currentSize, endOfChunk);
        // The stream is not closed here because the next chunk reads from it again.
        downloadFromInputStream(fileChannel, sizeTodl, in);
    }

    @Override
    protected InputStream getStreamNextPart(long currentSize, long endOfChunk)
            throws IOException, DownloaderException {
        if (inputStream == null) {
            inputStream = new FileInputStream(sourceFilePath.toString());
        }

        // After a good chunk the stream is already at currentSize; after a failed attempt or on
        // resume it is moved back to that offset.
        if (inputStream.getChannel().position() != currentSize) {
            inputStream.getChannel().position(currentSize);
        }

        return inputStream;
    }

    @Override
    public void verifyChecksum() throws Exception {
        try {
            LOG.info("Verifying checksum for {} on usb key", filename);
            DownloadVerifyService.verify(getFile(), checksum, theoricalSize);
            LOG.info("Checksum is ok, {}", filename);
        } catch (Exception e) {
            LOG.error("Checksum is wrong on usb key, {}", filename);
            getFile().delete();
            try {
                LOG.info("Verifying checksum for {} in local cache", filename);
                DownloadVerifyService.verify(sourceFilePath.toFile(), checksum, theoricalSize);
                LOG.info("Checksum is ok, {} in local cache", filename);
            } catch (Exception e1) {
                LOG.error("Checksum is wrong in local cache, {}", filename);
                Files.delete(sourceFilePath);
            }
            this.throwError(e);
            throw e;
        }
    }

    @Override
    public void run() {
        LOG.info("Starting download {} from {} to {}", filename, sourceFilePath, pathDest);
        try {
            Path parent = sourceFilePath.getParent();
            LOG.debug("Setting last modified date to now for folder {}", parent);
            // A failure to touch the folder is only logged and the copy still runs.
            Files.setLastModifiedTime(parent, FileTime.from(Instant.now()));
        } catch (IOException e) {
            LOG.error("Could not set last modified time for {}", sourceFilePath);
        }
        super.run();
    }

    @Override
    public void cancel() {
        // status becomes CANCELLED before the stream is closed, so the chunk loop stops.
        super.cancel();
        closeStream();
    }

}
