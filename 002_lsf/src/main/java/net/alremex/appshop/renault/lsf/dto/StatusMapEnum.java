/*
 * Statuses that each update entry's status field can take.
 */
package net.alremex.appshop.renault.lsf.dto;

public enum StatusMapEnum {
    UNKNOW,
    UP_TO_DATE,
    NO_MUS,
    IN_DOWNLOAD,
    FIRMWARE_UPDATE,
    INVALID_VERSION,
}
