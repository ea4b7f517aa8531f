/*
 * Holds every program setting as a static field with a built-in default, reads and writes those
 * fields through static getters and setters, and persists them as a Java properties file named
 * ".settings" in the folder the program runs from. Load reads that file key by key and keeps the
 * current value when a key is absent, empty or not a number. It also rewrites a few known older
 * values to current ones, checks each directory as soon as it is read, and then calls Save so the
 * file matches what is in memory. Each directory getter re-runs a test on every call. The test
 * fills in a default under the program folder, creates the folder, and switches to a folder under
 * the user's home when creation or read/write access fails. Creating an instance runs Load and
 * saves when Load returns 0.
 */
package IxteNix;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

public class Settings {

    /**
     * Saved under "file.format.index" and parsed back with Byte.parseByte, so only values from
     * -128 to 127 survive a save and load.
     */
    private static byte FileFormat = 0; // default Tachosafe file format
    /**
     * The card and vehicle file name patterns are stored and saved as plain text; nothing in this
     * class expands them.
     */
    private static String CardFilename = "cn_f_s_dt." + "DDD";
    private static String VehicleFilename = "cr_dt." + "DDD";
    private static String StorageDirectory = "";
    private static String TempDirectory = "";
    private static String UpdateDirectory = "";
    private static String UpdateServer = "https://rdu-server.example/SW/"; // default is tachosafe client update server
    private static String ExecutableFileName = "ClientSoftware.exe"; // default is tachosafe client executable file name

    /**
     * Saved under "update.interval"; when Load cannot parse the stored text, the value already
     * held stays in place.
     */
    private static int UpdateInterval = 7;
    /**
     * Kept as a raw long and written with String.valueOf; Load restores it with Long.parseLong and
     * leaves it unchanged when the stored text does not parse.
     */
    private static long UpdateLastCheck = 0; // Long,  not Calendar
    private static String CompanyCard = "";
    /**
     * Eight zero bytes by default. setCompanyCard(byte[], String) copies into this array in place,
     * while setCompanySerialNumber and Load replace the reference itself.
     */
    private static byte[] CompanySerialNumber = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Starts at -1. Load restores it from "download.selectedcardreader" and keeps the old value
     * when that text is not an integer.
     */
    private static int SelectedCardReader = -1;
    private static String ServerName = "rdu-server.example";
    private static int ServerPort = 4044;
    private static boolean Secure = true;
    private static int TachographDownloadDays = 90;
    /**
     * The two interval fields are whole days; getNextTachographDownloadDate and
     * getNextCardDownloadDate turn them into milliseconds.
     */
    private static int TachographDownloadDaysInterval = 80;
    private static int CardDownloadDaysInterval = 18;
    private static boolean DownloadRoaming = true;
    private static boolean DownloadDetailedSpeed = false;
    private static String Username = "";
    /**
     * Save writes this through SVTCrypt.Encrypt and Load restores it through Decrypt. Unlike most
     * settings, an absent or empty stored value resets it to "" instead of keeping the value in
     * memory.
     */
    private static String Password = ""; // Tachosafe HTTP access password
    private static int ConnectionType = 0;
    private static String ProxySOCKSServername = "";
    private static int proxySOCKSPort = 0;
    private static String ProxySOCKSUsername = "";
    /**
     * Same handling as Password: written through SVTCrypt under "proxy.SOCKS.password", and reset
     * to "" when the file holds nothing for it.
     */
    private static String ProxySOCKSPassword = "";
    private static int KeepAliveTime = 300;
    private static boolean SeparateDir = false;
    private static boolean FTP = false;
    private static String FTPHostName = "";
    private static String FTPUserName = "";
    /**
     * Stored through SVTCrypt under "FTP.password" and reset to "" by Load when missing, like the
     * other two passwords.
     */
    private static String FTPPassword = "";
    /**
     * setFTPPpath adds a leading and a trailing "/", but Load assigns the stored text exactly as
     * it is.
     */
    private static String FTPPpath = "";
    private static boolean FTPMoveFiles = false;
    /**
     * Empty by default, so the first TestFTPMoveDirectory places it under the storage directory as
     * "Uploaded".
     */
    private static String FTPMoveDirectory = "";
    /**
     * Language and Country start empty; Load fills each from the default Locale when the file has
     * no value for it.
     */
    private static String Language = "";
    private static String Country = "";
    private static String ProgramName = "TachoSafe RDU Manager";
    private static String Email = "support@rdu-server.example";
    private static String Phone = "+00-000-000000";
    private static String Website = "https://vendor.example/";
    private static String HelpUrl = "https://helpdesk.example/";
    /**
     * The line breaks inside the default address are kept when saved, because Properties escapes
     * them on store and restores them on load.
     */
    private static String Address = "Example Street 1\nExample City\n00000 - Country";
    private static boolean UploadeToTachosafe = true;
    private static String UploadeToTachosafeURL = "https://rdu-server.example/fileupload";
    /**
     * Saved under the key "signaturecheck.diasable", spelled as written here; Save and Load must
     * keep the same spelling or existing files stop being read.
     */
    private static boolean DisableSignatureCheck = false;
    /**
     * Reached only through instance methods. Unlike the other directories, it has no default
     * folder and no directory test.
     */
    private static String SearchDirectory = "";

