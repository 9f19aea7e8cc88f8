/*
 * Vehicle details bound from JSON by Jackson and accessed through Lombok getters and setters.
 */
package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleDTO {
    private String svin;
    private String muid;
    private String huid;
    private String friendlyName;
    private String modelBrand;
    private String modelName;
    private String storeAddress;
    private String countryCode;
    /**
     * java.util.Date is mutable, and the Lombok getter returns this same instance, not a copy.
     */
    private Date date;
}
