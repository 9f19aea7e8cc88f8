/*
 * Builds a diagnostic archive in a temporary work directory and uploads it to a backend as a
 * multipart request. The archive holds the caller's lines, the current and latest rotated app log,
 * and an OS system report. sendLogsState.step is both the progress indicator and the stop signal:
 * sendLogs sets it at each stage, and checkIfInterrupted reads it between stages. The zipFile
 * field links the three public methods: sendLogs sets it, saveZipToLocal reads it and
 * purgeWorkDirectory clears it, so saving needs an earlier sendLogs run that reached the path
 * step.
 */
package net.alremex.appshop.renault.lsf.service;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.service.network.BackendService;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;
import net.alremex.appshop.renault.lsf.service.system.SystemChecker;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.SendLogsState;
import net.alremex.appshop.renault.lsf.utils.ZipUtils;
import net.samuelcampos.usbdrivedetector.process.CommandExecutor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Service that will write logs into a zip file and push on backend.
 */
@Singleton
public class SendLogsService {

    private static final Logger LOG = LoggerFactory.getLogger(SendLogsService.class);
    /**
     * Divisor that turns a byte length into megabytes for the 1 MB upload limit checked below.
     */
    public static final int MB = 1024 * 1024;
    public static final String ZIP_EXTENSION = ".7z";
    public static final String DATE_FORMAT = "yyyyMMdd-HHmmss";
    public static final String MAC_COMMAND = "system_profiler";
    public static final String WIN_COMMAND = "msinfo32 /report";
    public static final String ZIP_FILENAME = "RL2_Toolbox_Diag-";
    /**
     * Matches any name containing ".log." such as rotated files like "app.log.1", but not the
     * plain current "app.log".
     */
    public static final String REGEXP_LOG_FILES = ".*\\.log\\..*";
    public static final String INFORMATION_FILENAME = "information.txt";
    public static final String SYSTEM_REPORT_FILENAME = "systemReport.log";

    /**
     * Null until sendLogs builds the archive path, and null again after purgeWorkDirectory.
     */
    private File zipFile = null;

    @Inject @Named("appNameOS")
    private String appNameOS;

    @Inject
    private ZipUtils zipUtils;

    @Inject
    private SystemChecker systemChecker;

    @Inject
    private SendLogsState sendLogsState;

    @Inject
    private RetrofitService retrofitService;

