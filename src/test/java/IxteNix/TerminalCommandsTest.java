/*
 * Drives MainWindow's vehicle menu commands against the Harness server's VirtualTerminal objects.
 * The tests run in @Order sequence because they share the server, the logged-in window and the
 * terminals' state. Each command is started through menu(...) and its dialogs are answered with
 * window and click. Each outcome is checked on both sides: on the client, the terminal's last
 * message or a status row; on the server, the bytes its VirtualTerminal holds afterwards. Tests
 * call idle(...) before each command, and the second test shows that a busy terminal refuses
 * another command.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.VirtualTerminal;

/**
 * The vehicle menu's terminal commands, run through MainWindow's methods as the menu runs them.
 * Truck 1 is online, Truck 2 is off, Van 3 has lost its CAN bus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerminalCommandsTest {

    /**
     * Client-side Terminal objects, looked up once after login and shared by all the ordered
     * tests.
     */
    static Terminal truck1;
    static Terminal truck2;

    @BeforeAll
    static void start() throws Exception {
        server();
        long now = System.currentTimeMillis() / 1000;
        // These are set before startWithAccount, so the program's first view of Truck 2 already
        // has state 0 and a last-online time an hour ago.
        server.terminal(TRUCK2).state = 0;
        server.terminal(TRUCK2).lastOnline = now - 3600;
        VirtualTerminal van = server.terminal(VAN3);
        // Van 3 is online with state 64 and 0xEE in byte 20 of its configuration;
        // canErrorRepairsTheCanAddress expects the repair to write 0xFB there.
        van.state = 64;
        van.lastOnline = now;
        van.config[20] = (byte) 0xEE;
        startWithAccount();
        truck1 = terminal(TRUCK1);
        truck2 = terminal(TRUCK2);
    }

    @Test
    @Order(1)
    void onlineCheckShowsTheStateAndAnOffTerminalAsOffline() {
        idle(truck1);
        // The check runs in the background, so waitFor polls the last message for up to 30
        // seconds.
        menu(() -> Main.TermTable.CheckOnlineStatus(truck1));
        waitFor("Truck 1 checked", () -> truck1.getLastMessage().equals(text("TerminalOnline")), 30000);
        idle(truck1);
        // The online terminal ends in state 1; the off terminal stays at 0.
        assertEquals(1, truck1.getTerminalState());
        idle(truck2);
        menu(() -> Main.TermTable.CheckOnlineStatus(truck2));
        waitFor("Truck 2 checked", () -> truck2.getLastMessage().equals(text("TerminalOffline")), 30000);
        assertEquals(0, truck2.getTerminalState());
    }

    @Test
    @Order(2)
    void aBusyTerminalRefusesASecondCommandAndCancelStopsIt() {
        idle(truck2);
        menu(() -> Main.TermTable.CheckOnlineStatus(truck2));
        // The check's TerminalThread must be alive first, so that the restart below finds the
        // terminal busy and is refused.
        waitFor("the check running", () -> truck2.TerminalThread.isAlive(), 10000);
        menu(() -> Main.TermTable.RestartTerminal(truck2));
        click(window(text("AnotherCommandInProgress")), "OK");
        menu(() -> Main.TermTable.CancelCommand(truck2));
        waitFor("cancelled", () -> truck2.getLastMessage().equals(text("CommandCanceld")), 30000);
        idle(truck2);
        // Once the terminal is idle, a second cancel has nothing to stop and shows
        // NoCommandInProgress.
        menu(() -> Main.TermTable.CancelCommand(truck2));
        click(window(text("NoCommandInProgress")), "OK");
    }

    @Test
    @Order(3)
    void restartTerminal() {
        idle(truck1);
        menu(() -> Main.TermTable.RestartTerminal(truck1));
        // The status row announcing the restart comes first; after that the terminal has to come
        // back online.
        waitRow(text("TerminalRestarting"));
        waitFor("back online", () -> truck1.getLastMessage().equals(text("TerminalOnline")), 30000);
    }

    @Test
    @Order(4)
    void atCommandShowsTheModemsAnswer() {
        idle(truck1);
        // Kept to prove that cancelling the AT dialog starts no new TerminalThread and leaves
        // manual download off.
        Thread before = truck1.TerminalThread;
        menu(() -> Main.TermTable.SendATCommand(truck1));
        Window cancelled = window("Enter AT Command:");
        click(cancelled, "Cancel");
        waitFor("the dialog closed", () -> !onEdt(cancelled::isShowing), 10000);
        assertSame(before, truck1.TerminalThread);
        assertFalse(truck1.isManualdownload());
        menu(() -> Main.TermTable.SendATCommand(truck1));
        Window input = window("Enter AT Command:");
        onEdt(() -> {
            // The command text is set on the event dispatch thread; the modem's reply then has to
            // appear as a status row.
            find(input, JTextField.class, 0).setText("AT+CSQ");
            return null;
        });
        click(input, "OK");
        waitRow("+CSQ: 21,99");
    }

    @Test
    @Order(5)
    void eraseDownloadsFormatsTheTerminal() {
        // Earlier tests leave a vehicle unit file on the server. Formatting must remove it and the
        // first card file.
        assertNotNull(server.terminal(TRUCK1).vuFile);
        command(truck1, action("Erase", truck1));
        assertEquals(text("FileSystemFormated"), truck1.getLastMessage());
        assertNull(server.terminal(TRUCK1).vuFile);
        assertNull(server.terminal(TRUCK1).cardFiles[0]);
    }

    @Test
    @Order(6)
    void firmwareUpload() throws Exception {
        byte[] firmware = new byte[700];
        new Random(1).nextBytes(firmware);
        File file = File.createTempFile("firmware", ".mhx");
        Files.write(file.toPath(), firmware);
        // With resendChunk set to 2 on the server's terminal, the upload still has to reach 100%
        // and leave the server with the same 700 random bytes.
        server.terminal(TRUCK1).resendChunk = 2;
        command(truck1, action("UpdateFW", truck1), file);
        assertTrue(rows().contains(text("StartingFWUpload", file.getName())));
        assertTrue(rows().contains(String.format(text("FWUploadPercentComplete"), 100f)));
        assertEquals(ErrorMessages.Error.fromMessage("FWWritenOK"), truck1.getLastMessage());
        assertArrayEquals(firmware, server.terminal(TRUCK1).firmware);
    }

    @Test
    @Order(7)
    void readParametersShowsTheValues() {
        idle(truck1);
        menu(() -> Main.TermTable.ReadParameter(truck1));
        // The values window is found by its title: parameter F190 followed by the hex of the bytes
        // of this 17-character string.
        Window values = window("F190 : " + Globals.getHexString("WDB9634031L000001".getBytes()));
        assertTrue(texts(values).stream().anyMatch(t -> t.startsWith("F97E : ") && t.contains("ABC-123")));
        click(values, "OK");
    }

    @Test
    @Order(8)
    void accessPointListIsEditedAndWrittenBack() {
        idle(truck1);
        menu(() -> Main.TermTable.GetAPList(truck1, 100, 100));
        Window list = window(text("APList.UseOpen"));
        JTable table = onEdt(() -> find(list, JTable.class, 0));
        // The server starts with one access point, "Depot"; Add appends a second row, whose name
        // and key are typed on the event dispatch thread.
        assertEquals("Depot", onEdt(() -> table.getValueAt(0, 0)));
        click(list, text("APList.Add"));
        waitFor("a new row", () -> onEdt(table::getRowCount) == 2, 10000);
        onEdt(() -> {
            table.setValueAt("Workshop", 1, 0);
            table.setValueAt("wifikey", 1, 1);
            return null;
        });
        click(list, text("Ok"));
        waitFor("written", () -> truck1.getLastMessage().equals(text("APListUpdated")), 30000);
        // Row 1 on the server is the added one: element 0 is the name, element 1 the key.
        assertEquals("Workshop", server.terminal(TRUCK1).ap.get(1)[0]);
        assertEquals("wifikey", server.terminal(TRUCK1).ap.get(1)[1]);
    }

    @Test
    @Order(9)
    void terminalSettingsAreReadChangedAndWritten() {
        idle(truck1);
        byte[] config = server.terminal(TRUCK1).config;
        System.arraycopy(new byte[]{0x20, (byte) 0xA1, 0x07, 0}, 0, config, 12, 4); // second CAN rate 500000
        // The expected configuration is the server's after the change to bytes 12 to 15, with only
        // byte 20 changed to 240; every other byte has to be written back as it was read.
        byte[] expected = config.clone();
        expected[20] = (byte) 240;
        menu(() -> Main.TermTable.ReadTerminalSettings(truck1));
        Window settings = window(text("CANaddress"));
        onEdt(() -> {
            JSpinner can = null;
            // Searches the spinners in order for the one showing 251 (0xFB), the value of byte 20,
            // and changes it to 240.
            for (int i = 0; can == null; i++) {
                JSpinner s = find(settings, JSpinner.class, i);
                can = Integer.valueOf(251).equals(s.getValue()) ? s : null;
            }
            can.setValue(240);
            return null;
        });
        click(settings, text("Ok"));
        waitFor("changed", () -> truck1.getLastMessage().equals(text("ConfigurationChanged")), 30000);
        assertArrayEquals(expected, server.terminal(TRUCK1).config);
    }

    @Test
    @Order(10)
    void wifiTerminalSettingsAreWrittenBackAsRead() {
        VirtualTerminal wifi = server.terminal(TRUCK1);
        // The server's terminal becomes type 2 with firmware 62 and a 4-byte configuration. The
        // online command makes the client pick up the WIFI type and firmware before the settings
        // are read.
        wifi.type = 2;
        wifi.fw = 62;
        wifi.config = new byte[]{0, 0, 0x05, (byte) 0xFB};
        server.command("online " + TRUCK1);
        waitFor("a WIFI terminal", () -> truck1.getType() == Terminal.Terminal_Type.WIFI && truck1.getFw() == 62, 30000);
        idle(truck1);
        menu(() -> Main.TermTable.ReadTerminalSettings(truck1));
        // Pressing Ok without any change must write the 4 bytes back exactly as they were read.
        click(window(text("CANaddress")), text("Ok"));
        waitFor("written", () -> truck1.getLastMessage().equals(text("ConfigurationChanged")), 30000);
        assertArrayEquals(new byte[]{0, 0, 0x05, (byte) 0xFB}, server.terminal(TRUCK1).config);
    }

    @Test
    @Order(11)
    void canErrorRepairsTheCanAddress() {
        Terminal van = terminal(VAN3);
        idle(van);
        // The online check rewrites byte 20 from 0xEE to 0xFB and logs the change, after which the
        // state returns to 1.
        assertEquals(64, van.getTerminalState());
        menu(() -> Main.TermTable.CheckOnlineStatus(van));
        waitRow(text("CANAddressChanged", "0xEE", "0xFB"));
        assertEquals((byte) 0xFB, server.terminal(VAN3).config[20]);
        waitFor("CAN back", () -> van.getTerminalState() == 1, 30000);
    }
}
