/*
 * Singleton implementation of Factory that creates the concrete PreferenceModelViewImpl and
 * DownloaderFolderImpl objects and reports the fixed client name "dealer".
 */
package net.alremex.appshop.renault.lsf.utils;

import com.google.inject.Singleton;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.downloader.DownloaderFolder;
import net.alremex.appshop.renault.lsf.service.downloader.DownloaderFolderImpl;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.state.DownloadItemState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

@Singleton
public class FactoryImpl extends Factory {
    /**
     * Injected once and shared by every DownloaderFolderImpl this factory creates.
     */
    @Inject
    private RetrofitService retrofitService;

    @Override
    public PreferenceModelView getPreferenceNewModelView() {
        return new PreferenceModelViewImpl();
    }

    @Override
    public PreferenceModelView getPreferenceNewModelView(PreferenceModelView model) {
        // The cast requires the given model to be a PreferenceModelViewImpl; any other
        // implementation raises ClassCastException.
        return new PreferenceModelViewImpl((PreferenceModelViewImpl) model);
    }

    @Override
    public DownloaderFolder getNewDownloadFolder(DownloadItemState next, String downloadDirectory) {
        // Each call returns a new folder for the given item state and target directory.
        return new DownloaderFolderImpl(retrofitService, next, downloadDirectory);
    }

    @Override
    public String getClientName() {
        return "dealer";
    }
}
