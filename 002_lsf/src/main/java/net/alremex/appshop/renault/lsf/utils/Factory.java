/*
 * Abstract factory through which code obtains preference view models, per-item download folders
 * and the client name without knowing the concrete classes.
 */
package net.alremex.appshop.renault.lsf.utils;

import net.alremex.appshop.renault.lsf.service.downloader.DownloaderFolder;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;

public abstract class Factory {
    public abstract PreferenceModelView getPreferenceNewModelView();

    /**
     * Builds a new view model from an existing one.
     */
    public abstract PreferenceModelView getPreferenceNewModelView(PreferenceModelView model);

    public abstract DownloaderFolder getNewDownloadFolder(DownloadItemState next, String downloadDirectory);

    public abstract String getClientName();
}
