/*
 * Modal Swing dialog that decodes a terminal's configuration record from a byte array, shows it in
 * controls, and re-encodes the edited controls into a new record. The constructor picks one of two
 * layouts from the terminal type. One is a four-byte record: two baud-rate list indexes, one flag
 * byte and the CAN address. The other is a 21-byte record: four-byte words for UART rate, UART
 * framing, two CAN rates and a packed flag word, then the address. Control then either blocks in
 * the shown dialog or closes at once, and callers read getReturnStatus and getReturnData
 * afterwards. getReturnData rebuilds the record from the controls using the same bit positions the
 * constructor decodes, so the two must be changed together.
 */
package IxteNix;

public class TerminalSettings extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
    private int returnStatus = RET_CANCEL;
    /**
     * Bit layout of the UART framing word that getReturnData assembles: bits 0–1 give word length
     * (0 = 5 data bits up to 3 = 8), bit 2 selects two stop bits, bit 3 enables parity, and bits
     * 4–5 pick the parity mode. The constructor decodes the same bits with literal masks rather
     * than these names, so a change here must be mirrored there.
     */
    private final byte UART_LCR_WLEN_MASK = (1 << 0) | (1 << 1);
    /* 5 bit data length */
    private final byte UART_LCR_WLEN5 = 0x00;
    /* 6 bit data length */
    private final byte UART_LCR_WLEN6 = (1 << 0);
    /* 7 bit data length */
    private final byte UART_LCR_WLEN7 = (1 << 1);
    /* 8 bit data length */
    private final byte UART_LCR_WLEN8 = (1 << 1) | (1 << 0);
    /* Stop bits mask */
    private final byte UART_LCR_SBS_MASK = (1<<2);
    /* 1 bit stop bit */
    private final byte UART_LCR_SBS_1BIT = 0;
    /* more than 1 bit stop bit */
    private final byte UART_LCR_SBS_2BIT = (1<<2);
    /* Parity Enable */
    private final byte UART_LCR_PARITY_EN = (1<<3);
    /* Parity Disable */
    private final byte UART_LCR_PARITY_DIS = 0;
    /* Odd Parity */
    private final byte UART_LCR_PARITY_ODD = 0;
    /* Even Parity */
    private final byte UART_LCR_PARITY_EVEN = (1<<4);
    /* Parity is forced "1" */
    private final byte UART_LCR_PARITY_F_1 = (1<<5);
    /* Parity is forced "0" */
    private final byte UART_LCR_PARITY_F_0 = (1<<5) | (1<<4);
    /* Break Control Enable */
    private final byte UART_LCR_BREAK_EN = (1<<6);
    /* Divisor latch Access Enable */
    private final byte UART_LCR_DLAB_EN = (byte)(1<<7);
    /* Bitmask for the line control register */
    private final byte UART_LCR_BITMASK = (byte)(0xFF);
    /* Bitmask for Parity */
    private final byte UART_PARITY_BITMASK = (01<<5) | (01<<4);
    
    /**
     * Fixed at construction; both the decoding switch and getReturnData branch on it, so it
     * decides the record size (4 or 21 bytes) and which bits mean what.
     */
    private final Terminal.Terminal_Type type;
    /**
     * For the four-byte types this holds an index into the UART rate list; for the 21-byte types
     * it holds the rate itself in baud, read as a four-byte word.
     */
    private int UartBaudrate;
    /**
     * Same dual meaning as UartBaudrate: a list index for the four-byte types, a rate in baud for
     * the 21-byte types.
     */
    private int CanBaudrate;
    /**
     * Only read from the 21-byte record and written back unchanged, since no control edits it.
     */
    private int Can2Baudrate;
    /**
     * The is* flags record which options the current type supports; they start false and are set
     * in the type switch, then gate the setEnabled calls that follow it.
     */
    private boolean isCan2Baudrate = false;
    private boolean FrontDownload;
    private boolean DownloadButton;
    private int CANAddress;
    private boolean FrontDownloadDetailedSpeed;
    private boolean isFrontDownloadDetailedSpeed = false;
    /**
     * Raw UART framing word from the 21-byte record, decoded into the data-bit, stop-bit and
     * parity controls.
     */
    private int UartSettings;
    private boolean isUartSettings = false;
    /**
     * Three-bit field (bits 2–4 of the flag word) used as the index of the D8 combo box.
     */
    private byte D8Type;
    private boolean isD8Type = false;
    /**
     * Three-bit field (bits 5–7 of the flag word) used as the index of the D8 send combo box.
     */
    private byte D8Send;
    private boolean isD8Send = false;
    private boolean DisplayStartup;
    private boolean isDisplayStartup = false;
    /**
     * Read from bits 10–11 of the flag word and used directly as the days-option combo index.
     */
    private byte FrontDownloadDaysOption;
    private boolean isFrontDownloadDaysOption = false;
    /**
     * Nine-bit field (bits 13–21), so 0–511; the days spinner allows 1–511.
     */
    private int FrontDownloadDays;
    private boolean isFrontDownloadDays = false;
    private boolean Roaming;
    private boolean isRoaming = false;
    private boolean KeepAlive;
    private boolean isKeepAlive = false;
    /**
     * Six-bit field (bits 24–29), so 0–63; the keep-alive spinner allows 1–63.
     */
    private byte KeepAliveTime;
    private boolean isKeepAliveTime = false;
    private boolean RemoteDownloadOnFront;
    private boolean isRemoteDownloadOnFront = false;
    /**
     * True only for the 21-byte types, where the baud combo boxes become editable so a rate
     * outside the preset lists can be typed.
     */
    private boolean isUartCANEditable = false;
    /**
     * Supplies the logger used by logData.
     */
    private Terminal term;
    private int bulk;

    /**
     * data must hold the record for this type starting at start: 4 bytes for GPRS_V1, WIFI and
     * uRDD_v1, 21 bytes for the other six listed types. The single-byte reads throw
     * ArrayIndexOutOfBoundsException if it is shorter. When source is 1, the modal setVisible call
     * blocks until OK or Cancel closes the dialog, so the constructor returns only after the user
     * has finished editing.
     */
    public TerminalSettings(java.awt.Frame parent, Terminal.Terminal_Type type, byte[] data, int start, int source, Terminal term) {
        super(parent, true);
        int index = start;
        // Must run before the switch, because every branch writes decoded values straight into the
        // controls it creates.
        initComponents();
        this.type = type;
        this.term = term;
        switch ( type ) {
            case GPRS_V1:
                isRoaming = true;
                isFrontDownloadDetailedSpeed = true;
                // The four-byte layout begins with two list indexes; setSelectedIndex throws
                // IllegalArgumentException if a byte is at or beyond the list size (5 UART
                // entries, 3 CAN entries).
                UartBaudrate = data[index++] & 0xFF;
                CanBaudrate = data[index++] & 0xFF;
                // temp is declared here but, since all cases share one switch scope, the later
                // cases reuse it by assignment only.
                int temp = data[index++] & 0xFF;
                // GPRS_V1 flag byte: bit 0 roaming, bit 1 front download, bits 2–3 download
                // button, bit 4 detailed speed.
                Roaming = (temp & 0x01) == 0x01;
                FrontDownload = (temp & 0x02) == 0x02;
                // The button counts as on only when bits 2–3 read 01: a byte of 0x04 gives true,
                // 0x0C gives false. getReturnData writes 0x04 for it.
                DownloadButton = (temp & 0x0C) == 0x04;
                FrontDownloadDetailedSpeed = (temp & 0x10) == 0x10;
                // The fourth byte is the CAN address, read unsigned, so 0xFE becomes 254.
                CANAddress = data[index++] & 0xFF;
                UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
                CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
                RoamingjCheckBox.setSelected(Roaming);
                FrontDownloadjCheckBox.setSelected(FrontDownload);
                DownloadButtonjCheckBox.setSelected(DownloadButton);
                FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
                CANAddressjSpinner.setValue(CANAddress);
                break;
            case WIFI:
                isFrontDownloadDetailedSpeed = true;
                UartBaudrate = data[index++] & 0xFF;
                CanBaudrate = data[index++] & 0xFF;
                // WIFI moves the flags down: bit 0 front download, bit 1 download button, bit 2
                // detailed speed; roaming is absent.
                temp = data[index++] & 0xFF;
                FrontDownload = (temp & 0x01) == 0x01;
                DownloadButton = (temp & 0x02) == 0x02;
                FrontDownloadDetailedSpeed = (temp & 0x04) == 0x04;
                CANAddress = data[index++] & 0xFF;
                UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
                CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
                FrontDownloadjCheckBox.setSelected(FrontDownload);
                DownloadButtonjCheckBox.setSelected(DownloadButton);
                FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
                CANAddressjSpinner.setValue(CANAddress);
                break;
            case uRDD_v1:
                UartBaudrate = data[index++] & 0xFF;
                CanBaudrate = data[index++] & 0xFF;
                // Same flag bits as WIFI minus detailed speed, which uRDD_v1 never sets, so that
                // field stays false.
                temp = data[index++] & 0xFF;
                FrontDownload = (temp & 0x01) == 0x01;
                DownloadButton = (temp & 0x02) == 0x02;
                CANAddress = data[index++] & 0xFF;
                UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
                CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
                FrontDownloadjCheckBox.setSelected(FrontDownload);
                DownloadButtonjCheckBox.setSelected(DownloadButton);
                CANAddressjSpinner.setValue(CANAddress);
                // For uRDD_v1 both flags are shown but locked; getReturnData still writes back
                // whatever state they were loaded with.
                FrontDownloadjCheckBox.setEnabled(false);
                DownloadButtonjCheckBox.setEnabled(false);
                break;
            case GPRS_V2:
            case RDU_4G:
            case GPRS_V3:
            case MALUX_VALID_START:
            case uRDD_v2:
            case RDU_4G_v2:
                // Six types share the 21-byte layout and enable the extended options.
                isCan2Baudrate = true;
                isFrontDownloadDetailedSpeed = true;
                isD8Type = true;
                isD8Send = true;
                isFrontDownloadDaysOption = true;
                isFrontDownloadDays = true;
                isRoaming = true;
                isKeepAlive = true;
                isKeepAliveTime = true;
                isUartCANEditable = true;
                // Only MALUX_VALID_START additionally enables the UART framing controls and the
                // startup-text option.
                if(type == Terminal.Terminal_Type.MALUX_VALID_START) {
                    isUartSettings = true;
                    isDisplayStartup = true;
                }
                // Each of the five words takes four bytes, as the index advances show, so the
                // address byte ends up at start + 20.
                UartBaudrate = (int)Globals.ReadLongFromArrayLE(data, index);
                index+=4;
                UartSettings = (int)Globals.ReadLongFromArrayLE(data, index);
                index+=4;
                CanBaudrate = (int)Globals.ReadLongFromArrayLE(data, index);
                index+=4;
                Can2Baudrate = (int)Globals.ReadLongFromArrayLE(data, index);
                index+=4;
                // The packed flag word; the lines below slice it. For example, front download on,
                // 30 days, keep-alive on with time 10 is 0x0A83C001: (0x0A83C001 >> 13) & 0x1FF
                // gives 30 and (>> 24) & 0x3F gives 10.
                temp = (int)Globals.ReadLongFromArrayLE(data, index);
                index+=4;
                FrontDownload = (temp & 0x01) == 0x01;
                DownloadButton = (temp & 0x02) == 0x02;
                // Bits 2–4 for the D8 type, and bits 5–7 below for the D8 send mode.
                D8Type = (byte)( (temp >> 2) & 0x07 );
                D8Send = (byte)( (temp >> 5) & 0x07 );
                // Bit 8 startup text, bit 9 detailed speed.
                DisplayStartup = (temp & 0x100) == 0x100;
                FrontDownloadDetailedSpeed = (temp & 0x200) == 0x200;
                // Days option from bits 10–11, days count from the nine bits 13–21.
                FrontDownloadDaysOption = (byte)( (temp >> 10) & 0x03 );
                FrontDownloadDays = (temp >> 13) & 0x1FF;
                // Bit 22 roaming, bit 23 keep-alive, bits 24–29 keep-alive time, bit 30 remote
                // download on front.
                Roaming = (temp & 0x400000) == 0x400000;
                KeepAlive = (temp & 0x800000) == 0x800000;
                KeepAliveTime = (byte)( (temp >> 24) & 0x3F );
                RemoteDownloadOnFront = (temp & 0x40000000) == 0x40000000;
                // The address follows the five words as one unsigned byte.
                CANAddress = data[index++] & 0xFF;
                // Word-length bits 0–1 map 0, 1, 2, 3 to 5, 6, 7, 8 data bits; all four values are
                // covered, so the default only pairs with case 3.
                switch(UartSettings & 3) {
                    case 0:
                        UARTDatajSpinner.setValue(5);
                        break;
                    case 1:
                        UARTDatajSpinner.setValue(6);
                        break;
                    case 2:
                        UARTDatajSpinner.setValue(7);
                        break;
                    case 3:
                    default:
                        UARTDatajSpinner.setValue(8);
                        break;
                }
                // Bit 2 set means two stop bits, clear means one.
                switch(UartSettings & 4) {
                    case 4:
                        UARTStopBitsjSpinner.setValue(2);
                        break;
                    case 0:
                    default:
                        UARTStopBitsjSpinner.setValue(1);
                        break;
                }
                // Bit 3 is parity enable. When it is set, bits 4–5 choose the combo index: 0 gives
                // Odd (2), 0x10 Even (1), 0x20 Mark (3), 0x30 Space (4). For example 0x1B decodes
                // to 8 data bits, one stop bit, Even.
                if( (UartSettings & (1<<3)) == (1<<3)) {
                    switch(UartSettings & UART_PARITY_BITMASK) {
                        case 0:
                            UARTParityjComboBox.setSelectedIndex(2);
                            break;
                        case 1 << 4:
                            UARTParityjComboBox.setSelectedIndex(1);
                            break;
                        case 1 << 5:
                            UARTParityjComboBox.setSelectedIndex(3);
                            break;
                        case (1 << 5) | (1 << 4):
                            UARTParityjComboBox.setSelectedIndex(4);
                            break;
                    }
                } else {
                    // Parity disabled shows index 0, None, whatever bits 4–5 hold.
                    UARTParityjComboBox.setSelectedIndex(0);
                }
                // The 21-byte types store actual rates, so the combo is selected by its text
                // rather than by index.
                CANBaudratejComboBox.setSelectedItem(Integer.toString(CanBaudrate));
                CANAddressjSpinner.setValue(CANAddress);
                UARTBaudratejComboBox.setSelectedItem(Integer.toString(UartBaudrate));
                FrontDownloadjCheckBox.setSelected(FrontDownload);
                // The days-option combo has three entries, so the decoded value must be 0–2;
                // likewise D8Type must be 0–3 and D8Send 0–2 for the setSelectedIndex calls below.
                FrontDownloadDaysOptionjComboBox.setSelectedIndex(FrontDownloadDaysOption);
                FrontDownloadDaysjSpinner.setValue(FrontDownloadDays);
                FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
                RoamingjCheckBox.setSelected(Roaming);
                DownloadButtonjCheckBox.setSelected(DownloadButton);
                DisplayStartupTextjCheckBox.setSelected(DisplayStartup);
                KeepAlivejCheckBox.setSelected(KeepAlive);
                KeepAliveTimejSpinner.setValue(KeepAliveTime);
                D8jComboBox.setSelectedIndex(D8Type);
                D8SendDatajComboBox.setSelectedIndex(D8Send);
                break;
        }
        // On GPRS_V2 and GPRS_V3 the UART rate is shown but cannot be changed from the list.
        if (this.type == Terminal.Terminal_Type.GPRS_V2 ||
            this.type == Terminal.Terminal_Type.GPRS_V3) {
            UARTBaudratejComboBox.setEnabled(false);
        }
        // Only the 21-byte types get editable rate boxes. getReturnData parses their text as a
        // number, so text that is not a whole number makes it throw NumberFormatException.
        UARTBaudratejComboBox.setEditable(isUartCANEditable);
        CANBaudratejComboBox.setEditable(isUartCANEditable);
        UARTDatajLabel.setEnabled(isUartSettings);
        UARTDatajSpinner.setEnabled(isUartSettings);
        UARTStopBitsjLabel.setEnabled(isUartSettings);
        UARTStopBitsjSpinner.setEnabled(isUartSettings);
        UARTParityjLabel.setEnabled(isUartSettings);
        UARTParityjComboBox.setEnabled(isUartSettings);
        FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption);
        FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDaysOption);
        DaysjLabel.setEnabled(isFrontDownloadDaysOption);
        FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed);
        // Hidden for every type, so the user never sets bit 30 through this dialog.
        RemoteDownloadOnFrontjCheckBox.setVisible(false);
        RoamingjCheckBox.setEnabled(isRoaming);
        DisplayStartupTextjCheckBox.setEnabled(isDisplayStartup);
        KeepAlivejCheckBox.setEnabled(isKeepAlive);
        KeepAliveTimejSpinner.setEnabled(isKeepAliveTime);
        D8jLabel.setEnabled(isD8Type);
        D8jComboBox.setEnabled(isD8Type);
        D8SendDatajLabel.setEnabled(isD8Send);
        D8SendDatajComboBox.setEnabled(isD8Send);
        // These handlers ignore their event argument, so passing null is fine. They run after the
        // blanket setEnabled calls above and override them: the days controls and detailed speed
        // also need front download ticked, the keep-alive time needs keep-alive ticked, and the D8
        // send box needs a D8 type other than index 0.
        FrontDownloadjCheckBoxActionPerformed(null);
        D8jComboBoxActionPerformed(null);
        KeepAlivejCheckBoxActionPerformed(null);
        // Logged before the dialog is shown, so the log holds the values as received rather than
        // as edited.
        logData();
        // Any source other than 1 closes at once with RET_CANCEL, but the controls keep the
        // decoded values, so getReturnData can still rebuild the record unchanged.
        if (source == 1) {
            setVisible(true);
        } else {
            doClose(RET_CANCEL);
        }
    }

    /**
     * Sets the status before hiding; hiding the modal dialog is what lets the blocked
     * setVisible(true) in the constructor return.
     */
    public void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * RET_OK only comes from the OK button. Cancel, the window close box (which disposes without
     * calling doClose) and a non-interactive source all leave RET_CANCEL.
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    
    /**
     * Returns the field, which holds the decoded or setCANAddress value, not any later edit in the
     * spinner; getReturnData reads the spinner instead.
     */
    public int getCANAddress() {
        return CANAddress;
    }

    /**
     * Values outside 0–255 are silently ignored; an accepted value also goes into the spinner, so
     * getReturnData writes it.
     */
    public void setCANAddress(int address) {
        if(address >= 0 && address <= 255)
        {
            this.CANAddress = address;
            CANAddressjSpinner.setValue(this.CANAddress);
        }
    }
    
    /**
     * Builds one multi-line text from the decoded fields, with the field set chosen by type, and
     * sends it to the terminal's logger at info level. Any type not listed logs just the heading.
     */
    public void logData() {
        try {
            String string = "Settings:";
            switch(type) {
                case GPRS_V1:
                    string += "\nUartBaudrate: " + UartBaudrate;
                    string += "\tCanBaudrate: " + CanBaudrate;
                    string += "\nRoaming : " + Roaming;
                    string += "\tFrontDownload: " + FrontDownload;
                    string += "\tDownloadButton: " + DownloadButton;
                    string += "\tFrontDownloadDetailedSpeed : " + FrontDownloadDetailedSpeed;
                    string += "\nCANAddress : " + CANAddress;
                    break;
                case WIFI:
                // WIFI and uRDD_v1 share this output; for uRDD_v1 the detailed-speed value is
                // always the default false.
                case uRDD_v1:
                    string += "\nUartBaudrate: " + UartBaudrate;
                    string += "\tCanBaudrate: " + CanBaudrate;
                    string += "\nFrontDownload: " + FrontDownload;
                    string += "\tDownloadButton: " + DownloadButton;
                    string += "\tFrontDownloadDetailedSpeed : " + FrontDownloadDetailedSpeed;
                    string += "\nCANAddress : " + CANAddress;
                    break;
                case GPRS_V2:
                case RDU_4G:
                case GPRS_V3:
                case MALUX_VALID_START:
                case uRDD_v2:
                case RDU_4G_v2:
                    string += "\nUartBaudrate: " + UartBaudrate;
                    string += "\tUartSettings: " + UartSettings;
                    string += "\tCanBaudrate: " + CanBaudrate;
                    string += "\tCan2Baudrate: " + Can2Baudrate;
                    string += "\nFrontDownload: " + FrontDownload;
                    string += "\tFDDS : " + FrontDownloadDetailedSpeed;
                    string += "\tFDDO : " + FrontDownloadDaysOption;
                    string += "\tFDD : " + FrontDownloadDays;
                    string += "\tRemoteDownloadOnFront : " + RemoteDownloadOnFront;
                    string += "\nDownloadButton: " + DownloadButton;
                    string += "\tD8Type : " + D8Type;
                    string += "\tD8Send : " + D8Send;
                    string += "\tDisplayStartup : " + DisplayStartup;
                    string += "\tRoaming : " + Roaming;
                    string += "\tKeepAlive : " + KeepAlive;
                    string += "\tKeepAliveTime : " + KeepAliveTime;
                    string += "\nCANAddress : " + CANAddress;
                    break;
            }
            // A NullPointerException raised while building or logging is caught below and reported
            // through the error channel.
            term.getLogger().info(string);
        }
        catch ( java.lang.NullPointerException ex )
        {
            term.getLogger().error("logData", ex);
        }
    }

    /**
     * Rebuilds the record from the controls' current state, not from the decoded fields, in the
     * same layout the constructor read. The one exception is Can2Baudrate, which is copied from
     * the field. Returns null only when type is null.
     */
    public byte[] getReturnData() {
        int size = 0, index = 0;
        if (null == type) return null;
        else switch (type) {
            case GPRS_V1:
            case WIFI:
            case uRDD_v1:
                // Three data bytes plus the trailing CAN address.
                size = 4;
                break;
            case GPRS_V2:
            case RDU_4G:
            case GPRS_V3:
            case MALUX_VALID_START:
            case uRDD_v2:
            case RDU_4G_v2:
                // Five four-byte words (20 bytes) plus the address byte. A type in neither group
                // leaves size 0, and the address write at index 0 then throws
                // ArrayIndexOutOfBoundsException.
                size = 21;
                break;
        }
        byte[] ret = new byte[size];
        switch (type) {
            case GPRS_V1:
                // Writes the list positions back as bytes, which is the form the constructor read
                // for this layout.
                ret[index++] = (byte) UARTBaudratejComboBox.getSelectedIndex();
                ret[index++] = (byte) CANBaudratejComboBox.getSelectedIndex();
                ret[index] = 0;
                // The flag byte is rebuilt from zero using the same bits the constructor decoded,
                // so any other bits of the original byte are dropped.
                if(RoamingjCheckBox.isSelected()) ret[index] |= 0x01;
                if(FrontDownloadjCheckBox.isSelected()) ret[index] |= 0x02;
                // Writing 0x04 puts 01 in bits 2–3, which the constructor reads back as the button
                // being on.
                if(DownloadButtonjCheckBox.isSelected()) ret[index] |= 0x04;
                if(FrontDownloadDetailedSpeedjCheckBox.isSelected()) ret[index] |= 0x10;
                index ++;
                break;
            case WIFI:
            case uRDD_v1:
                ret[index++] = (byte) UARTBaudratejComboBox.getSelectedIndex();
                ret[index++] = (byte) CANBaudratejComboBox.getSelectedIndex();
                ret[index] = 0;
                if(FrontDownloadjCheckBox.isSelected()) ret[index] |= 0x01;
                if(DownloadButtonjCheckBox.isSelected()) ret[index] |= 0x02;
                // uRDD_v1 shares this branch, but only WIFI may set bit 2.
                if(type == Terminal.Terminal_Type.WIFI && FrontDownloadDetailedSpeedjCheckBox.isSelected()) ret[index] |= 0x04;
                index ++;
                break;
            case GPRS_V2:
            case RDU_4G:
            case GPRS_V3:
            case MALUX_VALID_START:
            case uRDD_v2:
            case RDU_4G_v2:
                long t = 0;
                // Parses the shown text, so a typed rate such as 230400 is written as is, while
                // the four-byte layouts store only list positions.
                Globals.WriteLongToArray(Long.parseLong(UARTBaudratejComboBox.getSelectedItem().toString()), ret, index);
                index+=4;
                // Maps 5, 6, 7, 8 data bits to word-length codes 0–3; the spinner range 5–8 means
                // the default is reached only with 8.
                switch((int)UARTDatajSpinner.getValue()) {
                    case 5:
                        t |= UART_LCR_WLEN5;
                        break;
                    case 6:
                        t |= UART_LCR_WLEN6;
                        break;
                    case 7:
                        t |= UART_LCR_WLEN7;
                        break;
                    case 8:
                    default:
                        t |= UART_LCR_WLEN8;
                    break;
                }
                // Two stop bits set bit 2; one stop bit adds nothing.
                switch((int)UARTStopBitsjSpinner.getValue()) {
                    case 2:
                        t |= UART_LCR_SBS_2BIT;
                        break;
                    case 1:
                    default:
                        t |= UART_LCR_SBS_1BIT;
                    break;
                }
                // Each parity choice sets enable bit 3 plus its mode: Odd 0x08, Even 0x18, Mark
                // 0x28, Space 0x38; None leaves bits 3–5 clear. 7 data bits, 1 stop bit, Even thus
                // gives 0x02 | 0x18 = 0x1A.
                if(UARTParityjComboBox.getSelectedItem() == "Odd") {
                    t |= (UART_LCR_PARITY_EN | UART_LCR_PARITY_ODD);
                } else if(UARTParityjComboBox.getSelectedItem() == "Even") {
                    t |= (UART_LCR_PARITY_EN | UART_LCR_PARITY_EVEN);
                } else if(UARTParityjComboBox.getSelectedItem() == "Mark") {
                    t |= (UART_LCR_PARITY_EN | UART_LCR_PARITY_F_1);
                } else if(UARTParityjComboBox.getSelectedItem() == "Space") {
                    t |= (UART_LCR_PARITY_EN | UART_LCR_PARITY_F_0);
                } else {
                    t |= UART_LCR_PARITY_DIS;
                }
                // The framing word occupies bytes 4–7 of the record.
                Globals.WriteLongToArray(t, ret, index);
                index+=4;
                // Same text parsing as the UART rate, into bytes 8–11.
                Globals.WriteLongToArray(Long.valueOf(CANBaudratejComboBox.getSelectedItem().toString()), ret, index);
                index+=4;
                // The second CAN rate has no control of its own and goes back as it was read.
                Globals.WriteLongToArray(Can2Baudrate, ret, index);
                index+=4;
                // Packed option flags word
                t = 0;
                // Bits 0 and 1, matching the masks 0x01 and 0x02 the constructor reads.
                t |= FrontDownloadjCheckBox.isSelected() ? 0x01 : 0x00;
                t |= DownloadButtonjCheckBox.isSelected() ? 0x02 : 0x00;
                // The D8 combo index fills bits 2–4 and the send combo index bits 5–7; each mask
                // keeps the value inside its three bits.
                t |= ((D8jComboBox.getSelectedIndex() & 0x07) << 2);
                t |= ((D8SendDatajComboBox.getSelectedIndex() & 0x07) << 5);
                // Bits 8 and 9 for startup text and detailed speed.
                t |= DisplayStartupTextjCheckBox.isSelected() ? 0x100 : 0x000;
                t |= FrontDownloadDetailedSpeedjCheckBox.isSelected() ? 0x200 : 0x000;
                // The days-option index goes to bit 10; its three entries (0–2) fit in bits 10–11,
                // where the constructor reads it.
                t |= ((FrontDownloadDaysOptionjComboBox.getSelectedIndex() & 0x07) << 10);
                // The days spinner range 1–511 fits exactly the nine bits 13–21.
                t |= ((((Integer)FrontDownloadDaysjSpinner.getValue()) & 0x01FF) << 13);
                // Bits 22 and 23 for roaming and keep-alive.
                t |= RoamingjCheckBox.isSelected() ? 0x0400000 : 0x000000;
                t |= KeepAlivejCheckBox.isSelected() ? 0x0800000 : 0x000000;
                // The keep-alive time (1–63) fills the six bits 24–29.
                t |= ((((Number)KeepAliveTimejSpinner.getValue()).byteValue() & 0x03F) << 24);
                // Bit 30 follows the hidden checkbox, which no code here selects.
                t |= RemoteDownloadOnFrontjCheckBox.isSelected() ? 0x40000000 : 0x000000;
                // The flag word fills bytes 16–19, after the second CAN rate at 12–15.
                Globals.WriteLongToArray(t, ret, index);
                index+=4;
                break;
        }
        // The address closes both layouts, at index 3 or index 20. Spinner values up to 254 fit
        // one byte; values above 127 become negative Java bytes with the same bit pattern.
        ret[index++] = ( (Integer) CANAddressjSpinner.getValue()).byteValue();
        return ret;
    }

    /**
     * Creates every control, its list or number model and its listeners, then arranges three
     * bordered panels above the Cancel and OK buttons. The constructor relies on these models'
     * order and ranges when it selects by index.
     */
    private void initComponents() {
        CanceljButton = new javax.swing.JButton();
        OKjButton = new javax.swing.JButton();
        jPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        CANBaudratejComboBox = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        CANAddressjSpinner = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        UARTBaudratejComboBox = new javax.swing.JComboBox<>();
        UARTDatajLabel = new javax.swing.JLabel();
        UARTDatajSpinner = new javax.swing.JSpinner();
        UARTStopBitsjLabel = new javax.swing.JLabel();
        UARTStopBitsjSpinner = new javax.swing.JSpinner();
        UARTParityjLabel = new javax.swing.JLabel();
        UARTParityjComboBox = new javax.swing.JComboBox<>();
        jPanel1 = new javax.swing.JPanel();
        FrontDownloadjCheckBox = new javax.swing.JCheckBox();
        FrontDownloadDaysOptionjComboBox = new javax.swing.JComboBox<>();
        FrontDownloadDaysjSpinner = new javax.swing.JSpinner();
        DaysjLabel = new javax.swing.JLabel();
        FrontDownloadDetailedSpeedjCheckBox = new javax.swing.JCheckBox();
        RemoteDownloadOnFrontjCheckBox = new javax.swing.JCheckBox();
        jPanel2 = new javax.swing.JPanel();
        RoamingjCheckBox = new javax.swing.JCheckBox();
        DownloadButtonjCheckBox = new javax.swing.JCheckBox();
        DisplayStartupTextjCheckBox = new javax.swing.JCheckBox();
        KeepAlivejCheckBox = new javax.swing.JCheckBox();
        KeepAliveTimejSpinner = new javax.swing.JSpinner();
        D8jLabel = new javax.swing.JLabel();
        D8jComboBox = new javax.swing.JComboBox<>();
        D8SendDatajLabel = new javax.swing.JLabel();
        D8SendDatajComboBox = new javax.swing.JComboBox<>();

        // Closing via the title bar disposes without touching returnStatus, so it reads as a
        // cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Opens the dialog where the mouse pointer is.
        setLocation(java.awt.MouseInfo.getPointerInfo().getLocation());
        setModal(true);
        setName("TerminalSettings"); // NOI18N
        setResizable(false);

        CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CanceljButtonActionPerformed(evt);
            }
        });

        OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKjButtonActionPerformed(evt);
            }
        });

        jPanel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));

        jLabel1.setText(Main.messages.getString("CANCRemoteBaudrate")); // NOI18N

        // For the four-byte types this order defines the meaning of the stored CAN byte: 0 means
        // 250000, 1 means 500000, 2 means 1000000.
        CANBaudratejComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"250000", "500000", "1000000"}));

        jLabel2.setText(Main.messages.getString("CANaddress")); // NOI18N

        // Default 251, range 1–254.
        CANAddressjSpinner.setModel(new javax.swing.SpinnerNumberModel(251, 1, 254, 1));

        jLabel3.setText(Main.messages.getString("UARTBaudrate")); // NOI18N

        // For the four-byte types the stored UART byte is a position in this list, so 0 means
        // 115200 and 4 means 9600; reordering it changes what stored values mean.
        UARTBaudratejComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"115200", "57600", "38400", "19200", "9600"}));

        UARTDatajLabel.setText(Main.messages.getString("Data")); // NOI18N

        // Data bits 5–8, matching the four word-length codes.
        UARTDatajSpinner.setModel(new javax.swing.SpinnerNumberModel(8, 5, 8, 1));

        UARTStopBitsjLabel.setText(Main.messages.getString("StopBits")); // NOI18N

        // One or two stop bits, matching bit 2.
        UARTStopBitsjSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 2, 1));

        UARTParityjLabel.setText(Main.messages.getString("Parity")); // NOI18N

        // The constructor's parity decode selects by these positions (None 0, Even 1, Odd 2, Mark
        // 3, Space 4), so the order must stay in step with it.
        UARTParityjComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"None", "Even", "Odd", "Mark", "Space"}));

        // First panel: CAN rate and address on one row, UART rate and framing on the second.
        javax.swing.GroupLayout jPanelLayout = new javax.swing.GroupLayout(jPanel);
        jPanel.setLayout(jPanelLayout);
        jPanelLayout.setHorizontalGroup(
            jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(CANBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(CANAddressjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelLayout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTDatajLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTDatajSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTStopBitsjLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTStopBitsjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTParityjLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(UARTParityjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelLayout.setVerticalGroup(
            jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(CANBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(CANAddressjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(UARTBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(UARTDatajLabel)
                    .addComponent(UARTDatajSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(UARTStopBitsjLabel)
                    .addComponent(UARTStopBitsjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(UARTParityjLabel)
                    .addComponent(UARTParityjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));

        FrontDownloadjCheckBox.setText(Main.messages.getString("FrontDownload")); // NOI18N
        // Ticking front download re-evaluates which dependent download controls are enabled.
        FrontDownloadjCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FrontDownloadjCheckBoxActionPerformed(evt);
            }
        });

        // Three options, indexes 0–2, stored in bits 10–11 of the flag word.
        FrontDownloadDaysOptionjComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Always:", "From last download:", "From last download or at least:"}));

        // Default and maximum 511, the largest value of the nine-bit days field.
        FrontDownloadDaysjSpinner.setModel(new javax.swing.SpinnerNumberModel(511, 1, 511, 1));

        DaysjLabel.setText(Main.messages.getString("SettingsWindow.Days")); // NOI18N

        FrontDownloadDetailedSpeedjCheckBox.setText(Main.messages.getString("DownloadDetailedSpeed")); // NOI18N

        RemoteDownloadOnFrontjCheckBox.setText(Main.messages.getString("RemoteDownloadOverFrontConnector")); // NOI18N

        // Second panel: front-download options on the first row, detailed speed and the hidden
        // remote-download box on the second.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(FrontDownloadjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(FrontDownloadDaysOptionjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(FrontDownloadDaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(DaysjLabel))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(FrontDownloadDetailedSpeedjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(RemoteDownloadOnFrontjCheckBox)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(11, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(FrontDownloadjCheckBox)
                    .addComponent(FrontDownloadDaysOptionjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(FrontDownloadDaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(DaysjLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(FrontDownloadDetailedSpeedjCheckBox)
                    .addComponent(RemoteDownloadOnFrontjCheckBox)))
        );

        jPanel2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));

        RoamingjCheckBox.setText(Main.messages.getString("EnableInRoaming")); // NOI18N

        DownloadButtonjCheckBox.setText(Main.messages.getString("DownloadButton")); // NOI18N

        DisplayStartupTextjCheckBox.setText(Main.messages.getString("DisplayStartupText")); // NOI18N

        KeepAlivejCheckBox.setText(Main.messages.getString("SendConnectionKeepAliverEvery")); // NOI18N
        // Toggling keep-alive enables or disables the interval spinner.
        KeepAlivejCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                KeepAlivejCheckBoxActionPerformed(evt);
            }
        });

        // 1–63 matches the six-bit keep-alive field.
        KeepAliveTimejSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 1, 63, 1));

        D8jLabel.setText(Main.messages.getString("D8")); // NOI18N

        // Four entries, indexes 0–3, stored in the three-bit D8 field; index 0 disables the
        // send-mode box via the listener below.
        D8jComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"None", "Siemens VDO", "Stoneridge", "Intelic EFAS" }));
        D8jComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                D8jComboBoxActionPerformed(evt);
            }
        });

        D8SendDatajLabel.setText(Main.messages.getString("D8SendData")); // NOI18N

        // Three send modes, indexes 0–2, stored in bits 5–7.
        D8SendDatajComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Don't send any data", "Send driver card changed", "Send all event change" }));

        // Third panel: roaming, download button and startup text on one row, then keep-alive, then
        // the D8 selectors.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(RoamingjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(DownloadButtonjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(DisplayStartupTextjCheckBox))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(KeepAlivejCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(KeepAliveTimejSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(D8jLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(D8jComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(D8SendDatajLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(D8SendDatajComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(RoamingjCheckBox)
                    .addComponent(DownloadButtonjCheckBox)
                    .addComponent(DisplayStartupTextjCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(KeepAlivejCheckBox)
                    .addComponent(KeepAliveTimejSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(D8jLabel)
                    .addComponent(D8jComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(D8SendDatajLabel)
                    .addComponent(D8SendDatajComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the three panels vertically, with Cancel at the left and OK pushed to the right
        // beneath them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(CanceljButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(OKjButton)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(OKjButton)
                    .addComponent(CanceljButton))
                .addGap(15, 15, 15))
        );

        // Sizes the dialog to the preferred layout; it is not resizable.
        pack();
    }

    /**
     * The dialog closes with RET_CANCEL; the controls keep their edits, so getReturnData can still
     * read them.
     */
    private void CanceljButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Only this path yields RET_OK.
     */
    private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_OK);
    }

    /**
     * Each dependent control needs both the type's capability flag and the ticked checkbox. The
     * days spinner uses isFrontDownloadDays while the combo and label use
     * isFrontDownloadDaysOption; the two are always set together in the constructor.
     */
    private void FrontDownloadjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        boolean checked = FrontDownloadjCheckBox.isSelected();
        FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption && checked);
        DaysjLabel.setEnabled(isFrontDownloadDaysOption && checked);
        FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDays && checked);
        FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed && checked);
    }

    /**
     * Ignores the isKeepAliveTime flag; for the four-byte types the checkbox is never ticked, so
     * the spinner stays disabled.
     */
    private void KeepAlivejCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        KeepAliveTimejSpinner.setEnabled(KeepAlivejCheckBox.isSelected());
    }

    /**
     * The send mode is editable only when a D8 type other than the first entry is chosen, whatever
     * isD8Send says.
     */
    private void D8jComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        D8SendDatajComboBox.setEnabled(D8jComboBox.getSelectedIndex()!=0);
    }

    // Variables declaration - do not modify
    private javax.swing.JComboBox<String> CANBaudratejComboBox;
    /**
     * getReturnData takes the record's last byte from this spinner's value.
     */
    private javax.swing.JSpinner CANAddressjSpinner;
    private javax.swing.JButton CanceljButton;
    private javax.swing.JComboBox<String> D8jComboBox;
    private javax.swing.JLabel D8jLabel;
    private javax.swing.JComboBox<String> D8SendDatajComboBox;
    private javax.swing.JLabel D8SendDatajLabel;
    private javax.swing.JComboBox<String> FrontDownloadDaysOptionjComboBox;
    private javax.swing.JSpinner FrontDownloadDaysjSpinner;
    private javax.swing.JLabel DaysjLabel;
    private javax.swing.JCheckBox FrontDownloadDetailedSpeedjCheckBox;
    private javax.swing.JCheckBox FrontDownloadjCheckBox;
    private javax.swing.JCheckBox DisplayStartupTextjCheckBox;
    private javax.swing.JCheckBox DownloadButtonjCheckBox;
    private javax.swing.JSpinner KeepAliveTimejSpinner;
    private javax.swing.JCheckBox KeepAlivejCheckBox;
    private javax.swing.JButton OKjButton;
    private javax.swing.JCheckBox RoamingjCheckBox;
    /**
     * Set invisible in the constructor for every type, so it stays unselected unless other code
     * changes it.
     */
    private javax.swing.JCheckBox RemoteDownloadOnFrontjCheckBox;
    /**
     * Editable for the 21-byte types, where getReturnData parses whatever text it holds.
     */
    private javax.swing.JComboBox<String> UARTBaudratejComboBox;
    private javax.swing.JLabel UARTDatajLabel;
    private javax.swing.JSpinner UARTDatajSpinner;
    private javax.swing.JSpinner UARTStopBitsjSpinner;
    private javax.swing.JLabel UARTStopBitsjLabel;
    private javax.swing.JComboBox<String> UARTParityjComboBox;
    private javax.swing.JLabel UARTParityjLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    // End of variables declaration
}
