/*
 * Downloads one file into a destination directory in resumable chunks on its own thread, and
 * reports progress, completion and errors through an Rx BehaviorSubject. run keeps the bytes
 * already on disk as the resume point. It asks the subclass for the source size and checks it
 * against the expected size. downloadFile then loops over chunks of at most CHUNK_SIZE bytes, each
 * fetched by the subclass in downloadPartSpecific and written at currentSize. Pause and resume
 * share a one-permit fair semaphore with that loop, so a pause takes effect between chunks. status
 * and currentSize are written both by the download thread and by callers of pause, resume and
 * cancel.
 */
package net.alremex.appshop.renault.lsf.service.downloader.file;

import com.vinumeris.crashfx.CrashFX;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.Observable;
import java.util.concurrent.Semaphore;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadProgressEvent;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadVerifyService;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderException;
import net.alremex.appshop.renault.lsf.service.downloader.RetryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subjects.BehaviorSubject;

/**
 * The API to download a file, it will communicate from the step of starting to
 * download a file until the moment that it is completed or it is cancelled.
 */
public abstract class DownloaderApi extends Observable implements Runnable {

    // Status
    public static final int DOWNLOADING = 0;
    public static final int PAUSED = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    public static final int NOT_STARTED = 5;

    /**
     * Wait between retries of the size request and of a chunk, so a source that keeps failing is
     * given up after roughly 20 waits of 5 s.
     */
    protected static final int SHORT_RETRY_DELAY_MILLIS = 5000;
    /**
     * Bytes asked for per chunk; a 12,000,000-byte file is fetched as chunks ending at 5,000,000,
     * 10,000,000 and 12,000,000.
     */
    protected static final int CHUNK_SIZE = 5000000;
    /**
     * Buffer size for each read in downloadFromInputStream, used for every source and not only the
     * local one.
     */
    protected static final int USB_CHUNK_SIZE = 8192;

    protected static final Logger LOG = LoggerFactory.getLogger(DownloaderApi.class);
    /**
     * Replays the latest event to late subscribers; it is ended by onCompleted in complete or by
     * onError in throwError and cancel.
     */
    protected final BehaviorSubject<DownloadProgressEvent> progressSubject = BehaviorSubject.create();

    protected final DownloadFileDTO info;
    protected final String filename;
    protected final String pathDest;
    /**
     * One of the constants above; the chunk loops keep going only while it is DOWNLOADING or
     * PAUSED.
     */
    protected int status;
    protected String checksum;
    /**
     * Expected size taken from the DTO; the size the source reports must equal it before any byte
     * is copied.
     */
    protected Long theoricalSize;
    /**
     * Size reported by the source; it is the upper bound of the chunk loop and the total in
     * progress events.
     */
    protected Long verifiedSize;
    /**
     * Bytes present in the destination file; it is the offset of the next chunk and grows only
     * after a chunk's stream has been written.
     */
    protected long currentSize;
    protected Thread mainThread;
    /**
     * Single fair permit: run holds it during the size check, downloadFile holds it around each
     * chunk, and pause takes it from a helper thread so the next chunk blocks until resume gives
     * it back.
     */
    protected Semaphore semaphorePause = new Semaphore(1, true);

    /**
     * The file name is the last segment of the simplified URL, so ".../files/app.zip" gives
     * "app.zip" and the destination "<directoryDest>/app.zip".
     */
    protected DownloaderApi(final DownloadFileDTO downloadFileDTO, final String directoryDest) {
        this.status = NOT_STARTED;
        String simpleUrl = DownloadUtils.getSimpleUrl(downloadFileDTO.getUrl());
        this.filename = simpleUrl.substring(simpleUrl.lastIndexOf('/') + 1);
        this.pathDest = directoryDest + File.separator + filename;
        this.checksum = downloadFileDTO.getChecksum();
        this.theoricalSize = downloadFileDTO.getSize();
        this.info = downloadFileDTO;
        this.currentSize = 0;
    }

    /**
     * Marks the download as failed and notifies subscribers, then rethrows, so a caller never
     * continues past this call.
     */
    protected void throwError(Exception e) throws Exception {
        LOG.error("Blocking error ", e);
        this.status = ERROR;
        progressSubject.onError(e);
        throw e;
    }

    protected abstract Long requestFileSize() throws IOException, DownloaderException;

    /**
     * Blocks the calling download thread; an interrupt during the wait propagates as
     * InterruptedException and ends the retry loop.
     */
    private void logAndWait(Exception e, int retry) throws InterruptedException {
        LOG.warn("Retry {}: {} ", retry, e.getMessage(), e);
        Thread.sleep(SHORT_RETRY_DELAY_MILLIS);
    }

    public File getFile() {
        return Paths.get(pathDest).toFile();
    }

