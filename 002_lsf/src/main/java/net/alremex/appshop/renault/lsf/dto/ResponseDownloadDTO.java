/*
 * Adds a download payload to the fields of ResponseGeneric; unknown JSON properties are ignored,
 * and toString includes the superclass output.
 */
package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString(callSuper = true)
public class ResponseDownloadDTO extends ResponseGeneric {

	private DownloadDTO downloadDTO;

	public DownloadDTO getDownloadDTO() { return downloadDTO;}
	public void setDownloadDTO(DownloadDTO downloadDTO) {
		this.downloadDTO = downloadDTO;
	}

}
