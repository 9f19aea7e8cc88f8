/*
 * Plain bean describing one product held in the local cache, with one getter and one setter per
 * field and no validation. Dates and product size are kept as ready-made strings, so nothing here
 * can compare or sort them as dates or numbers. numberOfFiles is boxed and stays null until it is
 * set. These items are collected in LocalCacheState.localCacheItems.
 */
package net.alremex.appshop.renault.lsf.state;

public class LocalCacheItem {
    private String name;
    private String dpm_sku_id;
    private String lastUseDate;
    private String estimatedDeletionDate;
    private Integer numberOfFiles;
    private String productSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDpm_sku_id() {
        return dpm_sku_id;
    }

    public void setDpm_sku_id(String dpm_sku_id) {
        this.dpm_sku_id = dpm_sku_id;
    }

    public Integer getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(Integer numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public String getProductSize() {
        return productSize;
    }

    public void setProductSize(String productSize) {
        this.productSize = productSize;
    }

    public String getEstimatedDeletionDate() {
        return estimatedDeletionDate;
    }

    public void setEstimatedDeletionDate(String estimatedDeletionDate) {
        this.estimatedDeletionDate = estimatedDeletionDate;
    }

    public String getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(String lastUseDate) {
        this.lastUseDate = lastUseDate;
    }
}
