/*
 * Extends the common preference model with the local cache path, the dealer repository URL and the
 * manual-setting flag, each as a bindable property. Its copy constructor, equals and hashCode
 * chain to the base class and then add these three fields, so a copy compares equal to its source
 * until one of them is edited.
 */
package net.alremex.appshop.renault.lsf.ui.preference;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class PreferenceModelViewImpl extends PreferenceModelView {

    public static final String LOCAL_CACHE_KEY = "LOCAL_CACHE_KEY";
    public static final String DEALER_URL_KEY = "DEALER_URL_KEY";
    public static final String DEALER_MANUAL_SETTING_KEY = "DEALER_MANUAL_SETTING_KEY";
    /**
     * Each of these three properties starts empty or false until it is bound or set.
     */
    private final StringProperty localCachePath = new SimpleStringProperty();
    private final StringProperty dealerRepoUrl = new SimpleStringProperty();
    private final BooleanProperty dealerRepoManualSetting = new SimpleBooleanProperty();

    /**
     * Copies the base values first through super, then the three fields here, giving independent
     * properties.
     */
    public PreferenceModelViewImpl(PreferenceModelViewImpl copyMe) {
        super(copyMe);
        localCachePath.setValue(copyMe.localCachePath.get());
        dealerRepoUrl.setValue(copyMe.dealerRepoUrl.get());
        dealerRepoManualSetting.setValue(copyMe.dealerRepoManualSetting.get());

    }

    public String getLocalCachePath() {
        return localCachePath.get();
    }

    public String getDealerRepoUrl() {
        return dealerRepoUrl.get();
    }

    public boolean getDealerRepoManualSetting() {
        return dealerRepoManualSetting.get();
    }

    public StringProperty localCachePathProperty() {
        return localCachePath;
    }

    public StringProperty dealerRepoUrlProperty() {
        return dealerRepoUrl;
    }

    public BooleanProperty dealerRepoManualSettingProperty() {
        return dealerRepoManualSetting;
    }

    public boolean isDealerRepoInLocal() {
        String dealerRepo = dealerRepoUrl.get();
        if (StringUtils.isNotEmpty(dealerRepo)
                && (dealerRepo.contains("127.0.0.1") || dealerRepo.contains("localhost"))) {
            return true;
        }
        return false;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Rejects base-class instances here, so equality with this type needs both sides to be
        // PreferenceModelViewImpl.
        if (!(o instanceof PreferenceModelViewImpl))
            return false;
        final PreferenceModelViewImpl that = (PreferenceModelViewImpl) o;
        // Base fields are compared by super.equals, and the boolean is compared after boxing,
        // which gives the same result as ==.
        return super.equals(o) && Objects.equals(localCachePath.get(), that.localCachePath.get())
                && Objects.equals(dealerRepoUrl.get(), that.dealerRepoUrl.get())
                && Objects.equals(dealerRepoManualSetting.get(), that.dealerRepoManualSetting.get());
    }

    @Override
    public int hashCode() {
        // Repeats the base fields and adds the three local ones, so equal objects still hash
        // alike.
        return Objects.hash(language.get(), launchAuto.get(), proxyHost.get(), proxyPort.get(),
                proxyUser.get(), proxyPassword.get(), proxyMode.get(), proxyType.get(),
                localCachePath.get(), dealerRepoUrl.get(), dealerRepoManualSetting.get());
    }

    @Override
    public String toString() {
        return "PreferenceModelViewImpl(super=" + super.toString() + ", localCachePath="
                + this.getLocalCachePath() + ", dealerRepoUrl=" + this.getDealerRepoUrl()
                + ", dealerRepoManualSetting=" + this.getDealerRepoManualSetting() + ")";
    }

}
