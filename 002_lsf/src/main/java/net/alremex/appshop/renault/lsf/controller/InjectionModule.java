package net.alremex.appshop.renault.lsf.controller;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.Properties;

import net.alremex.appshop.renault.lsf.reducers.AppReducer;
import net.alremex.appshop.renault.lsf.reducers.AppReducerImpl;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducer;
import net.alremex.appshop.renault.lsf.reducers.DeviceReducerImpl;
import net.alremex.appshop.renault.lsf.reducers.DownloadReducer;
import net.alremex.appshop.renault.lsf.reducers.DownloadReducerImpl;
import net.alremex.appshop.renault.lsf.reducers.VehicleReducer;
import net.alremex.appshop.renault.lsf.reducers.VehicleReducerImpl;
import net.alremex.appshop.renault.lsf.service.LanguageService;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.PreferencesServiceImpl;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.SendLogsService;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadManager;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadManagerImpl;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadService;
import net.alremex.appshop.renault.lsf.service.downloadList.DownloadServiceImpl;
import net.alremex.appshop.renault.lsf.service.i18n.DefaultTranslationsBundle;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.UserTranslationsBundle;
import net.alremex.appshop.renault.lsf.service.localCache.LocalCacheService;
import net.alremex.appshop.renault.lsf.service.localCache.LocalCacheTranslationsService;
import net.alremex.appshop.renault.lsf.service.network.ProxyFactory;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.network.TestCallService;
import net.alremex.appshop.renault.lsf.service.synchro.SynchroService;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManager;
import net.alremex.appshop.renault.lsf.service.synchro.SynchronizationManagerImpl;
import net.alremex.appshop.renault.lsf.service.system.DummyOSHandler;
import net.alremex.appshop.renault.lsf.service.system.OSStartupHandler;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.service.system.mac.MacHandlerImpl;
import net.alremex.appshop.renault.lsf.service.system.windows.WinRegistryHandler;
import net.alremex.appshop.renault.lsf.service.update.UpdateProcess;
import net.alremex.appshop.renault.lsf.service.update.VersionHandler;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateImpl;
import net.alremex.appshop.renault.lsf.state.LocalCacheState;
import net.alremex.appshop.renault.lsf.state.SendLogsState;
import net.alremex.appshop.renault.lsf.state.VerifyUpdatesState;
import net.alremex.appshop.renault.lsf.utils.Factory;
import net.alremex.appshop.renault.lsf.utils.FactoryImpl;

import org.apache.commons.lang3.SystemUtils;

/**
 * Every binding here is an eager singleton. Each one is built when the injector is created, so any
 * constructor failure stops startup instead of surfacing on first use.
 */
public class InjectionModule extends AbstractModule {
    @Override
    protected void configure() {
        // Load config.properties and bind its entries as named values
        try {
            Properties props = new Properties();
            // If the resource is missing, the stream is null and load fails. The catch below turns
            // that into a RuntimeException, which aborts injector creation.
            props.load(MainApplication.class.getResourceAsStream("/config.properties"));
            // Every key in the file becomes injectable as @Named("key") String, such as env,
            // usbPoolingInterval and updatePollingInterval.
            Names.bindProperties(binder(), props);
        } catch (Exception e) {
            // Catches any exception, not only IOException, so a missing or malformed file always
            // ends here.
            throw new RuntimeException("Could not load properties", e);
        }

        // Inject the static fields of the main application class
        requestStaticInjection(MainApplication.class);

        bind(SystemChecker.class).asEagerSingleton();

        // Only one startup handler is bound. Windows is checked before macOS, and every other OS
        // gets the dummy handler.
        if (SystemUtils.IS_OS_WINDOWS) {
            bind(OSStartupHandler.class).to(WinRegistryHandler.class).asEagerSingleton();
        } else if (SystemUtils.IS_OS_MAC) {
            bind(OSStartupHandler.class).to(MacHandlerImpl.class).asEagerSingleton();
        } else {
            // Linux, Unix or other : fall back to a dummy startup handler
            bind(OSStartupHandler.class).to(DummyOSHandler.class).asEagerSingleton();
        }

        bind(RxBus.class).asEagerSingleton();
        bind(UserTranslationsBundle.class).asEagerSingleton();
        bind(DefaultTranslationsBundle.class).asEagerSingleton();
        bind(I18nService.class).asEagerSingleton();
        bind(SendLogsState.class).asEagerSingleton();
        bind(LocalCacheState.class).asEagerSingleton();
        bind(VerifyUpdatesState.class).asEagerSingleton();
        bind(LocalCacheTranslationsService.class).asEagerSingleton();
        bind(LocalCacheService.class).asEagerSingleton();
        bind(SystemService.class).asEagerSingleton();
        bind(SynchroService.class).asEagerSingleton();
        bind(ProxyFactory.class).asEagerSingleton();
        bind(LanguageService.class).asEagerSingleton();
        bind(VersionHandler.class).asEagerSingleton();
        bind(PreferencesService.class).to(PreferencesServiceImpl.class).asEagerSingleton();

        bind(RetrofitService.class).asEagerSingleton();
        bind(Factory.class).to(FactoryImpl.class).asEagerSingleton();
        // Its static @Inject members are filled once the injector is created, like
        // MainApplication's static env.
        requestStaticInjection(RetrofitService.class);
        bind(DownloadService.class).to(DownloadServiceImpl.class).asEagerSingleton();
        bind(UpdateProcess.class).asEagerSingleton();

        bind(TestCallService.class).asEagerSingleton();
        bind(SendLogsService.class).asEagerSingleton();
        bind(DownloadManager.class).to(DownloadManagerImpl.class).asEagerSingleton();
        bind(DownloadState.class).to(DownloadStateImpl.class).asEagerSingleton();
        bind(AppState.class).asEagerSingleton();
        bind(SynchronizationManager.class).to(SynchronizationManagerImpl.class).asEagerSingleton();

        bind(AppReducer.class).to(AppReducerImpl.class).asEagerSingleton();
        bind(DeviceReducer.class).to(DeviceReducerImpl.class).asEagerSingleton();
        bind(DownloadReducer.class).to(DownloadReducerImpl.class).asEagerSingleton();
        bind(VehicleReducer.class).to(VehicleReducerImpl.class).asEagerSingleton();
    }

}
