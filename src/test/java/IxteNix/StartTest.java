/*
 * Starts without an account and with the totray argument. The storage folder lies under a regular
 * file named a-file, so it can't be created. Five ordered tests share one program instance. The
 * login dialog stays open from test 2, is used in test 3's meantime, and is finally filled in test
 * 4. Test 0 checks that .settings still holds what the harness wrote, and tests 1 to 3 check the
 * tray, the login check and the windows the tray opens. Test 4 checks that logging in leaves the
 * main window hidden.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The start without an account, with the argument totray and a storage folder that can't be
 * made: the settings file kept, the tray, the login dialog and its check, the windows the tray
 * opens, then the log-in that keeps the main window hidden.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    @BeforeAll
    static void startWithoutAccount() throws Exception {
        server();
        card();
        // Because a-file is an empty regular file, a-file/Downloads can't be made as a directory.
        java.nio.file.Files.writeString(file("a-file").toPath(), "");
        settings(false, "file.storage=" + file("a-file/Downloads").getAbsolutePath());
        start("totray");
        // Ready once the tray icon exists and its menu has Exit.
        waitFor("the tray icon", () -> Main.trayIcon != null && trayItems().contains(text("Exit")), 30000);
    }

    @Test
    @Order(0)
    void settingsThatFailToLoadAreNotOverwritten() throws Exception {
        // The saved file must still hold the upload.url the harness wrote.
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/fileupload", savedSettings().getProperty("upload.url"));
    }

    @Test
    @Order(1)
    void trayOffersLoginButNoLogout() {
        assertEquals(text("Login"), trayItems().get(0));
        assertFalse(trayItems().contains(text("Logout")));
        assertSame(Main.ClientOffline, Main.trayIcon.getImage());
    }

    @Test
    @Order(2)
    void loginDialogRefusesAnEmptyUserName() {
        Window login = window(text("LoginTitle"));
        onEdt(() -> {
            // Leaves the user name empty with a password set, which must bring up the invalid-name
            // error.
            find(login, JTextField.class, 0).setText("");
            find(login, JTextField.class, 1).setText("demo");
            return null;
        });
        click(login, text("Ok"));
        Window error = window(text("InvalidUsernamePassword"));
        click(error, "OK");
        waitFor("the error closed", () -> !error.isShowing(), 10000);
        // After the error is closed, the login dialog must still be showing and no main window
        // exist.
        assertTrue(login.isShowing());
        assertNull(Main.TermTable);
    }

    @Test
    @Order(3)
    void trayOpensSettingsAndAbout() {
        tray(text("Settings"));
        // Found by the text of its server-name label, and it must be a SettingsWindow.
        Window settings = window(text("SettingsWindow.ServerName"));
        assertInstanceOf(SettingsWindow.class, settings);
        click(settings, text("Cancel"));
        tray(text("About"));
        // The About window is found by the program name and version, and its texts must include
        // the e-mail address.
        Window about = window(Settings.getProgramName() + " " + Main.GetVersionStr());
        assertTrue(texts(about).stream().anyMatch(t -> t.contains(Settings.getEmail())));
        click(about, text("Ok"));
    }

    @Test
    @Order(4)
    void loggedInToTrayTheWindowStaysHidden() {
        // The same login dialog that test 2 left open.
        Window login = window(text("LoginTitle"));
        onEdt(() -> {
            find(login, JTextField.class, 0).setText("demo");
            find(login, JTextField.class, 1).setText("demo");
            return null;
        });
        click(login, text("Ok"));
        loggedIn();
        assertFalse(onEdt(() -> Main.TermTable.isVisible()));
        // While the window is hidden, the tray's first item offers to show the terminal list.
        assertEquals(text("ShowTerminalList"), trayItems().get(0));
    }
}
