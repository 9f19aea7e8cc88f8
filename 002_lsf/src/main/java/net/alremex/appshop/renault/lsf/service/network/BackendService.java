/*
 * Declares the backend HTTP API as a Retrofit interface, which RetrofitService turns into a live
 * client. Each method maps to one endpoint; calls return an unexecuted Call, while getTranslations
 * returns an rx Observable. Paths with a leading slash resolve against the host root of the base
 * URL, while relative paths resolve under it.
 */
package net.alremex.appshop.renault.lsf.service.network;

import java.util.Map;

import net.alremex.appshop.renault.lsf.dto.RequestDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.RequestSearchDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseAuthenticateDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseDownloadDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseUpdateDTO;
import net.alremex.appshop.renault.lsf.dto.ResponseVerifyUpdatesDTO;
import net.alremex.appshop.renault.lsf.dto.StatDTO;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * getTranslations returns an Observable, so the Retrofit instance must have the RxJava call
 * adapter registered; DTO return types also need a converter factory.
 */
public interface BackendService {

	// Download / update flow
	@GET("translations/{locale}")
	Observable<Map<String, Object>> getTranslations(@Path("locale") String locale, @Query("client") String app);

	/**
	 * The relative path is appended to the base URL's path, so a base URL path is kept here.
	 */
	@GET("updates")
	Call<ResponseUpdateDTO> getLastVersion(@Query("client") String app);

	/**
	 * The leading slash means any path in the base URL is dropped; the svin and locale values go
	 * in the query string.
	 */
	@GET("/downloads/verify")
	Call<ResponseVerifyUpdatesDTO> verifyDownloadsUpdate(@Query("svin") String idClient, @Query("locale") String locale);

	@POST("/downloads/find")
	Call<ResponseDownloadDTO> findDownloads(@Body RequestDownloadDTO requestDownloadDTO);

	/**
	 * Sends the same request and response types as findDownloads; only the server path differs.
	 */
	@POST("/downloads/v2/find")
	Call<ResponseDownloadDTO> findDownloadsV2(@Body RequestDownloadDTO requestDownloadDTO);

	@POST("/downloads/search")
	Call<ResponseDownloadDTO> searchDownloads(@Body RequestSearchDownloadDTO requestSearchDownloadDTO);

	// Synchro flow
	@Multipart
	@POST("/synchro/authenticate")
	Call<ResponseAuthenticateDTO> authenticate(@Part("synchroContentFile\"; filename=\"synchropoint.wls\"") RequestBody synchroContentFile);

	// Test calls
	@GET("/test")
	Call<ResponseBody> test();

	// Log upload service
	@Multipart
	@POST("/customerlogs/upload")
	Call<Map<String, Object>> uploadLogs(@Part("fileId") RequestBody fileId, @Part("sVin") RequestBody sVin, @Part("logContentFile") RequestBody logContentFile);

	// Stats
	@POST("/stats/add")
	Call<ResponseBody> addStat(@Body StatDTO statDTO);
}
