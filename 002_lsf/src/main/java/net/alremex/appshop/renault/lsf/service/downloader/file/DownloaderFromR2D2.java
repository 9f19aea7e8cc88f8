/*
 * HTTP downloader for a source URL given by the caller instead of the one in the DTO. Any response
 * with a failure code is closed and turned into a DownloaderException, which the chunk loop
 * retries.
 */
package net.alremex.appshop.renault.lsf.service.downloader.file;

import java.io.IOException;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloaderFromR2D2 extends DownloaderFromInternet {

    public DownloaderFromR2D2(DownloadFileDTO downloadFileDTO, String directory, OkHttpClient client, String urlSource) {
        super(downloadFileDTO, directory, client);
        // Overrides the URL field, so size and range requests both use urlSource.
        this.url = urlSource;
    }

    @Override
    protected Response executeRequest(Request request) throws DownloaderException, IOException {
        Response response = client.newCall(request).execute();
        // There is no special handling of redirect or expiry codes here, unlike the redirecting
        // variant.
        if (!response.isSuccessful()) {
            LOG.error("Error with request {}, response= {}", request, response);
            response.close();
            throw new DownloaderException("Impossible to retrieve file from R2D2" + url + ": " + response.message());
        }
        return response;
    }

}
