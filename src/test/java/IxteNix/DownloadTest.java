package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.RduServer;
import standin.TachoFileWriter;

/**
 * The vehicle menu's downloads, with separate directories and FTP on (the uploads themselves
 * fail here, so the rows stay queued): Truck 1 by remote authentication, Truck 2 by its front
 * connector and from what it holds; last, a vehicle folder that can't be made.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadTest {

    static Terminal truck1;
    static Terminal truck2;

    @BeforeAll
    static void start() throws Exception {
        server();
        // Truck 1's second slot holds a card that test 2 expects to be added as a third driver.
        server.terminal(TRUCK1).slots[1] = "H100000033333301";
        // With separate directories each download goes under a folder named for the vehicle or
        // driver; roaming download is switched off, which test 6 relies on.
        startWithAccount("file.separatedir=true", "FTP.enabled=true", "upload.url=http://127.0.0.1:1/fileupload", "download.roaming=false");
        RduServer.Driver driver = new RduServer.Driver();
        driver.number = "H100000033333301";
        driver.surname = "Szabo";
        driver.firstNames = "Peter";
        driver.nation = 24;
        driver.expiry = server.started + 400 * RduServer.DAY;
        server.drivers.add(driver);
        truck1 = terminal(TRUCK1);
        truck2 = terminal(TRUCK2);
    }

    /**
     * The one file in the storage directory's folder.
     */
    static File stored(String folder) {
        // listFiles returns null for a missing folder, which the assertion reports with the
        // folder's name.
        File[] files = file("Downloads/" + folder).listFiles();
        assertNotNull(files, folder);
        assertEquals(1, files.length, folder);
        return files[0];
    }

    /**
     * Waits for the row in the upload queue, which the uploaders rewrite while they try.
     */
    static void queued(String csv, String row) {
        waitFor(row + " in " + csv, () -> {
            try {
                // A read that fails during a rewrite counts as not yet found, so polling goes on
                // for up to 10 seconds.
                return Files.readString(file(csv).toPath()).contains(row);
            } catch (java.io.IOException ex) {
                return false;
            }
        }, 10000);
    }

    static void downloadDialog(Terminal t, int days) {
        menu(() -> Main.TermTable.DownloadTachograph(t, 100, 100));
        Window dialog = window(text("SettingsWindow.Days"));
        onEdt(() -> {
            // The spinner is changed on the Swing event thread; index 0 takes the dialog's first
            // spinner.
            find(dialog, JSpinner.class, 0).setValue(days);
            return null;
        });
        click(dialog, text("Ok"));
    }

    @Test
    @Order(1)
    void currentTachographByRemoteAuthentication() throws Exception {
        idle(truck1);
        downloadDialog(truck1, 7);
        // The start row ends with the day count appended to the manual-start text.
        waitRow(text("AuthenticatedStartingDownloadTachograph", text("Manual")) + text("SettingsWindow.DownloadNrDays") + "7");
        waitRow(text("TachographDownloadedDays", 7));
        waitFor("complete", () -> truck1.getLastMessage().equals(text("DownloadComplete")), 60000);
        File vehicleFile = stored("H ABC-123");
        assertTrue(vehicleFile.getName().matches("ABC-123_\\d{8}_\\d{4}\\.DDD"), vehicleFile.getName());
        assertTrue(rows().contains(text("TachographDownloadedAs", vehicleFile.getName())));
        assertTrue(System.currentTimeMillis() - truck1.getTachographDownloaded() < 120000);
        // The next due date is derived from the end of the downloaded period.
        assertEquals(Settings.getNextTachographDownloadDate(truck1.getTachographDownloadEnd()), truck1.getTachographNextDownloadDate());
        queued("API.csv", vehicleFile.getAbsolutePath());
        // FTP rows hold the path, the terminal id, -1 and the folder the file was stored in.
        queued("FTP.csv", vehicleFile.getAbsolutePath() + ",TSW00000000000001,-1,H ABC-123");
        assertTrue(server.records.stream().anyMatch(r -> r.startsWith("tachograph " + TRUCK1) && r.contains(vehicleFile.getName())));
    }

    @Test
    @Order(2)
    void currentCardsUpdateOneDriverAndAddAnother() throws Exception {
        command(truck1, () -> Main.TermTable.DownloadCards(truck1));
        assertEquals(text("DownloadComplete"), truck1.getLastMessage());
        File kovacs = stored("Janos Kovacs");
        assertTrue(kovacs.getName().matches("H100000011111101_Janos_Kovacs_\\d{8}_\\d{4}\\.DDD"), kovacs.getName());
        assertTrue(rows().contains(text("CardDateDownloadedTo", kovacs.getName())));
        assertTrue(System.currentTimeMillis() - DriverCard.getDriverCardbyCardNumber("H100000011111101").getLastDownloadDate() < 120000);
        stored("Peter Szabo");
        assertEquals("Szabo", DriverCard.getDriverCardbyCardNumber("H100000033333301").getLastName());
        // Three cards after the download, Peter Szabo's being the one added.
        assertEquals(3, Main.DriverCards.size());
        queued("FTP.csv", kovacs.getAbsolutePath() + ",TSW00000000000001,-1,Janos Kovacs");
        assertEquals("Szabo", server.driver("H100000033333301").surname);
    }

    @Test
    @Order(3)
    void lastTachographAndCardsWithoutAuthentication() {
        // New rows come first in rows(), so subList(0, size - before) picks the rows this test
        // added.
        int rows = rows().size();
        command(truck2, () -> Main.TermTable.DownloadLastTachographData(truck2));
        stored("H DEF-456");
        command(truck2, () -> Main.TermTable.DownloadLastCards(truck2));
        stored("Anna Nagy");
        // Last-data downloads must run without opening a remote authentication session.
        assertFalse(rows().subList(0, rows().size() - rows).contains(text("StartRemoteSession")));
    }

    @Test
    @Order(4)
    void frontDownloadNeedsNoCard() {
        idle(truck2);
        downloadDialog(truck2, 5);
        waitRow(text("RequestDownloadTachograph"));
        waitRow(text("TachographDownloadedDays", 5));
        waitFor("complete", () -> truck2.getLastMessage().equals(text("DownloadComplete")), 60000);
        // Test 3's file and this one now share the Truck 2 folder.
        assertEquals(2, file("Downloads/H DEF-456").listFiles().length);
    }

    @Test
    @Order(5)
    void checkFilesReportWhatIsWrong() throws Exception {
        // Today's midnight in UTC seconds: whole days since the epoch times 86400.
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        TachoFileWriter.VehicleUnit vu = new TachoFileWriter.VehicleUnit();
        vu.vrn = "ABC-123";
        vu.currentTime = today + 3600;
        // The vehicle unit was locked from yesterday by another company's card, which the check
        // must report.
        vu.lock(today - 86400, TachoFileWriter.LOCKED, "Other Transport", "H000000777777001");
        vu.days.put(today, new int[]{0, 480});
        File locked = File.createTempFile("vehicle", ".DDD");
        Files.write(locked.toPath(), vu.toBytes());
        command(truck1, action("CheckTachographFile", truck1), locked);
        assertTrue(rows().contains(text("OtherCompanycardLockedIn", "H000000777777001", "Other Transport")));
        TachoFileWriter.DriverCardFile card = new TachoFileWriter.DriverCardFile();
        card.number = "H100000011111101";
        card.surname = "Kovacs";
        // Expired three days ago, which the expected message states as 3.
        card.expiry = System.currentTimeMillis() / 1000 - 3 * 86400;
        card.days.put(System.currentTimeMillis() / 1000 / 86400 * 86400 - 86400, new int[]{0, 480});
        File expired = File.createTempFile("card", ".DDD");
        Files.write(expired.toPath(), card.toBytes());
        command(truck1, action("CheckDriverCardFile", truck1), expired);
        assertEquals(text("DriverCardExpired", "H100000011111101", 3, Globals.getFormatedDayHour(card.expiry * 1000, true)), truck1.getLastMessage());
    }

    @Test
    @Order(6)
    void roamingVehicleIsNotDownloaded() {
        idle(truck2);
        server.terminal(TRUCK2).roaming = true;
        server.command("online " + TRUCK2);
        waitFor("roaming", truck2::isRoaming, 30000);
        menu(() -> Main.TermTable.DownloadLastTachographData(truck2));
        waitFor("refused", () -> truck2.getLastMessage().equals(text("CantDownloadTachographInRoaming")), 30000);
    }

    @Test
    @Order(7)
    void cancelDuringADownload() {
        idle(truck1);
        server.terminal(TRUCK1).downloadSeconds = 8;
        menu(() -> Main.TermTable.DownloadCards(truck1));
        waitFor("the terminal downloading", () -> truck1.getLastMessage().startsWith(text("AuthenticatedStartingDownloadDriverCards", text("Manual"))), 60000);
        menu(() -> Main.TermTable.CancelCommand(truck1));
        waitFor("cancelled", () -> truck1.getLastMessage().equals(text("CommandCanceld")), 30000);
        List<String> names = List.of(file("Downloads/Janos Kovacs").list());
        // Only test 2's file remains in the folder, so the cancelled download stored nothing.
        assertEquals(1, names.size());
    }

    @Test
    @Order(8)
    void damagedSecondDayIsLeftOutOfTheNextTry() {
        idle(truck1);
        int rows = rows().size();
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        // The day five days back is marked damaged; of the 7 days asked for, the test expects the
        // completed try to cover 5 days.
        server.terminal(TRUCK1).damagedDay = today - 5 * 86400;
        downloadDialog(truck1, 7);
        waitRow(text("ProbablyDamagedActivity", Globals.getFormatedDay((today - 5 * 86400) * 1000, true)));
        waitFor("complete", () -> truck1.getLastMessage().equals(text("DownloadComplete")), 60000);
        assertTrue(rows().subList(0, rows().size() - rows).contains(text("TachographDownloadedDays", 5)));
    }

    @Test
    @Order(9)
    void aFileThatCantBeStoredIsNotTakenAsDownloaded() throws Exception {
        // An empty file in place of the vehicle folder makes storing the download fail.
        delete(file("Downloads/H ABC-123"));
        Files.writeString(file("Downloads/H ABC-123").toPath(), "");
        int rows = rows().size();
        command(truck1, () -> Main.TermTable.DownloadLastTachographData(truck1));
        List<String> added = rows().subList(0, rows().size() - rows);
        assertTrue(added.contains(text("TachographDownloadedFileRenameError")));
        // The text with an empty name serves as the start of any such row, and no new row may
        // begin with it.
        assertFalse(added.stream().anyMatch(r -> r.startsWith(text("TachographDownloadedAs", ""))));
    }
}
