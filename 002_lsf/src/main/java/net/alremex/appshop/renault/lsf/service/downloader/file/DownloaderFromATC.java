/*
 * HTTP downloader for a source URL that answers with a 302 redirect, using two OkHttp clients: one
 * adds a Basic Authorization header built from the DTO URL and the other is built from the given
 * client without it. executeRequest follows the redirect by swapping the clients and setting url
 * to the redirect target, and on a 403 from that target it swaps back to the original URL to get a
 * fresh redirect. Each path rebuilds the request for the new URL with the original request's
 * headers, so the Range header of a chunk carries over.
 */
package net.alremex.appshop.renault.lsf.service.downloader.file;

import java.io.IOException;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloadUtils;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderFromATC extends DownloaderFromInternet {

    protected static final Logger LOG = LoggerFactory.getLogger(DownloaderFromATC.class);

    /**
     * The client not in use at the moment; it is swapped with client on each redirect and each
     * expiry.
     */
    protected OkHttpClient alternativeClient;
    /**
     * The simplified source URL, used to tell the redirect target apart and to start over from it.
     */
    protected final String originalDpmUrl;

    public DownloaderFromATC(DownloadFileDTO downloadFileDTO, String directory, OkHttpClient client) {
        super(downloadFileDTO, directory, client);
        this.alternativeClient = client.newBuilder().build();

        this.url = DownloadUtils.getSimpleUrl(downloadFileDTO.getUrl());
        this.originalDpmUrl = url;
        // Credentials are read from the full DTO URL, while url keeps the simplified form; without
        // them construction fails.
        final String auth = DownloadUtils.getEncodedAuthorizationString(downloadFileDTO.getUrl()).orElseThrow(
                () -> new RuntimeException("Authorization string is not supplied"));

        // The header is added to every call made through this client, size and range requests
        // alike.
        this.client = client.newBuilder().addInterceptor(chain -> {
            LOG.trace("intercept request to add authorization header");
            final Request request = chain.request();
            final Request.Builder newRequestBuilder = request.newBuilder().header("Authorization", "Basic " + auth);
            return chain.proceed(newRequestBuilder.build());
        }).build();
    }

    @Override
    protected Response executeRequest(Request request) throws DownloaderException, IOException {
        Response response = client.newCall(request).execute();
        // Closes the 302 response to free its connection, then retries with the Location target
        // and the other client.
        if (response.code() == 302) {
            LOG.info("follow redirection to AWS");
            response.close();
            OkHttpClient tempDpmClient = client;
            client = alternativeClient;
            alternativeClient = tempDpmClient;
            url = response.header("Location");
            return executeRequest(getDPMRequest().headers(request.headers()).build());
        }
        // Swaps back and returns to the DPM URL to get a fresh redirect. The two branches must
        // alternate so each client stays matched with its URL. A 403 from the DPM URL itself is
        // an error like any other.
        if (response.code() == 403 && !url.equals(originalDpmUrl)) {
            LOG.info("AWS signed URL is expired, requesting a new one to DPM");
            response.close();
            OkHttpClient tempAwsClient = client;
            client = alternativeClient;
            alternativeClient = tempAwsClient;
            url = originalDpmUrl;
            return executeRequest(getDPMRequest().headers(request.headers()).build());
        }
        // Any other failure code becomes a DownloaderException, which downloadNextPart counts as
        // one retry.
        if (!response.isSuccessful()) {
            LOG.error("Error with request {}, response= {}", request, response);
            response.close();
            throw new DownloaderException("Impossible to retrieve file " + url + ": " + response.message());
        }
        // The caller owns the returned response and must close its body.
        return response;
    }

}
