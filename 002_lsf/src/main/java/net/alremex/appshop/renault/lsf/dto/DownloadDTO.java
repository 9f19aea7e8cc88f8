/*
 * Jackson-bound download payload holding the folders, each with its files; unknown JSON properties
 * are ignored, and Lombok generates toString.
 */
package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class DownloadDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * liste des dossiers avec ses applications
	 */
	private List<DownloadFolderDTO> folder;

	public List<DownloadFolderDTO> getListFolder() { return folder; };
	public void setListFolder(List<DownloadFolderDTO> folder) { this.folder = folder; }

}
