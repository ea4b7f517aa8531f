package IxteNix;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.csv.CSVRecord;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * One row of the HTTP upload queue (API.csv). Running it posts the file to the upload URL with the
 * account's user name and password, then drops the row from the queue, or counts a retry when the
 * upload failed.
 */
public class APIUpload implements Runnable {

    public static final String[] API_FILE_HEADER = {"Filename", "RDUID", "CompanyID", "RetryCount", "LastUploadTime"};

    private final String filename;
    private final String rduid;
    private final long companyid;
    private int retrycount;
    private long lastuploadtime;

    APIUpload(String filename, String rduid, long companyid) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
    }

    APIUpload(CSVRecord record) {
        this(record.get("Filename"), record.get("RDUID"), Long.parseLong(record.get("CompanyID")));
        retrycount = Integer.parseInt(record.get("RetryCount"));
        lastuploadtime = Long.parseLong(record.get("LastUploadTime"));
    }

    public Object[] getArray() {
        return new Object[]{filename, rduid, companyid, retrycount, lastuploadtime};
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

    public void setLastuploadtime(long lastuploadtime) {
        this.lastuploadtime = lastuploadtime;
    }

    @Override
    public void run() {
        boolean uploaded = false;
        File file = new File(filename);
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost post = new HttpPost(new URIBuilder(Settings.getUploadeToTachosafeURL()).addParameter("filename", file.getName())
                    .addParameter("rduid", rduid).addParameter("companyid", Long.toString(companyid)).build());
            String account = Settings.getUsername() + ":" + Settings.getPassword();
            post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
            post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
            try (CloseableHttpResponse response = client.execute(post)) {
                uploaded = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                Main.getLogger().info("API upload of {} : {}", filename, response.getStatusLine());
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException ex) {
            Main.getLogger().error("API upload of " + filename, ex);
        }
        synchronized (Main.uploader.APIUploads) {
            if (uploaded) {
                Main.uploader.APIUploads.remove(this);
            } else {
                retrycount++;
            }
            Main.uploader.WriteAPICsv();
        }
    }
}
