/*
 * Singleton holding the observable list of local cache items, shared by every class that injects
 * it.
 */
package net.alremex.appshop.renault.lsf.state;

import com.google.inject.Singleton;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@Singleton
public class LocalCacheState {

    public ObservableList<LocalCacheItem> localCacheItems = FXCollections.observableArrayList();
}
