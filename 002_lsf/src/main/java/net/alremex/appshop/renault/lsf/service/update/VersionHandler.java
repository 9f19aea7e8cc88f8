package net.alremex.appshop.renault.lsf.service.update;

import com.google.inject.Singleton;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * This class is a singleton used for retrieving the pomVersion of the current app
 *
 */
@Singleton
public class VersionHandler {

    private final String pomVersion;

    @Inject
    public VersionHandler(@Named("version") String version) {
        // Parsed with DefaultArtifactVersion, the same type UpdateProcess uses to compare server
        // and current versions.
        pomVersion = new DefaultArtifactVersion(version).toString();
    }

    public String getPomVersion() {
        return pomVersion;
    }

}
