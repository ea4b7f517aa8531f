package IxteNix;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import standin.CompanyCardStandIn;
import standin.RduServer;

/**
 * Starts the program in the test's JVM the way a user does, against the server stand-in (and the
 * company card stand-in in the first virtual reader when asked), and looks at what it shows: the
 * status log, the log (tray messages are logged too) and its windows. Each test class runs in a
 * JVM of its own.
 */
final class Harness {

    static final String TRUCK1 = "TSW00000000000001";
    static final String TRUCK2 = "RDU00000000000002";
    static final String VAN3 = "RDU00000000000003";
    static RduServer server;
    static CompanyCardStandIn card;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private Harness() {
    }

    /**
     * The program's folder, beside target/classes.
     */
    static File dir() {
        return new File("target");
    }

    static File file(String name) {
        return new File(dir(), name);
    }

    /**
     * Starts the server stand-in with the data of stubs/server.properties.
     */
    static RduServer server() throws IOException {
        server = new RduServer(new File("stubs/server.properties"));
        server.uploads = file("uploads");
        server.start(0, 0);
        return server;
    }

    /**
     * Writes a .settings that points the program at the server stand-in, with the demo account
     * when account is set, and the given key=value pairs.
     */
    static void settings(boolean account, String... pairs) throws IOException {
        Properties p = new Properties();
        p.setProperty("server.name", "127.0.0.1");
        p.setProperty("server.port", Integer.toString(server.getPort()));
        p.setProperty("server.secure", "false");
        p.setProperty("upload.url", "http://127.0.0.1:" + server.getHttpPort() + "/fileupload");
        p.setProperty("update.server", "http://127.0.0.1:" + server.getHttpPort() + "/SW/");
        p.setProperty("update.lastcheck", Long.toString(System.currentTimeMillis()));
        if (account) {
            p.setProperty("username", "demo");
            p.setProperty("password", new SVTCrypt().Encrypt("demo"));
        }
        for (String pair : pairs) {
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        try (FileOutputStream out = new FileOutputStream(file(".settings"))) {
            p.store(out, null);
        }
    }

    static Properties savedSettings() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file(".settings"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Puts the company card stand-in of stubs/card.properties, changed by the key=value pairs, in
     * the first virtual reader.
     */
    static void card(String... pairs) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/card.properties")) {
            p.load(in);
        }
        for (String pair : pairs) {
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        card = new CompanyCardStandIn(p);
        card.insert(35963);
        Thread.sleep(1500);
    }

    /**
     * Starts the program with the company card in the reader and the demo account in .settings,
     * with the given key=value pairs, and waits for the lists.
     */
    static void startWithAccount(String... pairs) throws Exception {
        card();
        settings(true, pairs);
        start();
        loggedIn();
    }

    /**
     * Clears what an earlier start left in the program's folder, then starts the program.
     */
    static void start(String... args) throws IOException {
        clear();
        launch(args);
    }

    static void clear() throws IOException {
        for (String name : new String[]{"Downloads", "Temp", "Update", "API.csv", "FTP.csv"}) {
            delete(file(name));
        }
    }

    static void launch(String... args) {
        OutputStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        new Thread(() -> Main.main(args), "main").start();
        waitFor("the program's texts", () -> Main.messages != null, 30000);
    }

    static void delete(File f) throws IOException {
        if (f.exists()) {
            try (var walk = Files.walk(f.toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Waits until the lists are loaded and the main window and the tray menu of a session exist.
     */
    static void loggedIn() {
        waitFor("the lists loaded", () -> Main.TermTable != null && !Main.LoadingTerminals
                && !trayItems().get(0).equals(text("Login")), 60000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                fail(ex);
            }
        }
    }

    static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    static void waitLog(String text) {
        waitFor("the log to say \"" + text + "\"", () -> log().contains(text), 30000);
    }

    /**
     * The bundle's text for the key, with the arguments put in.
     */
    static String text(String key, Object... args) {
        return Globals.Stringformat(Main.messages.getString(key), args);
    }

    /**
     * The messages of the status log, newest first.
     */
    static List<String> rows() {
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < Main.TermTable.modelStatusListTable.getRowCount(); i++) {
                rows.add(String.valueOf(Main.TermTable.modelStatusListTable.getValueAt(i, 4)));
            }
            return rows;
        });
    }

    static void waitRow(String text) {
        waitFor("a status row \"" + text + "\"", () -> rows().stream().anyMatch(r -> r.contains(text)), 60000);
    }

    static <T> T onEdt(Supplier<T> s) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(s.get()));
        } catch (InterruptedException | InvocationTargetException ex) {
            fail(ex);
        }
        return result.get();
    }

    /**
     * Does what a menu item does: runs the action on the event thread without waiting for it.
     */
    static void menu(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /**
     * Chooses the tray menu's item with the given label.
     */
    static void tray(String label) {
        menu(() -> {
            java.awt.PopupMenu popup = Main.trayIcon.getPopupMenu();
            for (int i = 0; i < popup.getItemCount(); i++) {
                if (popup.getItem(i).getLabel().equals(label)) {
                    popup.getItem(i).dispatchEvent(new java.awt.event.ActionEvent(popup.getItem(i), java.awt.event.ActionEvent.ACTION_PERFORMED, label));
                    return;
                }
            }
            fail("No tray item " + label);
        });
    }

    static List<String> trayItems() {
        return onEdt(() -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Main.trayIcon.getPopupMenu().getItemCount(); i++) {
                items.add(Main.trayIcon.getPopupMenu().getItem(i).getLabel());
            }
            return items;
        });
    }

    /**
     * Waits for a shown window holding the text and returns it.
     */
    static Window window(String text) {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor("a window showing \"" + text + "\"", () -> {
            found.set(onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && texts(w).stream().anyMatch(t -> t.contains(text))) {
                        return w;
                    }
                }
                return null;
            }));
            return found.get() != null;
        }, 60000);
        return found.get();
    }

    /**
     * The texts of the window's title, labels, buttons and text fields.
     */
    static List<String> texts(Component c) {
        List<String> texts = new ArrayList<>();
        if (c instanceof java.awt.Dialog) {
            texts.add(((java.awt.Dialog) c).getTitle());
        } else if (c instanceof java.awt.Frame) {
            texts.add(((java.awt.Frame) c).getTitle());
        } else if (c instanceof JLabel) {
            texts.add(((JLabel) c).getText());
        } else if (c instanceof AbstractButton) {
            texts.add(((AbstractButton) c).getText());
        } else if (c instanceof JTextComponent) {
            texts.add(((JTextComponent) c).getText());
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                texts.addAll(texts(child));
            }
        }
        texts.removeIf(t -> t == null);
        return texts;
    }

    /**
     * The component of the type at the index, counted in the order they were added.
     */
    static <T> T find(Container c, Class<T> type, int index) {
        List<T> all = new ArrayList<>();
        collect(c, type, all);
        return all.get(index);
    }

    private static <T> void collect(Component c, Class<T> type, List<T> all) {
        if (type.isInstance(c)) {
            all.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, all);
            }
        }
    }

    /**
     * Presses the window's button with the text.
     */
    static void click(Window w, String button) {
        menu(() -> {
            List<AbstractButton> buttons = new ArrayList<>();
            collect(w, AbstractButton.class, buttons);
            buttons.stream().filter(b -> button.equals(b.getText())).findFirst().orElseThrow().doClick();
        });
    }

    /**
     * The main window's menu item with the text.
     */
    static javax.swing.JMenuItem menuItem(String text) {
        return onEdt(() -> {
            javax.swing.JMenuBar bar = Main.TermTable.getJMenuBar();
            for (int m = 0; m < bar.getMenuCount(); m++) {
                for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
                    javax.swing.JMenuItem item = bar.getMenu(m).getItem(i);
                    if (item != null && item.getText().equals(text)) {
                        return item;
                    }
                }
            }
            return null;
        });
    }

    /**
     * Picks the file in the file chooser that is showing.
     */
    static void choose(File file) {
        AtomicReference<javax.swing.JFileChooser> chooser = new AtomicReference<>();
        waitFor("a file chooser", () -> {
            chooser.set(onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    List<javax.swing.JFileChooser> found = new ArrayList<>();
                    collect(w, javax.swing.JFileChooser.class, found);
                    if (w.isShowing() && !found.isEmpty()) {
                        return found.get(0);
                    }
                }
                return null;
            }));
            return chooser.get() != null;
        }, 30000);
        menu(() -> {
            chooser.get().setSelectedFile(file);
            chooser.get().approveSelection();
        });
    }

    /**
     * One of MainWindow's private menu actions.
     */
    static Runnable action(String name, Terminal t) {
        return () -> {
            try {
                java.lang.reflect.Method m = MainWindow.class.getDeclaredMethod(name, Terminal.class);
                m.setAccessible(true);
                m.invoke(Main.TermTable, t);
            } catch (ReflectiveOperationException ex) {
                fail(ex);
            }
        };
    }

    static Terminal terminal(String id) {
        return Terminal.getTerminalbyId(id);
    }

    /**
     * Runs the command as its menu item does and waits until the session it started has ended.
     */
    static void command(Terminal t, Runnable action, File... choose) {
        idle(t);
        Thread before = t.TerminalThread;
        menu(action);
        for (File f : choose) {
            choose(f);
        }
        waitFor("the command on " + t.getID(), () -> t.TerminalThread != before && t.TerminalThread.getState() != Thread.State.NEW, 60000);
        idle(t);
    }

    /**
     * Waits until no command runs on the terminal.
     */
    static void idle(Terminal t) {
        waitFor(t.getID() + " idle", () -> t.TerminalThread == null || !t.TerminalThread.isAlive(), 90000);
    }
}
