/*
 * Reports each stage of a file download to the backend as a stat record. The lifecycle methods
 * (start, restart, progress, complete, error, stop) each map a DownloadFileDTO to a status and
 * hand it to insertStat. insertStat fills a StatDTO with the URL, the svin list, the size in
 * kilobytes, the origin, a timestamp and the injected user id, then sends it asynchronously
 * through Retrofit. Outcomes are only logged. progress keeps its state in the DTO's own
 * checkpoints array, so each of its two progress stats is sent at most once per download.
 */
package net.alremex.appshop.renault.lsf.service;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.dto.StatDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatsService {
    private static final Logger LOG = LoggerFactory.getLogger(StatsService.class);
    /**
     * Sent as the origin of every stat this service creates.
     */
    private static final String ORIGIN = "WEB";
    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    @Inject
    private RetrofitService retrofitService;

    @Inject
    @Named("dpmUserId")
    private String dpmUserId;

    /**
     * Builds one stat and queues it for sending without waiting for the reply. The downloadedKb
     * argument actually carries bytes and is converted below. Any exception while building or
     * enqueuing is caught and logged, so stat reporting never throws into the download code that
     * calls it.
     */
    private void insertStat(String url, List<String> listSvin, long downloadedKb, String downloadStatus, String description) {
        try {
            StatDTO stat = new StatDTO();
            stat.setUrl(url);
            stat.setListSvin(listSvin);
            // The byte count is divided by 1024 with truncation, so 10240 bytes is stored as 10
            // and 5000 bytes as 4.
            stat.setDownloadedKb(DownloadUtils.convertToKb(downloadedKb));
            stat.setDownloadStatus(downloadStatus);
            stat.setOrigin(ORIGIN);
            stat.setDescription(description);
            stat.setCreationDate(getCurrentTimestamp());
            stat.setUserId(dpmUserId);

            LOG.info("insertStat > {}", stat);
            BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();
            Call<ResponseBody> statCall = backendService.addStat(stat);
            // enqueue returns at once and the callback runs later on another thread. Retrofit
            // calls onResponse for any HTTP reply, including error codes, so a rejected stat is
            // also logged as ok here.
            statCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            LOG.trace("insertStat > insert stat ok");
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                            LOG.error("insertStat > Error", throwable);
                        }
                    }
            );
            // Reached before the network call has finished, so this marks only that the call was
            // queued.
            LOG.trace("insertStat <");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The calendar's zone does not change getTimeInMillis, so this is the current instant in epoch
     * milliseconds.
     */
    public Timestamp getCurrentTimestamp() {
        Calendar calendar = new GregorianCalendar(GMT_TIME_ZONE);
        return new Timestamp(calendar.getTimeInMillis());
    }

    public void complete(DownloadFileDTO info, long downloadedSize) {
        insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.END.toString(), null);
    }

    public void error(DownloadFileDTO info, long downloadedSize, Throwable e) {
        // The throwable's message becomes the stat description, so e must not be null.
        insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.ERROR.toString(), e.getMessage());
    }

    public void progress(DownloadFileDTO info, long downloadedSize) {
        // Checkpoint 0 fires on the first call past 10240 bytes. With a 100000-byte file, a call
        // at 15000 sends one stat, and later calls below 50001 send nothing. The checkpoints array
        // needs at least two elements.
        if (!info.getCheckpoints()[0] && downloadedSize > 10240) {
            info.getCheckpoints()[0] = true;
            insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.PROGRESS.toString(), null);
        }
        // Checkpoint 1 fires past half the size, using integer division. Both checks can fire on
        // the same call: for a 16000-byte file, a first call at 12000 passes both 10240 and 8000,
        // and two PROGRESS stats go out.
        if (!info.getCheckpoints()[1] && downloadedSize > (info.getSize() / 2)) {
            info.getCheckpoints()[1] = true;
            insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.PROGRESS.toString(), null);
        }
    }

    public void start(DownloadFileDTO info, long downloadedSize) {
        insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.START.toString(), null);
    }

    public void restart(DownloadFileDTO info, long downloadedSize) {
        insertStat(info.getUrl(), info.getSvinList(), downloadedSize, StatsStatus.RESTART.toString(), null);
    }

    public void stop(DownloadFileDTO info) {
        // A stop always reports 0 bytes, whatever was downloaded.
        insertStat(info.getUrl(), info.getSvinList(), 0, StatsStatus.STOP.toString(), null);
    }

    /**
     * The constant name, taken from toString, is sent as the download status.
     */
    enum StatsStatus {
        START,
        STOP,
        RESTART,
        PROGRESS,
        END,
        ERROR
    }
}
