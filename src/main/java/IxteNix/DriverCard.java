/*
 * Holds one driver card's number, holder names, last terminal and download dates, built either
 * from a binary stream or from plain values. Every fully built card is registered in a static map
 * keyed by the first 14 characters of its number, so getDriverCardbyCardNumber can find it later.
 * The next download date is always derived from the last one through Settings, both at
 * construction and in setLastDownloadDate. setStatusMsg ties a card to logging and the UI: it logs
 * through the last terminal, pushes changed messages into the shared status table, refreshes the
 * card's row and may raise a tray notice.
 */
package IxteNix;

import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class DriverCard 
{
    
    /**
     * Raw card number bytes; they are turned into text with the platform default charset whenever
     * a string is needed, including the map key.
     */
    private byte[] CardNumber;
    private long LastDownloadDate;
    private long NextDownloadDate;
    private long LastDisplayMessageDate;
    private Terminal LastRDU;
    private String LastName;
    private String FirstName;
    private String message;
    /**
     * Boxed flag deciding whether Warning and Error status messages raise a tray notice; it
     * defaults to true unless the stream supplies a value.
     */
    private Boolean DisplayError;
    private int index;
    private static int CardCount = 0;
    public static enum MessageType {Info, Warning, Error, Success };
    
    /**
     * Reads a fixed layout: 16 card-number bytes, a 4-byte signed count of seconds, then UTF-8
     * text lines for terminal id, last name and first name, and an optional trailing flag
     * character. On IOException the error is only logged, the card stays partly filled and is not
     * added to the map, though its index has already been consumed.
     */
    DriverCard(DataInputStream in)
    {
        index = CardCount++;
        try {
            CardNumber = new byte[16];
            in.readFully(CardNumber, 0, 16);
            // Seconds become milliseconds; the 1000L literal makes the product long, so 2000000000
            // gives 2000000000000 instead of overflowing int.
            LastDownloadDate = in.readInt() * 1000L;
            NextDownloadDate = Settings.getNextCardDownloadDate(LastDownloadDate);
            BufferedReader d = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            LastRDU = Terminal.getTerminalbyId(d.readLine());
            LastName = d.readLine().trim();
            FirstName = d.readLine().trim();
            // The flag is true only when the next character read has code 1; any other character
            // gives false, and a reader with nothing ready gives true.
            if (d.ready() == true)
                DisplayError = d.read() == 1? true:false;
            else
                DisplayError = true;
            InsertDriverCardMap(this);
        } catch (IOException ex) {
            Main.getLogger().error(null, ex);
        }
    }
    
    DriverCard(byte[] CardNumber, long LastDownloadDate, String LastRDURegistrationNumber, String LastName, String FirstName)
    {
        index = CardCount++;
        // Copies the bytes so later changes to the caller's array do not alter this card or its
        // map key.
        this.CardNumber = new byte[CardNumber.length];
        System.arraycopy(CardNumber, 0, this.CardNumber, 0, CardNumber.length);
        this.LastDownloadDate = LastDownloadDate;
        this.NextDownloadDate = Settings.getNextCardDownloadDate(LastDownloadDate);
        this.LastRDU = Terminal.getTerminalbyId(LastRDURegistrationNumber);
        this.LastName = LastName.trim();
        this.FirstName = FirstName.trim();
        DisplayError = true;
	InsertDriverCardMap(this);
    }
    
    /**
     * Raw map from key text (at most the first 14 characters of the card number) to card; a later
     * card with the same key replaces the earlier one.
     */
    private static HashMap map = new HashMap<>();
    
    private static void InsertDriverCardMap(DriverCard drivercard)
    {
        // Numbers that differ only after character 14 share one entry; shorter numbers are used
        // whole.
        int len = drivercard.getCardNumberString().length()<14? drivercard.getCardNumberString().length():14;
        map.put(drivercard.getCardNumberString().subSequence(0, len), drivercard);
    }
    
    /**
     * Uses the same 14-character cut as insertion, so a 16-character number and its 14-character
     * prefix find the same card. Returns null when nothing is registered or no key matches; a null
     * argument throws NullPointerException.
     */
    public static DriverCard getDriverCardbyCardNumber(String cardnumber)
    {
        if (map == null)
            return null;
        if (map.isEmpty() == true)
            return null;
        int len = cardnumber.length() < 14? cardnumber.length():14;
        return (DriverCard) map.get(cardnumber.subSequence(0, len));
    }
    
    public long getLastDisplayMessageDate() {
        return LastDisplayMessageDate;
    }

    public void setLastDisplayMessageDate(long LastDisplayMessageDate) {
        this.LastDisplayMessageDate = LastDisplayMessageDate;
    }
    
    /**
     * Column positions of a card row; setStatusMsg passes LastMessageIndex to refresh the message
     * cell.
     */
    public final static int DisplayErrorIndex = 0;
    public final static int CardNumberIndex = 1;
    public final static int FirstNameIndex = 2;
    public final static int LastNameIndex = 3;
    public final static int LastCarNameIndex = 4;
    public final static int LastDownloadIndex = 5;
    public final static int NextDownloadIndex = 6;
    public final static int LastMessageIndex = 7;
    public final static int CollumCount = 8;
    
    public static int getCollumCount()
    {
        return 8;
    }
    
    /**
     * Built at class load from Main.messages, so that bundle must be ready before DriverCard is
     * first used; order follows the column indices above.
     */
    private static final String[] DriverCardLabels = {Main.messages.getString("DisplayDriverCardsErrors"), Main.messages.getString("DriverCardNumber"), Main.messages.getString("FirstName"), Main.messages.getString("LastName"), Main.messages.getString("LastVechicle"), Main.messages.getString("CardDownloadOn"), Main.messages.getString("NextCardDownload"), Main.messages.getString("LastMessage")};
    
    public static String[] getDriverCardLabels()
    {
        return DriverCardLabels;
    }
    
    public String getCardNumberString ()
    {
        return new String(CardNumber);
    }

    /**
     * Stores the given array itself and does not re-key the map, so lookups keep using the number
     * the card was registered under.
     */
    public void setCardNumber (byte[] CardNumber)
    {
        this.CardNumber = CardNumber;
    }
    
    public String getLastDownloadDateFormatString ()
    {
        return Globals.getFormatedDayHour(LastDownloadDate, false);
    }
    
    public String getLastDownloadDateString ()
    {
        return Globals.getDateReadable(LastDownloadDate, false);
    }

    public long getLastDownloadDate() {
        return LastDownloadDate;
    }
    
    public String getNextDownloadDateFormatString ()
    {
        return Globals.getFormatedDayHour(NextDownloadDate, true);
    }
    
    public String getNextDownloadDateString ()
    {
        return Globals.getDateReadable(NextDownloadDate, true);
    }

    public long getNextDownloadDate() {
        return NextDownloadDate;
    }

    /**
     * Recomputes the next download date so the two dates stay in step.
     */
    public void setLastDownloadDate (long LastDownloadDate)
    {
        this.LastDownloadDate= LastDownloadDate;
        this.NextDownloadDate = Settings.getNextCardDownloadDate(LastDownloadDate);
    }

    public String getLastRDURegistrationNumber ()
    {
        if (LastRDU == null)
            return "";
        return LastRDU.getRegistrationNumber();
    }

    public void setLastRDU (Terminal LastRDU)
    {
        this.LastRDU = LastRDU;
    }

    public String getLastName ()
    {
        return LastName;
    }

    public void setLastName (String LastName)
    {
        this.LastName = LastName;
    }

    public String getFirstName ()
    {
        return FirstName;
    }

    public void setFirstName (String FirstName)
    {
        this.FirstName = FirstName;
    }

    public Boolean isDisplayError ()
    {
        return DisplayError;
    }

    public void setDisplayError (boolean DisplayError)
    {
        this.DisplayError = DisplayError;
    }

    public static int getCardCount() {
        return CardCount;
    }

    public static void setCardCount(int count) {
        CardCount = count;
    }

    public String getLastMessage() {
        if (message == null || message.isEmpty())
            return "";
        return message;
    }
    
    /**
     * Every call logs msg through the last terminal's logger when one is set, with Info and
     * Success both at info level. The table row, cell refresh and tray notice happen only when msg
     * differs from the stored message, so repeats are logged each time but shown once.
     */
    public void setStatusMsg(MessageType type, String msg)
    {
        if (LastRDU != null)
            switch (type) {
                case Error:
                    LastRDU.logger.error (msg);
                    break;
                case Info:
                case Success:
                    LastRDU.logger.info (msg);
                    break;
                case Warning:
                    LastRDU.logger.warn (msg);
                    break;
            }
        if (message == null || message.compareTo(msg) != 0)
        {
            message = msg;
            // Row columns: current time, terminal registration number, card number, localized type
            // name, message; inserting at row 0 keeps the newest first.
            Object status[] = {Globals.getFormatedDayHour(System.currentTimeMillis(), true), getLastRDURegistrationNumber(), getCardNumberString(), Main.messages.getString(type.toString()),msg};
            Main.TermTable.modelStatusListTable.insertRow(0, status);
            // setRowCount drops rows from the end, which are the oldest.
            if (Main.TermTable.modelStatusListTable.getRowCount() > 10000)
                Main.TermTable.modelStatusListTable.setRowCount(10000);
            Main.TermTable.UpdateDriverTable(this, LastMessageIndex);
            // Info and Success never raise a tray notice.
            if (DisplayError) {
                if (type == MessageType.Warning)
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("TrayIconDownloadError"), msg, TrayIcon.MessageType.WARNING);
                else if (type == MessageType.Error)
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("TrayIconDownloadError"), msg, TrayIcon.MessageType.ERROR);
            }
        }
    }
}
