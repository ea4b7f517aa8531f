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

    @BeforeAll
    static void startServer() throws Exception {
        server();
        card();
        settings(true);
    }

    static Process program(File out) throws Exception {
        for (String name : new String[]{"Downloads", "Temp", "Update"}) {
            delete(file(name));
        }
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "IxteNix.Main")
                .redirectErrorStream(true).redirectOutput(out).start();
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
        Process x = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(x.getInputStream().readAllBytes()).trim();
        x.waitFor();
        return output;
    }

    /**
     * Clicks the button at the window's middle column, y pixels from its top (from its bottom
     * when negative, at its middle when 0).
     */
    static void click(String window, int button, int at) throws Exception {
        String[] geometry = xdotool("getwindowgeometry", "--shell", window).split("\n");
        int x = 0, y = 0, width = 0, height = 0;
        for (String g : geometry) {
            String[] kv = g.split("=");
            switch (kv[0]) {
                case "X": x = Integer.parseInt(kv[1]); break;
                case "Y": y = Integer.parseInt(kv[1]); break;
                case "WIDTH": width = Integer.parseInt(kv[1]); break;
                case "HEIGHT": height = Integer.parseInt(kv[1]); break;
                default: break;
            }
        }
        xdotool("mousemove", Integer.toString(x + width / 2), Integer.toString(at > 0 ? y + at : at < 0 ? y + height + at : y + height / 2), "click", Integer.toString(button));
    }

    static String window(String name) throws Exception {
        waitFor(name, () -> {
            try {
                return !xdotool("search", "--onlyvisible", "--name", name).isEmpty();
            } catch (Exception ex) {
                return false;
            }
        }, 30000);
        String[] found = xdotool("search", "--onlyvisible", "--name", name).split("\n");
        return found[found.length - 1];
    }

    static void ends(Process p) throws Exception {
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            assertEquals("", xdotool("search", "--name", "^JavaEmbeddedFrame$"));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void exitFromTheTray() throws Exception {
        Process p = program(File.createTempFile("program", ".log"));
        click(window("^JavaEmbeddedFrame$"), 3, 0);
        click(window("^sun-awt-X11-XPopupMenuPeer$"), 1, -6);
        ends(p);
    }

    @Test
    void exitFromTheFileMenuKey() throws Exception {
        Process p = program(File.createTempFile("program", ".log"));
        click(window(" - demo - "), 1, 40);
        xdotool("key", "ctrl+x");
        ends(p);
    }
}
