package IxteNix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

/**
 * Names a downloaded file from the file name patterns of the settings and the values of the
 * parsed file. A pattern is tokens joined by '_' and an extension: cn the card number, f the first
 * names, s the surname, cr the vehicle registration number, dt the download's date and time;
 * anything else stays as it is. File format 0, the default, is the only format.
 */
public class FileNameExpander {

    /**
     * NationNumeric codes of Annex 1B, from 0x00 (no information) to 0x33.
     */
    private static final String[] NATIONS = {"", "A", "AL", "AND", "ARM", "AZ", "B", "BG", "BIH", "BY", "CH", "CY", "CZ", "D", "DK", "E",
        "EST", "F", "FIN", "FL", "FR", "UK", "GE", "GR", "H", "HR", "I", "IRL", "IS", "KZ", "L", "LT", "LV", "M", "MC", "MD", "MK", "N", "NL",
        "P", "PL", "RO", "RSM", "RUS", "S", "SK", "SLO", "TM", "TR", "UA", "V", "YU"};

    private final long downloadtime;
    private final Logger logger;
    private byte fileformat;
    private String cardfilename;
    private String vehiclefilename;
    private TachoParser parser;
    private boolean drivercard;
    private String hash = "";

    FileNameExpander(long downloadtime, Logger logger) {
        this.downloadtime = downloadtime;
        this.logger = logger;
    }

    public void setFormatFlags(byte fileformat, String cardfilename, String vehiclefilename) {
        this.fileformat = fileformat;
        this.cardfilename = cardfilename;
        this.vehiclefilename = vehiclefilename;
    }

    /**
     * The parser that checked the file, or null to parse it here.
     */
    public void setTachoFile(String filename, TachoParser tachoParser) {
        drivercard = false;
        parser = tachoParser;
        if (parser == null) {
            parser = new TachoParser(logger, null);
            parser.ParseTachoDownload(filename);
        }
        hash = Hash(filename);
    }

    public void setDriverFile(String filename, TachoParser tachoParser) {
        drivercard = true;
        parser = tachoParser;
        if (parser == null) {
            parser = new TachoParser(logger, null);
            parser.ParseDriverCard(filename);
        }
        hash = Hash(filename);
    }

    /**
     * The file's MD5 as 32 hex digits.
     */
    private String Hash(String filename) {
        try {
            return Globals.getHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filename))));
        } catch (IOException | NoSuchAlgorithmException ex) {
            logger.error("Hash " + filename, ex);
            return "";
        }
    }

    /**
     * The file name without a directory; "" when there is no pattern.
     */
    public String getResult() {
        if (fileformat != 0) {
            logger.warn("Unknown file format {}, using the default.", fileformat);
        }
        String pattern = drivercard ? cardfilename : vehiclefilename;
        int dot = pattern.lastIndexOf('.');
        String[] tokens = (dot < 0 ? pattern : pattern.substring(0, dot)).split("_");
        StringBuilder name = new StringBuilder();
        for (String token : tokens) {
            if (name.length() > 0) {
                name.append('_');
            }
            switch (token) {
                case "cn":
                    name.append(getCardNumberString());
                    break;
                case "f":
                    name.append(getFirstname());
                    break;
                case "s":
                    name.append(getLastname());
                    break;
                case "cr":
                    name.append(getVRN());
                    break;
                case "dt":
                    name.append(new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(downloadtime)));
                    break;
                default:
                    name.append(token);
                    break;
            }
        }
        return name.length() == 0 ? "" : Globals.ReplaceSpecialChars(name + (dot < 0 ? "" : pattern.substring(dot)));
    }

    public String getHash() {
        return hash;
    }

    public String getVIN() {
        return parser.getVIN();
    }

    public String getVRN() {
        return parser.getVRN();
    }

    public byte getCountry() {
        return (byte) parser.getCountry();
    }

    public String getCountryString() {
        int nation = getCountry() & 0xFF;
        return nation < NATIONS.length ? NATIONS[nation] : nation == 0xFD ? "EC" : nation == 0xFE ? "EUR" : "WLD";
    }

    public String getFirstname() {
        return parser.getFirstName();
    }

    public String getLastname() {
        return parser.getLastName();
    }

    public String getCardNumberString() {
        return parser.getDriverCardCardNumber();
    }

    public byte[] getCardNumber() {
        return getCardNumberString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Seconds since 1970.
     */
    public long getCardexpirydate() {
        return parser.getCardExpiryDate();
    }

    /**
     * Two characters, padded with spaces.
     */
    public String getCardHolderPreferredLanguage() {
        return (parser.getCardHolderPreferredLanguage() + "  ").substring(0, 2);
    }
}
