package net.alremex.appshop.renault.lsf.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One file of a download folder. inLocalCache and fromAtc are set by the program, never read from
 * the backend.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadFileDTO implements Serializable {

    private String name;

    private String url;

    private Long size;

    /**
     * SHA-256 of the file, in hexadecimal.
     */
    private String checksum;

    private boolean licence;

    private List<String> svinList;

    @JsonIgnore
    private boolean inLocalCache;

    @JsonIgnore
    private boolean fromAtc;

    /**
     * Progress stats already sent: past 10 KB, past half of the size.
     */
    @JsonIgnore
    private final boolean[] checkpoints = new boolean[2];
}
