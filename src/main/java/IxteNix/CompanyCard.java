package IxteNix;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A company card of the account: its 8-byte serial, its 16-character card number and the data the
 * card itself returns during a remote authentication. Every card is kept in map under the serial's
 * hex string.
 */
public class CompanyCard {

    public static final Map<String, CompanyCard> map = new HashMap<>();

    private final byte[] serial;
    private final int companyid;
    private String cardnumber;
    private String companyname = "";
    private long expirydate;

    CompanyCard(byte[] serial, String cardnumber, int companyid) {
        this.serial = serial.clone();
        this.cardnumber = cardnumber;
        this.companyid = companyid;
        map.put(getCompanySerialNumberString(), this);
    }

    public byte[] getCompanySerialNumber() {
        return serial;
    }

    public String getCompanySerialNumberString() {
        return Globals.getHexString(serial);
    }

    public String getCompanyCard() {
        return cardnumber;
    }

    public String getCardNumber() {
        return cardnumber;
    }

    public String getCompanyName() {
        return companyname;
    }

    /**
     * Milliseconds; 0 until the card's identification was read.
     */
    public long getCardExpiryDate() {
        return expirydate;
    }

    /**
     * Takes the card's 139-byte identification: CardIdentification (issuing state, card number at
     * 1, issuing authority, issue date, validity begin, expiry date at 61) and
     * CompanyCardHolderIdentification (company name at 65, address, preferred language).
     */
    public void UpdateCompanyCardData(byte[] identification) {
        cardnumber = new String(identification, 1, 16, StandardCharsets.ISO_8859_1);
        expirydate = Globals.ReadLongFromArray(identification, 61) * 1000L;
        try {
            companyname = new String(identification, 66, 35, "ISO-8859-" + identification[65]).trim();
        } catch (UnsupportedEncodingException ex) {
            companyname = new String(identification, 66, 35, StandardCharsets.ISO_8859_1).trim();
        }
        Main.getLogger().info("Company card {} of {} ({}) expires {}", cardnumber, companyname, companyid, Globals.getFormatedDay(expirydate, true));
    }
}
