/*
 * Supplies a Swing table with one row per Terminal and thirteen fixed columns. The constructor
 * fills static per-column arrays (localized header, value class, visibility flag, width), indexed
 * by the int constants, and keeps the caller's list as the row source. getRowCount, getColumnName
 * and getColumnClass read those arrays and that list, and getValueAt maps each column constant to
 * one Terminal getter. Because the arrays are static, all instances share them, and each
 * construction rewrites them.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class TerminalListModel extends AbstractTableModel { 

    /**
     * The caller's own list, not a copy; rows added or removed there show up in getRowCount and
     * getValueAt at once, though this class fires no change events itself.
     */
    ArrayList<Terminal> terminals;
    /**
     * Each constant is both the index into the static arrays below and a case label in getValueAt.
     * A new column therefore needs a constant, an entry in every array, a case, and a larger
     * CollumCount.
     */
    public static final int IdIndex					 =  0;           // شناسه درگاه
    public static final int StateIndex			     =  1;           // وضعیت درگاه
    public static final int LastOnlineIndex   		 =  2;           // زمان آخرین آنلاین بودن درگاه
    public static final int VechicleNameIndex   	 =  3;           // نام خودرو
    public static final int RegistrationNumberIndex  =  4;           // شماره پلاک خودرو
    public static final int IdentificationNumberIndex=  5;           // شماره شناسایی خودرو
    public static final int CompanyCardIndex   	     =  6;           // شماره کارت شرکت
    public static final int DownloadedIndex 		 =  7;           // تاریخ آخرین دانلود
    public static final int DownloadDaysIndex 		 =  8;           // فاصله خوانی
    public static final int NextDownloadIndex        =  9;           // تاریخ دانلود بعدی
    public static final int LastCardDownloadIndex    = 10;           // آخرین دانلود کارت شرکت
    public static final int NextCardDownloadIndex    = 11;           // دانلود بعدی کارت شرکت
    public static final int LastMessageIndex         = 12;           // آخرین پیغام دریافتی
    /**
     * Sizes every per-column array, and through VehicleLabels.length it also fixes the column
     * count reported to the table.
     */
    public static final int CollumCount		         = 13;           // تعداد ستون‌ها

    /**
     * Only the references are final; the contents are written by each constructor call, so until
     * the first model is built they hold nulls, false and zero.
     */
    public static final String VehicleLabels[] = new String[CollumCount];
    public static final Class colTypes[] = new Class[CollumCount];
    /**
     * Visibility and width are filled in the constructor, but no method here reads them, so
     * marking a column hidden does not change the column count or the values returned.
     */
    public static final boolean Visible[] = new boolean[CollumCount];
    public static final int Width[] = new int[CollumCount];

    TerminalListModel(ArrayList<Terminal> term) {
        super();
		// Each column gets header text from Main.messages by key, a value class, a default
		// visibility and a width. Id, identification number, company card, downloaded, days and
		// last card download start hidden.
		VehicleLabels[IdIndex] = Main.messages.getString("Id");
		colTypes[IdIndex] = String.class;
		Visible[IdIndex] = false;
		Width[IdIndex] = 125;
		VehicleLabels[StateIndex] = Main.messages.getString("State");
		// Declaring Icon as the class lets JTable use its icon renderer for the state column,
		// which gets a narrow 16-pixel width.
		colTypes[StateIndex] = Icon.class;
		Visible[StateIndex] = true;
		Width[StateIndex] = 16;
		VehicleLabels[LastOnlineIndex] = Main.messages.getString("LastOnline");
		colTypes[LastOnlineIndex] = Date.class;
		Visible[LastOnlineIndex] = true;
		Width[LastOnlineIndex] = 80;
		VehicleLabels[VechicleNameIndex] = Main.messages.getString("VechicleName");
		colTypes[VechicleNameIndex] = String.class;
		Visible[VechicleNameIndex] = true;
		Width[VechicleNameIndex] = 150;
		VehicleLabels[RegistrationNumberIndex] = Main.messages.getString("RegistrationNumber");
		colTypes[RegistrationNumberIndex] = String.class;
		Visible[RegistrationNumberIndex] = true;
		Width[RegistrationNumberIndex] = 70;
		VehicleLabels[IdentificationNumberIndex] = Main.messages.getString("VehicleIdentificationNumber");
		colTypes[IdentificationNumberIndex] = String.class;
		Visible[IdentificationNumberIndex] = false;
		Width[IdentificationNumberIndex] = 100;
		VehicleLabels[CompanyCardIndex] =  Main.messages.getString("CompanyCard");
		colTypes[CompanyCardIndex] = String.class;
		Visible[CompanyCardIndex] = false;
		Width[CompanyCardIndex] = 150;
		VehicleLabels[DownloadedIndex] = Main.messages.getString("DownloadedOn");
		colTypes[DownloadedIndex] = Date.class;
		Visible[DownloadedIndex] = false;
		Width[DownloadedIndex] = 80;
		VehicleLabels[DownloadDaysIndex] = Main.messages.getString("Days");
		colTypes[DownloadDaysIndex] = Integer.class;
		Visible[DownloadDaysIndex] = false;
		Width[DownloadDaysIndex] = 30;
		VehicleLabels[NextDownloadIndex] = Main.messages.getString("NextDownload");
		colTypes[NextDownloadIndex] = Date.class;
		Visible[NextDownloadIndex] = true;
		Width[NextDownloadIndex] = 80;
		VehicleLabels[LastCardDownloadIndex] = Main.messages.getString("CardDownloadOn");
		colTypes[LastCardDownloadIndex] = Date.class;
		Visible[LastCardDownloadIndex] = false;
		Width[LastCardDownloadIndex] = 80;
		VehicleLabels[NextCardDownloadIndex] = Main.messages.getString("NextCardDownload");
		colTypes[NextCardDownloadIndex] = Date.class;
		Visible[NextCardDownloadIndex] = true;
		Width[NextCardDownloadIndex] = 80;
		VehicleLabels[LastMessageIndex] = Main.messages.getString("LastMessage");
		colTypes[LastMessageIndex] = String.class;
		Visible[LastMessageIndex] = true;
		Width[LastMessageIndex] = 400;
        terminals = term;
    }

    @Override
    public int getRowCount() {
        return terminals.size();
    }
    @Override
    public int getColumnCount() {
        // This is 13 regardless of which columns are flagged visible, since the label array is
        // sized by CollumCount.
        return VehicleLabels.length;
    }
    @Override
    public String getColumnName(int col) {
        // col is not range-checked; anything outside 0 to 12 throws
        // ArrayIndexOutOfBoundsException.
        return VehicleLabels[col];
    }
    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row's Terminal is fetched before the column is examined, so an out-of-range rowIndex
        // throws from the list even for an unknown column.
        Terminal term = terminals.get(rowIndex);
        switch (columnIndex) {
            case IdIndex:
                return term.getID();
            case StateIndex:
                return term.getStateIcon();
            case LastOnlineIndex:
                return term.getTerminalLastOnlineString();
            case VechicleNameIndex:
                return term.getName();
            case RegistrationNumberIndex:
                return term.getRegistrationNumber();
            case IdentificationNumberIndex:
                return term.getIdentificationnNumber();
            case CompanyCardIndex:
                return term.getCompanyCardNumber();
            case DownloadedIndex:
                return term.getTachographDownloadedString();
            case DownloadDaysIndex:
                return term.getTachographDownloadDays();
            case NextDownloadIndex:
                return term.getTachographNextDownloadDateString();
            case LastCardDownloadIndex:
                return term.getCardLastDownloadDateString();
            case NextCardDownloadIndex:
                return term.getCardNextDownloadDateString();
            case LastMessageIndex:
                return term.getLastMessage();
        }
        // A column index with no case yields an empty string rather than null or an exception.
        return new String();
    }
}
