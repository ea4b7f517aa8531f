package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The HTTP upload queue against the server stand-in: a downloaded file is uploaded and leaves
 * API.csv; an upload the server refuses counts a retry and keeps its row.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiUploadTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        startWithAccount();
    }

    @Test
    @Order(1)
    void downloadedFileIsUploaded() throws Exception {
        Terminal truck2 = terminal(TRUCK2);
        command(truck2, () -> Main.TermTable.DownloadLastTachographData(truck2));
        File file = file("Downloads").listFiles((d, name) -> name.startsWith("DEF-456_"))[0];
        waitFor("the upload", () -> new File(server.uploads, file.getName()).exists(), 30000);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(server.uploads, file.getName()).toPath()));
        // One line left in API.csv means the uploaded file's row was removed.
        waitFor("the row gone", () -> readQueue().lines().count() == 1, 30000);
    }

    @Test
    @Order(2)
    void refusedUploadCountsARetry() throws Exception {
        server.password = "changed";
        File file = file("Downloads").listFiles((d, name) -> name.startsWith("DEF-456_"))[0];
        // Clearing the upload folder lets the last check prove the refused file never arrived.
        delete(server.uploads);
        Main.uploader.AddNewAPIFile(file.getAbsolutePath(), TRUCK2, -1L);
        waitFor("a retry counted", () -> readQueue().contains(file.getAbsolutePath() + ",RDU00000000000002,-1,1,"), 30000);
        assertFalse(server.uploads.exists());
        server.password = "demo";
    }

    static String readQueue() {
        try {
            return Files.readString(file("API.csv").toPath());
        } catch (java.io.IOException ex) {
            // An unreadable queue reads as empty, so waitFor polls again instead of failing.
            return "";
        }
    }
}
