/*
 * Runs one program instance in the test's JVM for all nine ordered tests, and each test starts
 * from the state the one before left. Test 5 replaces the server, test 6 logs out, and tests 8 and
 * 9 change the proxy settings in memory. The static server field always points at the running
 * server, so later waits and the AfterAll rewrite of .settings use the replacement. stopProxy ends
 * microsocks, if test 8 started it, and writes .settings again with the account and no proxy.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.SplashScreen;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.RduServer;

/**
 * A session with the server stand-in: the start with the account of .settings and the splash (which
 * surefire's -splash shows, as the jar's manifest does), pushed events, the display-error flag,
 * Refresh, a lost server, logout, a wrong password and a new log-in, and the log-in through a SOCKS
 * proxy (Debian's microsocks) with the right and a wrong proxy password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest {

    /**
     * Static, so stopProxy can reach it; it stays null when test 8 never ran.
     */
    private static Process proxy;

    @BeforeAll
    static void start() throws Exception {
        server();
        startWithAccount();
    }

    /**
     * Stops microsocks and leaves a .settings without the proxy for bin/start.
     */
    @AfterAll
    static void stopProxy() throws IOException {
        if (proxy != null) {
            proxy.destroy();
        }
        // settings(true) builds the file from the current server field, which after test 5 is the
        // replacement server.
        settings(true);
    }

    @Test
    @Order(1)
    void listsFillTheMainWindowAfterTheSplash() {
        waitFor("the splash closed", () -> SplashScreen.getSplashScreen() == null, 30000);
        // Besides the splash being gone, the log must not hold the message written when no splash
        // screen was found.
        assertFalse(log().contains("SplashScreen.getSplashScreen() returned null"));
        waitFor("the main window", () -> onEdt(() -> Main.TermTable.isVisible()), 30000);
        // These counts and names come from stubs/server.properties: three terminals and two driver
        // cards.
        assertEquals(3, Main.Terminals.size());
        assertEquals("Truck 1", terminal(TRUCK1).getName());
        assertEquals(2, Main.DriverCards.size());
        assertEquals("Kovacs", DriverCard.getDriverCardbyCardNumber("H100000011111101").getLastName());
        // assertSame checks that the tray holds the very ClientOnline image object, not just an
        // equal one.
        assertSame(Main.ClientOnline, Main.trayIcon.getImage());
        assertEquals(Main.GetTitle(), Main.trayIcon.getToolTip());
    }

    @Test
    @Order(2)
    void pushedEventsShowInTheStatusLogAndTheRow() {
        server.command("insert " + TRUCK1 + " 2 1 H100000099999901");
        // The expected row is built from the bundle with the card type text, the card number and
        // "2", as pushed in the insert command.
        String inserted = text("DriverCardInserted", text("DriverCard"), "H100000099999901", "2");
        waitRow(inserted);
        assertEquals(inserted, terminal(TRUCK1).getLastMessage());
        server.command("online " + VAN3);
        waitFor("Van 3 online", () -> terminal(VAN3).getTerminalState() == 1 && terminal(VAN3).getLastMessage().equals(text("TerminalOnline")), 30000);
    }

    @Test
    @Order(3)
    void displayErrorFlagReachesTheServer() {
        onEdt(() -> {
            int row = Main.DriverCards.indexOf(DriverCard.getDriverCardbyCardNumber("H100000022222201"));
            // Editing through a new DriverCardListModel over Main.DriverCards is what must send
            // the flag; the test then polls the server's record of that driver.
            new DriverCardListModel(Main.DriverCards).setValueAt(false, row, DriverCard.DisplayErrorIndex);
            return null;
        });
        waitFor("the flag at the server", () -> !server.driver("H100000022222201").displayError, 30000);
    }

    @Test
    @Order(4)
    void refreshLoadsTheListAgainAndWarnsWhileLoading() {
        // A 4-second server delay keeps LoadingTerminals true long enough for the second Refresh
        // click to hit the loading warning.
        server.delay = 4000;
        // Renaming the terminal at the server lets the wait tell the reloaded list from the old
        // one.
        server.terminal(TRUCK2).name = "Truck 2 renamed";
        JMenuItem refresh = menuItem(text("MainWindow.Refresh"));
        menu(refresh::doClick);
        waitFor("loading", () -> Main.LoadingTerminals, 10000);
        menu(refresh::doClick);
        click(window(text("PleasWaitLoadingTerminals")), "OK");
        waitFor("the new list", () -> terminal(TRUCK2) != null && terminal(TRUCK2).getName().equals("Truck 2 renamed"), 30000);
        server.delay = 0;
    }

    @Test
    @Order(5)
    void lostServerIsLoggedInAgainByTheRetryTimer() throws Exception {
        // The replacement server starts on the same port, the one .settings names, so the retry
        // timer can reach it.
        int port = server.getPort();
        server.stop();
        waitFor("the tray offline", () -> Main.trayIcon.getImage() == Main.ClientOffline
                && Main.trayIcon.getToolTip().equals(Main.GetName() + text("CantConnectToServerTitle")), 30000);
        RduServer again = new RduServer(new java.io.File("stubs/server.properties"));
        again.start(port, 0);
        server = again;
        // Up to 90 seconds, since reconnecting depends on the program's retry timer.
        waitFor("the tray online", () -> Main.trayIcon.getImage() == Main.ClientOnline, 90000);
        loggedIn();
    }

    @Test
    @Order(6)
    void logoutClearsTheAccount() throws Exception {
        tray(text("Logout"));
        waitFor("the window gone", () -> Main.TermTable == null, 30000);
        waitFor("the Login menu", () -> trayItems().get(0).equals(text("Login")), 30000);
        assertFalse(trayItems().contains(text("Logout")));
        // After logout, .settings keeps the keys but with an empty user name and a password that
        // decrypts to "".
        assertEquals("", savedSettings().getProperty("username"));
        assertEquals("", new SVTCrypt().Decrypt(savedSettings().getProperty("password")));
    }

    @Test
    @Order(7)
    void wrongPasswordShowsTheLoginErrorThenTheRightOneLogsIn() throws Exception {
        tray(text("Login"));
        logIn("wrong");
        waitLog(text("LoginErrorDescripton", Settings.getEmail()));
        waitFor("the login error tooltip", () -> Main.trayIcon.getToolTip().endsWith(text("LoginErrorTitle")), 30000);
        // A failed log-in must leave no main window.
        assertNull(Main.TermTable);
        tray(text("Login"));
        logIn("demo");
        loggedIn();
        assertEquals("demo", savedSettings().getProperty("username"));
        assertEquals("demo", new SVTCrypt().Decrypt(savedSettings().getProperty("password")));
    }

    @Test
    @Order(8)
    void socksProxyOfTheSettingsCarriesTheLogin() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        proxy = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", Integer.toString(port), "-u", "fleet", "-P", "secret")
                .redirectErrorStream(true).redirectOutput(file("microsocks.log")).start();
        // Polls until microsocks accepts a connection, so the log-in doesn't race its start.
        waitFor("the proxy", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        }, 10000);
        logOutAndSetProxy(port, "secret");
        tray(text("Login"));
        logIn("demo");
        loggedIn();
        assertEquals(3, Main.Terminals.size());
        // microsocks logging a connection to the server's port shows the log-in went through the
        // proxy.
        assertTrue(Files.readString(file("microsocks.log").toPath()).contains("connected to 127.0.0.1:" + server.getPort()));
    }

    @Test
    @Order(9)
    void wrongProxyPasswordCantConnect() {
        // Keeps the port test 8 stored and changes only the proxy password.
        logOutAndSetProxy(Settings.getProxySOCKSPort(), "wrong");
        // Set before the attempt so the last assertion can check that the failed proxy connection
        // didn't turn it off.
        Settings.setSecure(true);
        // Only log output written after this offset is searched, so messages from test 8 can't
        // satisfy the wait.
        int from = log().length();
        tray(text("Login"));
        logIn("demo");
        waitFor("the can't-connect error", () -> log().substring(from).contains("SOCKS : authentication failed")
                && log().substring(from).contains(text("CantConnectToServer", "127.0.0.1:" + server.getPort())), 30000);
        assertNull(Main.TermTable);
        assertTrue(Main.Terminals.isEmpty());
        assertTrue(Settings.isSecure(), "the failed connection left the secure connection");
    }

    /**
     * Logs out and sets the proxy as the settings window does.
     */
    private static void logOutAndSetProxy(int port, String password) {
        tray(text("Logout"));
        waitFor("the Login menu", () -> trayItems().get(0).equals(text("Login")), 30000);
        // Changes the settings in memory while logged out, so the next log-in uses them.
        Settings.setConnectionType(1);
        Settings.setProxySOCKSServername("127.0.0.1");
        Settings.setProxySOCKSPort(port);
        Settings.setProxySOCKSUsername("fleet");
        Settings.setProxySOCKSPassword(password);
    }

    private static void logIn(String password) {
        // The first field takes the user name and the second the password; Ok is found by its
        // bundle text.
        Window login = window(text("LoginTitle"));
        onEdt(() -> {
            find(login, JTextField.class, 0).setText("demo");
            find(login, JTextField.class, 1).setText(password);
            return null;
        });
        click(login, text("Ok"));
    }
}
