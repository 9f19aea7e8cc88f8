package net.alremex.appshop.renault.lsf.dto;

import lombok.ToString;

/**
 * Body of the backend's download search.
 */
@ToString
public class RequestSearchDownloadDTO {
}