    /**
     * Get the actual size of the file downloading and the downoaded size to
     * retrieve the size downloaded
     *
     * @return the size already downloaded
     * @throws Exception
     */
    private long retrieveDownloadSize() throws Exception {
        int retry = 0;
        boolean sizeKnown = false;
        this.verifiedSize = 0L;
        // File.length gives 0 when the destination does not exist yet, so a fresh download starts
        // at offset 0.
        this.currentSize = getFile().length();
        // Publishes the resume point before the first size request.
        doDownloadProgress();
        Thread.sleep(2000L);
        do {
            try {
                this.verifiedSize = requestFileSize();
                // A size of 0 is an answer too: the file is empty.
                sizeKnown = true;
            } catch (Exception e) {
                // The first 20 failures each wait 5 s and try again; the 21st ends the download
                // with a RetryException marked "|20retry".
                if(retry < 20) {
                    retry++;
                    logAndWait(e, retry);
                } else {
                    LOG.error("Cannot get file size after 20 retry");
                    throwError(new RetryException(e.getMessage() + "|20retry", e));
                }
            }
        } while (!sizeKnown);

        // The sizes are compared as Long objects; an HTTP source that sends no length reports -1,
        // which never matches, so such a download fails here.
        if (!verifiedSize.equals(theoricalSize)) {
            throwError(new Exception("Expected and server size are different. " + verifiedSize + "=/=" + theoricalSize));
        }

        return currentSize;
    }

    private void downloadFile() throws Exception {
        // Mode "rw" does not truncate, so bytes kept from an earlier run stay and new chunks are
        // written after them.
        try (RandomAccessFile downloadedFile = new RandomAccessFile(pathDest, "rw")) {

            FileChannel fileChannel = downloadedFile.getChannel();
            int count = 0;
            // PAUSED is kept in the condition so a paused download blocks on the semaphore instead
            // of leaving; CANCELLED or ERROR ends the loop.
            while (currentSize < verifiedSize && (status == DOWNLOADING || status == PAUSED)) {
                semaphorePause.acquire();
                // Released even when the part fails for good, so that a pause or a later start
                // does not wait for ever.
                try {
                    downloadNextPart(fileChannel);
                    count++;
                    // Flush to disk every 5 parts
                    if (count == 5) {
                        fileChannel.force(true);
                        count = 0;
                    }
                } finally {
                    semaphorePause.release();
                }
            }
            // Covers the last chunks written since the previous force.
            fileChannel.force(true);
        }
    }

    @Override
    public void run() {
        // Exceptions rethrown by throwError are handed to CrashFX.ignoreAndLog instead of escaping
        // the download thread.
        CrashFX.ignoreAndLog(() -> {
            try {
                // In order to create the semaphore's queue (the control pause is in the download file loop)
                semaphorePause.acquire();
                long dlStartTime = System.currentTimeMillis();
                status = DOWNLOADING;
                // startSize is the length already on disk; only bytes added after it are reported
                // as copied in this run. The permit is given back even when the size check fails.
                long startSize;
                try {
                    startSize = retrieveDownloadSize();
                } finally {
                    semaphorePause.release();
                }
                LOG.info("Sizes OK, now downloading {}", filename);
                downloadFile();

                // A cancel or error during the loop changes status, so the download is reported
                // complete only when the loop ended by reaching verifiedSize.
                if (status == DownloaderApi.DOWNLOADING || status == DownloaderApi.PAUSED) {
                    LOG.info("Download complete {}, {} bytes were copied in {} milliseconds", filename,
                            currentSize - startSize, System.currentTimeMillis() - dlStartTime);
                    try {
                        doDownloadProgress();
                        complete();
                    } catch (Exception e) {
                        // The file is removed so that the next start does not resume from a file
                        // whose completion failed.
                        boolean deleted = getFile().delete();
                        if (!deleted) {
                            LOG.warn("Failed to delete file: {}", getFile().getName());
                        }
                        this.throwError(e);
                    }
                }
            } catch (Exception e) {
                this.throwError(e);
            }
        });
    }

    /**
     * synchronized so events from different threads reach onNext one at a time.
     */
    protected synchronized void doDownloadProgress() {
        progressSubject.onNext(new DownloadProgressEvent("", currentSize, verifiedSize));
    }

    /**
     * Fetches the range from currentSize up to endOfChunk with retries; if status is not
     * DOWNLOADING it returns at once and leaves the decision to the loop in downloadFile.
     */
    private void downloadNextPart(FileChannel fileChannel) throws Exception {
        boolean downloaded = false;
        int retry = 0;
        while (!downloaded && status == DOWNLOADING) {
            try {
                long endOfChunk = 0;
                // With verifiedSize 12,000,000 and currentSize 10,000,000, the remaining 2,000,000
                // bytes fit in one chunk, so endOfChunk is 12,000,000 and sizeTodl is 2,000,000.
                if (verifiedSize - currentSize > CHUNK_SIZE) {
                    endOfChunk = currentSize + CHUNK_SIZE;
                } else {
                    endOfChunk = verifiedSize;
                }
                long sizeTodl = endOfChunk - currentSize;
                // currentSize has not moved after a failed attempt, so repositioning here makes a
                // retry overwrite that attempt's partial bytes.
                fileChannel.position(currentSize);
                LOG.trace("File {} request bytes from {} to {}", filename, currentSize, endOfChunk);
                downloadPartSpecific(fileChannel, endOfChunk, sizeTodl);
                downloaded = true;
                retry = 0;
            } catch (Exception e) {
                LOG.error("Error trying to recuperate next part:  " + e.getMessage(), e);
                // The count starts again for every chunk; the 20th failure of one chunk throws
                // RetryException, and earlier failures wait 5 s.
                retry++;
                if(retry < 20) {
                    logAndWait(e, retry);
                } else {
                    throwError(new RetryException(e.getMessage() + "|20retry", e));
                }
            }
        }
    }

