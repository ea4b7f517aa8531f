package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A driver card in the reader is not taken for the company card: the program asks for one.
 */
class NoCompanyCardTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        card("type=1");
        settings(true);
        Harness.start();
    }

    @Test
    void driverCardIsNotTakenAndACompanyCardIsAskedFor() throws Exception {
        click(window(text("PleaseInsertCompanyCard")), "Cancel");
        loggedIn();
        assertNull(Main.sc.getCompanycard());
        assertEquals("0000000000000000", savedSettings().getProperty("download.cardserial"));
        waitFor("the reader state at the server", () -> server.records.contains("reader 0 00000001"), 30000);
    }
}
