package IxteNix;

import java.awt.Component;
import java.awt.Image;
import java.awt.TrayIcon;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Constants and helpers shared by the whole program: timing, byte order, hex strings, dates,
 * resources and the dialogs and tray messages shown to the user. Every member is static.
 */
public class Globals {

    /**
     * Wait for one reply in milliseconds. At least 1000, because the keep-alive arithmetic divides
     * by ResponseTimeout/1000.
     */
    public static int ResponseTimeout = 10000;
    /**
     * Wait of the idle main connection in milliseconds, at least 1000 for the same reason.
     */
    public static int MainWaitTimeout = 1000;
    /**
     * Timeouts in a row before a request is given up.
     */
    public static int RetryCount = 3;
    /**
     * Minutes a terminal may take to finish its own download before it is started again.
     */
    public static int CheckTerminalsDownloadingWaitingTime = 30;

    /**
     * Card download intervals in milliseconds, ascending. Downloadcount[i] automatic downloads
     * without new data move the interval up from Intervals[i]; a download with data moves the
     * count down by DownloadDecrease[i].
     */
    public static long[] Intervals = {3600000L, 14400000L, 43200000L, 86400000L, 259200000L};
    public static long[] Downloadcount = {6, 6, 4, 3};
    public static long[] DownloadDecrease = {2, 3, 2, 2};

    public static long DelayTachographSignatureError = 86400000L;
    public static long DelayTachographDownload = 3600000L;
    public static long DelayTachographDownloadShort = 900000L;
    public static long DelayCardDownload = 3600000L;
    public static long DelayCardDownloadShort = 900000L;
    public static long WaitDriverCardDownloadTime = 300000L;
    public static long CheckDriverCardInterval = 3600000L;
    public static long CheckTerminalsOfflineInterval = 300000L;
    public static long CheckTerminalsCANErrorInterval = 600000L;
    public static long LoginErrorConnectionRetry = 10000L;

    /**
     * Replaces {0}, {1}, ... with the arguments' text.
     */
    public static String Stringformat(String format, Object... args) {
        String result = format;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * Logs the message and shows it as a tray balloon once the tray icon exists.
     */
    public static void DisplayTrayMessage(String caption, String text, TrayIcon.MessageType type) {
        Main.getLogger().info("Tray {} : {} : {}", type, caption, text);
        if (Main.trayIcon != null) {
            Main.trayIcon.displayMessage(caption, text, type);
        }
    }

    public static void showMessageDialog(Component parent, String msg, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, msg, title, messageType);
    }

    public static void showMessageDialogCountDown(Component parent, String msg, String title, int messageType, int seconds) {
        showCountDown(new JOptionPane(msg, messageType), parent, title, seconds);
    }

    /**
     * Returns JOptionPane.OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the time ran out.
     */
    public static int showConfirmDialogCountDown(Component parent, String msg, String title, int seconds) {
        Object value = showCountDown(new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION), parent, title, seconds);
        return value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Shows the pane modally with the seconds left in its title, and closes it when they run out.
     */
    private static Object showCountDown(JOptionPane pane, Component parent, String title, int seconds) {
        JDialog dialog = pane.createDialog(parent, title + " (" + seconds + ")");
        int[] left = {seconds};
        Timer timer = new Timer(1000, e -> {
            left[0]--;
            dialog.setTitle(title + " (" + left[0] + ")");
            if (left[0] <= 0) {
                dialog.dispose();
            }
        });
        timer.start();
        dialog.setVisible(true);
        timer.stop();
        dialog.dispose();
        return pane.getValue();
    }

    /**
     * Returns null when the dialog is cancelled.
     */
    public static String showInputDialog(Component parent, String msg, String title, int messageType) {
        return JOptionPane.showInputDialog(parent, msg, title, messageType);
    }

    public static Image createTrayImage(String path, String description) {
        return createImageIcon(path, description).getImage();
    }

    /**
     * Takes a class path resource with or without a leading '/'.
     */
    public static ImageIcon createImageIcon(String path, String description) {
        URL url = Globals.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
        return new ImageIcon(url, description);
    }

    public static void setExecutable(File file) {
        if (file.exists() && !file.setExecutable(true)) {
            Main.getLogger().warn("Can't set {} executable.", file.getAbsolutePath());
        }
    }

    /**
     * The boolean selects the local time zone; false formats in UTC.
     */
    public static String getFormatedDate(long time, boolean local, boolean hour, boolean seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat(hour ? (seconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd");
        if (!local) {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return formatter.format(new Date(time));
    }

    public static String getFormatedDate(long time, boolean local, boolean hour) {
        return getFormatedDate(time, local, hour, false);
    }

    public static String getFormatedDayHour(long time, boolean local) {
        return getFormatedDate(time, local, true);
    }

    public static String getFormatedDay(long time, boolean local) {
        return getFormatedDate(time, local, false);
    }

    /**
     * The day for a table cell; empty for a date that was never set.
     */
    public static String getDateReadable(long time, boolean local) {
        return time == 0 ? "" : getFormatedDay(time, local);
    }

    /**
     * Whole days from the time to now, positive for a past time.
     */
    public static long getDayDifference(long time) {
        return (System.currentTimeMillis() - time) / 86400000L;
    }

    /**
     * Writes the low 4 bytes of value little-endian.
     */
    public static void WriteLongToArray(long value, byte[] data, int index) {
        for (int i = 0; i < 4; i++) {
            data[index + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Reads 4 bytes big-endian as an unsigned value.
     */
    public static long ReadLongFromArray(byte[] data, int index) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[index + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads 4 bytes little-endian as an unsigned value.
     */
    public static long ReadLongFromArrayLE(byte[] data, int index) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (data[index + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads 2 bytes big-endian as an unsigned value.
     */
    public static int ReadIntFromArray(byte[] data, int index) {
        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

    public static String getHexString(byte b) {
        return String.format("%02X", b);
    }

    public static String getHexString(byte[] data) {
        return getHexString(data, 0, data.length);
    }

    public static String getHexString(byte[] data, int length) {
        return getHexString(data, 0, length);
    }

    /**
     * Count bytes from start, stopping at the end of the array.
     */
    public static String getHexString(byte[] data, int start, int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < start + count && i < data.length; i++) {
            hex.append(getHexString(data[i]));
        }
        return hex.toString();
    }

    /**
     * The inverse of getHexString(byte[]).
     */
    public static byte[] getByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Replaces the characters that a file or directory name can't hold.
     */
    public static String ReplaceSpecialChars(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
    }

    public static boolean isASCII(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }
}
