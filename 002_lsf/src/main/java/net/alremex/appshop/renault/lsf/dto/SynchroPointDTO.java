/*
 * Pairs a synchro point file, fixed at construction, with an authentication response supplied
 * afterwards.
 */
package net.alremex.appshop.renault.lsf.dto;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class SynchroPointDTO {

    private File synchroPointFile;

    /**
     * Only this field has a setter, and it stays null until set.
     */
    @Setter
    private ResponseAuthenticateDTO response;

    public SynchroPointDTO(File synchroPointFile) {
        this.synchroPointFile = synchroPointFile;
    }

}
