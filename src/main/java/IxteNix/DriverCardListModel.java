/*
 * Presents a list of driver cards as a Swing table with eight columns, one card per row, reading
 * each cell live from the DriverCard objects so the table shows their current state. The
 * constructor fills the static label, type, visibility and width arrays by column index and keeps
 * the caller's list itself rather than a copy. Only the display-error checkbox column is editable:
 * setValueAt writes the flag into the card and then hands the card number to Main.Mainconnection.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class DriverCardListModel extends AbstractTableModel
{

    ArrayList<DriverCard> drivercards;
    public final static int DisplayErrorIndex = 0;
    public final static int CardNumberIndex = 1;
    public final static int FirstNameIndex = 2;
    public final static int LastNameIndex = 3;
    public final static int LastCarNameIndex = 4;
    public final static int LastDownloadIndex = 5;
    public final static int NextDownloadIndex = 6;
    public final static int LastMessageIndex = 7;
    public final static int CollumCount = 8;
    /**
     * These arrays are shared by every instance; each construction rewrites them with the same
     * values.
     */
    public static final String Labels[]=new String[CollumCount];
    public static final Class colTypes[] = new Class[CollumCount];
    public static final boolean Visible[] = new boolean[CollumCount];
    public static final int Width[] = new int[CollumCount];
    
    DriverCardListModel (ArrayList<DriverCard> driver)
    {
        Labels[DisplayErrorIndex] = Main.messages.getString("DisplayDriverCardsErrors");
        colTypes[DisplayErrorIndex] = Boolean.class;
        Visible[DisplayErrorIndex] = true;
        Width[DisplayErrorIndex] = 20;

        Labels[CardNumberIndex] = Main.messages.getString("DriverCardNumber");
        colTypes[CardNumberIndex] = String.class;
        Visible[CardNumberIndex] = true;
        Width[CardNumberIndex] = 100;

        Labels[FirstNameIndex] = Main.messages.getString("FirstName");
        colTypes[FirstNameIndex] = String.class;
        Visible[FirstNameIndex] = true;
        Width[FirstNameIndex] = 100;

        Labels[LastNameIndex] = Main.messages.getString("LastName");
        colTypes[LastNameIndex] = String.class;
        Visible[LastNameIndex] = true;
        Width[LastNameIndex] = 100;

        Labels[LastCarNameIndex] = Main.messages.getString("LastVechicle");
        colTypes[LastCarNameIndex] = String.class;
        Visible[LastCarNameIndex] = true;
        Width[LastCarNameIndex] = 125;

        Labels[LastDownloadIndex] = Main.messages.getString("CardDownloadOn");
        colTypes[LastDownloadIndex] = Date.class;
        Visible[LastDownloadIndex] = true;
        Width[LastDownloadIndex] = 125;

        Labels[NextDownloadIndex] = Main.messages.getString("NextCardDownload");
        colTypes[NextDownloadIndex] = Date.class;
        Visible[NextDownloadIndex] = true;
        Width[NextDownloadIndex] = 80;
        
        Labels[LastMessageIndex] = Main.messages.getString("LastMessage");
        colTypes[LastMessageIndex] = String.class;
        Visible[LastMessageIndex] = true;
        Width[LastMessageIndex] = 400;
        // The list is kept by reference, so cards the caller adds or removes show up once the
        // table is refreshed.
        drivercards = driver;
    }   

    @Override
    public int getRowCount()
    {
        // A null list reads as an empty table, so no row is ever fetched from it.
        if (drivercards == null)
            return 0;
        return drivercards.size();
    }

    @Override
    public int getColumnCount()
    {
        // Always 8, the length of Labels.
        return Labels.length;
    }

    @Override
    public String getColumnName(int col) {
        return Labels[col];
    }
    
    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The row goes straight to the list, so it must lie within 0..size-1 or ArrayList throws
        // IndexOutOfBoundsException.
        DriverCard driver = drivercards.get(rowIndex);

        switch (columnIndex) {
            case CardNumberIndex:
                return driver.getCardNumberString ();
            case DisplayErrorIndex:
                return driver.isDisplayError ();
            case FirstNameIndex:
                return driver.getFirstName();
            case LastNameIndex:
                return driver.getLastName();
            case LastCarNameIndex:
                return driver.getLastRDURegistrationNumber();
            case LastDownloadIndex:
                return driver.getLastDownloadDateString();
            case NextDownloadIndex:
                return driver.getNextDownloadDateString();
            case LastMessageIndex:
                return driver.getLastMessage();
            // Column numbers outside 0..7 yield an empty string rather than null.
            default:
                return new String();
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        return col == DisplayErrorIndex;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Edits to any other column, and negative rows, are ignored.
        if (col != DisplayErrorIndex || row < 0)
            return;
        String Cardnumber = (String) getValueAt(row, CardNumberIndex);
        // value must be a Boolean; a null would fail when unboxed for setDisplayError.
        Boolean selected = (Boolean) value;
        
        if (drivercards.get(row).getCardNumberString().equals(Cardnumber)) 
        {
            // The in-memory flag is set before the card number is handed on, so the table already
            // shows the new value.
            drivercards.get(row).setDisplayError(selected);
            Main.Mainconnection.UpdateDriverCardDisplayError(Cardnumber);
        }
    }
    
}
