/*
 * Packs a list of files into one 7z archive compressed with LZMA2. Failures are reported through
 * the shared SendLogsState by setting its step to ERROR.
 */
package net.alremex.appshop.renault.lsf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.state.SendLogsState;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);

    @Inject
    private SendLogsState sendLogsState;


    public void zipFiles(File outputFile, List<File> files) {
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(outputFile)) {
            sevenZOutput.setContentCompression(SevenZMethod.LZMA2);
            files.stream().forEach(file -> {
                try {

                    // Entries take only the file's base name, so directory structure is not kept
                    // in the archive.
                    SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(file, file.getName());
                    sevenZOutput.putArchiveEntry(entry);
                    copy(file, sevenZOutput);
                    sevenZOutput.closeArchiveEntry();
                } catch (FileNotFoundException fnfe) {
                    LOG.warn("File is missing", fnfe);
                } catch (IOException copyError) {
                    LOG.error("An error is occurred during copy process", copyError);
                    sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
                }
            });
        } catch (IOException e) {
            LOG.error("An error is occurred during zip process", e);
            sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
        }
    }

    private void copy(File src, SevenZOutputFile dst) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(src);
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            // Streams the file in 8192-byte chunks until read returns -1; for example, a
            // 10000-byte file is written as 8192 then 1808 bytes.
            while ((bytesRead = fis.read(buffer)) >= 0) {
                dst.write(buffer, 0, bytesRead);
            }
        } finally {
            if (fis != null)
                fis.close();
        }
    }
}
