/*
 * Runs a system-tray client that logs in, loads company cards and terminals through one shared
 * TachographRemote connection, and then polls terminals and upload queues on fixed one-second
 * schedules. The constructor prepares the platform, locale and version data. It then builds the
 * tray and starts login on the Swing event thread, and blocks in splash() until DataLoaded clears
 * LoadingTerminals. DataLoaded opens MainWindow, swaps the login menu for the full tray menu,
 * stops the login retry timer and starts CheckTaskRunnable and UploaderTaskRunnable. All state
 * lives in static fields shared by the Swing thread, the timer thread, executor threads and
 * per-terminal threads, and Close and Exit tear that state down.
 */
package IxteNix;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only main creates an instance, and the instance is never kept. Everything the program uses
 * afterwards is reached through the static fields and methods below.
 */
public class Main {

    /**
     * Stays null until the constructor assigns it. Code that may run earlier calls getLogger(),
     * which falls back to a factory lookup.
     */
    private              static Logger                               logger;
    /**
     * Keeps the Login dialog between login() calls, so a pending dialog is reused instead of being
     * recreated. It is disposed and set back to null only after a successful login.
     */
    private static       Login                                       l                               = null;
    public static        TrayIcon                                    trayIcon;
    /**
     * Null when the platform has no system tray. CreateAndShowTray returns early in that case,
     * before tray.add is reached.
     */
    public final static  SystemTray                                  tray                            = SystemTray.isSupported() ? SystemTray.getSystemTray() : null;
    private static       Properties                                  properties;
    /**
     * The tray images are loaded once, at class initialization. ClientOnline and ClientOffline are
     * swapped by CreateTrayMenu, CreateLoginMenu, loginError and ConnectionError to show the
     * connection state.
     */
    public static final  Image ClientOnline                            = Globals.createTrayImage("IxteNix/images/client_online_32x32.png", "IxteNix icon");
    public static final  Image ClientOffline                           = Globals.createTrayImage("IxteNix/images/client_offline_32x32.png", "IxteNix icon");
    public static final  Image ClientCompanyList                       = Globals.createTrayImage("IxteNix/images/company_32x32.png", "IxteNix icon");
    public static final  Image ClientDriverCardList                    = Globals.createTrayImage("IxteNix/images/driver_32x32.png", "IxteNix icon");
    public static final  Image ClientSmartCardList                     = Globals.createTrayImage("IxteNix/images/smartcard_reader_32x32.png", "IxteNix icon");
    public static final  Image ClientTerminalList                      = Globals.createTrayImage("IxteNix/images/client_icon_32x32.png", "IxteNix icon");
    /**
     * A daemon Timer that runs LoadTimerTask login retries. ConnectionError creates a new one each
     * time, because a cancelled Timer cannot accept new tasks, and DataLoaded cancels it.
     */
    public static        Timer Timer;
    /**
     * Non-null while a retry task is scheduled. ConnectionError uses it as its guard, so repeated
     * connection errors do not stack several retry timers.
     */
    private static       TimerTask                                   loadTimerTask;
    /**
     * Created in DataLoaded, which shuts down and replaces the previous executor each time it
     * runs. Close also shuts these executors down.
     */
    private static       ScheduledExecutorService                    CheckScheduledExecutorService;
    private static       ScheduledFuture                             CheckscheduledFuture;
    private static       ScheduledExecutorService                    UploadScheduledExecutorService;
    private static       ScheduledFuture                             UploadscheduledFuture;
    public static        byte                                        UserMode = 0;
    /**
     * The thread that runs Mainconnection. Many checks test isAlive() on it to decide whether
     * loading is still in progress or a new login is needed.
     */
    public static        Thread                                      ListThread;
    /**
     * One TachographRemote object is reused for every ListThread. ReadCompanyCardList and
     * ReadTerminalList change its state fields rather than creating a new connection.
     */
    public static        TachographRemote                            Mainconnection = new TachographRemote();
    /**
     * Stays true until DataLoaded runs. splash() keeps the splash screen open while this flag is
     * set.
     */
    public static        boolean                                     LoadingTerminals = true;
    public static        MainWindow                                  TermTable;
    /**
     * Decides whether MainWindow is shown when it is first created. It is computed from the
     * "totray" arguments in the constructor.
     */
    public static        boolean                                     Visible = true;
    /**
     * These lists are iterated every second by CheckTaskRunnable on an executor thread, and they
     * are cleared by Close.
     */
    public static        ArrayList<Terminal>                         Terminals = new ArrayList<>();
    public static        ArrayList<CompanyCard>                      CompanyCards = new ArrayList<>();
    public static        ArrayList<DriverCard>                       DriverCards = new ArrayList<>();
    public static        Uploader                                    uploader = new Uploader();
    public static        Settings                                    s;
    public static        SmartCardReader                             sc;
    public static        Locale                                      currentLocale;
    public static        ResourceBundle                              messages;
    public static        int                                         ServerVersion = 0;
    public static        long                                        UserId = 0;
    public static        int                                         CompanyId = -1;
    /**
     * The tray click handler sets this back to true when the user clicks while no data is loaded.
     */
    public static        boolean displayconnectionerror = true;
    /**
     * Close sets this to true.
     */
    public static        boolean                                     close = false;

    /**
     * All startup work happens in the constructor and on the Swing event thread.
     */
    public static void main(String[] args) {
        new Main(args);
    }

