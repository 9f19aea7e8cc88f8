package net.alremex.appshop.renault.lsf.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks the backend for the downloads of the vehicles, in the user's locale.
 */
@Getter
@Setter
@ToString
public class RequestDownloadDTO {
    private String locale;
    private List<VehicleDTO> vehicleList;
}