    /**
     * Writes the given lines to information.txt, collects the logs, zips everything, then uploads;
     * every exit path passes through the finally block, which sets the step to NOTHING.
     */
    public void sendLogs(List<String> lines) {
        try {
            // Get tmp-dir and some file path.
            File logsDirectory = SystemService.getTmpDir(appNameOS, new String[] { "logs"});
            File workDirectory = SystemService.getTmpDir(appNameOS, new String[] { "logs", "work"});

            // Missing directories end the run before any step is set.
            if (!logsDirectory.exists() || !logsDirectory.isDirectory() || !workDirectory.exists() || !workDirectory.isDirectory()) {
                return;
            }

            // Set first step
            sendLogsState.step.set(SendLogsState.StepEnum.FIRST_STEP);
            // Checked between stages so that a CANCELED or error state set elsewhere stops the run
            // before the next stage starts.
            if (checkIfInterrupted()) return;

            // Create zip file path
            String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern(SendLogsService.DATE_FORMAT));
            // Name is the prefix, a DATE_FORMAT timestamp, the state id and the .7z extension,
            // placed in the work directory.
            zipFile = new File(workDirectory, ZIP_FILENAME + date + "-" + sendLogsState.id.getValue() + ZIP_EXTENSION);
            if (checkIfInterrupted()) return;

            //create information.txt
            Path pathUserInfoFile = Paths.get(workDirectory.getPath(), INFORMATION_FILENAME);
            try {
                // CREATE with TRUNCATE_EXISTING overwrites any information file left by an earlier
                // run.
                Files.write(pathUserInfoFile, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                LOG.error("An error is occurred during the creation of information file", e);
                sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
                return;
            }
            File userInfoFile = new File(workDirectory, INFORMATION_FILENAME);

            if (checkIfInterrupted()) return;

            // get current app log file and the last rotated one
            File currentAppLogFile = new File(logsDirectory, appNameOS + ".log");
            // Listing recurses into subdirectories, sorts by path and keeps the last element. For
            // example, among "a.log.1" and "a.log.2" it keeps "a.log.2". It yields null when
            // nothing matches, and the nonNull filter below then drops it.
            File lastFileAppLogFile = FileUtils.listFiles(logsDirectory, new RegexFileFilter(REGEXP_LOG_FILES), TrueFileFilter.INSTANCE)
                    .stream()
                    .sorted()
                    .reduce((first, second) -> second)
                    .orElse(null);

            if (checkIfInterrupted()) return;

            // generate system report
            sendLogsState.step.set(SendLogsState.StepEnum.SECOND_STEP);
            // The returned File is never null, so it always reaches the archive list whether or
            // not a report was written.
            File systemLogFile = generateSystemReport(workDirectory);
            if (checkIfInterrupted()) return;

            sendLogsState.step.set(SendLogsState.StepEnum.THIRD_STEP);

            //create zip file.
            zipUtils.zipFiles(zipFile, Stream.of(userInfoFile, currentAppLogFile, lastFileAppLogFile, systemLogFile)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));

            // check zipFile size
            double size = (double) zipFile.length() / MB;
            // For example, 1,572,864 bytes / 1,048,576 = 1.5 MB, which is over the limit, so the
            // archive is rebuilt without the system report.
            if (size > 1) {
                LOG.info("Zip file is too big to be sent to the backend. Size={} MB. We tried to remove system log file", size);
                // The old archive is removed first because the retry writes to the same path.
                zipFile.delete();

                // retry without system log file
                zipUtils.zipFiles(zipFile, Stream.of(userInfoFile, currentAppLogFile, lastFileAppLogFile)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

                // Check again zipFile size
                double newSize = (double) zipFile.length() / MB;
                // If the archive is still over 1 MB without the report, the run stops with
                // ZIP_ERROR; the finally block still runs afterwards.
                if (newSize > 1) {
                    LOG.info("Zip file is always too big to be sent to the backend. Size={} MB", newSize);
                    sendLogsState.step.set(SendLogsState.StepEnum.ZIP_ERROR);
                    return;
                }
            }

            if (checkIfInterrupted()) return;
            sendLogsState.step.set(SendLogsState.StepEnum.FOURTH_STEP);

            // Manage SendLogs backend call via retrofit
            try {
                // creates log file part. first param is the "name", it's used in the backend .
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .addFormDataPart("logContentFile", zipFile.getName(), RequestBody
                                .create(MediaType.parse("multipart/form-data"), zipFile));

                // creates request body object used for fileId and sVin
                RequestBody fileId = RequestBody.create(MediaType.parse("text/plain"), sendLogsState.id.getValue());
                // A null sVin is sent as an empty text part rather than omitted.
                RequestBody sVin = RequestBody.create(MediaType.parse("text/plain"), sendLogsState.sVin.getValue() == null ? "" : sendLogsState.sVin.getValue());

                // get backendService
                BackendService backendService = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();

                // creates call to send logs on backend.
                Response<Map<String, Object>> response = backendService.uploadLogs(fileId, sVin, builder.build()).execute();

                // A non-2xx reply is turned into an exception so that the single catch below
                // handles both transport and HTTP failures the same way.
                if (!response.isSuccessful()) {
                    LOG.error(response.message());
                    throw new Exception(response.raw() + "");
                }
            } catch (Exception e) {
                LOG.error("Error when we tried to send zip file", e);
                sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
                return;
            }
            // Reached only after a successful upload.
            sendLogsState.step.set(SendLogsState.StepEnum.TERMINATED);
        } finally {
            // re-init `step` attribute to let user resend other logs
            sendLogsState.step.set(SendLogsState.StepEnum.NOTHING);
        }
    }

