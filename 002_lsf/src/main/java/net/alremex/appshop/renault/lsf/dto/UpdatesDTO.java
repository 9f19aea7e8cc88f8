/*
 * Update entry for one package, giving its status, latest firmware and map versions and a
 * localized app name.
 */
package net.alremex.appshop.renault.lsf.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdatesDTO {
    private String packageName;
    /**
     * Left null when the builder or no-args constructor is used without setting it.
     */
    private StatusMapEnum status;
    private String lastFirmwareVersion;
    private String lastMapVersion;
    private String appNameLocalized;

}
