package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The company card of the account in the reader: found at log-in, reported to the server, and
 * used for a vehicle unit's remote authentication.
 */
class CompanyCardTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        startWithAccount();
    }

    @Test
    void foundAtLoginUsedAndSaved() throws Exception {
        waitLog(text("UsingCompanyCard", "H000000123456001"));
        Properties saved = savedSettings();
        assertEquals("H000000123456001", saved.getProperty("download.cardnumber"));
        assertEquals("1122334455667788", saved.getProperty("download.cardserial"));
        assertEquals("0", saved.getProperty("download.selectedcardreader"));
        String card = "1122334455667788" + Globals.getHexString("H000000123456001".getBytes());
        waitFor("the card at the server", () -> server.records.stream().anyMatch(r -> r.startsWith("reader 1 ") && r.endsWith(card)), 30000);
    }

    /**
     * The VU puts 0x20 before the APDUs it sends the card. The server learns that the reader
     * works for the vehicle (status 3), not the error its empty second slot gave at log-in.
     */
    @Test
    void remoteAuthenticationOfTheVehicleUnit() {
        Terminal truck = terminal(TRUCK1);
        server.terminal(TRUCK1).prefixed = true;
        idle(truck);
        menu(() -> Main.TermTable.DownloadCards(truck));
        waitRow(text("StartRemoteSession"));
        waitRow(text("AuthenticatedStartingDownloadDriverCards", text("Manual")));
        assertEquals("Demo Transport Ltd", Main.sc.getCompanycard().getCompanyName());
        waitFor("the reader working at the server", () -> server.records.stream().anyMatch(r -> r.startsWith("reader 1 03")), 30000);
    }
}
