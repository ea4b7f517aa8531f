/*
 * Runs the program as a separate java process and drives it through xdotool as a user would:
 * windows are found by name, clicked at points worked out from their geometry, and sent keys.
 * program deletes earlier run folders, starts the child with stdout and stderr in a temporary log,
 * and returns once the log holds the marker text. ends then checks that the child exits within 30
 * seconds with status 0 and that no JavaEmbeddedFrame window remains, and it kills the child
 * either way.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exit, from the tray and from File > Exit, with the program in a process of its own, driven with
 * xdotool as a user drives it: the process ends and its tray icon goes.
 */
class ExitTest {

    /**
     * The order matters: settings reads server.getPort(), so server() must have set the static
     * server field first.
     */
    @BeforeAll
    static void startServer() throws Exception {
        server();
        card();
        settings(true);
    }

    static Process program(File out) throws Exception {
        // Deletes these folders under target before each launch, so a test doesn't start with
        // files an earlier run left.
        for (String name : new String[]{"Downloads", "Temp", "Update"}) {
            delete(file(name));
        }
        // Uses surefire's test class path when it is set, otherwise this JVM's own class path, so
        // the child runs the same classes.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "IxteNix.Main")
                .redirectErrorStream(true).redirectOutput(out).start();
        // A failed read counts as not ready yet, so polling goes on for up to 60 seconds.
        waitFor("the lists loaded", () -> {
            try {
                return Files.readString(out.toPath()).contains("Parameter : 7A");
            } catch (java.io.IOException ex) {
                return false;
            }
        }, 60000);
        return p;
    }

    static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Reads all output before waitFor, so a full pipe can't stall xdotool; the exit status is
        // not checked.
        Process x = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(x.getInputStream().readAllBytes()).trim();
        x.waitFor();
        return output;
    }

    /**
     * The window's x, y, width and height on the screen.
     */
    static int[] geometry(String window) throws Exception {
        int[] g = new int[4];
        // Lines such as "WIDTH=200" fill g[2]; other keys get index -1 and are skipped, and a
        // missing key leaves 0.
        for (String line : xdotool("getwindowgeometry", "--shell", window).split("\n")) {
            String[] kv = line.split("=");
            int i = java.util.List.of("X", "Y", "WIDTH", "HEIGHT").indexOf(kv[0]);
            if (i >= 0) {
                g[i] = Integer.parseInt(kv[1]);
            }
        }
        return g;
    }

    /**
     * Clicks the button at the window's middle column, y pixels from its top (from its bottom
     * when negative, at its middle when 0).
     */
    static void click(String window, int button, int at) throws Exception {
        int[] g = geometry(window);
        // For g = {100, 50, 200, 300}: x is 200; at=40 gives y=90, at=-6 gives 344 and at=0 gives
        // 200.
        xdotool("mousemove", Integer.toString(g[0] + g[2] / 2), Integer.toString(at > 0 ? g[1] + at : at < 0 ? g[1] + g[3] + at : g[1] + g[3] / 2), "click", Integer.toString(button));
    }

    static String window(String name) throws Exception {
        waitFor(name, () -> {
            try {
                return !xdotool("search", "--onlyvisible", "--name", name).isEmpty();
            } catch (Exception ex) {
                return false;
            }
        }, 30000);
        // Searches again once a match exists; when several windows match, the last id listed is
        // used.
        String[] found = xdotool("search", "--onlyvisible", "--name", name).split("\n");
        return found[found.length - 1];
    }

    static void ends(Process p) throws Exception {
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            // An empty search result means no window with that name is left after exit.
            assertEquals("", xdotool("search", "--name", "^JavaEmbeddedFrame$"));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void exitFromTheTray() throws Exception {
        Process p = program(File.createTempFile("program", ".log"));
        // Right-clicks the middle of the icon's window to open the popup, then left-clicks 6
        // pixels above the popup's bottom edge.
        click(window("^JavaEmbeddedFrame$"), 3, 0);
        click(window("^sun-awt-X11-XPopupMenuPeer$"), 1, -6);
        ends(p);
    }

    @Test
    void exitFromTheFileMenuKey() throws Exception {
        Process p = program(File.createTempFile("program", ".log"));
        // The left click 40 pixels below the top of the main window gives it focus before the key
        // is sent.
        click(window(" - demo - "), 1, 40);
        xdotool("key", "ctrl+x");
        ends(p);
    }
}
