/*
 * Concrete singleton of DownloadState, so every injection shares one session.
 */
package net.alremex.appshop.renault.lsf.state;

import com.google.inject.Singleton;

@Singleton
public class DownloadStateImpl extends DownloadState{


}
