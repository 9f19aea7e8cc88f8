/*
 * Asks the backend which downloads are available for a list of vehicles. It builds a request from
 * the user's language preference and the vehicles, runs it synchronously through
 * DownloadServiceImpl, and passes the body to the inherited getDownloadFolderDTOS.
 */
package net.alremex.appshop.renault.lsf.service.downloadList;

import java.util.List;
import java.util.stream.Collectors;

import net.alremex.appshop.renault.lsf.dto.DownloadFolderDTO;
import net.alremex.appshop.renault.lsf.dto.RequestDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Manager that find downloads available for a list of vins.
 */
public class DownloadManagerImpl extends DownloadManager {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadManagerImpl.class);

    /**
     * Blocks the calling thread until the backend answers. A non-2xx reply is turned into an
     * exception that carries the raw response.
     */
    public List<DownloadFolderDTO> getDownloadsForVehicles(List<VehicleDTO> vehicleDTOS) throws Exception {
        LOG.info("Request downloads for vins {}", vehicleDTOS.stream().map(VehicleDTO::getSvin).collect(Collectors.toList()));

        RequestDownloadDTO requestDownloadDTO = new RequestDownloadDTO();
        requestDownloadDTO.setLocale(preferencesService.getPreferences().getLanguage().toString());
        requestDownloadDTO.setVehicleList(vehicleDTOS);

        // The injected DownloadService must be a DownloadServiceImpl, or this cast throws
        // ClassCastException.
        Response<ResponseDownloadDTO> response = ((DownloadServiceImpl) downloadService).findDownload(requestDownloadDTO).execute();
        if (response.isSuccessful()) {
            ResponseDownloadDTO downloadDTO = response.body();
            return getDownloadFolderDTOS(downloadDTO);
        } else {
            throw new Exception("Error calling find downloads " + response.raw());
        }
    }
}
