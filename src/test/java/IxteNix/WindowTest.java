/*
 * Checks main-window and tray behaviour on a program logged in by startWithAccount. The tests run
 * in @Order sequence because they share one window and its state. Components are found with
 * Harness's find and window helpers and are read or changed only inside onEdt, on the event
 * dispatch thread. The tab indexes used are 0 for Status, 1 for Vehicles and 2 for Cards, as the
 * View menu test confirms.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window and tray jobs: the downloads folder, the tray icon, the View menu and its
 * keys, the filters, the status log's Clear, About, and Settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

    /**
     * The main window's tabbed pane, found once after login.
     */
    static JTabbedPane tabs;

    @BeforeAll
    static void start() throws Exception {
        server();
        startWithAccount();
        tabs = onEdt(() -> find(Main.TermTable, JTabbedPane.class, 0));
    }

    /**
     * The component after the label with the text, as the settings window lays them out.
     */
    static Component field(Container c, String label) {
        // Searches depth first: the first JLabel anywhere under c whose text equals label wins,
        // and the component right after it in the same parent is returned. Returns null when no
        // label matches.
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JLabel && label.equals(((JLabel) c.getComponent(i)).getText())) {
                return c.getComponent(i + 1);
            }
            if (c.getComponent(i) instanceof Container) {
                Component f = field((Container) c.getComponent(i), label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void showDownloadsOpensTheStorageFolder() throws Exception {
        // The downloads folder is deleted first, so opening it has to create it. The marker file
        // must then hold the canonical Downloads path.
        delete(file("Downloads"));
        File opened = file("folders-opened");
        opened.delete();
        tray(text("ShowDownloads"));
        waitFor("the file manager stand-in", () -> opened.exists(), 10000);
        assertEquals(file("Downloads").getCanonicalPath(), new String(java.nio.file.Files.readAllBytes(opened.toPath())).trim());
    }

    @Test
    @Order(2)
    void rightClickOnAVehicleOpensItsMenu() throws Exception {
        menu(menuItem(text("MainWindow.Vehicles"))::doClick);
        // Finds the centre of row 0, column 2 of the Vehicles table, in window coordinates.
        JXTable vehicles = onEdt(() -> find((Container) tabs.getComponentAt(1), JXTable.class, 0));
        java.awt.Point row = onEdt(() -> {
            java.awt.Rectangle cell = vehicles.getCellRect(0, 2, true);
            return SwingUtilities.convertPoint(vehicles, cell.x + cell.width / 2, cell.y + cell.height / 2, Main.TermTable);
        });
        // The main window's screen position, found by a title containing " - demo - ". The right
        // click lands at the window origin plus the cell point.
        int[] frame = ExitTest.geometry(ExitTest.window(" - demo - "));
        // No popup window may exist before the click; after it, ExitTest.window looks for one.
        assertEquals("", ExitTest.xdotool("search", "--onlyvisible", "--name", "^sun-awt-X11-XPopupMenuPeer$"));
        ExitTest.xdotool("mousemove", Integer.toString(frame[0] + row.x), Integer.toString(frame[1] + row.y), "click", "3");
        ExitTest.window("^sun-awt-X11-XPopupMenuPeer$");
        // The right click also selects row 0.
        assertEquals(0, (int) onEdt(vehicles::getSelectedRow));
        ExitTest.xdotool("key", "Escape");
    }

    @Test
    @Order(3)
    void trayIconHidesAndShowsTheWindow() {
        // Calls every action listener of the tray icon directly with an ACTION_PERFORMED event.
        Runnable click = () -> {
            for (java.awt.event.ActionListener l : Main.trayIcon.getActionListeners()) {
                l.actionPerformed(new ActionEvent(Main.trayIcon, ActionEvent.ACTION_PERFORMED, null));
            }
        };
        menu(click);
        waitFor("hidden", () -> !onEdt(Main.TermTable::isVisible), 10000);
        // The first tray item follows the window: ShowTerminalList while it is hidden, HideWindow
        // while it is shown.
        assertEquals(text("ShowTerminalList"), trayItems().get(0));
        tray(text("ShowTerminalList"));
        waitFor("shown", () -> onEdt(Main.TermTable::isVisible), 10000);
        assertEquals(text("HideWindow"), trayItems().get(0));
    }

    @Test
    @Order(4)
    void viewMenuAndItsKeysSwitchTheTabs() {
        menu(menuItem(text("MainWindow.Cards"))::doClick);
        waitFor("the cards tab", () -> onEdt(tabs::getSelectedIndex) == 2, 10000);
        // Ctrl+2 goes through the root pane's key bindings instead of as a real key press, and
        // must select the Vehicles tab.
        onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(Main.TermTable.getRootPane(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_2, KeyEvent.CHAR_UNDEFINED)));
        waitFor("the vehicles tab", () -> onEdt(tabs::getSelectedIndex) == 1, 10000);
        menu(menuItem(text("MainWindow.Status"))::doClick);
        waitFor("the status tab", () -> onEdt(tabs::getSelectedIndex) == 0, 10000);
    }

    /**
     * Sets the text of the tab's first text field and fires its action to apply the filter; an
     * empty text removes it.
     */
    static void filter(int tab, String text) {
        onEdt(() -> {
            JTextField field = find((Container) tabs.getComponentAt(tab), JTextField.class, 0);
            field.setText(text);
            field.postActionEvent();
            return null;
        });
    }

    @Test
    @Order(5)
    void filtersNarrowTheTablesAndTheTabTitlesCount() {
        JXTable vehicles = onEdt(() -> find((Container) tabs.getComponentAt(1), JXTable.class, 0));
        filter(1, "truck");
        // After the filter the Vehicles title reads (2/2), while the Cards title shows a single
        // count, (1).
        assertEquals(2, (int) onEdt(vehicles::getRowCount));
        assertEquals(text("MainWindow.Vehicles") + " (2/2)", onEdt(() -> tabs.getTitleAt(1)));
        filter(1, "");
        assertEquals(3, (int) onEdt(vehicles::getRowCount));
        JXTable cards = onEdt(() -> find((Container) tabs.getComponentAt(2), JXTable.class, 0));
        filter(2, "nagy");
        assertEquals(1, (int) onEdt(cards::getRowCount));
        assertEquals(text("MainWindow.Cards") + " (1)", onEdt(() -> tabs.getTitleAt(2)));
        filter(2, "");
        assertEquals(2, (int) onEdt(cards::getRowCount));
    }

    @Test
    @Order(6)
    void clearEmptiesTheStatusLog() {
        // The server's insert command produces a status row, so Clear has something to empty.
        server.command("insert " + TRUCK1 + " 2 1 H100000099999901");
        waitFor("a row", () -> !rows().isEmpty(), 30000);
        click(Main.TermTable, text("MainWindow.ClearLog"));
        waitFor("the log empty", () -> rows().isEmpty(), 10000);
    }

    @Test
    @Order(7)
    void aboutShowsNameVersionAndContact() {
        menu(menuItem(text("MainWindow.About"))::doClick);
        Window about = window(Settings.getProgramName() + " " + Main.GetVersionStr());
        // All texts of the About window are joined, and each of phone, e-mail, website and address
        // must appear in them.
        String contact = String.join("\n", texts(about));
        for (String data : new String[]{Settings.getPhone(), Settings.getEmail(), Settings.getWebsite(), Settings.getAddress()}) {
            assertTrue(contact.contains(data), data);
        }
        click(about, text("Ok"));
    }

    @Test
    @Order(8)
    void settingsAreSavedAndUsed() throws Exception {
        menu(menuItem(text("MainWindow.Settings"))::doClick);
        Window settings = window(text("SettingsWindow.ServerName"));
        File store = file("Store");
        // The spinner and the text field are found by their labels and set before the update check
        // and Ok.
        onEdt(() -> {
            ((JSpinner) field(settings, text("SettingsWindow.DownloadNrDays"))).setValue(45);
            ((JTextField) field(settings, text("SettingsWindow.StorageDirectory"))).setText(store.getAbsolutePath());
            return null;
        });
        click(settings, text("SettingsWindow.CheckUpdateButton"));
        click(window(text("YouHaveTheLatestVersion")), "OK");
        click(settings, text("Ok"));
        waitFor("saved", () -> {
            try {
                return "45".equals(savedSettings().getProperty("download.nrdays"));
            } catch (java.io.IOException ex) {
                return false;
            }
        }, 10000);
        // The storage directory is saved with a trailing file separator added.
        assertEquals(store.getAbsolutePath() + File.separator, savedSettings().getProperty("file.storage"));
        Terminal truck = terminal(TRUCK1);
        idle(truck);
        menu(() -> Main.TermTable.DownloadTachograph(truck, 100, 100));
        Window download = window(text("SettingsWindow.Days"));
        // The download dialog's first spinner has to start at the saved 45 days.
        assertEquals(45, onEdt(() -> find(download, JSpinner.class, 0).getValue()));
        click(download, text("Cancel"));
    }
}