    /**
     * Implementations write the chunk at the channel's position and must advance currentSize, as
     * downloadFromInputStream does.
     */
    protected abstract void downloadPartSpecific(FileChannel fileChannel, long endOfChunk, long sizeTodl)
            throws IOException, DownloaderException;

    /**
     * Stops once at least sizeTodl bytes have been written or the stream ends; currentSize then
     * grows by the count actually written, and a stream that ends early leaves the rest to the
     * next chunk.
     */
    protected void downloadFromInputStream(FileChannel fileChannel, long sizeTodl, InputStream in) throws IOException {
        int downloadOffset = 0;
        byte[] streamBuffer = new byte[USB_CHUNK_SIZE];
        int sizeRead;
        while (downloadOffset < sizeTodl && ((sizeRead = in.read(streamBuffer, 0, streamBuffer.length)) != -1)) {
            fileChannel.write(ByteBuffer.wrap(streamBuffer, 0, sizeRead));
            downloadOffset += sizeRead;
        }
        LOG.info("File {} downloaded {} to {}", filename, currentSize, currentSize + downloadOffset);
        currentSize += downloadOffset;
        doDownloadProgress();
    }

    /**
     * Returns a stream whose first byte is the byte at currentSize, bounded by endOfChunk.
     */
    protected abstract InputStream getStreamNextPart(long currentSize, long endOfChunk) throws IOException, DownloaderException;

    /**
     * A second call while the thread is alive does nothing; after the thread ends, a new call
     * starts a fresh run that resumes from the file length.
     */
    public void startDL() {
        if (mainThread == null || !mainThread.isAlive()) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    public long getDownloadedSize() {
        return currentSize;
    }

    public DownloadFileDTO getInfo() {
        return info;
    }

    public BehaviorSubject<DownloadProgressEvent> getProgressSubject() {
        return progressSubject;
    }

    public int getStatus() {
        return status;
    }

    /**
     * While paused, the pause helper holds the permit and the download thread waits for it;
     * releasing one lets that thread wake, see CANCELLED and leave the loop.
     */
    public void cancel() {

        LOG.info("Cancel download {}", filename);
        if (status == PAUSED) {
            LOG.debug("Release semaphore on cancel {}", filename);
            semaphorePause.release();
        }
        status = CANCELLED;
        progressSubject.onError(new Exception("Download was cancelled"));
    }

    /**
     * Subclasses override this to free resources before the stream of events ends.
     */
    protected void complete() {
        status = COMPLETE;
        progressSubject.onCompleted();
    }

    /**
     * status changes at once so the chunk retry loop stops. The helper thread then queues on the
     * fair semaphore ahead of the download thread's next acquire, so the caller does not wait for
     * the running chunk.
     */
    public void pause() {
        if (status != COMPLETE) {
            LOG.debug("Pause DL API {}", filename);
            this.status = PAUSED;
            new Thread(() -> {
                try {
                    semaphorePause.acquire();
                } catch (InterruptedException e) {
                    LOG.error("Semaphore paused was interrupted", e);
                }
            }).start();
        }
    }

    /**
     * Gives back the permit taken by the pause helper, which lets the blocked chunk loop go on.
     */
    public void resume() {
        if (status != COMPLETE) {
            this.status = DOWNLOADING;
            LOG.debug("Resume DL API {}", filename);
            semaphorePause.release();
        }
    }

    /**
     * On a mismatch the file is deleted, so the next start downloads from offset 0, and the error
     * is reported to subscribers.
     */
    public void verifyChecksum() throws Exception {
        long timeStartChecksum = System.currentTimeMillis();
        try {
            LOG.info("Verifying checksum for {}", filename);
            DownloadVerifyService.verify(getFile(), checksum, theoricalSize);
            LOG.info("Checksum is ok, {}, checksum calculated in {} ms", filename,
                    System.currentTimeMillis() - timeStartChecksum);
        } catch (Exception e) {
            LOG.info("Checksum is KO, {}, checksum calculated in {} ms", filename,
                    System.currentTimeMillis() - timeStartChecksum);
            getFile().delete();
            throwError(e);
            throw e;
        }
    }

}
