/*
 * Uploads one queued file to the FTP server and records the outcome in the shared upload queue.
 * Rows are read from CSV records by the FTP_FILE_HEADER names and written back through getArray in
 * that order. run connects, logs in, creates each directory level and stores the file in binary
 * passive mode. It may then move the local file, and finally removes the row or adds one to its
 * retry count.
 */
package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * One row of the FTP upload queue (FTP.csv). Running it stores the file in the row's directory
 * under the FTP path (the FTP host may carry a ":port"), moves the local file to the move
 * directory when that setting is on, then drops the row from the queue, or counts a retry when the
 * upload failed.
 */
public class FTPUpload implements Runnable {

    public static final String[] FTP_FILE_HEADER = {"Filename", "RDUID", "CompanyID", "Directory", "RetryCount", "LastUploadTime"};

    private final String filename;
    private final String rduid;
    private final long companyid;
    private final String directory;
    private int retrycount;
    private long lastuploadtime;

    FTPUpload(String filename, String rduid, long companyid, String directory) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        this.directory = directory;
    }

    /**
     * A blank or non-numeric count or time cell throws NumberFormatException to the caller.
     */
    FTPUpload(CSVRecord record) {
        this(record.get("Filename"), record.get("RDUID"), Long.parseLong(record.get("CompanyID")), record.get("Directory"));
        retrycount = Integer.parseInt(record.get("RetryCount"));
        lastuploadtime = Long.parseLong(record.get("LastUploadTime"));
    }

    public Object[] getArray() {
        return new Object[]{filename, rduid, companyid, directory, retrycount, lastuploadtime};
    }

    public String getFilename() {
        return filename;
    }

    public int getRetryCount() {
        return retrycount;
    }

    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }

    public long getLastuploadtime() {
        return lastuploadtime;
    }

    @Override
    public void run() {
        // Stamped before the attempt, so failed tries are timed too.
        lastuploadtime = System.currentTimeMillis();
        boolean uploaded = false;
        File file = new File(filename);
        FTPClient ftp = new FTPClient();
        try {
            String[] host = Settings.getFTPHostName().split(":");
            // "host:2121" uses port 2121, and a bare host uses the standard port 21; a non-numeric
            // port is caught below.
            ftp.connect(host[0], host.length > 1 ? Integer.parseInt(host[1]) : FTP.DEFAULT_PORT);
            if (ftp.login(Settings.getFTPUserName(), Settings.getFTPPassword())) {
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                String path = "";
                // Makes each level in turn and skips empty parts: path "/data/" and directory
                // "A/B" give /data, /data/A, /data/A/B. makeDirectory's result is ignored, so
                // levels that already exist do not stop the upload.
                for (String part : (Settings.getFTPPpath() + "/" + directory).split("/")) {
                    if (!part.isEmpty()) {
                        path += "/" + part;
                        ftp.makeDirectory(path);
                    }
                }
                try (InputStream in = new FileInputStream(file)) {
                    // True only when the server confirms the transfer; only this flag chooses
                    // removal over retry.
                    uploaded = ftp.storeFile(path + "/" + file.getName(), in);
                }
                Main.getLogger().info("FTP upload of {} to {} : {}", filename, path, ftp.getReplyString());
                ftp.logout();
            } else {
                Main.getLogger().error("FTP login refused : {}", ftp.getReplyString());
            }
            ftp.disconnect();
            if (uploaded && Settings.isFTPMoveFiles()) {
                // A failed move is logged below, but the row is still removed because uploaded
                // stays true.
                Files.move(file.toPath(), Paths.get(Settings.getFTPMoveDirectory(), file.getName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | NumberFormatException ex) {
            Main.getLogger().error("FTP upload of " + filename, ex);
        }
        // The lock keeps the list change and the CSV rewrite together; remove matches this exact
        // object, as equals isn't overridden.
        synchronized (Main.uploader.FTPUploads) {
            if (uploaded) {
                Main.uploader.FTPUploads.remove(this);
            } else {
                retrycount++;
            }
            Main.uploader.WriteFTPCsv();
        }
    }
}
