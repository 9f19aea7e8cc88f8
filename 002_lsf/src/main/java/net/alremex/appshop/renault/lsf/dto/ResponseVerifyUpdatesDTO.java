/*
 * Response type that adds one update-check payload to whatever fields the inherited response base
 * carries.
 */
package net.alremex.appshop.renault.lsf.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hash code compare only the payload and ignore inherited fields, while toString also
 * prints the superclass part.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class ResponseVerifyUpdatesDTO extends ResponseGeneric {
    private VerifyUpdateDTO verifyUpdateDTO;
}
