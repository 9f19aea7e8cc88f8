package net.alremex.appshop.renault.lsf.dto;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One step of a file download, reported to the backend.
 */
@Getter
@Setter
@ToString
public class StatDTO {
    private String url;
    private List<String> listSvin;
    private Integer downloadedKb;
    private String downloadStatus;
    private String origin;
    private String description;
    private Timestamp creationDate;
    private String userId;
}