    /**
     * Deletes the whole work directory, including the archive, the information file and the
     * report, and clears zipFile to match.
     */
    public void purgeWorkDirectory() {
        try {
            File workDirectory = SystemService.getTmpDir(appNameOS, new String[] { "logs", "work"});
            FileUtils.deleteDirectory(workDirectory);
            zipFile = null;
        } catch (IOException e) {
            LOG.error("Could not delete work directory: ", e);
        }
    }


    /**
     *  save file on user session
     * @param stage
     */
    public void saveZipToLocal(Stage stage) {
        // The dialog is built on the JavaFX thread. zipFile is read when the task runs, not when
        // this method is called.
        Platform.runLater(() -> {
            FileChooser fileChooser = new FileChooser();

            // Set extension filter
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("7Z files (*"+ZIP_EXTENSION+")", "*"+ZIP_EXTENSION);
            fileChooser.getExtensionFilters().add(extFilter);
            // Starts in the Downloads folder under the user's home directory.
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + "/Downloads"));
            fileChooser.setInitialFileName(zipFile.getName());

            // Show save file dialog
            File file = fileChooser.showSaveDialog(stage);

            // Null means the user closed the dialog without choosing a file.
            if (file != null) {
                // Copy the zip file to the chosen location
                try {
                    // REPLACE_EXISTING lets the user overwrite a file they picked in the dialog.
                    Files.copy(zipFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LOG.error("Could not save the zip file", e);
                }
            }
        });
    }

    /**
     * create report log file
     * @param directory
     * @return the system report path to add it in the zip file path.
     */
    private File generateSystemReport(File directory) {

        try {
            // On Windows, msinfo32 writes the report file itself and its output lines are only
            // logged. On Mac, the system_profiler output is captured line by line. On any other
            // OS, no report is produced.
            if (systemChecker.isWindows()) {
                LOG.info(WIN_COMMAND + " \"" + directory + "\\" + SYSTEM_REPORT_FILENAME + "\"");
                CommandExecutor execCommand = new CommandExecutor(WIN_COMMAND + " \"" + directory + "\\" + SYSTEM_REPORT_FILENAME + "\"");
                execCommand.processOutput(outputLine -> LOG.debug("SystemReport generated"));
            } else if (systemChecker.isMac()) {
                LOG.info(MAC_COMMAND);
                CommandExecutor execCommand = new CommandExecutor(MAC_COMMAND);
                Path path = Paths.get(directory.getPath(), SYSTEM_REPORT_FILENAME);
                LOG.info("SystemReport generating");

                execCommand.processOutput(outputLine -> {
                    try {
                        // The reader strips the line ending, so it is added back before each line
                        // is appended to the report file.
                        outputLine  = outputLine.concat("\n");
                        Files.write(path, outputLine.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
                    } catch (IOException e) {
                        LOG.error("Could not write a system report", e);
                        // A write failure marks the run as ERROR, which the caller's next
                        // checkIfInterrupted sees.
                        sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
                    }
                });

                LOG.info("SystemReport generated");
            }
        } catch (IOException e) {
            LOG.error("Could not execute system report", e);
            sendLogsState.step.set(SendLogsState.StepEnum.ERROR);
        }

        // Always the same path whatever the OS or outcome; the file may not exist.
        return new File(directory, SYSTEM_REPORT_FILENAME);
    }

    /**
     * Determines if a state is "interrupted" which means it's impossible to continue.
     *
     * @return Are we in a state "interrupted". e.g not normal and can't continue ?
     */
    private boolean checkIfInterrupted() {
        // CANCELED, ZIP_ERROR and ERROR are the states that stop sendLogs; every other step value
        // lets it continue.
        if (Stream.of(SendLogsState.StepEnum.CANCELED, SendLogsState.StepEnum.ZIP_ERROR, SendLogsState.StepEnum.ERROR)
                .anyMatch(s -> s.equals(sendLogsState.step.getValue()))) return true;
        return false;
    }
}