    /**
     * Arguments are matched by exact text. args[0] may be "executable" or "totray", args[1] may be
     * "totray", "success" or "error", and args[2] carries the message shown with "success" or
     * "error".
     */
    Main(String[] args) {
        // Lets the JDK fetch intermediate CA certificates named in a certificate's Authority
        // Information Access extension. This lets HTTPS chains, such as the update check, be
        // completed even when a server sends an incomplete chain.
        System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        s = new Settings();
        logger = getLogger();
        try {
            // URL-decoding turns escapes such as %20 in the code-source path back into characters,
            // so the logged location matches the real path.
            logger.info("File location : " + URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8"));
            switch (getOperatingSystemType()) {
                case Windows:
                    // Java parses this as (args[0] equals "executable") || (executable file
                    // missing). The client therefore continues in this JVM when it was started
                    // with "executable" or when no executable exists. Otherwise it launches the
                    // executable and returns before any Swing work is scheduled. String.matches
                    // must match the whole string, so "executable2" does not count.
                    if (args.length >= 1 && !args[0].isEmpty() && args[0].matches("executable") || !new File(Settings.getCurrentDir() + Settings.getExecutableFileName()).exists()) {
                        if (Settings.isFTP()) {
                            // Only when FTP is enabled in Settings, netsh is run to turn off the
                            // Windows firewall's stateful FTP filtering.
                            Process p = Runtime.getRuntime().exec("netsh advfirewall set global StatefulFTP disable");
                            // The command's exit is awaited first. Its remaining output is then
                            // read and discarded.
                            p.waitFor();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            for (String line = reader.readLine();
                                 line != null;
                                 line = reader.readLine()) {
                                // drain the command output
                            }
                        }
                    } else {
                        // Hands control to the platform executable. The return below ends the
                        // constructor, so this JVM schedules no tray or login work.
                        launch(Arrays.asList(Settings.getCurrentDir() + Settings.getExecutableFileName()));
                        return;
                    }
                    break;
                case MacOS:
                case Linux:
                    // On macOS and Linux, both the running jar and Downloader.jar are passed to
                    // Globals.setExecutable.
                    Globals.setExecutable(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
                    Globals.setExecutable(new File(Settings.getCurrentDir() + "Downloader.jar"));
                    break;
                case Other:
                    break;
                default:
                    // Cannot be reached with the four current OSType values. It fails loudly if a
                    // new constant is added without a case here.
                    throw new AssertionError(getOperatingSystemType().name());
            }

            // The window is hidden if either of the first two arguments is exactly "totray". For
            // example, [] gives true, ["totray"] gives false, and ["executable","totray"] gives
            // false.
            Visible = (args.length < 1 || args[0].isEmpty() || !args[0].matches("totray")) && (args.length < 2 || args[1].isEmpty() || !args[1].matches("totray"));
            // <editor-fold defaultstate="collapsed" desc="Load Settings">
            currentLocale = new Locale(Settings.getLanguage(), Settings.getCountry());
            // Standard ResourceBundle lookup loads Language/Language_<lang>_<country> and falls
            // back to the language-only bundle and then the base bundle. All user-visible strings
            // below come from messages.
            messages = ResourceBundle.getBundle("Language/Language", currentLocale);
            // </editor-fold>

            properties = LoadProperties(Main.class.getClassLoader().getResourceAsStream("IxteNix/version.properties"));
            // Logs the build as VERSION.BUILD (BUILD_DATE), using GetVersionStr.
            logger.info("This is build {}", GetVersionStr(properties));
            logger.info("Using java version : {} in {}", System.getProperty("java.version"), System.getProperty("java.home"));

            // Tray creation, argument messages, file clean-up, the update check and login all run
            // on the Swing event thread. Meanwhile the constructor thread continues into splash().
            SwingUtilities.invokeLater(() -> {
                CreateAndShowTray();
                // Runs only with at least three arguments. A "success" message as args[1] also
                // lowers the upload retry counters, and an "error" message is shown with the error
                // title.
                if (args.length>=3 && !args[1].isEmpty() && !args[2].isEmpty()) {
                    if (args[1].matches("success")) {
                        Globals.DisplayTrayMessage(GetTitle(), args[2], TrayIcon.MessageType.INFO);
                        DecreasUploadCount();
                    }
                    if (args[1].matches("error")) {
                        Globals.DisplayTrayMessage(GetName() + messages.getString("ErrorTitle"), args[2], TrayIcon.MessageType.ERROR);
                    }
                }

                // <editor-fold defaultstate="collapsed" desc="Delete temporary files">
                deleteTempFiles(new File(Settings.getTempDirectory()));
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="Move Downloader.jar">
                File f = new File(Settings.getUpdateDirectory() + "Downloader.jar");
                // A Downloader.jar left in the update directory replaces the one in the current
                // directory. The old file is deleted first, because File.renameTo can fail when
                // the target exists. The update directory is removed only when the move succeeds.
                if (f.exists()) {
                    logger.info("File {} was found.", f.getAbsolutePath());
                    File nf = new File(Settings.getCurrentDir() + "Downloader.jar");
                    nf.delete();
                    if (f.renameTo(nf)) {
                        logger.info("File {} was moved to {}.", f.getAbsolutePath(), nf.getAbsolutePath());
                        deleteFolder(new File(Settings.getUpdateDirectory()));
                    } else {
                        logger.info("Couldn't move file {} to {} .", f.getAbsolutePath(), nf.getAbsolutePath());
                    }
                }
                // </editor-fold>

                sc = new SmartCardReader();

                //Check for update
                if (System.currentTimeMillis() > Settings.getUpdateLastCheck() + 86400000L * Settings.getUpdateInterval()) {
                    // The interval is given in days and multiplied by 86,400,000 ms. For example,
                    // an interval of 7 means a check happens once 604,800,000 ms have passed since
                    // the last check. display=false keeps the "latest version" dialog from
                    // appearing at startup.
                    CheckUpdate(null, false);
                }

                // Runs after the tray exists, because the login paths update trayIcon.
                login();
            });
            // Runs on the constructor's thread and returns only when the splash loop ends.
            splash();
        } catch (Exception ex) {
            // Any startup failure, such as a missing resource bundle, is logged here, and the
            // constructor returns.
            getLogger().error(null, ex);
        }
    }

    /**
     * IOExceptions from load are logged, not thrown. On failure the caller gets an empty or partly
     * filled Properties object.
     */
    public static Properties LoadProperties(InputStream stream) {
        Properties prop = new Properties();
        try {
            prop.load(stream);
        } catch (FileNotFoundException ex) {
            getLogger().error(null, ex);
        } catch (IOException ex) {
            getLogger().error(null, ex);
        }
        return prop;
    }

    /**
     * Example: VERSION=2, BUILD=15 and BUILD_DATE=d give "2.15 (d)". A missing key appears as the
     * text "null".
     */
    public static String GetVersionStr(Properties prop) {
        return prop.getProperty("VERSION") + "." + prop.getProperty("BUILD") + " (" + prop.getProperty("BUILD_DATE") + ")";
    }

    /**
     * Uses the properties field that the constructor fills, so it is valid only after startup has
     * loaded version.properties.
     */
    public static String GetVersionStr() {
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     * With an empty user name this gives "<program> - ". Otherwise it gives "<program> - <user>".
     * It expects getUsername() to return a non-null value.
     */
    public static String GetTitle() {
        if (Settings.getUsername().isEmpty())
            return Settings.getProgramName() + " - ";
        else
            return Settings.getProgramName() + " - " + Settings.getUsername();
    }

    /**
     * Unlike GetTitle, this ends in " - " after the user name so that a suffix such as an error
     * title can be appended. Example: "<program> - bob - " followed by ErrorTitle.
     */
    public static String GetName() {
        if (Settings.getUsername().isEmpty())
            return Settings.getProgramName() + " - ";
        else
            return Settings.getProgramName() + " - " + Settings.getUsername() + " - ";

    }

    /**
     * Repaints the splash about every 30 ms. The loop runs at least 100 times (about 3 s) and
     * continues while LoadingTerminals is true. For example, data loaded after 1 s still shows the
     * splash for about 3 s, and data loaded after 10 s shows it for about 10 s. getSplashScreen()
     * returns null when the JVM was started without a splash image.
     */
    private static void splash() {
        try
        {
            final SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash == null)
            {
                logger.error("SplashScreen.getSplashScreen() returned null");
            }
            else
            {
                Graphics2D g = splash.createGraphics();
                if (g == null)
                {
                    logger.error("g is null");
                }
                else
                {
                    int i = 0;
                    while (LoadingTerminals || i<100) {
                        i++;
                        splash.update();
                        try
                        {
                            Thread.sleep(30);
                        }
                        catch(InterruptedException ignored)
                        {
                            // Do nothing
                        }
                    }
                    // Closes the splash once loading is done and the minimum of 100 passes has
                    // elapsed.
                    splash.close();
                }
            }
        }
        catch(IllegalStateException ex)
        {
            // SplashScreen methods throw IllegalStateException once the splash has been closed,
            // for example by the first window being shown.
            getLogger().info("no splash screen available");
        }
    }

    /**
     * Returns the cached logger once the constructor has set it. Before that, it returns a fresh
     * factory logger for the same name.
     */
    public static Logger getLogger() {
        if (logger != null)
            return logger;

        return LoggerFactory.getLogger("com.svt.Tachosafe.Main");
    }

    /**
     * Reached after a child process reports "success". Each queue is read, decremented and written
     * back, API first and then FTP. Because both share one try block, a failure in the API step
     * skips the FTP step.
     */
    private static void DecreasUploadCount() {
        try {
            uploader.ReadAPICsv();
            uploader.DecreasAPIRetryCount();
            uploader.WriteAPICsv();
            uploader.ReadFTPCsv();
            uploader.DecreasFTPRetryCount();
            uploader.WriteFTPCsv();
        }
        catch (Exception e) {
            logger.error("DecreasUploadCount error", e);
        }
    }

    /**
     * Called from the Swing thread, the tray click handler and LoadTimerTask. Saved credentials go
     * straight to loading company cards. Otherwise the Login dialog is created once. If its status
     * is RET_OK, the credentials are stored and loading starts. If not, the dialog is kept so a
     * later call reuses it.
     */
    public static void login() {
        // Both the user name and the password must be non-null and non-empty to skip the dialog.
        if (Settings.getUsername()!=null && !Settings.getUsername().equals("") && Settings.getPassword()!=null && !Settings.getPassword().equals("")) {
            ReadCompanyCardList();
        } else
        {
            if (l==null)
                l = new Login(null, false);
            if (l.getReturnStatus()==Login.RET_OK) {
                Settings.setUsername(l.getUsername());
                Settings.setPassword(l.getPassword());
                // Saved before loading starts, so the credentials survive a restart even if
                // loading fails.
                Settings.Save();
                l.dispose();
                l = null;
                ReadCompanyCardList();
            }
        }
    }

    /**
     * Assumes trayIcon exists, which is true once CreateAndShowTray has run on a supported
     * platform.
     */
    public static void loginError() {
        Main.trayIcon.setImage(Main.ClientOffline);
        Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoginErrorTitle"));
    }

    /**
     * Close stops the schedules and threads and sets TermTable to null. The stored credentials and
     * company card setting are then cleared and saved. The rebuilt login menu has no Logout item,
     * because addMenu adds it only while TermTable exists.
     */
    public static void logout() {
        Main.Close();
        byte[] zero = new byte[8];
        Settings.setUsername("");
        Settings.setPassword("");
        Settings.setCompanyCard(zero, "");
        Settings.Save();
        Main.CreateLoginMenu();
    }

    /**
     * With display=false, as CheckTaskRunnable calls it, the tray icon is left alone and only the
     * retry timer is ensured. The first retry runs immediately because of delay 0. Later retries
     * run every Globals.LoginErrorConnectionRetry ms until DataLoaded cancels them.
     */
    public static void ConnectionError(boolean display) {
        if (display) {
            trayIcon.setImage(ClientOffline);
            trayIcon.setToolTip(GetName() + messages.getString("CantConnectToServerTitle"));
        }
        if (loadTimerTask == null) {
            if (Timer!=null)
                Timer.cancel();
            Timer = new Timer(true);
            loadTimerTask = new LoadTimerTask();
            Timer.schedule(loadTimerTask, 0, Globals.LoginErrorConnectionRetry);
        }
    }

    /**
     * Skips the login attempt while ListThread is still alive. The catch is needed because an
     * uncaught exception in a TimerTask kills the Timer thread and ends all later retries.
     */
    private static class LoadTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (ListThread!=null && ListThread.isAlive()) {
                    logger.info("ListThread up and running, no login needed.");
                } else {
                    logger.info("LoadTimerTask login");
                    login();
                }
            } catch (Exception e) {
                logger.error("LoadTimerTask error", e);
            }
        }
    }

    /**
     * Order of teardown: set the flag, stop both schedules, dispose the window, close sockets of
     * terminals whose threads are running, clear the lists, close the main connection and
     * interrupt ListThread, and finally close sc. ScheduledThreadPoolExecutor.shutdown cancels
     * future periodic runs by default.
     */
    public static void Close() {
        close = true;

        if (CheckScheduledExecutorService != null)
            CheckScheduledExecutorService.shutdown();

        if (UploadScheduledExecutorService != null)
            UploadScheduledExecutorService.shutdown();

        if (TermTable != null) {
            TermTable.dispose();
            TermTable = null;
        }

        if (Terminals != null) {
            // Only terminals with a non-null Socket and a live thread are closed, which avoids
            // null dereferences on idle terminals.
            Terminals.stream().filter(
                    t -> t != null && t.Socket!=null && t.TerminalThread!=null && t.TerminalThread.isAlive()
            ).forEach(t -> t.Socket.Close());
            Terminals.clear();
        }

        if (CompanyCards != null)
            CompanyCards.clear();

        if (DriverCards != null)
            DriverCards.clear();

        if (ListThread != null) {
            if (ListThread.isAlive()) {
                Mainconnection.Close();
                ListThread.interrupt();
            }
            ListThread = null;
        }
        sc.Close();
    }

    /**
     * Runs every second. For the API queue and the FTP queue separately, it starts at most one
     * uploader thread at a time. A thread that runs for more than an hour is interrupted.
     */
    private static class UploaderTaskRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // One timestamp is used for the whole pass, so every age comparison in the pass
                // uses the same "now".
                long time = System.currentTimeMillis();

                if (uploader.APIUploaderThread == null || !uploader.APIUploaderThread.isAlive()) {
                    uploader.ReadAPICsv();
                    if (uploader.APIUploads!=null && uploader.APIUploads.size()>0) {
                        // Scans from the last row backwards, so a later row in the CSV is tried
                        // before an earlier one.
                        for (int i = uploader.APIUploads.size()-1; i>=0; i--) {
                            APIUpload row = uploader.APIUploads.get(i);
                            // A row is eligible when its last attempt is more than 7,200,000 ms (2
                            // h) old and it has fewer than 20 retries. For example, a row last
                            // tried at 10:00 is skipped at 11:59 and picked at 12:01. A row at 20
                            // retries is never picked again.
                            if (row.getLastuploadtime()+7200000L < time && row.getRetryCount()<20) {
                                uploader.APIUploaderThread = new Thread(row);
                                uploader.APIUploaderThread.setName("API Uploader thread " + new Date().toString());
                                uploader.APIUploaderStarted = time;
                                // The attempt time is written to the CSV before the thread starts.
                                // This keeps the two-hour wait in effect for this row even if the
                                // upload is still running on later passes.
                                row.setLastuploadtime(time);
                                uploader.WriteAPICsv();
                                uploader.APIUploaderThread.start();
                                logger.info("API Uploader started: " + uploader.APIUploaderThread.getName());
                                logger.info("Trying to upload row number :" + i + " file: " + row.getFilename());
                                // Stops after the first eligible row, so each pass starts at most
                                // one API upload.
                                break;
                            }
                        }
                    }
                } else {
                    // Times out a running uploader once more than 3,600,000 ms (1 h) have passed
                    // since it started. For example, a thread started at 10:00 is interrupted by
                    // the first pass after 11:00. A start time of 0 means no timeout is pending.
                    if (uploader.APIUploaderStarted > 0 && (uploader.APIUploaderThread != null || uploader.APIUploaderThread.isAlive()) &&
                            time > uploader.APIUploaderStarted + 3600000L) {
                        logger.error("API Uploader timeout error. Interrupting the uploader.");
                        uploader.APIUploaderThread.interrupt();
                        // Resetting to 0 stops the interrupt from being repeated every second. A
                        // thread that ignores interruption keeps running until it ends on its own.
                        uploader.APIUploaderStarted = 0;
                    }
                }

                // The same selection and timeout rules as the API queue, applied to FTPUploads.
                if (uploader.FTPUploaderThread == null || !uploader.FTPUploaderThread.isAlive()) {
                    uploader.ReadFTPCsv();
                    if (uploader.FTPUploads!=null && uploader.FTPUploads.size()>0) {
                        for (int i = uploader.FTPUploads.size()-1; i>=0; i--) {
                            FTPUpload row = uploader.FTPUploads.get(i);
                            if (row.getLastuploadtime()+7200000L < time && row.getRetryCount()<20) {
                                uploader.FTPUploaderThread = new Thread(row);
                                uploader.FTPUploaderThread.setName("FTP Uploader thread " + new Date().toString());
                                uploader.FTPUploaderStarted = time;
                                uploader.FTPUploaderThread.start();
                                logger.info("FTP Uploader started: " + uploader.FTPUploaderThread.getName());
                                break;
                            }
                        }
                    }
                } else {
                    if (uploader.FTPUploaderStarted > 0 && (uploader.FTPUploaderThread != null || uploader.FTPUploaderThread.isAlive()) &&
                            time > uploader.FTPUploaderStarted + 3600000L) {
                        logger.error("FTP Uploader timeout error. Interrupting the uploader.");
                        uploader.FTPUploaderThread.interrupt();
                        uploader.FTPUploaderStarted = 0;
                    }
                }
            } catch (Exception e) {
                // Catching everything matters here, because with scheduleAtFixedRate an exception
                // thrown out of run() cancels all further runs.
                logger.error("CheckTask error", e);
            }
        }
    }

    /**
     * Runs every second. It keeps login retries alive while ListThread is down, moves each idle
     * terminal through its state machine, and raises overdue-download messages for driver cards.
     */
    private static class CheckTaskRunnable implements Runnable {
        @Override
        public void run() {
            try {
                long time = System.currentTimeMillis();

                if (ListThread == null || !ListThread.isAlive()) {
                    // Uses display=false, so this only makes sure a retry timer exists and does
                    // not change the tray icon each second.
                    ConnectionError(false);
                }

                if ( Terminals != null) {
                    for (Terminal t : Terminals) {
                        if (t == null) {
                            continue;
                        }
                        // This local variable shadows the static field s for the rest of the loop.
                        // States are acted on only when the terminal has no live thread.
                        byte s = t.getTerminalState();
                        if (t.TerminalThread==null || !t.TerminalThread.isAlive()) {
                            // An offline terminal is probed again once
                            // Globals.CheckTerminalsOfflineInterval ms have passed since it was
                            // last checked.
                            if (s==Terminal.StateOffline) {
                                if (t.getTerminalLastChecked()+Globals.CheckTerminalsOfflineInterval <= time) {
                                    CheckOnlineState(t);
                                }
                            }
                            else if (s==Terminal.StateOnline) {
                                // A front-download terminal is handled without checking sc. A due,
                                // flagged tachograph download comes first. Otherwise a due card
                                // download with a card flag set starts at DownloadCard1Data in the
                                // Sending state.
                                if (t.isFrontdownload()) {
                                    if (t.getTachographNextDownloadDate() <= time && t.isDownloadTachograph()) {
                                        t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                        t.Socket.tstate = TachographRemote.State.ReadCurrentTachographDownload;
                                        StartTerminalThread(t);
                                    } else if (t.getCardNextDownloadDate() <= time && (t.isDownloadCard1() || t.isDownloadCard2())) {
                                        t.Socket = new TachographRemote(t);
                                        t.Socket.tstate = TachographRemote.State.DownloadCard1Data;
                                        t.setTerminalState(Terminal.StateSending);
                                        StartTerminalThread(t);
                                    }

                                } else if (sc.isFree()) {
                                    // Takes the normal schedule when none of the company,
                                    // web-initialized or manual flags is set, or when both
                                    // next-download dates are still in the future. Example: with
                                    // the manual flag set and the tachograph date already due, the
                                    // else branch handles the requested download instead.
                                    if ((!t.isCompanydownload() && !t.isWebinitializeddownload() && !t.isManualdownload())
                                            || (t.getTachographNextDownloadDate() > time && t.getCardNextDownloadDate() > time)) {
                                        // Priority order: a due tachograph download, then an
                                        // elapsed driver-card interval, then a due card download
                                        // date. Each tick starts at most one of them.
                                        if (t.getTachographNextDownloadDate() <= time) {
                                            //Vehicle download not finished
                                            t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                            //Set download parameters
                                            t.clearDownload();
                                            t.setDownloadTachograph();
                                            // Outside manual mode, the card download is combined
                                            // with the tachograph download when its date falls
                                            // within the next 86,400,000 ms. For example, a card
                                            // date 23 h away is combined, and one 25 h away is
                                            // not.
                                            if (!t.isManualdownload() && t.getCardNextDownloadDate()-86400000L <= time){
                                                t.setDownloadAll();
                                            }
                                            t.Socket.tstate = TachographRemote.State.ReadCurrentTachographDownload;
                                            StartTerminalThread(t);
                                        } else if (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange()) {
                                            //Driver cards download not finished
                                            t.Socket = new TachographRemote(t);
                                            //Set download parameters
                                            t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                            // The driver-card interval since the last card
                                            // download has elapsed and no driver-card change is
                                            // being sent, so both card slots are downloaded from
                                            // InitializeDownload.
                                            t.clearDownload();
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                            StartTerminalThread(t);
                                        } else if (t.getCardNextDownloadDate() <= time) {
                                            //Card download not finished
                                            t.Socket = new TachographRemote(t);
                                            // If card flags are still set from an earlier attempt,
                                            // the download resumes directly at slot 1 data, or at
                                            // slot 2 data if only slot 2 is flagged. Otherwise
                                            // both slots are set up again from InitializeDownload.
                                            if (t.isDownloadCard1() || t.isDownloadCard2()) {
                                                if (t.isDownloadCard1()) {
                                                    t.Socket.tstate = TachographRemote.State.DownloadCard1Data;
                                                } else {
                                                    t.Socket.tstate = TachographRemote.State.DownloadCard2Data;
                                                }
                                                t.setTerminalState(Terminal.StateSending);
                                            } else {
                                                //Set download parameters
                                                t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                                t.clearDownload();
                                                t.setDownloadCard1();
                                                t.setDownloadCard2();
                                            }
                                            StartTerminalThread(t);
                                        }
                                    } else {
                                        //Company, web initialized or manual download is due
                                        if (t.getTachographNextDownloadDate() <= time && !t.isDownloadTachograph() && !t.isDontupdatedownloaddate()) {
                                            t.setDownloadTachograph();
                                        }
                                        if (t.getCardNextDownloadDate() <= time && !t.isDownloadCard1() && !t.isDownloadCard2() && !t.isDontupdatedownloaddate()) {
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        if (t.isDownloadTachograph()) {
                                            t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                        }else {
                                            t.Socket = new TachographRemote(t);
                                        }
                                        // Requested downloads always start from
                                        // InitializeDownload, whatever flags are set.
                                        t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                        StartTerminalThread(t);
                                    }
                                } else if (!sc.isCardConnected() && (t.getTachographNextDownloadDate() <= time || t.getCardNextDownloadDate() <= time || (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange()))) {
                                    //Software doesn't reserve smartcard reader and no card is inserted in it.
                                    //verify card connected again
                                    if (!sc.ReadCompanyCardSerialNumber(false)) {
                                        // Reached when sc.isFree() and sc.isCardConnected() are
                                        // both false, a download is due, and
                                        // ReadCompanyCardSerialNumber(false) also fails. The due
                                        // card and tachograph flags are recorded before
                                        // DelayDownload(false) is called, so the pending work is
                                        // not lost.
                                        if (t.getCardNextDownloadDate() <= time || (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange())) {
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        if (t.getTachographNextDownloadDate() <= time) {
                                            t.setDownloadTachograph();
                                        }
                                        t.DelayDownload(false);
                                    }
                                }
                            }
                            else if ((s & 0xfe) == Terminal.StateDownloading) {
                                // The mask 0xfe ignores bit 0 of the state. For example, states 4
                                // and 5 both match a constant of 4. A finished download is
                                // followed by an online probe.
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                    CheckOnlineState(t);
                                }
                            }
                            else if ((s & 0xfe) == Terminal.StateDownloaded) {
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                    CheckOnlineState(t);
                                }
                            }
                            else if ((s & 0xfe) == Terminal.StateDownloadFailed) {
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                    // A failed download returns to Online, so the next tick can
                                    // retry through the Online branch.
                                    t.setTerminalState(Terminal.StateOnline);
                                }
                            }
                            else if ((s & 0xfe) == Terminal.StateSending) {
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                    // A finished Sending phase becomes Downloaded. A later tick
                                    // then probes the terminal through CheckOnlineState.
                                    t.setTerminalState(Terminal.StateDownloaded);
                                }
                            }
                            else if ((s & 0xfe) == Terminal.StateAutentificating){
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                    // A finished authentication is reset to Online, so the
                                    // terminal re-enters normal scheduling.
                                    t.setTerminalState(Terminal.StateOnline);
                                }
                            }
                            //CAN bus disconnected
                            else if ((s & 0xfe) == Terminal.StateCANError){
                                // After Globals.CheckTerminalsCANErrorInterval ms, the resolved
                                // message is sent. If sending returns false, the terminal is
                                // probed again.
                                if (t.getTerminalLastChecked()+Globals.CheckTerminalsCANErrorInterval <= time) {
                                    if (!t.SendCANErrorResolved()) {
                                        CheckOnlineState(t);
                                    }
                                }
                            }
                            else {
                                // Logged on every one-second tick for as long as the terminal
                                // stays in an unhandled state.
                                logger.error("Terminal {} state : {}", t.getID(), s);
                            }
                        }
                    }
                }

                // <editor-fold defaultstate="collapsed" desc="Check driver cards which need downloading">
                if (DriverCards!=null)
                    for (int i=0; i<DriverCards.size(); i++) {
                        DriverCard driver = DriverCards.get(i);
                        // A message is raised when the previous one is older than
                        // Globals.CheckDriverCardInterval ms and the card's next download date,
                        // computed from its last download, has passed.
                        if (time - driver.getLastDisplayMessageDate() > Globals.CheckDriverCardInterval && time > Settings.getNextCardDownloadDate(driver.getLastDownloadDate())) {
                            // The day count uses integer division. For example, a last download
                            // 30.5 days ago shows as 30.
                            String msg = Globals.Stringformat(messages.getString("DriverCardDownloadDaysAgo"), driver.getFirstName(), driver.getLastName(), driver.getCardNumberString(), Long.toString((time - driver.getLastDownloadDate()) / 86400000L));
                            // More than 432,000,000 ms (5 days) past the due date gives an Error.
                            // Anything less gives a Warning.
                            if (time > Settings.getNextCardDownloadDate(driver.getLastDownloadDate()) + 432000000L)
                                driver.setStatusMsg(DriverCard.MessageType.Error, msg);
                            else
                                driver.setStatusMsg(DriverCard.MessageType.Warning, msg);
                            // Recording the time spaces repeated messages for the same card by the
                            // check interval.
                            DriverCards.get(i).setLastDisplayMessageDate(time);
                        }
                    }
                // </editor-fold>

            } catch (Exception e) {
                logger.error("CheckTimerTask error", e);
            }
        }
    }

    /**
     * Requires t.Socket to be set first. The thread name combines the terminal ID and the start
     * time, and the new thread replaces the previous TerminalThread reference.
     */
    public static void StartTerminalThread(Terminal t) {
        t.TerminalThread = new Thread(t.Socket);
        t.TerminalThread.setName(t.getID() + " " + new Date().toString());
        t.TerminalThread.start();
    }

    /**
     * Returns false without doing anything while the terminal's thread is alive. Otherwise it
     * starts a CheckOnlineStatus probe and returns true.
     */
    public static boolean CheckOnlineState(Terminal t) {
        if (t.TerminalThread==null || !t.TerminalThread.isAlive()) {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.CheckOnlineStatus;
            StartTerminalThread(t);
            return true;
        }
        return false;
    }

    /**
     * With no live ListThread, cstate is set and a new thread runs the shared Mainconnection. A
     * running connection instead gets its state field overwritten with SendCompanyCards.
     */
    public static void ReadCompanyCardList () {
        if (ListThread==null || !ListThread.isAlive()) {
            Mainconnection.cstate = TachographRemote.State.SendCompanyCards;
            ListThread = new Thread(Mainconnection);
            ListThread.setName("Listening Thread " + new Date().toString());
            ListThread.start();
        } else {
            Mainconnection.state = TachographRemote.State.SendCompanyCards;
        }
    }

    /**
     * Active terminal threads are stopped by closing their sockets, and the last-checked counter
     * is reset to -1. The terminal-ID request then either starts ListThread or is added to the
     * running connection's wstate list, not overwriting its current state.
     */
    public static void ReadTerminalList () {
        // <editor-fold defaultstate="collapsed" desc="Terminate all scan threads">
        if (Terminals!=null) {
            Terminals.stream().filter(t -> t!=null).filter(
                    t -> t.TerminalThread != null && t.TerminalThread.isAlive()
            ).forEach(t -> t.Socket.Close());
            Terminal.setLastcheckedcount(-1);
        }
        // </editor-fold>

        if (ListThread==null || !ListThread.isAlive()) {
            Mainconnection.cstate = TachographRemote.State.SendTerminalIds;
            ListThread = new Thread(Mainconnection);
            ListThread.setName("Listening Thread " + new Date().toString());
            ListThread.start();
        } else {
            Mainconnection.wstate.add(TachographRemote.State.SendTerminalIds);
        }
    }

    /**
     * Ends the splash loop, creates the window once, switches to the full tray menu, stops login
     * retries, and restarts both one-second schedules. Calling it again replaces the schedules
     * rather than adding to them.
     */
    public static void DataLoaded() {
        LoadingTerminals = false;

        if (TermTable==null) {
            TermTable = new MainWindow();
            // The window is created only the first time. Its initial visibility comes from the
            // "totray" arguments.
            TermTable.setVisible(Visible);
        }

        // Must follow window creation, because CreateTrayMenu reads TermTable.isVisible() and
        // addMenu adds Logout only when TermTable exists.
        CreateTrayMenu();

        // <editor-fold defaultstate="collapsed" desc="Stop login retry timer">
        if (loadTimerTask!=null) {
            // Setting loadTimerTask to null lets a later ConnectionError build a fresh timer.
            loadTimerTask.cancel();
            loadTimerTask = null;
        }
        if (Timer!=null) {
            Timer.cancel();
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Check terminals">
        if (CheckScheduledExecutorService!=null && !CheckScheduledExecutorService.isShutdown())
            CheckScheduledExecutorService.shutdown();
        // Starts at once and repeats every second. With fixed-rate scheduling, a run longer than
        // one second delays the next run instead of overlapping it.
        CheckScheduledExecutorService = Executors.newScheduledThreadPool(2);
        CheckscheduledFuture = CheckScheduledExecutorService.scheduleAtFixedRate(new CheckTaskRunnable(), 0, 1, TimeUnit.SECONDS);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Check API and FTP uploaders">
        if (UploadScheduledExecutorService!=null && !UploadScheduledExecutorService.isShutdown())
            UploadScheduledExecutorService.shutdown();
        UploadScheduledExecutorService = Executors.newScheduledThreadPool(2);
        UploadscheduledFuture = UploadScheduledExecutorService.scheduleAtFixedRate(new UploaderTaskRunnable(), 0, 1, TimeUnit.SECONDS);
        // </editor-fold>
    }

    /**
     * Shared by the tray icon's action and the first item of both menus. Before data is loaded it
     * shows a loading notice, starts login, or toggles the login dialog. Afterwards it toggles the
     * main window.
     */
    private static final ActionListener trayclick = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (TermTable==null) {
                if (ListThread!=null && ListThread.isAlive()) {
                    Globals.DisplayTrayMessage(GetName() + messages.getString("ErrorTitle"), messages.getString("LoadingData"), TrayIcon.MessageType.INFO);
                } else {
                    displayconnectionerror = true;
                    if (l == null) {
                        login();
                    } else {
                        // Hides a visible dialog. A hidden dialog is shown again and login()
                        // re-checks its return status.
                        if (l.isVisible()) {
                            l.setVisible(false);
                        } else {
                            l.setVisible(true);
                            login();
                        }
                    }
                }
            } else {
                if (TermTable.isVisible()) {
                    TermTable.setVisible(false);
                    // Item 0 is the show/hide item built by CreateTrayMenu, so its label is kept
                    // in step with the window.
                    trayIcon.getPopupMenu().getItem(0).setLabel(messages.getString("ShowTerminalList"));
                } else {
                    TermTable.setVisible(true);
                    // Restores the window if it was minimized, not only made visible.
                    TermTable.setState(Frame.NORMAL);
                    trayIcon.getPopupMenu().getItem(0).setLabel(messages.getString("HideWindow"));
                }
            }
        }
    };

    /**
     * Shows an error dialog and stops if there is no system tray or if adding the icon fails. In
     * both cases no menu is attached.
     */
    private static void CreateAndShowTray() {
        if (!SystemTray.isSupported()) {
            Globals.showMessageDialog(null, messages.getString("TrayIconNotSupported"), GetName() + messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return; // System TrayIcon is not supported on the current platform, so do nothing
        }

        trayIcon = new TrayIcon(ClientOffline);
        trayIcon.setToolTip(GetName() + messages.getString("LoginTitle"));
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(trayclick);
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            Globals.showMessageDialog(null, messages.getString("TrayIconAddFailed"), GetName() + messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The login menu stays until DataLoaded replaces it with the full tray menu.
        CreateLoginMenu();
    }

    /**
     * Used at startup and after logout. It resets the icon to offline and puts a Login item first,
     * followed by the common items.
     */
    private static void CreateLoginMenu() {
        trayIcon.setImage(ClientOffline);
        trayIcon.setToolTip(GetName() + messages.getString("LoginTitle"));

        PopupMenu popup = new PopupMenu();
        MenuItem mainLogin = new MenuItem(messages.getString("Login"));
        popup.add(mainLogin);
        addMenu(popup);
        trayIcon.setPopupMenu(popup);

        mainLogin.addActionListener(trayclick);
    }

    /**
     * Requires TermTable to be non-null. The first item's label reflects whether the window is
     * currently visible.
     */
    private static void CreateTrayMenu() {
        trayIcon.setImage(ClientOnline);
        trayIcon.setToolTip(GetTitle());

        PopupMenu popup = new PopupMenu();
        String Label;
        if (TermTable.isVisible())
            Label = messages.getString("HideWindow");
        else
            Label = messages.getString("ShowTerminalList");
        MenuItem mainItem = new MenuItem(Label);
        mainItem.addActionListener(trayclick);
        popup.add(mainItem);
        addMenu(popup);
        trayIcon.setPopupMenu(popup);
    }

    /**
     * Builds the items common to both menus. Logout is added only once the main window exists.
     */
    private static void addMenu(Menu popup) {
        MenuItem openItem = new MenuItem(messages.getString("ShowDownloads"));
        MenuItem settingsItem = new MenuItem(messages.getString("Settings"));
        MenuItem updateItem = new MenuItem(messages.getString("SettingsWindow.CheckUpdateButton"));
        MenuItem helpItem = new MenuItem(messages.getString("Help"));
        MenuItem aboutItem = new MenuItem(messages.getString("About"));
        MenuItem logoutItem = new MenuItem(messages.getString("Logout"));
        MenuItem exitItem = new MenuItem(messages.getString("Exit"));

        popup.add(openItem);
        popup.addSeparator();
        popup.add(settingsItem);
        popup.add(updateItem);
        popup.addSeparator();
        popup.add(helpItem);
        popup.add(aboutItem);
        popup.addSeparator();
        if (TermTable!=null)
            popup.add(logoutItem);
        popup.add(exitItem);

        // Opens the storage directory in the desktop file manager when the Desktop API is
        // supported. Failures are only logged.
        ActionListener Openclick = e -> {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop != null) {
                    try {
                        desktop.open(new File(Settings.getStorageDirectory()));
                    } catch (IOException ex) {
                        logger.error(null, ex);
                    }
                }
            }
        };
        openItem.addActionListener(Openclick);

        ActionListener Settings_click = e -> {
            SettingsWindow s1 = new SettingsWindow();
            s1.setVisible(true);
        };
        settingsItem.addActionListener(Settings_click);

        ActionListener Update_click = e -> {
            // display=true makes the "latest version" dialog appear even when no update exists.
            CheckUpdate(null, true);
        };
        updateItem.addActionListener(Update_click);

        ActionListener Help_click = e -> MainWindow.showHelp();
        helpItem.addActionListener(Help_click);

        aboutItem.addActionListener(e -> {
            AboutWindow a = new AboutWindow();
            a.setVisible(true);
        });

        logoutItem.addActionListener(e -> {
            Main.logout();
        });

        exitItem.addActionListener(e -> {
            Exit();
        });
    }

    /**
     * Downloads version.properties from the update server into the update directory and compares
     * VERSION.BUILD against the running build. If the server has a newer build, the user is asked
     * to launch Downloader.jar. It returns false on HTTP or I/O failure, and true once the
     * comparison has run.
     */
    public static boolean CheckUpdate(Component parent, boolean display) {
        String url = Settings.getUpdateServer() + "version.properties";
        String Filename = Settings.getUpdateDirectory() + "version.properties";

        // LaxRedirectStrategy makes the client follow redirects automatically.
        CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        HttpGet httpget = new HttpGet(url);
        try {
            CloseableHttpResponse response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();

            // Any status other than 200 is reported as "latest version" and returns false.
            if (code == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // try-with-resources closes both streams. The copy runs in 1 KB chunks until
                    // read returns -1.
                    try (InputStream inStream = entity.getContent()) {
                        try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) > 0)
                                outStream.write(buffer, 0, length);
                        }
                    }
                }
            } else {
                if (display)
                    Globals.showMessageDialog(parent, messages.getString("YouHaveTheLatestVersion"), GetName() + messages.getString("NoUpdateAvailable"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (ClientProtocolException ex) {
            logger.error(null, ex);
            return false;
        } catch (IOException ex) {
            logger.error(null, ex);
            return false;
        } catch (IllegalStateException ex) {
            logger.error(null, ex);
            // The request is aborted on IllegalStateException so its connection is released.
            httpget.abort();
            return false;
        }

        try {
            Properties update = LoadProperties(new FileInputStream(Settings.getUpdateDirectory() + "/version.properties"));
            // The last-check time is saved only after a successful download, so a failed check is
            // retried at the next start.
            Settings.setUpdateLastCheck(System.currentTimeMillis());
            Settings.Save();
            // Missing keys default to "0". For example, a current "1.7" against a web "1.8"
            // compares as -1 and prompts. Only a compareTo result of exactly -1 counts as older.
            Version current = new Version(properties.getProperty("VERSION", "0") + "." + properties.getProperty("BUILD", "0"));
            Version web = new Version(update.getProperty("VERSION", "0") + "." + update.getProperty("BUILD", "0"));

            if (current.compareTo(web)==-1) {
                int n = Globals.showConfirmDialogCountDown(parent, Globals.Stringformat(messages.getString("UpdateAvailableDescription"), GetVersionStr(update), GetVersionStr(properties)),
                        messages.getString("UpdateAvailable"), 60);
                // A result of 0 from the countdown dialog starts the update. Any other result
                // leaves the client running.
                if (n == 0) {
                    // <editor-fold defaultstate="collapsed" desc="Launch Downloader.jar or select your own Downloader.jar">
                    if (new File(Settings.getCurrentDir() + "Downloader.jar").exists()) {
                        // The client exits right after launching the downloader.
                        launch(Arrays.asList("java", "-jar", Settings.getCurrentDir() + "Downloader.jar"));
                        System.exit(0);
                    } else {
                        // If no Downloader.jar is present, the user picks one in a chooser
                        // filtered to .jar files. Cancelling launches nothing.
                        JFileChooser fc = new JFileChooser();
                        FileNameExtensionFilter filter = new FileNameExtensionFilter("Downloader.jar", "jar");
                        fc.setFileFilter(filter);
                        fc.setCurrentDirectory(new File(Settings.getCurrentDir()));
                        int returnVal = fc.showOpenDialog(parent);

                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            String file = fc.getSelectedFile().getAbsolutePath();
                            launch(Arrays.asList("java", "-jar", file));
                            System.exit(0);
                        }
                    }
                    // </editor-fold>
                }
            } else {
                if (display)
                    Globals.showMessageDialog(parent, messages.getString("YouHaveTheLatestVersion"), GetName() + messages.getString("NoUpdateAvailable"), JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        } catch (FileNotFoundException ex) {
            logger.error(null, ex);
            return false;
        }
    }

    /**
     * Starts a child process with its stderr merged into stdout, and closes the child's stdin and
     * stdout at once. Failures are logged through slf4j, or through java.util.logging when no
     * logger is set yet.
     */
    private static void launch(List<String> cmd) {
        try {
            if (logger != null)
                logger.info("Launching {}", cmd.toString());

            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            Process proc = builder.start();

            // Close the child's output and input streams.
            proc.getInputStream().close();
            proc.getOutputStream().close();

            // Read from the child's stderr until it terminates.
            final InputStream stderr = proc.getErrorStream();
            // On Windows 98 and ME the child is followed synchronously until it exits. Elsewhere a
            // background thread copies its error stream, so launch returns immediately.
            if (mustMonitorChildren()) {
                copyStream(stderr, System.err);
                if (logger!=null)
                    logger.info("Process exited: {}", proc.waitFor());
            }
            else {
                // Monitor the child's stderr in the background and
                // write it to our stderr.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        copyStream(stderr, System.err);
                    }
                };
                // As a daemon, the copier thread does not keep the JVM alive after System.exit or
                // after main ends.
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            if (logger != null)
                logger.error(null, ex);
            else
                java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    /**
     * Caches the detected OS. It stays null until the first call to getOperatingSystemType.
     */
    protected static OSType detectedOS;

    /**
     * detect the operating system from the os.name System property and cache
     * the result
     *
     * @returns - the operating system detected
     */
    public static OSType getOperatingSystemType() {
        // Detected once and then cached. The checks run in order: "win", then "mac"/"darwin", then
        // "nux". For example, "Windows 10" gives Windows, "Linux" gives Linux, and "SunOS" or a
        // missing property ("generic") gives Other.
        if (detectedOS == null) {
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            if (OS.contains("win")) {
                detectedOS = OSType.Windows;
            } else if (OS.contains("mac") || OS.contains("darwin")) {
                detectedOS = OSType.MacOS;
            } else if (OS.contains("nux")) {
                detectedOS = OSType.Linux;
            } else {
                detectedOS = OSType.Other;
            }
        }
        return detectedOS;
    }

    /**
     * True only for OS names containing "windows 98" or "windows me".
     */
    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        return osname.contains("windows 98") || osname.contains("windows me");
    }

    /**
     * Copies line by line and flushes after each line, so output appears promptly. It ends at end
     * of stream, or logs a warning on IOException.
     */
    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                out.println(line);
                out.flush();
            }
        } catch (IOException ioe) {
            logger.warn("Failure copying in :{}out : {}error : {}", in.toString(), out.toString(), ioe.toString());
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Delete directory">
    public static void deleteFolder(File folder) {
        // Deletes children before the folder, because File.delete fails on a non-empty directory.
        // When listFiles returns null, as for a missing path, only the final delete is tried. Its
        // result is ignored.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    if (f.delete()) {
                        logger.info("File {} was deleted succesfully.", f.getName());
                    } else {
                        logger.warn("Couldn''t delete file {} .", f.getName());
                    }
                }
            }
        }
        folder.delete();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Delete temporary files">
    public static void deleteTempFiles(File folder) {
        // Walks the tree recursively and deletes only files whose names end in ".tmp", matched
        // case-sensitively. For example, "a.tmp" is removed, while "a.TMP" and all directories
        // stay.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteTempFiles(f);
                } else {
                    if (f.getName().endsWith(".tmp")) {
                        if (f.delete()) {
                            logger.info("Temp file {} was deleted succesfully.", f.getName());
                        } else {
                            logger.warn("Couldn''t delete temp file {} .", f.getName());
                        }
                    }
                }
            }
        }
    }
    // </editor-fold>

    public static void Exit() {
        // Close runs first, so threads and schedules are told to stop before the tray icon is
        // removed and the JVM exits with status 0.
        Close();
        tray.remove(trayIcon);
        System.exit(0);
    }
}
