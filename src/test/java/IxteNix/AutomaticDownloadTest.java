package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.RduServer;
import standin.VirtualTerminal;

/**
 * What the program downloads without being asked: Van 3 is online and its download is overdue,
 * Truck 1's and Janos Kovacs's card downloads are due, Anna Nagy's card was downloaded 30 days ago;
 * then downloads requested from the web, the second from Truck 2's front connector.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutomaticDownloadTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        VirtualTerminal van = server.terminal(VAN3);
        van.state = 1;
        van.lastOnline = server.started;
        // Van 3 was online at start but last downloaded 100 days earlier, and that download
        // covered the 28 days before it.
        van.downloaded = server.started - 100 * RduServer.DAY;
        van.downloadedStart = van.downloaded - 28 * RduServer.DAY;
        server.driver("H100000022222201").downloaded = server.started - 30 * RduServer.DAY;
        // Truck 1's card and Janos Kovacs's card were downloaded 20 days before start.
        server.terminal(TRUCK1).cardDownloaded = server.started - 20 * RduServer.DAY;
        server.driver("H100000011111101").downloaded = server.started - 20 * RduServer.DAY;
        startWithAccount();
    }

    @Test
    @Order(1)
    void dueVehicleIsDownloaded() {
        Terminal van = terminal(VAN3);
        // Counts as downloaded once the recorded time is within five minutes of now; the wait
        // allows 90 seconds.
        waitFor("Van 3 downloaded", () -> System.currentTimeMillis() - van.getTachographDownloaded() < 300000, 90000);
        idle(van);
        // The next due date must lie more than 79 days ahead.
        assertTrue(van.getTachographNextDownloadDate() > System.currentTimeMillis() + 79 * 86400000L);
        // Plate, then eight digits and four digits, with the .DDD extension.
        File[] files = file("Downloads").listFiles((d, name) -> name.matches("GHI-789_\\d{8}_\\d{4}\\.DDD"));
        assertEquals(1, files.length);
        assertTrue(rows().contains(text("TachographDownloadedAs", files[0].getName())));
    }

    @Test
    @Order(2)
    void dueCardIsDownloaded() {
        waitFor("the card downloaded", () -> file("Downloads").listFiles((d, name) -> name.startsWith("H100000011111101_Janos_Kovacs_")).length == 1, 90000);
        // The card's next download date must be over 17 days ahead.
        waitFor("the next card date", () -> terminal(TRUCK1).getCardNextDownloadDate() > System.currentTimeMillis() + 17 * 86400000L, 30000);
    }

    @Test
    @Order(3)
    void overdueDriverCardIsReported() {
        waitRow(text("DriverCardDownloadDaysAgo", "Anna", "Nagy", "H100000022222201", "30"));
    }

    @Test
    @Order(4)
    void downloadRequestedFromTheWeb() {
        Terminal truck = terminal(TRUCK1);
        idle(terminal(VAN3));
        idle(truck);
        server.command("web " + TRUCK1 + " " + (0x02 | 0x04 | 0x10 | 0x20));
        waitRow("Web initialized download received:");
        waitFor("the web download", () -> rows().stream().anyMatch(r -> r.startsWith(text("AuthenticatedStartingDownloadTachograph", text("WebDownload")))), 90000);
        waitFor("complete", () -> truck.getLastMessage().equals(text("DownloadComplete")), 60000);
        assertEquals(1, file("Downloads").listFiles((d, name) -> name.startsWith("ABC-123_")).length);
    }

    @Test
    @Order(5)
    void webDownloadOfAFrontTerminalIsOneSession() {
        Terminal truck = terminal(TRUCK2);
        idle(truck);
        server.command("web " + TRUCK2 + " " + (0x01 | 0x02));
        waitFor("the vehicle and its card downloaded", () -> {
            // Checked on every poll: at most one thread whose name starts with Truck 2's id may
            // exist, or the test fails at once.
            assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(TRUCK2)).count() <= 1, "two sessions at once");
            // Done when the vehicle file and Anna Nagy's card file both exist and the terminal's
            // thread has ended.
            return file("Downloads").listFiles((d, name) -> name.startsWith("DEF-456_") || name.startsWith("H100000022222201_")).length == 2
                    && !truck.TerminalThread.isAlive();
        }, 90000);
    }
}
