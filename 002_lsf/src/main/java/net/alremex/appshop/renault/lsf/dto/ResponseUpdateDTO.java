package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Newest program jar on the update server: its file name, size and SHA-256.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseUpdateDTO extends ResponseGeneric {
    private String fileName;
    private Long size;
    private String checksum;
}
