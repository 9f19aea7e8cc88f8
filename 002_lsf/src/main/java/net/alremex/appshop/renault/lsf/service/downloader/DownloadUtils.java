/*
 * Static helpers for downloads: byte-count formatting, SHA-256 hashing of files and strings,
 * byte-to-kilobyte conversion, and removal or Base64 encoding of the user-info part of a URL. File
 * checks go through checkSHA256, which calls calculateSHA256 on the file. That reads the file in
 * 1024-byte chunks into a digest and hex-encodes the result.
 */
package net.alremex.appshop.renault.lsf.service.downloader;

import com.google.common.annotations.VisibleForTesting;
import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for download
 */
public abstract class DownloadUtils {

    /**
     * Matches what humanReadableByteCount returns for 0 bytes.
     */
    public static final String NO_SPACE_LEFT = "0 B";
    public static  final int KB = 1024;
    private static final Logger LOG = LoggerFactory.getLogger(DownloadUtils.class);

    /**
     * The exponent is the floor of the log in the chosen base. In SI, 1500 gives exponent 1, "k"
     * and "1.5 kB"; in binary, 1536 gives "1.5 KiB". Values below the unit, negatives included,
     * are shown as plain bytes. String.format uses the default locale, so the decimal mark may be
     * a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * The division is done in float with a base of 1000000. 999999 gives "< 1 MB", 1499999 gives
     * "1 MB", and 2500000 rounds half up to "3 MB".
     */
    public static String humanRenaultReadableMegabyteCount(long bytes) {
        float unit = 1000 * 1000;
        double result = bytes / unit;
        if (result < 1) {
            return "< 1 MB";
        }
        double roundedResult = Math.round(result);
        return String.format("%.0f MB", roundedResult);

    }

    /**
     * A blank checksum or a null file throws before any hashing. The comparison ignores case, so
     * upper- and lower-case hex checksums both match.
     */
    public static boolean checkSHA256(final String checksum, File updateFile) throws Exception {
        if (StringUtils.isBlank(checksum) || updateFile == null) {
            throw new Exception("SHA256 String NULL or UpdateFile NULL");
        }
        String calculatedDigest = calculateSHA256(updateFile);
        LOG.debug("checkSHA256: {} / {}", calculatedDigest, checksum);
        if (calculatedDigest == null) {
            throw new Exception("calculatedDigest NULL");
        }
        return calculatedDigest.equalsIgnoreCase(checksum);
    }

    /**
     * The stream is closed after hashing. A missing file is wrapped in a generic Exception.
     */
    public static String calculateSHA256(final File updateFile) throws Exception {
        MessageDigest digest = getSHA256MessageDigest();
        try (FileInputStream fis = new FileInputStream(updateFile)) {
            return calculateSHA256(digest, fis);
        } catch (FileNotFoundException e1) {
            throw new Exception("Exception while getting FileInputStream", e1);
        }
    }

    /**
     * Null or empty input returns "" rather than the digest of an empty string. Other input is
     * hashed as UTF-8 bytes.
     */
    public static String calculateSHA256(final String input) throws Exception {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        return calculateSHA256(getSHA256MessageDigest(), new ByteArrayInputStream(input.getBytes("UTF-8")));
    }

    private static MessageDigest getSHA256MessageDigest() throws Exception {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("Exception while set the MessageDigest to SHA-256", e);
        }
    }

    /**
     * Reads until read returns -1 and feeds only the nread bytes of each chunk. The stream is left
     * open for the caller to close.
     */
    private static String calculateSHA256(MessageDigest digest, InputStream inputStream) throws IOException {
        final byte[] dataBytes = new byte[1024];
        int nread;
        while ((nread = inputStream.read(dataBytes)) != -1) {
            digest.update(dataBytes, 0, nread);
        }
        byte[] mdbytes = digest.digest();
        return getHex(mdbytes);
    }

    @VisibleForTesting
    static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        return HexBin.encode(raw);
    }

    /**
     * Truncating division then an int cast: 1023 gives 0 and 2047 gives 1.
     */
    public static Integer convertToKb(long downloadedBytes) {
        return (int) (downloadedBytes / KB);
    }

    public static String getSimpleUrl(String stringUrl) {
        Optional<String> authorizationString = DownloadUtils.getAuthorizationString(stringUrl);
        if (authorizationString.isPresent()) {
            return stringUrl.replace(authorizationString.get() + "@", "");
        }
        return stringUrl;
    }

    /**
     * The authority holds user info, host and port. Everything before its last "@" is returned, so
     * "u:p@host:8080" yields "u:p". A malformed URL is logged and yields empty.
     */
    public static Optional<String> getAuthorizationString(String stringUrl) {
        try {
            URL url = new URL(stringUrl);
            if (url.getAuthority().contains("@")) {
                return Optional.of(url.getAuthority().substring(0, url.getAuthority().lastIndexOf("@")));
            }
        } catch (MalformedURLException e) {
            LOG.info("Unable to parse url {} : {}", stringUrl, e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Base64-encodes the user-info text from its default-charset bytes, so "u:p" is encoded as a
     * whole.
     */
    public static Optional<String> getEncodedAuthorizationString(String stringUrl) {
        Optional<String> authorizationString = DownloadUtils.getAuthorizationString(stringUrl);
        if (authorizationString.isPresent()) {
            return Optional.of(new String(Base64.encode(authorizationString.get().getBytes())));
        }
        return Optional.empty();
    }

}
