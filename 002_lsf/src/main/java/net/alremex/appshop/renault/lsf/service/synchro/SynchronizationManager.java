/*
 * Finds the synchro point files on a USB storage device and authenticates each one against the
 * backend to get vehicle data. getSynchroPoints scans the R-LINK folder and keeps the newest file
 * per key, and getVehiclesForStorage sends those files through SynchroService in parallel while
 * updating the AppState counters. Subclasses decide through isValidKey whether a device is usable.
 */
package net.alremex.appshop.renault.lsf.service.synchro;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.ResponseAuthenticateDTO;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public abstract class SynchronizationManager {

    /**
     * Matches six hex characters, then up to fourteen digits, then .wls, as in
     * a1b2c31600000000000.wls.
     */
    public static final String SYNCHROPOINT_REGEXP = "[a-fA-F\\d]{6}\\d{0,14}\\.wls";
    public static final String RLINK_FOLDER_NAME = "R-LINK";
    private static final Logger LOG = LoggerFactory.getLogger( SynchronizationManager.class );
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

    @Inject
    private SynchroService synchroService;

    @Inject
    private AppState appState;

    public abstract boolean isValidKey( final USBStorageDevice storageDevice );

    /**
     * Throws IOException for a null device and IllegalStateException when no synchro point is
     * found or none authenticates. Otherwise it returns the vehicle of each file whose call
     * succeeded with a body, in no guaranteed order.
     */
    public List<VehicleDTO> getVehiclesForStorage( final USBStorageDevice storageDevice ) throws IllegalStateException, IOException  {
        if ( storageDevice != null ) {
            final Collection<File> synchroPoints = getSynchroPoints( storageDevice.getRootDirectory() );
            // Counters are reset before any request so the total is known while authentications
            // run.
            appState.numberOfPS.setValue( synchroPoints.size() );
            appState.numberOfPSAuthentified.setValue( 0 );
            if ( synchroPoints.isEmpty() ) {
                throw new IllegalStateException( "No synchropoints found" );
            } else {
                // Lock that serializes the read-and-increment of the shared counter across the
                // stream's threads.
                final Object synchro = new Object();
                long startTime = System.currentTimeMillis();
                final List<VehicleDTO> responseList = synchroPoints.parallelStream()
                        .map( file -> {
                            LOG.info( "Analyzing file {}", file.getPath() );
                            try {
                                final Call<ResponseAuthenticateDTO> call = synchroService.authenticate( file );
                                LOG.info( "Trying to authenticate {}", file.getPath() );
                                // Runs synchronously on the stream's worker thread; any exception
                                // goes to the catch below and drops only this file.
                                final Response<ResponseAuthenticateDTO> response = call.execute();
                                final ResponseAuthenticateDTO responseAuthenticateDTO = response.body();
                                synchronized ( synchro ) {
                                    // Counts every call that returned a response, successful or
                                    // not; calls that threw are not counted. Without the lock, two
                                    // threads could read the same value and lose an increment.
                                    appState.numberOfPSAuthentified.setValue( appState.numberOfPSAuthentified.getValue() + 1 );
                                }
                                if ( !response.isSuccessful() ) {
                                    LOG.error( "Error on authenticate {} {}", file.getPath(), responseAuthenticateDTO );
                                    return null;
                                } else {
                                    LOG.info( "Successfully authenticate {} {}", file.getPath(), responseAuthenticateDTO );
                                    if ( responseAuthenticateDTO == null ) {
                                        return null;
                                    } else {
                                        // The digits in the name are used as epoch milliseconds
                                        // for the vehicle date.
                                        responseAuthenticateDTO.getVehicleDTO().setDate( new Date( getTimestamp( file ) ) );
                                        return responseAuthenticateDTO.getVehicleDTO();
                                    }
                                }
                            } catch ( Exception e ) {
                                LOG.error( e.getMessage(), e );
                                return null;
                            }
                        } )
                        .filter( Objects::nonNull )
                        .collect( Collectors.toList() );

                LOG.info( "Time to authent {} PS : {}", synchroPoints.size(), System.currentTimeMillis() - startTime );

                if ( responseList.isEmpty() ) {
                    throw new IllegalStateException( "No authenticate synchropoints found" );
                } else {
                    return responseList;
                }
            }
        } else {
            throw new IOException( "Usb storage should not be null" );
        }
    }

    Collection<File> getSynchroPoints( @Nonnull final File rootDirectory ) {
        LOG.info( "Reading synchro point for {}", rootDirectory );
        final File directory = new File( rootDirectory, RLINK_FOLDER_NAME );
        // A missing R-LINK folder, or a plain file with that name, gives no synchro points rather
        // than an error.
        if ( !directory.exists() || !directory.isDirectory() ) {
            return Collections.emptyList();
        } else {
            // keeps only the most recent synchropoint of each vehicle
            final Map<String, File> latestSynchroPointsByVehicle = FileUtils.listFiles( directory, new RegexFileFilter( SYNCHROPOINT_REGEXP ), TrueFileFilter.INSTANCE )
                    .stream()
                    .peek( file -> LOG.info( "Synchropoint {} : timestamp = {}", file.getName(), getTimestampFromSynchroPoint( file ) ) )
                    .collect( Collectors.toMap( this::getVin,
                            s -> s,
                            this::getLatestFile ) );
            // The search covers R-LINK and all its subfolders. a1b2c3100.wls and a1b2c3200.wls
            // share the key a1b2c3, so only the second is kept because 200 > 100. Keys are
            // case-sensitive.
            return latestSynchroPointsByVehicle.values();
        }
    }

    @VisibleForTesting
    private String getTimestampFromSynchroPoint( @Nonnull final File synchroPoint ) {
        final String synchroPointName = synchroPoint.getName();
        // Protects the substring calls in getTimestamp. A name that matches the pattern has at
        // least ten characters and a dot, so it passes this check.
        if ( synchroPointName.length() < 6 || synchroPointName.lastIndexOf( "." ) == -1 ) {
            return null;
        }
        final Long timestamp = getTimestamp( synchroPoint );
        return DATE_FORMAT.format( new Date( timestamp ) );
    }

    private String getVin( final File file ) {
        return file.getName().substring( 0, 6 );
    }

    /**
     * A name without digits after its six hex characters, which the pattern allows, gives 0.
     */
    private Long getTimestamp( final File file ) {
        // For a1b2c31600000000000.wls this gives 1600000000000; fourteen digits at most always fit
        // in a long.
        final String digits = file.getName().substring( 6, file.getName().lastIndexOf( "." ) );
        return digits.isEmpty() ? 0L : Long.valueOf( digits );
    }

    private File getLatestFile( final File file, final File otherFile ) {
        // When the timestamps are equal, the second argument wins, which in the toMap merge is the
        // file met later.
        return getTimestamp( file ) > getTimestamp( otherFile ) ? file : otherFile;
    }
}
