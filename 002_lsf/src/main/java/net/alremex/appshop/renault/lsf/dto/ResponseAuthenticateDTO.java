/*
 * Backend reply to a synchropoint authentication, carrying the vehicle it identified; unknown JSON
 * fields are ignored.
 */
package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The vehicle that an authenticated synchropoint identifies.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseAuthenticateDTO extends ResponseGeneric {
    private VehicleDTO vehicleDTO;
}
