/*
 * Builds one authentication request for a synchro file by wrapping the file as a
 * multipart/form-data body and passing it to the backend service from the injected
 * RetrofitService. The call is returned without being executed, so the caller chooses when and on
 * which thread it runs.
 */
package net.alremex.appshop.renault.lsf.service.synchro;

import com.google.inject.Singleton;

import java.io.File;
import java.net.UnknownHostException;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.ResponseAuthenticateDTO;
import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

@Singleton
public class SynchroService {

    private static final Logger LOG = LoggerFactory.getLogger( SynchroService.class );

    @Inject
    private RetrofitService retrofitService;

    public Call<ResponseAuthenticateDTO> authenticate( File synchrofile ) throws UnknownHostException {
        LOG.debug( "authenticate >" );

        BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxy( 60L );

        // The whole file becomes the request body unchanged.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), synchrofile );
        Call<ResponseAuthenticateDTO> call = backendService.authenticate( requestBody );

        LOG.debug( "authenticate <" );
        return call;
    }
}
