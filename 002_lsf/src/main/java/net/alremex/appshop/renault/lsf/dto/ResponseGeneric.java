package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.ToString;

/**
 * Base of the backend's responses.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseGeneric {
}
