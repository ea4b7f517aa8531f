/*
 * Fills the API and FTP upload queue CSVs, starts the program with the arguments totray, success
 * and a message, and then uses the tray's Check for updates against the test server. Both ordered
 * tests share this single launch. The first test checks the tray message and how the start rewrote
 * the RetryCount column; the second covers three update checks.
 */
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
 * The start with "totray success text" (a tray message, and uploads parked at 20 retries get 18
 * again), then Check for updates from the tray.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        card();
        settings(true);
        clear();
        long now = System.currentTimeMillis();
        // a.DDD is queued at 20 retries in API.csv and 25 in FTP.csv, and b.DDD at 7. Both a.DDD
        // rows are expected to become 18, while b.DDD stays at 7.
        Files.writeString(file("API.csv").toPath(), "Filename,RDUID,CompanyID,RetryCount,LastUploadTime\r\n"
                + "/gone/a.DDD,RDU00000000000002,-1,20," + now + "\r\n/gone/b.DDD,RDU00000000000002,-1,7," + now + "\r\n");
        Files.writeString(file("FTP.csv").toPath(), "Filename,RDUID,CompanyID,Directory,RetryCount,LastUploadTime\r\n"
                + "/gone/a.DDD,RDU00000000000002,-1,H DEF-456,25," + now + "\r\n");
        launch("totray", "success", "Update installed");
        loggedIn();
    }

    @Test
    @Order(1)
    void successStartShowsTheMessageAndUnparksUploads() throws Exception {
        waitLog("Tray INFO : " + Main.GetTitle() + " : Update installed");
        // The rewrite happens after startup, so the files are polled; a read that fails while a
        // file is being written counts as not done yet.
        waitFor("the retries decreased", () -> {
            try {
                return Files.readString(file("API.csv").toPath()).contains("/gone/a.DDD,RDU00000000000002,-1,18,")
                        && Files.readString(file("FTP.csv").toPath()).contains("/gone/a.DDD,RDU00000000000002,-1,H DEF-456,18,");
            } catch (java.io.IOException ex) {
                return false;
            }
        }, 30000);
        assertTrue(Files.readString(file("API.csv").toPath()).contains("/gone/b.DDD,RDU00000000000002,-1,7,"));
    }

    @Test
    @Order(2)
    void checkForUpdates() throws Exception {
        tray(text("SettingsWindow.CheckUpdateButton"));
        // The first check finds no newer version on the server.
        click(window(text("YouHaveTheLatestVersion")), "OK");
        File newer = File.createTempFile("version", ".properties");
        // VERSION 1.0 with BUILD 2 is shown as 1.0.2 together with its build date, next to the
        // running version, in the update dialog.
        Files.writeString(newer.toPath(), "VERSION=1.0\nBUILD=2\nBUILD_DATE=2027-01-15\n");
        server.updateFile = newer;
        tray(text("SettingsWindow.CheckUpdateButton"));
        click(window(text("UpdateAvailableDescription", "1.0.2 (2027-01-15)", Main.GetVersionStr())), "Cancel");
        Settings.setUpdateServer("http://127.0.0.1:1/SW/");
        int windows = onEdt(() -> (int) java.util.Arrays.stream(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing).count());
        tray(text("SettingsWindow.CheckUpdateButton"));
        waitLog("Connect to 127.0.0.1:1");
        Thread.sleep(1000);
        assertEquals(windows, onEdt(() -> (int) java.util.Arrays.stream(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing).count()));
    }
}