    /**
     * Resolves path under a "RDUManager Files" folder in the user's home and creates it when
     * missing. When creation works and TestReadWrite passes, a warning tray message tells the user
     * about the alternative location and that path is returned. Otherwise the result is a string
     * starting with getCurrentDir() and is not tested again. Every directory test assigns this
     * result straight into its field.
     */
    public static String useAlternativeDirectory(String path) {
        // The caller's relative path, trailing separator included, is placed under the home
        // folder. For example, "Temp/" becomes "<user.home>/RDUManager Files/Temp/" where the
        // separator is "/".
        path = System.getProperty("user.home") + File.separator + "RDUManager Files" + File.separator + path;

        File f = new File(path);
        if (!f.exists()) {
            // mkdirs also creates every missing parent, and returns false when any part cannot be
            // made.
            boolean res = f.mkdirs();
            if (res == false) {
                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), path), TrayIcon.MessageType.ERROR);
                return getCurrentDir() + path;
            }
        }

        // When this check fails, TestReadWrite has already shown a tray message naming the missing
        // access, so the fallback below adds no message of its own.
        if (TestReadWrite(f)) {
            Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Globals.Stringformat(Main.messages.getString("UsingAlternativeFileSaveLocation"), path), TrayIcon.MessageType.WARNING);
            return path;
        } else {
            //try to save to program directory
            return getCurrentDir() + path;
        }

    }

    /**
     * Passes only when java.io.File and java.nio.file.Files both report read access and both
     * report write access. Read is checked first, so a folder with neither access reports only the
     * missing read access. A path that does not exist fails the read check. Each failure shows an
     * error tray message with the absolute path.
     */
    public static boolean TestReadWrite(File f) {
        if (!f.canRead() || !Files.isReadable(f.toPath())) {
            Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Globals.Stringformat(Main.messages.getString("NoReadAccessToDirectory"), f.getAbsolutePath()), TrayIcon.MessageType.ERROR);
            return false;
        } else {
            if (!f.canWrite() || !Files.isWritable(f.toPath())) {
                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), f.getAbsolutePath()), TrayIcon.MessageType.ERROR);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Chooses, creates and checks the storage folder, in that order. Any failure moves
     * StorageDirectory to the "Downloads" folder under the user's home, through
     * useAlternativeDirectory.
     */
    public static void TestStorageDirectory() {
        // check correctness of the value
        if ((StorageDirectory == null) || (StorageDirectory.equals(""))) {
            // A null or blank value means no folder is configured, so the default is "Downloads"
            // beside the program, with a trailing separator so file names can be appended.
            StorageDirectory = getCurrentDir() + "Downloads" + File.separator;
        }

        File f = new File(StorageDirectory);
        // An existing path goes straight to the access test below; only a missing one is created
        // first.
        if (!f.exists()) {
            boolean res = f.mkdirs();
            if (res == false) {
                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Main.messages.getString("CantCreateDownloadDirectory") + " : " + StorageDirectory, TrayIcon.MessageType.ERROR);
                // The return skips the access test on the original path, because
                // useAlternativeDirectory has already run its own.
                StorageDirectory = useAlternativeDirectory("Downloads" + File.separator);
                return;
            }
        }
        // Reached both for a folder that already existed and for one that mkdirs has just created.
        if (!TestReadWrite(f)) {
            StorageDirectory = useAlternativeDirectory("Downloads" + File.separator);
        }
    }

    /**
     * Same steps as TestStorageDirectory for the folder that uploaded files are moved into. Its
     * default sits inside the storage directory, so the storage test must be able to run first.
     */
    public static void TestFTPMoveDirectory() {
        // check correctness of the value
        if ((FTPMoveDirectory == null) || (FTPMoveDirectory.equals(""))) {
            // getStorageDirectory is called here rather than the field being read, so the storage
            // folder is tested, and possibly replaced, before "Uploaded" is appended to it.
            FTPMoveDirectory = getStorageDirectory() + "Uploaded" + File.separator;
        }

        File f = new File(FTPMoveDirectory);
        if (!f.exists()) {
            boolean res = f.mkdirs();
            if (res == false) {
                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Main.messages.getString("CantCreateFTPUploadMoveDirectory") + " : " + f.getAbsolutePath(), TrayIcon.MessageType.ERROR);
                // The fallback is "Downloads/Uploaded/" under the user's home. It is built from a
                // fixed name, not from the storage directory in use.
                FTPMoveDirectory = useAlternativeDirectory("Downloads" + File.separator + "Uploaded" + File.separator);
                return;
            }
        }
        if (!TestReadWrite(f)) {
            FTPMoveDirectory = useAlternativeDirectory("Downloads" + File.separator + "Uploaded" + File.separator);
        }
    }

    /**
     * Same steps for the temporary folder, with "Temp" beside the program as the default and
     * "Temp" under the user's home as the fallback.
     */
    public static void TestTempDirectory() {
        // check correctness of the value
        if ((TempDirectory == null) || (TempDirectory.equals(""))) {
            TempDirectory = getCurrentDir() + "Temp" + File.separator;
        }

        File f = new File(TempDirectory);
        if (!f.exists()) {
            boolean res = f.mkdirs();
            if (res == false) {
                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), f.getAbsolutePath() ), TrayIcon.MessageType.ERROR);
                TempDirectory = useAlternativeDirectory("Temp" + File.separator);
                return;
            }
        }
        if (!TestReadWrite(f)) {
            TempDirectory = useAlternativeDirectory("Temp" + File.separator);
        }
    }

    /**
     * Same steps for the update folder. A failed mkdirs is only logged here and shows no tray
     * message, but a failed access test still shows TestReadWrite's messages.
     */
    public static void TestUpdateDirectory() {
        // check correctness of the value
        if ((UpdateDirectory == null) || (UpdateDirectory.equals(""))) {
            UpdateDirectory = getCurrentDir() + "Update" + File.separator;
        }

        File f = new File(UpdateDirectory);
        if (!f.exists()) {
            boolean res = f.mkdirs();
            if (res == false) {
                Main.getLogger().error("Can't create update directory");
                UpdateDirectory = useAlternativeDirectory("Update" + File.separator);
                return;
            }
        }
        if (!TestReadWrite(f)) {
            UpdateDirectory = useAlternativeDirectory("Update" + File.separator);
        }
    }

    /**
     * @return the CompanyCard
     */
    public static String getCompanyCard() {
        return CompanyCard;
    }

    /**
     * @param serial the Card Serial number
     * @param number the CompanyCard number to set
     */
    public static void setCompanyCard(byte[] serial, String number) {

        // A new eight-byte zero array is made only when the array is missing or empty. Otherwise
        // the existing array is overwritten, so every holder of the reference sees the new serial.
        if (getCompanySerialNumber() == null || getCompanySerialNumber().length == 0) {
            CompanySerialNumber = new byte[8];
        }
        // Copies serial over the start of the array. A serial longer than the array throws
        // ArrayIndexOutOfBoundsException before CompanyCard changes. A shorter one, for example 4
        // bytes into 8, overwrites indexes 0 to 3 and leaves bytes 4 to 7 from before.
        System.arraycopy(serial, 0, getCompanySerialNumber(), 0, serial.length);
        CompanyCard = number;
    }

    /**
     * @return the ConnectionType
     */
    public static int getConnectionType() {
        return ConnectionType;
    }

    /**
     * @param acConnectionType the connection type to set
     */
    public static void setConnectionType(int acConnectionType) {
        ConnectionType = acConnectionType;
    }

    /**
     * @return the ProxySOCKServername
     */
    public static String getProxySOCKSServername() {
        return ProxySOCKSServername;
    }

    /**
     * @param aProxySOCKSServername the proxySOCKS Servername to set
     */
    public static void setProxySOCKSServername(String aProxySOCKSServername) {
        ProxySOCKSServername = aProxySOCKSServername;
    }

    /**
     * @return the proxySOCKSPort
     */
    public static int getProxySOCKSPort() {
        return proxySOCKSPort;
    }

    /**
     * @param aProxySOCKSPort the proxySOCKS Port to set
     */
    public static void setProxySOCKSPort(int aProxySOCKSPort) {
        proxySOCKSPort = aProxySOCKSPort;
    }

    /**
     * @return the ProxySOCKSUsername
     */
    public static String getProxySOCKSUsername() {
        return ProxySOCKSUsername;
    }

    /**
     * @param aProxySOCKSUsername the proxySOCKS Username to set
     */
    public static void setProxySOCKSUsername(String aProxySOCKSUsername) {
        ProxySOCKSUsername = aProxySOCKSUsername;
    }

    /**
     * @return the ProxySOCKSPassword
     */
    public static String getProxySOCKSPassword() {
        return ProxySOCKSPassword;
    }

    /**
     * @param aProxySOCKSPassword the proxySOCKS Password to set
     */
    public static void setProxySOCKSPassword(String aProxySOCKSPassword) {
        ProxySOCKSPassword = aProxySOCKSPassword;
    }

    /**
     * @return the KeepAliveTime
     */
    public static int getKeepAliveTime() {
        return KeepAliveTime;
    }

    /**
     * @param aKeepAliveTime the keep alive time to set
     */
    public static void setKeepAliveTime(int aKeepAliveTime) {
        KeepAliveTime = aKeepAliveTime;
    }

    /**
     * @return the UpdateServer
     */
    public static String getUpdateServer() {
        return UpdateServer;
    }

    /**
     * @param aUpdateServer the update server to set
     */
    public static void setUpdateServer(String aUpdateServer) {
        UpdateServer = aUpdateServer;
    }

    /**
     * @param aServerPort the ServerPort to set
     */
    public static void setServerPort(int aServerPort) {
        ServerPort = aServerPort;
    }

    /**
     * @return the ServerPort
     */
    public static int getServerPort() {
        return ServerPort;
    }

    /**
     * @return the Servername
     */
    public static String getServerName() {
        return ServerName;
    }

    /**
     * @param aServername the Servername to set
     */
    public static void setServerName(String aServername) {
        ServerName = aServername;
    }

    /**
     * @return the Secure flag
     */
    public static boolean isSecure() {
        return Secure;
    }

    /**
     * @param aSecure the Secure flag to set
     */
    public static void setSecure(boolean aSecure) {
        Secure = aSecure;
    }

    /**
     * @return the TachographDownloadDays
     */
    public static int getTachographDownloadDays() {
        return TachographDownloadDays;
    }

    /**
     * @param aDaysToDownload the TachographDownloadDays to set
     */
    public static void setTachographDownloadDays(int aDaysToDownload) {
        TachographDownloadDays = aDaysToDownload;
    }

    /**
     * @return the StorageDirectory
     */
    public static String getStorageDirectory() {
        // Runs the full storage test on every call, so reading the path may create folders, show
        // tray messages or replace StorageDirectory before it is returned.
        TestStorageDirectory();
        return StorageDirectory;
    }

    /**
     * @param aStorageDirectory set the StorageDirectory
     */
    public static void setStorageDirectory(String aStorageDirectory) {
        // A trailing separator is added so callers can append file names directly; "/data/rdu"
        // becomes "/data/rdu/". The folder itself is checked only on the next getStorageDirectory
        // call.
        if (!aStorageDirectory.endsWith(File.separator)) {
            aStorageDirectory = aStorageDirectory.concat(File.separator);
        }
        StorageDirectory = aStorageDirectory;
    }

    /**
     * @return the TempDirectory
     */
    public static String getTempDirectory() {
        // Like getStorageDirectory, this may create the folder or switch to the home-based "Temp"
        // before returning.
        TestTempDirectory();
        return TempDirectory;
    }

    /**
     * @param aTempDirectory set the TempDirectory
     */
    public static void setTempDirectory(String aTempDirectory) {
        // A trailing separator is added as in setStorageDirectory; the folder is checked later, by
        // getTempDirectory.
        if (!aTempDirectory.endsWith(File.separator)) {
            aTempDirectory = aTempDirectory.concat(File.separator);
        }
        TempDirectory = aTempDirectory;
    }

    /**
     * @return the SearchDirectory
     */
    public String getSearchDirectory() {
        // Although this is an instance method, it reads the shared static field, so every instance
        // returns the same value.
        return SearchDirectory;
    }

    /**
     * @param aSearchDirectory set the SearchDirectory
     */
    public void setSearchDirectory(String aSearchDirectory) {
        // A trailing separator is added as for the other directories, but no test ever runs on
        // this folder.
        if (!aSearchDirectory.endsWith(File.separator)) {
            aSearchDirectory = aSearchDirectory.concat(File.separator);
        }
        SearchDirectory = aSearchDirectory;
    }

    /**
     * @return the SerialNumber
     */
    public static byte[] getCompanySerialNumber() {
        // Returns the live array rather than a copy, so changes a caller makes to it change what
        // Save writes.
        return CompanySerialNumber;
    }

    /**
     * @return the SelectedCardReader
     */
    public static int getSelectedCardReader() {
        return SelectedCardReader;
    }

    /**
     * @param aSelectedCardReader the selected card reader to set
     */
    public static void setSelectedCardReader(int aSelectedCardReader) {
        SelectedCardReader = aSelectedCardReader;
    }

    /**
     * @return the DaysToDownloadInterval
     */
    public static int getTachographDownloadDaysInterval() {
        return TachographDownloadDaysInterval;
    }

    /**
     * @param aTachographDownloadDaysInterval the DaysToDownloadInterval to set
     */
    public static void setTachographDownloadDaysInterval(int aTachographDownloadDaysInterval) {
        TachographDownloadDaysInterval = aTachographDownloadDaysInterval;
    }

    /**
     * @return the CardDownloadDaysInterval
     */
    public static int getCardDownloadDaysInterval() {
        return CardDownloadDaysInterval;
    }

    /**
     * @param aCardDownloadDays the CardDownloadDaysInterval to set
     */
    public static void setCardDownloadDaysInterval(int aCardDownloadDays) {
        CardDownloadDaysInterval = aCardDownloadDays;
    }

    /**
     * @return the Download Roaming Status
     */
    public static boolean isDownloadRoaming() {
        return DownloadRoaming;
    }

    /**
     * @param aDownloadRoaming the Download Roaming Status to set
     */
    public static void setDownloadRoaming(boolean aDownloadRoaming) {
        DownloadRoaming = aDownloadRoaming;
    }

    /**
     * @return the Download Detailed SpeedStatus
     */
    public static boolean isDownloadDetailedSpeed() {
        return DownloadDetailedSpeed;
    }

    /**
     * @param aDownloadDetailedSpeed the Download Detailed Speed Status to set
     */
    public static void setDownloadDetailedSpeed(boolean aDownloadDetailedSpeed) {
        DownloadDetailedSpeed = aDownloadDetailedSpeed;
    }

    /**
     * @return the FileFormat
     */
    public static byte getFileFormat() {
        return FileFormat;
    }

    /**
     * @param aFileFormat the FileFormat to set
     */
    public static void setFileFormat(byte aFileFormat) {
        FileFormat = aFileFormat;
    }

    /**
     * @return the CardFilename
     */
    public static String getCardFilename() {
        return CardFilename;
    }

    /**
     * @param aCardFilename the CardFilename to set
     */
    public static void setCardFilename(String aCardFilename) {
        CardFilename = aCardFilename;
    }

    /**
     * @return the VehicleFilename
     */
    public static String getVehicleFilename() {
        return VehicleFilename;
    }

    /**
     * @param aVehicleFilename the VehicleFilename to set
     */
    public static void setVehicleFilename(String aVehicleFilename) {
        VehicleFilename = aVehicleFilename;
    }

    /**
     * @return the separateDir
     */
    public static boolean getSeparateDir() {
        return SeparateDir;
    }

    /**
     * @param aSeparateDir the separateDir to set
     */
    public static void setSeparateDir(boolean aSeparateDir) {
        SeparateDir = aSeparateDir;
    }

    /**
     * @param aUpdateInterval the UpdateInterval to set
     */
    public static void setUpdateInterval(int aUpdateInterval) {
        UpdateInterval = aUpdateInterval;
    }

    public static void setCompanyCard(String aCompanyCard) {
        CompanyCard = aCompanyCard;
    }

    public static void setCompanySerialNumber(byte[] aCompanySerialNumber) {
        // Stores the given array itself. A later setCompanyCard(byte[], String) writes into that
        // same array, so the caller's array changes too.
        CompanySerialNumber = aCompanySerialNumber;
    }

    public static void setUsername(String user) {
        Username = user;
    }

    public static String getUsername() {
        return Username;
    }

    public static String getPassword() {
        return Password;
    }

    public static void setPassword(String pass) {
        Password = pass;
    }

    public static String getUpdateDirectory() {
        // Runs TestUpdateDirectory on every call, so the returned path may be the home-based
        // fallback.
        TestUpdateDirectory();
        return UpdateDirectory;
    }

    public static void setUpdateDirectory(String aUpdateDirectory) {
        if (!aUpdateDirectory.endsWith(File.separator)) {
            aUpdateDirectory = aUpdateDirectory.concat(File.separator);
        }
        UpdateDirectory = aUpdateDirectory;
    }

    /**
     * @return the UpdateInterval
     */
    public static int getUpdateInterval() {
        return UpdateInterval;
    }

    public static long getUpdateLastCheck() {
        return UpdateLastCheck;
    }

    public static void setUpdateLastCheck(long aUpdateLastCheck) {
        UpdateLastCheck = aUpdateLastCheck;
    }

    public static boolean isFTP() {
        return FTP;
    }

    public static void setFTP(boolean aFTP) {
        FTP = aFTP;
    }

    public static String getFTPHostName() {
        return FTPHostName;
    }

    public static void setFTPHostName(String aFTPHostName) {
        FTPHostName = aFTPHostName;
    }

    public static String getFTPUserName() {
        return FTPUserName;
    }

    public static void setFTPUserName(String aFTPUserName) {
        FTPUserName = aFTPUserName;
    }

    public static String getFTPPassword() {
        return FTPPassword;
    }

    public static void setFTPPassword(String aFTPPassword) {
        FTPPassword = aFTPPassword;
    }

    public static String getFTPPpath() {
        return FTPPpath;
    }

    public static void setFTPPpath(String aFTPPpath) {
        // Adds a leading "/" and a trailing "/" when missing. "upload" becomes "/upload/",
        // "/upload/" stays as it is, and an empty string becomes "/".
        if (!aFTPPpath.startsWith("/")) {
            aFTPPpath = "/" + aFTPPpath;
        }
        if (!aFTPPpath.endsWith("/")) {
            aFTPPpath = aFTPPpath + "/";
        }
        FTPPpath = aFTPPpath;
    }

    public static boolean isFTPMoveFiles() {
        return FTPMoveFiles;
    }

    public static void setFTPMoveFiles(boolean aFTPMoveFiles) {
        FTPMoveFiles = aFTPMoveFiles;
    }

    public static String getFTPMoveDirectory() {
        // Runs the move-folder test on each call, and that test may in turn run the storage test.
        TestFTPMoveDirectory();
        return FTPMoveDirectory;
    }

    public static void setFTPMoveDirectory(String aFTPMoveDirectory) {
        // A trailing separator is added here; creation and access checks wait for
        // getFTPMoveDirectory.
        if (!aFTPMoveDirectory.endsWith(File.separator)) {
            aFTPMoveDirectory = aFTPMoveDirectory.concat(File.separator);
        }
        FTPMoveDirectory = aFTPMoveDirectory;
    }

    public static String getLanguage() {
        return Language;
    }

    public static void setLanguage(String aLanguage) {
        Language = aLanguage;
    }

    public static String getCountry() {
        return Country;
    }

    public static void setCountry(String aCountry) {
        Country = aCountry;
    }

    public static String getProgramName() {
        return ProgramName;
    }

    public static void setProgramName(String aProgramName) {
        ProgramName = aProgramName;
    }

    public static String getExecutableFileName() {
        return ExecutableFileName;
    }

    public static void setExecutableFileName(String aExecutableFileName) {
        ExecutableFileName = aExecutableFileName;
    }

    public static boolean isUploadeToTachosafe() {
        return UploadeToTachosafe;
    }

    public static void setUploadeToTachosafe(boolean aUploadeToTachosafe) {
        UploadeToTachosafe = aUploadeToTachosafe;
    }

    public static String getUploadeToTachosafeURL() {
        return UploadeToTachosafeURL;
    }

    public static void setUploadeToTachosafeURL(String aUploadeToTachosafeURL) {
        if (!aUploadeToTachosafeURL.startsWith("http")) {
            aUploadeToTachosafeURL = "https://" + aUploadeToTachosafeURL;
        }
        UploadeToTachosafeURL = aUploadeToTachosafeURL;
    }

    public static String getEmail() {
        return Email;
    }

    public static void setEmail(String aEmail) {
        Email = aEmail;
    }

    public static String getPhone() {
        return Phone;
    }

    public static void setPhone(String aPhone) {
        Phone = aPhone;
    }

    public static String getWebsite() {
        return Website;
    }

    public static void setWebsite(String aWebsite) {
        Website = aWebsite;
    }

    public static String getHelpUrl() {
        return HelpUrl;
    }

    public static void setHelpUrl(String aHelpUrl) {
        HelpUrl = aHelpUrl;
    }

    public static String getAddress() {
        return Address;
    }

    public static void setAddress(String aAddress) {
        Address = aAddress;
    }

    public static boolean isDisableSignatureCheck() {
        return DisableSignatureCheck;
    }

    public static void setDisableSignatureCheck(boolean aDisableSignatureCheck) {
        DisableSignatureCheck = aDisableSignatureCheck;
    }


    /**
     * All state is static. Creating an instance loads the shared settings from disk, and writes
     * the file again when loading returns 0, that is when there was no file.
     */
    public Settings() {
        if (Load() == 0) {
            Save();
        }
    }

    public static char Save() {
        // Uses the same file path as Load. Directory fields are written as they stand, without
        // running the directory tests.
        String sfn = getCurrentDir() + ".settings";
        Properties props = new Properties();

        // Properties holds only strings, so numbers and booleans go through String.valueOf here
        // and are parsed back by Load.
        props.setProperty("server.name", ServerName);
        props.setProperty("server.port", String.valueOf(ServerPort));
        props.setProperty("server.secure", String.valueOf(Secure));
        props.setProperty("update.server", UpdateServer);
        props.setProperty("update.interval", String.valueOf(UpdateInterval));
        props.setProperty("update.executablefilename", ExecutableFileName);
        props.setProperty("update.lastcheck", String.valueOf(UpdateLastCheck));

        props.setProperty("file.format.index", String.valueOf(FileFormat));
        props.setProperty("file.format.card", CardFilename);
        props.setProperty("file.format.vehicle", VehicleFilename);
        props.setProperty("file.storage", StorageDirectory);
        props.setProperty("file.tempdir", TempDirectory);
        props.setProperty("file.search", SearchDirectory);
        props.setProperty("file.updatedir", UpdateDirectory);
        props.setProperty("file.separatedir", String.valueOf(SeparateDir));
        props.setProperty("download.nrdays", String.valueOf(TachographDownloadDays));
        props.setProperty("download.interval.vehicle", String.valueOf(TachographDownloadDaysInterval));
        props.setProperty("download.interval.card", String.valueOf(CardDownloadDaysInterval));
        props.setProperty("download.roaming", String.valueOf(DownloadRoaming));
        props.setProperty("download.detailedspeed", String.valueOf(DownloadDetailedSpeed));
        props.setProperty("download.cardnumber", CompanyCard);
        // The serial is stored as text from Globals.getHexString; Load turns it back into bytes
        // with Globals.getByteArray.
        props.setProperty("download.cardserial", Globals.getHexString(CompanySerialNumber));
        props.setProperty("download.selectedcardreader", String.valueOf(SelectedCardReader));
        props.setProperty("proxy.type", String.valueOf(ConnectionType));
        // Null is written as "" because Properties.setProperty throws on a null value. Load treats
        // "" as absent, so the default stays in place.
        props.setProperty("proxy.SOCKS.servername", ProxySOCKSServername != null ? ProxySOCKSServername : "");
        props.setProperty("proxy.SOCKS.port", String.valueOf(proxySOCKSPort));
        props.setProperty("proxy.SOCKS.username", ProxySOCKSUsername != null ? ProxySOCKSUsername : "");

        // Each password goes through its own SVTCrypt instance. A null result from Encrypt is
        // stored as "", which Load turns back into an empty password.
        SVTCrypt cr0 = new SVTCrypt();
        String encpwd0 = cr0.Encrypt(ProxySOCKSPassword != null ? ProxySOCKSPassword : "");
        if (encpwd0 != null) {
            props.setProperty("proxy.SOCKS.password", encpwd0);
        } else {
            props.setProperty("proxy.SOCKS.password", "");
        }

        props.setProperty("keepalive", String.valueOf(KeepAliveTime));

        props.setProperty("FTP.enabled", String.valueOf(FTP));
        props.setProperty("FTP.host", FTPHostName != null ? FTPHostName : "");
        props.setProperty("FTP.username", FTPUserName != null ? FTPUserName : "");

        SVTCrypt cr1 = new SVTCrypt();
        String encpwd1 = cr1.Encrypt(FTPPassword != null ? FTPPassword : "");
        if (encpwd1 != null) {
            props.setProperty("FTP.password", encpwd1);
        } else {
            props.setProperty("FTP.password", "");
        }
        props.setProperty("FTP.path", FTPPpath != null ? FTPPpath : "");
        props.setProperty("FTP.move", String.valueOf(FTPMoveFiles));
        props.setProperty("FTP.movedirectory", FTPMoveDirectory != null ? FTPMoveDirectory : "");

        props.setProperty("upload.enabled", String.valueOf(UploadeToTachosafe));
        props.setProperty("upload.url", UploadeToTachosafeURL);
        // The key keeps the spelling that Load looks for.
        props.setProperty("signaturecheck.diasable", String.valueOf(DisableSignatureCheck));

        props.setProperty("language", Language);
        props.setProperty("country", Country);
        props.setProperty("name", ProgramName);
        props.setProperty("email", Email);
        props.setProperty("phone", Phone);
        props.setProperty("address", Address);
        props.setProperty("website", Website);
        props.setProperty("helpurl", HelpUrl);

        props.setProperty("username", Username != null ? Username : "");

        SVTCrypt cr = new SVTCrypt();
        String encpwd = cr.Encrypt(Password != null ? Password : "");
        if (encpwd != null) {
            props.setProperty("password", encpwd);
        } else {
            props.setProperty("password", "");
        }
        // try-with-resources closes the stream even when store fails. A failed write is only
        // logged and the settings stay in memory.
        try (FileOutputStream outStream = new FileOutputStream(sfn)) {
            props.store(outStream, "TachoSafe RDU Settings file");
        } catch (FileNotFoundException e) {
            Main.getLogger().error(null, e);
        } catch (IOException e) {
            Main.getLogger().error(null, e);
        }

        // The result is 0 on every path, so callers cannot tell from it whether the file was
        // written.
        return 0;
    }

    /**
     * Reads the same ".settings" file next to the program that Save writes. Returns 1 only when
     * the file was read to the end, 0 when it is missing, and 2 when reading failed.
     */
    public static char Load() {
        // The FileInputStream constructor throws FileNotFoundException when the file is missing,
        // which selects the default branch at the bottom.
        String sfn = getCurrentDir() + ".settings";
        try (FileInputStream instream = new FileInputStream(sfn)) {
            Properties props = new Properties();
            props.load(instream);
            String obj;

            // Each key follows the same pattern: a missing or empty value keeps whatever the field
            // already holds, which is the built-in default on a first load.
            obj = props.getProperty("server.name");
            if (obj != null) {
                if (obj.length() > 0) {
                    ServerName = obj;
                }
            }

            // replace the old server name with the new one

            if (ServerName.equals("rdus.legacy.example")) {
                ServerName = "rdu-server.example";
            }

            obj = props.getProperty("update.server");
            if (obj != null) {
                if (obj.length() > 0) {
                    UpdateServer = obj;
                }
            }

            // replace the old update server

            if (UpdateServer.equals("http://old-update.legacy.example/SW/")) {
                UpdateServer = "https://rdu-server.example/SW/";
            }

            obj = props.getProperty("update.executablefilename");
            if (obj != null) {
                if (obj.length() > 0) {
                    ExecutableFileName = obj;
                }
            }

            // Text that is not a number is ignored silently, so the earlier value of the field
            // stays in place.
            obj = props.getProperty("update.interval");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        UpdateInterval = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("update.lastcheck");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        UpdateLastCheck = Long.parseLong(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("server.port");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        ServerPort = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }


            obj = props.getProperty("server.secure");
            if (obj != null) {
                if (obj.length() > 0) {
                    // Boolean.valueOf gives true only for "true", ignoring case. Any other text,
                    // such as "yes", turns the flag off.
                    Secure = Boolean.valueOf(obj);
                }
            }
            // update secure port
            if (ServerName.equals("rdu-server.example") && ServerPort == 4040) {
                Secure = true;
                ServerPort = 4044;
                Main.getLogger().info("Changed server port to secure port.");
            }

            obj = props.getProperty("file.format.index");
            if (obj != null) {
                if (obj.length() > 0) {
                    FileFormat = Byte.parseByte(obj);
                }
            }

            obj = props.getProperty("file.format.card");
            if (obj != null) {
                if (obj.length() > 0) {
                    CardFilename = obj;
                }
            }

            obj = props.getProperty("file.format.vehicle");
            if (obj != null) {
                if (obj.length() > 0) {
                    VehicleFilename = obj;
                }
            }

            obj = props.getProperty("file.storage");
            if (obj != null) {
                if (obj.length() > 0) {
                    StorageDirectory = obj;
                }
            }
            // Each directory test runs right after its value is read, so folders may be created
            // and tray messages shown during loading. A replaced path is what the final Save
            // writes.
            TestStorageDirectory();

            obj = props.getProperty("file.tempdir");
            if (obj != null) {
                if (obj.length() > 0) {
                    TempDirectory = obj;
                }
            }
            TestTempDirectory();


            obj = props.getProperty("file.search");
            if (obj != null) {
                if (obj.length() > 0) {
                    SearchDirectory = obj;
                }
            }

            obj = props.getProperty("file.updatedir");
            if (obj != null) {
                if (obj.length() > 0) {
                    UpdateDirectory = obj;
                }
            }
            // The search directory read just above gets no test, unlike the storage, temp and
            // update folders around it.
            TestUpdateDirectory();


            obj = props.getProperty("file.separatedir");
            if (obj != null) {
                if (obj.length() > 0) {
                    SeparateDir = Boolean.valueOf(obj);
                }
            }

            obj = props.getProperty("download.nrdays");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        TachographDownloadDays = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("download.interval.vehicle");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        TachographDownloadDaysInterval = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("download.interval.card");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        CardDownloadDaysInterval = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("download.roaming");
            if (obj != null) {
                if (obj.length() > 0) {
                    DownloadRoaming = Boolean.valueOf(obj);
                }
            }

            obj = props.getProperty("download.detailedspeed");
            if (obj != null) {
                if (obj.length() > 0) {
                    DownloadDetailedSpeed = Boolean.valueOf(obj);
                }
            }

            obj = props.getProperty("download.cardnumber");
            if (obj != null) {
                if (obj.length() > 0) {
                    CompanyCard = obj;
                }
            }

            obj = props.getProperty("download.cardserial");
            if (obj != null) {
                if (obj.length() > 0) {
                    // This replaces the array reference, so arrays returned earlier by
                    // getCompanySerialNumber no longer follow later setCompanyCard calls.
                    CompanySerialNumber = Globals.getByteArray(obj);
                }
            }

            obj = props.getProperty("download.selectedcardreader");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        SelectedCardReader = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("username");
            if (obj != null) {
                if (obj.length() > 0) {
                    Username = obj;
                }
            }

            SVTCrypt cr = new SVTCrypt();
            obj = props.getProperty("password");
            if (obj != null && obj.length() > 0) {
                // A missing or empty password resets to "" instead of keeping the current one.
                // Decrypt's result is stored without a null check.
                Password = cr.Decrypt(obj);
            } else {
                Password = "";
            }

            obj = props.getProperty("proxy.type");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        ConnectionType = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("proxy.SOCKS.servername");
            if (obj != null) {
                if (obj.length() > 0) {
                    ProxySOCKSServername = obj;
                }
            }

            obj = props.getProperty("proxy.SOCKS.port");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        proxySOCKSPort = Integer.parseInt(obj);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            obj = props.getProperty("proxy.SOCKS.username");
            if (obj != null) {
                if (obj.length() > 0) {
                    ProxySOCKSUsername = obj;
                }
            }


            SVTCrypt cr0 = new SVTCrypt();
            obj = props.getProperty("proxy.SOCKS.password");
            if (obj != null && obj.length() > 0) {
                ProxySOCKSPassword = cr0.Decrypt(obj);
            } else {
                ProxySOCKSPassword = "";
            }

            obj = props.getProperty("keepalive");
            if (obj != null) {
                if (obj.length() > 0) {
                    try {
                        KeepAliveTime = Integer.parseInt(obj);
                    } catch (NumberFormatException er) {
                        // This is the only number here whose parse failure is logged; the old
                        // keep-alive value stays.
                        Main.getLogger().error("Keep Alive NumberFormatException", er);
                    }
                }
            }

            obj = props.getProperty("FTP.host");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTPHostName = obj;
                }
            }

            obj = props.getProperty("FTP.enabled");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTP = Boolean.valueOf(obj);
                }
            }

            obj = props.getProperty("FTP.username");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTPUserName = obj;
                }
            }

            SVTCrypt cr1 = new SVTCrypt();
            obj = props.getProperty("FTP.password");
            if (obj != null && obj.length() > 0) {
                FTPPassword = cr1.Decrypt(obj);
            } else {
                FTPPassword = "";
            }

            obj = props.getProperty("FTP.path");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTPPpath = obj;
                }
            }

            obj = props.getProperty("FTP.move");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTPMoveFiles = Boolean.valueOf(obj);
                }
            }
            obj = props.getProperty("FTP.movedirectory");
            if (obj != null) {
                if (obj.length() > 0) {
                    FTPMoveDirectory = obj;
                }
            }
            // Tested after the storage folder has been read and tested, because an empty move
            // folder is built from getStorageDirectory.
            TestFTPMoveDirectory();


            obj = props.getProperty("language");
            // A missing or empty language falls back to the default Locale, for example "de" on a
            // system set to German.
            if (obj != null && obj.length() > 0) {
                Language = obj;
                if (Language.isEmpty()) {
                    Language = Locale.getDefault().getLanguage();
                }
            } else {
                Language = Locale.getDefault().getLanguage();
            }

            obj = props.getProperty("country");
            // Country follows the same fallback as language, using the default Locale's country
            // code.
            if (obj != null && obj.length() > 0) {
                Country = obj;
                if (Country.isEmpty()) {
                    Country = Locale.getDefault().getCountry();
                }
            } else {
                Country = Locale.getDefault().getCountry();
            }

            obj = props.getProperty("name");
            if (obj != null) {
                if (obj.length() > 0) {
                    ProgramName = obj;
                }
            }

            obj = props.getProperty("email");
            if (obj != null) {
                if (obj.length() > 0) {
                    Email = obj;
                }
            }
            // replace the old default e-mail address
            if (Email.equals("rdu@vendor.example")) {
                Email = "support@rdu-server.example";
            }

            obj = props.getProperty("phone");
            if (obj != null) {
                if (obj.length() > 0) {
                    Phone = obj;
                }
            }

            obj = props.getProperty("address");
            if (obj != null) {
                if (obj.length() > 0) {
                    Address = obj;
                }
            }

            obj = props.getProperty("website");
            if (obj != null) {
                if (obj.length() > 0) {
                    Website = obj;
                }
            }

            // replace old website addresses with the current one

            if (Website.equals("http://old-update.legacy.example/")) {
                Website = "https://vendor.example/";
            }

            if (Website.equals("http://vendor.example/")) {
                Website = "https://vendor.example/";
            }


            obj = props.getProperty("helpurl");
            if (obj != null) {
                if (obj.length() > 0) {
                    HelpUrl = obj;
                }
            }

            // replace the old Help URL with the new one

            if (HelpUrl.equals("http://www.legacy.example/help/index.html") ||
                    HelpUrl.equals("http://vendor.example/") || HelpUrl.equals("https://vendor.example/")) {
                HelpUrl = "https://helpdesk.example/";
            }


            obj = props.getProperty("upload.url");
            if (obj != null) {
                if (obj.length() > 0) {
                    UploadeToTachosafeURL = obj;
                }
            }
            // replace old upload URLs with the secure one

            if (UploadeToTachosafeURL.startsWith("http://https:/") || UploadeToTachosafeURL.equals("http://vendor.example:8080") || UploadeToTachosafeURL.equals("https://vendor.example:8081")) {
                UploadeToTachosafeURL = "https://rdu-server.example/fileupload";
            }

            obj = props.getProperty("upload.enabled");
            if (obj != null) {
                if (obj.length() > 0) {
                    UploadeToTachosafe = Boolean.valueOf(obj);
                }
            }

            obj = props.getProperty("signaturecheck.diasable");
            if (obj != null) {
                if (obj.length() > 0) {
                    DisableSignatureCheck = Boolean.valueOf(obj);
                }
            }

            // Writing back keeps the rewritten older values and directory fallbacks, and adds keys
            // that an older file lacked, using their current values.
            Save();
            // Reached only when every step above completed without an exception.
            return 1;

        } catch (FileNotFoundException e) {
            // With no file, the folders are checked in this order so the move folder's default can
            // build on a tested storage folder. Save then creates the file, and the method falls
            // through to return 0, so the constructor saves once more.
            Main.getLogger().info("Settings file not found, use default settings!");
            TestStorageDirectory();
            TestTempDirectory();
            TestUpdateDirectory();
            TestFTPMoveDirectory();
            Save();

        } catch (NullPointerException | IOException e) {
            // A failure part way through keeps every value read up to that point and the defaults
            // for the rest. Nothing is saved, so the file keeps what it holds.
            Main.getLogger().error(null, e);
            return 2;
        }

        return 0;
    }

    /**
     * Timestamps are in milliseconds. A zero input returns zero rather than a date one interval
     * after the epoch. The default 18 days adds 18 × 86,400,000 = 1,555,200,000 ms.
     */
    public static long getNextCardDownloadDate(long lastdownloaddate) {
        long nextdownloaddate = lastdownloaddate;
        if (lastdownloaddate == 0) {
            return 0;
        }

        nextdownloaddate = lastdownloaddate + (getCardDownloadDaysInterval() * 1000L * 60 * 60 * 24);

        return nextdownloaddate;
    }

    public static long getNextTachographDownloadDate(long lastdownloaddate) {
        long nextdownloaddate = lastdownloaddate;
        if (lastdownloaddate == 0) {
            return 0;
        }

        // The default 80 days adds 6,912,000,000 ms, more than the int maximum of 2,147,483,647.
        // The 1000L makes the product a long so it does not wrap.
        nextdownloaddate = lastdownloaddate + (getTachographDownloadDaysInterval() * 1000L * 60 * 60 * 24);

        return nextdownloaddate;
    }

    /**
     * Every default folder and the ".settings" file are built from this result. If decoding
     * throws, "" is returned and those paths become relative to the process working directory.
     */
    public static String getCurrentDir() {
        String path;
        try {
            // This is the folder holding the running jar or class directory. URL decoding turns
            // escapes such as "%20" back into spaces; a plus sign in the path stays one. The
            // trailing separator lets file names be appended directly.
            path = URLDecoder.decode(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath().replace("+", "%2B"), "UTF-8");
            return path + File.separator;
        } catch (UnsupportedEncodingException ex) {
            Main.getLogger().error(null, ex);
        }
        return "";
    }
}
