/*
 * Prunes synchro points on a device by file modification time. isValidKey first deletes files last
 * modified before the cutoff and then asks the base class whether any synchro point remains. A
 * device holding only old files is therefore reported invalid and loses those files.
 * deleteAllSynchroPoints removes every matching file regardless of its age.
 */
package net.alremex.appshop.renault.lsf.service.synchro;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SynchronizationManagerImpl extends SynchronizationManager {

    private static final Logger LOG = LoggerFactory.getLogger( SynchronizationManagerImpl.class );

    private static int daysToSubtractToSynchropoints = 7;

    @Override
    public boolean isValidKey( final USBStorageDevice storageDevice ) {
        // Deletion must come first; listing before it would count files that are about to be
        // removed.
        deleteOldSynchroPoints( storageDevice );
        return !getSynchroPoints( storageDevice.getRootDirectory() ).isEmpty();
    }

    public void deleteAllSynchroPoints( final USBStorageDevice storageDevice ) {
        final File directory = new File( storageDevice.getRootDirectory(), RLINK_FOLDER_NAME );

        if ( directory.exists() && directory.isDirectory() ) {
            final Collection<File> synchroPoints = FileUtils.listFiles( directory, new RegexFileFilter( SYNCHROPOINT_REGEXP ), TrueFileFilter.INSTANCE );

            // The modification time is read only for the log line, but if reading it fails, that
            // file is not deleted.
            synchroPoints.forEach( file -> {
                        try {
                            final Instant lastModificationDate = Files.getLastModifiedTime( file.toPath() ).toInstant();
                            file.delete();
                            LOG.info( "Synchropoint detected, it has been deleted. name = {} : timestamp = {}", file.getName(), lastModificationDate );
                        } catch ( IOException e ) {
                            LOG.error( "Could not get last modified time for path:  " + file.toPath().toString(), e );
                        }

                    }
            );
        }
        // Logged even when the R-LINK folder is missing.
        LOG.info( "All synchropoints has been deleted" );

    }

    private void deleteOldSynchroPoints( final USBStorageDevice storageDevice ) {
        final LocalDate maxOldate = LocalDate.now().minusDays( daysToSubtractToSynchropoints );
        // The cutoff is midnight, in the system zone, seven days back. A file modified late on the
        // eighth day back is deleted, while one from early on the seventh day back is kept.
        final Instant maxOldInstant = maxOldate.atStartOfDay( ZoneId.systemDefault() ).toInstant();

        final File directory = new File( storageDevice.getRootDirectory(), RLINK_FOLDER_NAME );

        if ( directory.exists() && directory.isDirectory() ) {
            final Collection<File> synchroPoints = FileUtils.listFiles( directory, new RegexFileFilter( SYNCHROPOINT_REGEXP ), TrueFileFilter.INSTANCE );

            synchroPoints
                    .forEach( file -> {
                                try {
                                    final Instant lastModificationDate = Files.getLastModifiedTime( file.toPath() ).toInstant();
                                    // Age comes from the file system's modification time, not from
                                    // the name digits that the base class uses.
                                    if ( lastModificationDate.isBefore( maxOldInstant ) ) {
                                        file.delete();
                                        LOG.info( "Old synchropoint detected, it has been deleted. name = {} : timestamp = {}", file.getName(), lastModificationDate );
                                    }
                                } catch ( IOException e ) {
                                    LOG.error( "Could not get last modified time for path:  " + file.toPath().toString(), e );
                                }

                            }
                    );
        }
    }
}
