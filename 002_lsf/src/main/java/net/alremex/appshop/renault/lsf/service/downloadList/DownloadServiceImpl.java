/*
 * Builds Retrofit calls for two download backend endpoints without executing them, so each caller
 * chooses whether to call execute or enqueue. findDownload uses the factory's default-timer
 * backend. verifyUpdates uses the variant that takes an argument, passing 40L, and adds the
 * preferred language to the query.
 */
package net.alremex.appshop.renault.lsf.service.downloadList;

import com.google.inject.Singleton;

import java.net.UnknownHostException;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.RequestDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseVerifyUpdatesDTO;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

/**
 * Services to use when querying the download backend.
 */
@Singleton
public class DownloadServiceImpl extends DownloadService {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadServiceImpl.class);

    @Inject
    protected PreferencesService preferencesService;

    /**
     * Hides the protected field of the same name in DownloadService. Both are injected, and the
     * methods here use this one.
     */
    @Inject
    private RetrofitService retrofitService;

    /**
     * Returns a call that has not been run yet, so nothing is sent until the caller executes it.
     */
    public Call<ResponseDownloadDTO> findDownload(RequestDownloadDTO requestDownloadDTO) throws UnknownHostException {
        LOG.debug("findDownload > requestDownloadDTO:" + requestDownloadDTO);

        BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();
        Call<ResponseDownloadDTO> call = backendService.findDownloadsV2(requestDownloadDTO);
        LOG.debug("findDownload <");
        return call;
    }

    public Call<ResponseVerifyUpdatesDTO> verifyUpdates(String svin) {
        LOG.debug("verifyUpdates > svin: " + svin);

        BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxy(40L);
        // The language comes from the user preferences at the time the call is built.
        Call<ResponseVerifyUpdatesDTO> call = backendService.verifyDownloadsUpdate(svin, preferencesService.getPreferences().getLanguage().toString());
        LOG.debug("verifyUpdates <");
        return call;
    }
}
