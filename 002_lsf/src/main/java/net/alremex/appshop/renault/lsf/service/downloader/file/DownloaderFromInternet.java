/*
 * Base for HTTP sources: it builds GET requests for url, asks for one byte range per chunk and
 * takes the file size from the length of an unranged response. Status handling and redirects are
 * left to executeRequest in subclasses.
 */
package net.alremex.appshop.renault.lsf.service.downloader.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.alremex.appshop.renault.lsf.dto.DownloadFileDTO;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DownloaderFromInternet extends DownloaderApi {

	protected static final Logger LOG = LoggerFactory.getLogger(DownloaderFromInternet.class);

    protected OkHttpClient client;
	protected String url;

	protected DownloaderFromInternet(final DownloadFileDTO downloadFileDTO, final String directory,
			final OkHttpClient client) {
		super(downloadFileDTO, directory);
		this.client = client;
	}

	@Override
	protected InputStream getStreamNextPart(long currentSize, long endOfChunk) throws IOException, DownloaderException {
		// For currentSize 0 and endOfChunk 5,000,000 the header is "bytes=0-5000000".
		String strRange = currentSize + "-" + endOfChunk;
		final Request request = getDPMRequest().addHeader("Range", "bytes=" + strRange).build();
		Response response = executeRequest(request);

		ResponseBody responseBody = response.body();
		// A response without a body yields null instead of a stream.
		return responseBody != null ? responseBody.byteStream() : null;
	}

	@Override
	protected Long requestFileSize() throws IOException, DownloaderException {
		Response response = executeRequest(getDPMRequest().build());
		try (ResponseBody responseBody = response.body()) {
			// Only the declared length is used and the body is closed unread; OkHttp reports -1
			// when no length is sent.
			return responseBody.contentLength();
		}
	}

	@Override
	protected void downloadPartSpecific(FileChannel fileChannel, long endOfChunk, long sizeTodl)
			throws IOException, DownloaderException {
		// Closing the stream after each chunk also releases that chunk's response.
		try (InputStream in = getStreamNextPart(currentSize, endOfChunk)) {
			downloadFromInputStream(fileChannel, sizeTodl, in);
		}
	}

	protected Request.Builder getRequest(String url) {
		// "Connection: close" asks the server not to keep the connection open after each request.
		return new Request.Builder().url(url).addHeader("Content-Type", "application/octet-stream")
				.addHeader("Connection", "close");
	}

	protected Request.Builder getDPMRequest() {
		// Reads url on every call, so after a subclass changes it the later requests go to the new
		// location.
		return getRequest(url);
	}

	/**
	 * Must return a successful response or throw.
	 */
	protected abstract Response executeRequest(final Request request) throws DownloaderException, IOException;

    @Override
    public void run() {
		LOG.info("Starting download {} from {} to {}", filename, url, pathDest);
        super.run();
    }

}
