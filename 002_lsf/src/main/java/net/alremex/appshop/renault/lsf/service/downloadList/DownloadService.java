/*
 * Abstract base that gives download service subclasses an injected Retrofit factory.
 */
package net.alremex.appshop.renault.lsf.service.downloadList;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.network.RetrofitService;

/**
 * Super class for download services.
 */
public abstract class DownloadService {

    @Inject
    protected RetrofitService retrofitService;
}
