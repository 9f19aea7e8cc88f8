/*
 * One downloadable folder: its ids, display name, icon and the files to fetch, bound from JSON
 * with unknown properties ignored. A folder with neither appId nor name counts as the system
 * update and shows a fixed name. Sizes come from the file list: the total is summed once and
 * cached, while the bytes left are recomputed against the files on disk on each call.
 */
package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.List;

import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class DownloadFolderDTO implements Serializable {
	private static final String GENERIC_UPDATE_NAME = "Mise à jour du système (obligatoire)";

	private String appId;

	private String binId;

	private String name;

	private String iconUrl;

	private String iconName;

	private List<DownloadFileDTO> file;

	/**
	 * Null means not yet summed; getTotalSize fills it once, and setListFileToDownload does not
	 * reset it.
	 */
	private Long totalSize = null;

	private Boolean isDealer;

	public Boolean isDealer() { return isDealer;}

	public void setIsDealer(Boolean isDealer) {
		this.isDealer = isDealer;
	}

	public List<DownloadFileDTO> getListFileToDownload() { return file; }
	public void setListFileToDownload(List<DownloadFileDTO> file) { this.file = file;}

	public String getName() {
		return isSystemUpdate() ? GENERIC_UPDATE_NAME : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppId() { return appId; }

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Long getTotalSize() {
		if (totalSize == null) {
			// Sums the file sizes starting from 0L, so an empty list gives 0; files of 100 and 250
			// bytes give 350.
			totalSize = file.stream()
					.map(DownloadFileDTO::getSize)
					.reduce(0L,(l,r)->l+r);
		}
		return totalSize;
	}

	public boolean isSystemUpdate() {
		return appId == null && name == null;
	}
	/**
     * Calculates the bytes still to download, minus what each file already has in the download directory
     */
	public Long calculateSizeLeft(String downloadDirectory) {

		return file.stream()
				.map(downloadFileDTO -> {
					String path = downloadDirectory + File.separator + downloadFileDTO.getName();
					// File.length returns 0 for a missing file, so absent files count in full; a
					// 1000-byte file with 400 bytes on disk adds 600.
					return downloadFileDTO.getSize() - Paths.get(path).toFile().length();
				})
        .reduce(0L,(size1, size2) -> size1 + size2);
	}

	public String getBinId() { return binId; }

	public void setBinId(String binId) { this.binId = binId; }

	public String getIconUrl() { return iconUrl; }

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		// Cleared first so that an empty or null URL leaves no stale icon name.
		this.iconName = null;

		if (StringUtils.isNotEmpty(iconUrl)) {
			// Keeps the text after the last slash, so "a/b/icon.png" gives "icon.png"; with no
			// slash, lastIndexOf returns -1 and the whole URL is kept.
			this.iconName = iconUrl.substring(iconUrl.lastIndexOf("/") +1 );
		}
	}

	public String getIconName() { return iconName; }
}
