/*
 * Decodes a status bitmask reported by a terminal into named boolean flags, using a bit layout
 * chosen by the terminal's type. The array constructor reads a long at the given offset and hands
 * it to the long constructor, which clears every flag and then sets only those defined for that
 * type, so flags a type does not use always read false. getString prints only the flags relevant
 * to the same type as tab-separated name: value pairs, so the printed set matches what was
 * decoded.
 */
package IxteNix;

public class ErrorBits
{
    
    /**
     * Its type picks the layout in both the constructor and getString; a null terminal throws
     * NullPointerException in the constructor.
     */
    private Terminal terminal;
    
    private boolean Simcom;
    
    private boolean SIM;
    
    private boolean PIN;
    
    private boolean PUK;
    
    private boolean BlueToothDongle;
    
    private boolean Flash;
    
    private boolean CAN;
    
    private boolean Remote;
    
    private boolean NotInDatabase;
    
    private boolean WrongServer;
    
    private boolean Time;
    
    private boolean Connection;
    
    private boolean RoamingConnection;
    
    private boolean APN;
    
    private boolean RegistrationDenied;
    
    private boolean NoBlueTooth;

    /**
     * index is the position in data where Globals.ReadLongFromArray starts reading.
     */
    ErrorBits(byte[] data, int index, Terminal term)
    {
        this(Globals.ReadLongFromArray(data, index), term);
    }
    
    ErrorBits(long data, Terminal term)
    {
        terminal = term;
        // All flags start false so bits outside the chosen layout leave them unset.
        Simcom = false;
        SIM = false;
        PIN = false;
        PUK = false;
        BlueToothDongle = false;
        Flash = false;
        CAN = false;
        Remote = false;
        NotInDatabase = false;
        WrongServer = false;
        Time = false;
        Connection = false;
        RoamingConnection = false;
        APN = false;
        RegistrationDenied = false;
        NoBlueTooth = false;
    

        switch (terminal.getType()) {

            // WIFI terminals use only bit 0 for CAN and bit 1 for Remote; data 0x03 sets both, and
            // higher bits are ignored.
            case WIFI:
                CAN = (data & 0x01) == 0x01? true : false;
                Remote = (data & 0x02) == 0x02? true : false;   
                break;   
            // uRDD_v1 uses the low five bits for SIM, PIN, PUK, CAN and Remote in that order;
            // 0x0018 sets CAN and Remote.
            case uRDD_v1:
                SIM = (data & 0x0001) == 0x0001 ? true : false;
                PIN = (data & 0x0002) == 0x0002? true : false;
                PUK = (data & 0x0004) == 0x0004 ? true : false;
                CAN = (data & 0x0008) == 0x0008 ? true : false;
                Remote = (data & 0x0010) == 0x0010 ? true : false;
                break;  
        // Every other type uses the low 16 bits, one flag per bit from Simcom at bit 0 to
        // NoBlueTooth at bit 15; 0x0041 sets Simcom and CAN, and bits above 0x8000 are ignored.
        default:
                Simcom = (data & 0x0001) == 0x0001? true : false;
                SIM = (data & 0x0002) == 0x0002? true : false;
                PIN = (data & 0x0004) == 0x0004? true : false;
                PUK = (data & 0x0008) == 0x0008? true : false;
                BlueToothDongle = (data & 0x0010) == 0x0010? true : false;
                Flash = (data & 0x0020) == 0x0020 ? true : false;
                CAN = (data & 0x0040) == 0x0040 ? true : false;
                Remote = (data & 0x0080) == 0x0080? true : false;
                NotInDatabase = (data & 0x0100) == 0x0100 ? true : false;
                WrongServer= (data & 0x0200) == 0x0200 ? true : false;
                Time = (data & 0x0400) == 0x0400 ? true : false;
                Connection = (data & 0x0800) == 0x0800 ? true : false;
                RoamingConnection = (data & 0x1000) == 0x1000 ? true : false;
                APN = (data & 0x2000) == 0x2000 ? true : false;
                RegistrationDenied = (data & 0x4000) == 0x4000 ? true : false;
                NoBlueTooth = (data & 0x8000) == 0x8000 ? true : false;
                break;
        }
    }

    public boolean isSimcom()
    {
        return Simcom;
    }

    public boolean isSIM()
    {
        return SIM;
    }

    public boolean isPIN()
    {
        return PIN;
    }

    public boolean isPUK()
    {
        return PUK;
    }

    public boolean isBlueToothDongle()
    {
        return BlueToothDongle;
    }

    public boolean isFlash()
    {
        return Flash;
    }

    public boolean isCAN()
    {
        return CAN;
    }

    public boolean isRemote()
    {
        return Remote;
    }

    public boolean isNotInDatabase()
    {
        return NotInDatabase;
    }

    public boolean isWrongServer()
    {
        return WrongServer;
    }

    public boolean isTime()
    {
        return Time;
    }

    public boolean isConnection()
    {
        return Connection;
    }

    public boolean isRoamingConnection()
    {
        return RoamingConnection;
    }

    public boolean isAPN()
    {
        return APN;
    }

    public boolean isRegistrationDenied()
    {
        return RegistrationDenied;
    }

    public boolean isNoBlueTooth()
    {
        return NoBlueTooth;
    }

    /**
     * Output starts with a newline and separates pairs with tabs; a WIFI terminal with data 0x01
     * gives a newline, "CAN: true", a tab, then "Remote: false".
     */
    public String getString()
    {
        String string;
        if (terminal.getType() == Terminal.Terminal_Type.WIFI ) { 
            string = "\nCAN: " + isCAN();
            string += "\tRemote: " + isRemote();
        }
        else if (terminal.getType() == Terminal.Terminal_Type.uRDD_v1) {
            string = "\nSIM: " + isSIM();
            string += "\tPIN: " + isPIN();
            string += "\tPUK: " + isPUK();
            string += "\tCAN: " + isCAN();
            string += "\tRemote: " + isRemote();
        } 
        else {
                string = "\nSimcom: " + isSimcom();
                string += "\tSIM: " + isSIM();
                string += "\tPIN: " + isPIN();
                string += "\tPUK: " + isPUK();
                string += "\tBlueToothDongle: " + isBlueToothDongle();
                string += "\tFlash: " + isFlash();
                string += "\tCAN: " + isCAN();
                string += "\tRemote: " + isRemote();
                string += "\tNotInDatabase: " + isNotInDatabase();
                string += "\tWrongServer: " + isWrongServer();
                string += "\tTime: " + isTime();
                string += "\tConnection: " + isConnection();
                string += "\tRoamingConnection: " + isRoamingConnection();
                string += "\tAPN: " + isAPN();
                string += "\tRegistrationDenied: " + isRegistrationDenied();
                string += "\tNoBlueTooth: " + isNoBlueTooth();
            }
        return string;
    }
}
