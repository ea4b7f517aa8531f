/*
 * Decodes one binary status record from a terminal into typed fields, logs them all, and answers
 * download-progress questions from those fields. Seven nested enums turn single status bytes into
 * named states through the same unsigned fromId lookup. The package-private constructor walks the
 * byte array with one running cursor, filling enum fields, bit flags, multi-byte counters and
 * fixed buffers in a set order, and then calls logData. The public query methods only read what
 * the constructor stored, plus the ErrorBits that setError may replace, and build display text
 * through Main.messages and Globals helpers.
 */
package IxteNix;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Holds one decoded status snapshot; only code in this package can create one, because the
 * constructor has no access modifier.
 */
public final class Status {
   
    /**
     * Top-level state byte: codes 0x00 through 0x0D are consecutive, 0x7F and 0x80 stand apart,
     * and any other byte decodes to null.
     */
    public enum Main_State
    {
        MAIN_STATE_BEGIN        		(0x00),
        MAIN_STATE_CONNECT_BLUETOOTH 		(0x01),
        MAIN_STATE_TEST_FRONT_DOWNLOAD 		(0x02),
        MAIN_STATE_CONNECT_SERVER   		(0x03),
        MAIN_STATE_WAITING_CONNECTION 		(0x04),
        MAIN_STATE_AUTHENTICATION   		(0x05),
        MAIN_STATE_DOWNLOAD 			(0x06),
        MAIN_STATE_DOWNLOAD_FAIL    		(0x07),
        MAIN_STATE_DOWNLOADED 			(0x08),
        MAIN_STATE_SEND_DOWNLOAD		(0x09),
        MAIN_STATE_COMPLETE     		(0x0A),
        MAIN_STATE_NO_DOWNLOAD   		(0x0B),
        MAIN_STATE_ABORTED      		(0x0C),
        MAIN_STATE_FRONT_DOWNLOAD 		(0x0D),
        MAIN_STATE_CONNECTION_ERROR 		(0x7F),
        MAIN_STATE_WAITING_DATA     		(0x80),
        ;

        private final int value;
        private Main_State(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Masking with 0xFF maps the signed byte to 0..255 before comparing, so byte -128 becomes
         * 0x80 and matches MAIN_STATE_WAITING_DATA; without the mask it would compare as -128 and
         * match nothing. The scan over values() returns null for an unlisted code such as 0x0E.
         */
        public static Main_State fromId(byte id){
            int index = 0xFF & id;
            for (Main_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }
    
    /**
     * Each roaming constant is its non-roaming counterpart with bit 0x80 set, e.g.
     * STATE_DOWNLOADING_ROAMING 0x82 = 0x02 | 0x80. Apart from offline, the non-roaming values are
     * single bits, but fromId matches whole bytes, so a combination such as 0x03 decodes to null.
     */
    public enum Terminal_Status
    {
        STATE_OFFLINE           	(0x00),
        STATE_ONLINE				(0x01),
        STATE_DOWNLOADING			(0x02),
        STATE_DOWNLOADED			(0x04),
        STATE_DOWNLOADFAILED		(0x08),
        STATE_SENDING				(0x10),
        STATE_AUTENTIFICATING		(0x20),
        STATE_CANERROR              (0x40),
        STATE_OFFLINE_ROAMING     	(0x80),
        STATE_ONLINE_ROAMING		(0x81),
        STATE_DOWNLOADING_ROAMING	(0x82),
        STATE_DOWNLOADED_ROAMING	(0x84),
        STATE_DOWNLOADFAILED_ROAMING(0x88),
        STATE_SENDING_ROAMING		(0x90),
        STATE_AUTENTIFICATING_ROAMING(0xA0),
        STATE_CANERROR_ROAMING      (0xC0),
        ;
 
        private final int value;
        private Terminal_Status(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Same unsigned lookup as the other enums; 0xC0 arrives as byte -64, and only the mask
         * lets it match STATE_CANERROR_ROAMING.
         */
        public static Terminal_Status fromId(byte id){
            int index = 0xFF & id;
            for (Terminal_Status type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }

    /**
     * Codes 0x00 to 0x06 and 0x09 are download steps and results, and the constants from 0x10
     * upward form a separate group of rejection and error codes. Although 0xff has a catch-all
     * constant, a byte with no constant, such as 0x07, still decodes to null rather than to it.
     */
    public enum Remote_Download_State
    {
        REMOTE_DOWNLOAD_STATE_BEGIN     			(0x00),
        REMOTE_DOWNLOAD_STATE_ERASE_FLASH			(0x01),
        REMOTE_DOWNLOAD_STATE_REQUEST_UPLOAD 		(0x02),
        REMOTE_DOWNLOAD_STATE_TRANSFER_DATA 		(0x03),
        REMOTE_DOWNLOAD_STATE_REQUEST_TRANSFER_EXIT 	(0x04),
        REMOTE_DOWNLOAD_STATE_RESEND    		(0x05),
        REMOTE_DOWNLOAD_STATE_DOWNLOD_COMPLETE		(0x06),
        REMOTE_DOWNLOAD_STATE_DOWNLOAD_ERROR		(0x09),
        
        REMOTE_DOWNLOAD_STATE_GENEREL_REJECT		(0x10),
        REMOTE_DOWNLOAD_STATE_SERVICE_NOT_SUPPORTED	(0x11),
        REMOTE_DOWNLOAD_STATE_SUB_FUNCTION_NOT_SUPPORTED(0x12),
        REMOTE_DOWNLOAD_STATE_INCORRECT_MESSAGE_LENGTH_OR_INVALID_FORMAT(0x13),
        REMOTE_DOWNLOAD_STATE_BUSY_REPEAT_REQUEST    			(0x21),
        REMOTE_DOWNLOAD_STATE_CONDITIONS_NOT_CORRECT    		(0x22),
        REMOTE_DOWNLOAD_STATE_REQUEST_SEQUENCE_ERROR    		(0x24),
        REMOTE_DOWNLOAD_STATE_REQUEST_OUT_OF_RANGE    			(0x31),
        REMOTE_DOWNLOAD_STATE_TRANSFER_DATA_SUSPENDED    		(0x71),
        REMOTE_DOWNLOAD_STATE_WRONG_BLOCK_SEQUENCE_COUNTER    		(0x73),
        REMOTE_DOWNLOAD_STATE_WAIT_RESPONS    				(0x78),
        REMOTE_DOWNLOAD_STATE_SERVICE_NOT_SUPPORTED_IN_ACTIVE_SESSION   (0x7F),        
        REMOTE_DOWNLOAD_STATE_UNHANDLED_ERROR 			(0xff),
        ;
  
        private final int value;
        private Remote_Download_State(int value) { this.value = value; }
        public int getValue() { return value; }

        public static Remote_Download_State fromId(byte id){
            int index = 0xFF & id;
            for (Remote_Download_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }
    
    /**
     * Codes 0x00 to 0x12 are consecutive steps, with the 0x03 to 0x07 group naming the requested
     * baud rates; the three E_ constants at 0x31 to 0x33 are error results carried in the same
     * byte.
     */
    public enum Front_Download_State
    {
        FRONT_DOWNLOAD_BEGIN     			(0x00),
        FRONT_DOWNLOAD_START_COMMUNICATION		(0x01),
        FRONT_DOWNLOAD_START_DIAGNOSTIC 		(0x02),
        FRONT_DOWNLOAD_REQUEST_9600BD 			(0x03),
        FRONT_DOWNLOAD_REQUEST_19200BD 			(0x04),
        FRONT_DOWNLOAD_REQUEST_38400BD    		(0x05),
        FRONT_DOWNLOAD_REQUEST_57600BD			(0x06),
        FRONT_DOWNLOAD_REQUEST_115200BD			(0x07),
        FRONT_DOWNLOAD_TBD				(0x08),
        FRONT_DOWNLOAD_REQUEST_UPLOAD			(0x09),
        FRONT_DOWNLOAD_REQUEST_OVERVIEW			(0x0A),
        FRONT_DOWNLOAD_REQUEST_ACTIVITIES		(0x0B),
        FRONT_DOWNLOAD_REQUEST_EVENTS_FAULTS		(0x0C),
        FRONT_DOWNLOAD_REQUEST_DETAILED_SPEED		(0x0D),
        FRONT_DOWNLOAD_REQUEST_TECHNICAL_DATA		(0x0E),
        FRONT_DOWNLOAD_REQUEST_CARD_DOWNLOAD		(0x0F),
        FRONT_DOWNLOAD_REQUEST_TRANSFER_EXIT		(0x10),
        FRONT_DOWNLOAD_REQUEST_STOP_COMMUNICATION	(0x11),
        FRONT_DOWNLOAD_ACKNOWLEDGE_SUB_MESSAGE		(0x12),

        E_PARITY_ERROR					(0x31),
        E_TIMEOUT					(0x32),
        E_CHECKSUMM					(0x33),
        ;
 
        private final int value;
        private Front_Download_State(int value) { this.value = value; }
        public int getValue() { return value; }

        public static Front_Download_State fromId(byte id){
            int index = 0xFF & id;
            for (Front_Download_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }
    
    /**
     * The constants are not in numeric order (0x53 and 0x60 come before 0x4e). This does no harm,
     * because fromId compares every constant's value rather than using position or ordinal. Codes
     * 0x11 to 0x3f have no constant and decode to null.
     */
    public enum Simcom_State
    {
        SIMCOM_STATE_BEGIN         			(0x00),
        SIMCOM_STATE_BT_READ_HOST         		(0x01),
        SIMCOM_STATE_BT_WRITE_HOST        		(0x02),
        SIMCOM_STATE_BT_READ_STATUS        		(0x03),
        SIMCOM_STATE_BT_WRITE_POWER        		(0x04),
        SIMCOM_STATE_BT_WRITE_SCAN         		(0x05),
        SIMCOM_STATE_BT_WAITING_SCAN       		(0x06),
        SIMCOM_STATE_BT_PAIR_0             		(0x07),
        SIMCOM_STATE_BT_PAIR_1             		(0x08),
        SIMCOM_STATE_BT_PAIR_2             		(0x09),
        SIMCOM_STATE_BT_WAITING_PAIRING    		(0x0a),
        SIMCOM_STATE_BT_WRITE_PROFILE      		(0x0b),
        SIMCOM_STATE_BT_WRITE_CONNECT      		(0x0c),
        SIMCOM_STATE_BT_WAITING_CONNECT    		(0x0d),
        SIMCOM_STATE_BT_CONNECTED          		(0x0e),      
        SIMCOM_STATE_BT_NOT_FOUND          		(0x0f),
        SIMCOM_STATE_BT_FINISHED             	(0x10),
        SIMCOM_STATE_READ_GMR               		(0x40),
        SIMCOM_STATE_EXECUTE_IPSTATUS       		(0x41),
        SIMCOM_STATE_WAITTING_IPSTATUS      		(0x42),
        SIMCOM_STATE_WRITE_CMEE             		(0x43),
        SIMCOM_STATE_EXECUTE_SN             		(0x44),
        SIMCOM_STATE_READ_SIM_INSERTED      		(0x45),
        SIMCOM_STATE_READ_PIN               		(0x46),
        SIMCOM_STATE_WRITE_PIN              		(0x47),
        SIMCOM_STATE_EXECUTE_CCID           		(0x48),
        SIMCOM_STATE_EXECUTE_CIMI           		(0x49),
        SIMCOM_STATE_WRITE_CLTS             		(0x4a),
        SIMCOM_STATE_READ_CREG              		(0x4b),
        SIMCOM_STATE_WRITE_CREG             		(0x4c),
        SIMCOM_STATE_WAITING_CREG           		(0x4d),
        SIMCOM_STATE_READ_CCLK              		(0x53),
        SIMCOM_STATE_READ_CIPGSMLOC         		(0x60),      
        SIMCOM_STATE_WRITE_CIPMODE          		(0x4e),
        SIMCOM_STATE_WRITE_CIPMUX           		(0x4f),
        SIMCOM_STATE_WRITE_CIPCCFG          		(0x50),
        SIMCOM_STATE_WRITE_CIPHEAD          		(0x51),
        SIMCOM_STATE_READ_CGATT             		(0x52),
        SIMCOM_STATE_WRITE_STT              		(0x54),
        SIMCOM_STATE_EXECUTE_IICR           		(0x55),
        SIMCOM_STATE_EXECUTE_IFSR           		(0x56),
        SIMCOM_STATE_WRITE_IPSTART          		(0x57),
        SIMCOM_STATE_WRITE_CMGF			  	(0x5A),
        SIMCOM_STATE_WRITE_CSCS			  	(0x5B),
        SIMCOM_STATE_WRITE_CMGL			  	(0x5C),
        SIMCOM_STATE_WAITING_CMGL		  	(0x5D),
        SIMCOM_STATE_CMGDA			  	(0x5E),
        SIMCOM_STATE_GSM_CONNECTED          		(0x5F),
        SIMCOM_STATE_CONNECT_FAIL           		(0x80),
        SIMCOM_STATE_PDP_DEACT              		(0x81),
        SIMCOM_STATE_RESTART          			(0x82),
        SIMCOM_STATE_APN_ERROR              		(0x83),
        SIMCOM_STATE_EXECUTE_SQ             		(0xFD),
        SIMCOM_STATE_READ_CLK              		(0xFE),
        SIMCOM_STATE_ERROR                  		(0xFF),
        ;
 
        private final int value;
        private Simcom_State(int value) { this.value = value; }
        public int getValue() { return value; }

        public static Simcom_State fromId(byte id){
            int index = 0xFF & id;
            for (Simcom_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }
    
    /**
     * Twelve consecutive codes from 0x00 to 0x0B; the status record carries both a current and a
     * next value of this type.
     */
    public enum BlueTooth_State
    {               
        BLUETOOTH_STATE_BEGIN         		(0x00),
        BLUETOOTH_STATE_ENTER_COMMAND_MODE     	(0x01),
        BLUETOOTH_STATE_CONFIG_GPIO_1      	(0x02),
        BLUETOOTH_STATE_CONFIG_GPIO_2      	(0x03),
        BLUETOOTH_STATE_CONFIG_GPIO_3      	(0x04),
        BLUETOOTH_STATE_READ_GPIO_1        	(0x05),
        BLUETOOTH_STATE_SET_GPIO_2         	(0x06),
        BLUETOOTH_STATE_CLEAR_GPIO_2       	(0x07),
        BLUETOOTH_STATE_SET_GPIO_3         	(0x08),
        BLUETOOTH_STATE_CLEAR_GPIO_3       	(0x09),
        BLUETOOTH_STATE_EXIT_COMMAND_MODE       (0x0A),
        BLUETOOTH_STATE_WAITING_RESPONSE       	(0x0B),
        ;
 
        private final int value;
        private BlueTooth_State(int value) { this.value = value; }
        public int getValue() { return value; }

        public static BlueTooth_State fromId(byte id){
            int index = 0xFF & id;
            for (BlueTooth_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }
    
    /**
     * Consecutive codes 0x00 to 0x08; the header/data pairs for the tachograph and the two card
     * slots take 0x01 to 0x06 in that order.
     */
    public enum Sending_State
    {                 
        SENDING_STATE_BEGIN     			(0x00),
        SENDING_STATE_TACHOGRAF_HEADER		        (0x01),
        SENDING_STATE_TACHOGRAF_DATA		        (0x02),
        SENDING_STATE_CARD1_HEADER		        (0x03),
        SENDING_STATE_CARD1_DATA	     	        (0x04),
        SENDING_STATE_CARD2_HEADER			(0x05),
        SENDING_STATE_CARD2_DATA			(0x06),
        SENDING_STATE_COMPLETE    			(0x07),
        SENDING_STATE_ABORTED   	    		(0x08),
        ;
 
        private final int value;
        private Sending_State(int value) { this.value = value; }
        public int getValue() { return value; }

        public static Sending_State fromId(byte id){
            int index = 0xFF & id;
            for (Sending_State type : values()) {
                if (type.getValue() == index) return type;
            }
            return null;
        }
    }   

    /**
     * Each decoded state enum is null if its byte had no matching constant or if parsing stopped
     * before reaching it.
     */
    private Main_State MainState;
    private Main_State MainPrevState;
    private Terminal_Status TerminalState;
    /**
     * Bits 0 to 4 of the byte at offset 3.
     */
    private boolean tachografdownloaded;
    private boolean card1downloaded;
    private boolean card2downloaded;
    private boolean ignition;
    private boolean detailedspeed;
    private Terminal_Status TerminalPrevState;
    private Front_Download_State FrontDownloadState;
    private Front_Download_State FrontDownloadPrevState;
    private Simcom_State SimcomState;
    private Simcom_State SimcomPrevState; 
    private BlueTooth_State BlueToothState;
    private BlueTooth_State BlueToothNextState;
    private Remote_Download_State RemoteDownloadState;
    private Remote_Download_State RemoteDownloadPrevState;
    private Sending_State SendingState;
    
    /**
     * Bits 0 to 7 of the byte at offset 14.
     */
    private boolean Connected;
    private boolean USBConnected;
    private boolean BTConnected;
    private boolean D8Connected;
    private boolean StartFrontDownload;
    private boolean DonwloadPushButtonPushed;
    private boolean Simcom_sending_data;
    private boolean IgnitionChange;
    private boolean SendDriverCard1Change;
    private boolean SendDriverCard2Change;
    /**
     * Two-bit value 0..3, taken from bits 2 and 3 of the byte at offset 15.
     */
    private byte Read_Data_By_Identifier;
    private int RDI;
    
    /**
     * The four times hold milliseconds, because the constructor multiplies the four-byte raw
     * values by 1000; NrDays is kept as read.
     */
    private long PeriodStart;
    private long PeriodEnd;
    private long currentDownloadTime;
    private long maxDownloadableTime;
    private long NrDays;
    private byte cardSlotStatus;
    private byte cardSlot;
        
    /**
     * Requested parts, from the byte at offset 40; the matching Downloaded flags below come from
     * offset 41 with the same bit positions.
     */
    private boolean  DownloadOverView;
    private boolean  DownloadActivities;
    private boolean  DownloadEventsAndFaults;
    private boolean  DownloadDetailedSpeed;
    private boolean  DownloadTechnicalData;
    private boolean  DownloadDriverCard;
    
    private boolean  DownloadedOverView;
    private boolean  DownloadedActivities;
    private boolean  DownloadedEventsAndFaults;
    private boolean  DownloadedDetailedSpeed;
    private boolean  DownloadedTechnicalData;
    private boolean  DownloadedDriverCard;
    
    /**
     * Three bytes at offsets 42 to 44, which isActivityDownloadError compares as a whole.
     */
    private byte[] NegativeResponse;
    private byte wrapAroundCounter;
    private byte blockSequenceCounter;
    private byte requestRecord;
    private long SavedDataSize;
    
    /**
     * Each buffer is exactly 32 bytes, copied from offsets 52 and 84.
     */
    private byte[] SendBuffer;
    private byte[] ReceiveBuffer;
    
    /**
     * Bits 0 to 3 of the byte at offset 116; the received flags that follow use bits 0 to 3 of
     * offset 117.
     */
    private boolean CAN_Keep_Alive_Count_Enable;
    private boolean CAN_Read_Driver_Card_Enable;
    private boolean Front_Connector_Timeout_Counter_Enable;
    private boolean Data_Layer_Timeout_Counter_Enable;
    private boolean CAN_Received;
    private boolean Data_received;
    private boolean D8_data_received;
    private boolean BT_received;
    /**
     * Unlike the flags above, these three hold whole bytes.
     */
    private byte Simcom_received;
    private byte NullRange_received;
    private byte SMS_receive_count;
    
    
    private byte CAN_Keep_Alive_Counter;
    private byte CAN_Keep_Alive_Count;
    private byte CAN_Read_Driver_Card_Counter;
    private long Front_Connector_Timeout_Counter;
    private byte Data_Layer_Timeout_Counter;
    private byte CAN_Check_Error_Counter;
    private int Connection_Keep_Alive_Count;
    
    private byte OnlineCount;
    private byte Simcom_Sending_Data_Counter;
    private long WaitingDataTimer;
    private byte TimeoutCounter;
    /**
     * Parsed from the four bytes starting at offset 139; setError can replace it.
     */
    private ErrorBits Error;
    /**
     * These fields and all the ones below come from the optional tail. They stay zero, false or
     * null when the response ends before them.
     */
    private byte BT_Error_Count;    
    private byte CAN_Receive_Index;
    private byte CAN_Receive_Index_Sent;
    private int CAN_Send_Len;
    private int CAN_Receive_Count;
    private byte WaitingTimeout;

    private byte Simcom_Sending_SMS_Counter;
    private CANErrorStatus CANError;
    private boolean BT_Client_Connected;
    private boolean DriverCardInserted;
    private byte Log_upload;
    private long Log_filesize;
    private long Log_sentlength;
    private long Log_maxlength;
    /**
     * Supplies the logger for both the constructor and logData.
     */
    private Terminal term; 
    /**
     * Reads resp from offset 0 with a single cursor, so each field's position depends on the
     * widths of all fields before it; changing one width shifts everything after it. The fixed
     * part spans offsets 0 to 142 and ends with ErrorBits, and the full tail brings the length to
     * 182. Running out of bytes in a direct read or in System.arraycopy raises
     * ArrayIndexOutOfBoundsException, which is logged and swallowed, so the fields not yet
     * assigned keep their defaults.
     */
    Status(byte[] resp, Terminal Term)
    {
        int index=0;
        term = Term;
        byte temp;
        try
        {
            // fromId is static, so calling it through the still-null field is legal and raises no
            // NullPointerException. Each call consumes exactly one byte.
            MainState=MainState.fromId(resp[index++]);
            MainPrevState=MainPrevState.fromId(resp[index++]);
            TerminalState=TerminalState.fromId(resp[index++]);
            // Bit-flag byte at offset 3; for example, 0x09 sets tachografdownloaded and ignition
            // and clears the other three.
            temp=resp[index++];
            tachografdownloaded =(temp&1)==0x01;
            card1downloaded = (temp&2)==0x02;
            card2downloaded = (temp&4)==0x04;
            ignition = (temp&8)==0x08;
            detailedspeed = (temp&16)==0x10;
            TerminalPrevState=TerminalPrevState.fromId(resp[index++]);
            FrontDownloadState=FrontDownloadState.fromId(resp[index++]);
            FrontDownloadPrevState=FrontDownloadPrevState.fromId(resp[index++]);
            SimcomState=SimcomState.fromId(resp[index++]);
            SimcomPrevState=SimcomPrevState.fromId(resp[index++]);
            BlueToothState=BlueToothState.fromId(resp[index++]);
            BlueToothNextState=BlueToothNextState.fromId(resp[index++]);
            RemoteDownloadState=RemoteDownloadState.fromId(resp[index++]);
            RemoteDownloadPrevState=RemoteDownloadPrevState.fromId(resp[index++]);
            SendingState=SendingState.fromId(resp[index++]);
            // Byte at offset 14, one flag per bit; for example, 0x85 sets Connected, BTConnected
            // and IgnitionChange.
            temp=resp[index++];
            Connected = (temp&1)==0x01;
            USBConnected = (temp&2)==0x02;
            BTConnected = (temp&4)==0x04;
            D8Connected= (temp&8)==0x08;
            StartFrontDownload= (temp&16)==0x10;
            DonwloadPushButtonPushed=(temp&32)==0x20;
            Simcom_sending_data=(temp&64)==0x40;
            IgnitionChange=(temp&128)==0x80;
            // Byte at offset 15 packs two flags and a two-bit field: 0x0D sets the card 1 change,
            // clears the card 2 change, and gives Read_Data_By_Identifier (0x0D & 12) >> 2 = 3.
            temp=resp[index++];
            SendDriverCard1Change=(temp&0x01)==0x01;
            SendDriverCard2Change=(temp&0x02)==0x02;
            Read_Data_By_Identifier=(byte) ((temp&12)>>2);
            // The cursor moves by 2 after ReadIntFromArray and by 4 after ReadLongFromArray, so
            // the layout gives those helpers two and four bytes respectively.
            RDI=Globals.ReadIntFromArray(resp, index);
            index+=2;
            // The factor 1000 turns a count of seconds into the epoch milliseconds that
            // SimpleDateFormat.format in logData expects; a raw 86400 becomes 86400000, one day
            // after the epoch.
            PeriodStart=1000*Globals.ReadLongFromArray(resp, index);
            index+=4;
            PeriodEnd=1000*Globals.ReadLongFromArray(resp, index);
            index+=4;
            currentDownloadTime=1000*Globals.ReadLongFromArray(resp, index);
            index+=4;
            maxDownloadableTime=1000*Globals.ReadLongFromArray(resp, index);
            index+=4;
            // NrDays is a count, not a time, so it skips the scaling by 1000.
            NrDays=Globals.ReadLongFromArray(resp, index);
            index+=4;
            cardSlotStatus=resp[index++];
            cardSlot=resp[index++];
            temp=resp[index++];
            DownloadOverView=(temp&0x01)==0x01;
            DownloadActivities=(temp&0x02)==0x02;
            DownloadEventsAndFaults=(temp&0x04)==0x04;
            DownloadDetailedSpeed=(temp&0x08)==0x08;
            DownloadTechnicalData=(temp&0x10)==0x10;
            DownloadDriverCard=(temp&0x20)==0x20;
            temp=resp[index++];
            DownloadedOverView=(temp&0x01)==0x01;
            DownloadedActivities=(temp&0x02)==0x02;
            DownloadedEventsAndFaults=(temp&0x04)==0x04;
            DownloadedDetailedSpeed=(temp&0x08)==0x08;
            DownloadedTechnicalData=(temp&0x10)==0x10;
            DownloadedDriverCard=(temp&0x20)==0x20;
            // The copy needs three bytes at offsets 42 to 44, and it throws if fewer remain.
            NegativeResponse=new byte[3];
            System.arraycopy(resp, index, NegativeResponse, 0, 3);
            index+=3;
            wrapAroundCounter=resp[index++];
            blockSequenceCounter=resp[index++];
            requestRecord=resp[index++];
            SavedDataSize=Globals.ReadLongFromArray(resp, index);
            index+=4;
            // Two fixed 32-byte copies; after both, the cursor sits at offset 116.
            SendBuffer= new byte[32];
            System.arraycopy(resp, index, SendBuffer, 0, 32);
            index+=32;
            ReceiveBuffer= new byte[32];
            System.arraycopy(resp, index, ReceiveBuffer, 0, 32);
            index+=32;
            temp=resp[index++];
            CAN_Keep_Alive_Count_Enable =(temp&0x01)==0x01;
            CAN_Read_Driver_Card_Enable= (temp&0x02)==0x02;
            Front_Connector_Timeout_Counter_Enable= (temp&0x04)==0x04;
            Data_Layer_Timeout_Counter_Enable= (temp&0x08)==0x08;
            temp=resp[index++];
            CAN_Received= (temp&0x01)==0x01;
            Data_received= (temp&0x02)==0x02;
            D8_data_received= (temp&0x04)==0x04;
            BT_received= (temp&0x08)==0x08;
            Simcom_received=resp[index++];
            NullRange_received=resp[index++];
            SMS_receive_count=resp[index++];
            CAN_Keep_Alive_Counter=resp[index++];
            CAN_Keep_Alive_Count=resp[index++];
            CAN_Read_Driver_Card_Counter=resp[index++];
            Front_Connector_Timeout_Counter=Globals.ReadLongFromArray(resp, index);
            index+=4;
            Data_Layer_Timeout_Counter=resp[index++];
            CAN_Check_Error_Counter=resp[index++];
            Connection_Keep_Alive_Count=Globals.ReadIntFromArray(resp, index);
            index+=2;
            OnlineCount=resp[index++];
            Simcom_Sending_Data_Counter=resp[index++];
            WaitingDataTimer=Globals.ReadLongFromArray(resp, index);
            index+=4;
            TimeoutCounter=resp[index++];
            // ErrorBits reads from the shared array at the current cursor. The layout reserves
            // four bytes for it, which leaves the cursor at 143, the end of the fixed part.
            Error=new ErrorBits(resp, index,term);
            index+=4;
            // the remaining fields are only present in longer responses
            if (index<resp.length)
            {
                // Offset 143 when present.
                BT_Error_Count=resp[index++];
            }
            if (index<resp.length)
            {
                // Six bytes (offsets 144 to 149) read under a single remaining-byte check.
                CAN_Receive_Index = resp[index++];
                CAN_Receive_Index_Sent = resp[index++];
                CAN_Send_Len = Globals.ReadIntFromArray(resp, index); index += 2;
                CAN_Receive_Count = Globals.ReadIntFromArray(resp, index); index += 2;
            }
            if (index<resp.length)
            {
                // Offsets 150 and 151.
                WaitingTimeout=resp[index++];
                Simcom_Sending_SMS_Counter=resp[index++];
            }
            if (index<resp.length)
            {
                // CANErrorStatus needs all 18 bytes (offsets 152 to 169). With fewer remaining,
                // CANError stays null and the cursor does not move.
                if((resp.length-index)>=18)
                {
                    CANError=new CANErrorStatus(resp, index);
                    index+=18;
                }
            }
            if (index<resp.length)
            {
                // Offset 170: bit 0 is the client connection and bit 1 is driver card presence.
                temp=resp[index++];
                BT_Client_Connected = (temp&0x01)==0x01;
                DriverCardInserted = (temp&0x02)==0x02;
            }
            if (index<resp.length)
            {
                // The log block needs 11 bytes: one status byte, two four-byte lengths and a
                // two-byte maximum, ending at offset 182. With fewer remaining, all four log
                // fields stay zero, so LogFileUploading returns false.
                if((resp.length-index)>=11)
                {
                    Log_upload=resp[index++];
                    Log_filesize=Globals.ReadLongFromArray(resp, index);
                    index+=4;
                    Log_sentlength=Globals.ReadLongFromArray(resp, index);
                    index+=4;
                    Log_maxlength=Globals.ReadIntFromArray(resp, index);
                    index+=2;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex){
            // The exception message is passed both as the log text and as its argument. Parsing
            // ends here.
            term.getLogger().error(ex.getMessage(),ex.getMessage());

        }
        // Runs after the catch, so a truncated response is still logged with whatever was decoded.
        logData();
    } 
    
    /**
     * Builds one string covering every field, tab-separated within a group and newline-separated
     * between groups, and writes it at info level. Null enum fields print as the word null through
     * string concatenation. The ErrorBits and CANError text is appended only when those objects
     * exist.
     */
    public void logData()
    {
        // A NullPointerException raised while building the text is logged with its stack trace
        // instead of escaping to the constructor's caller.
        try
        {
        // A new formatter is made on each call and pinned to UTC, so the four times print the same
        // whatever the JVM's default zone. format accepts the long values because they are boxed
        // to Long and read as epoch milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String info="";
        info+="\nMainState: " + MainState;
        info+="\tMainPrevState: " + MainPrevState;
        info+="\tTerminalState: " + TerminalState;
        info+="\tTerminalPrevState: " + TerminalPrevState;
        info+="\tRemoteDownloadState: " + RemoteDownloadState;
        info+="\tRemoteDownloadPrevState: " + RemoteDownloadPrevState;
        info+="\tFrontDownloadState: " + FrontDownloadState;
        info+="\tFrontDownloadPrevState: " + FrontDownloadPrevState;
        info+="\nSimcomState: " + SimcomState;
        info+="\tSimcomPrevState: " + SimcomPrevState;
        info+="\tBlueToothState: " + BlueToothState;
        info+="\tBlueToothNextState: " + BlueToothNextState;
        info+="\tSendingState: " + SendingState;
        info+="\ttachografdownloaded: " + tachografdownloaded;
        info+="\tcard1downloaded: " + card1downloaded;
        info+="\tcard2downloaded: " + card2downloaded;
        info+="\tignition: " + ignition;
        info+="\tdetailedspeed: " + detailedspeed;
        info+="\nConnected: " + Connected;
        info+="\tUSBConnected: " + USBConnected;
        info+="\tBTConnected: " + BTConnected;
        info+="\tD8Connected: " + D8Connected;
        info+="\tStartFrontDownload: " + StartFrontDownload;
        info+="\tDonwloadPushButtonPushed: " +DonwloadPushButtonPushed;
        info+="\tSimcom_sending_data: " +Simcom_sending_data;
        info+="\tIgnitionChange: " + IgnitionChange;
        info+="\tSendDriverCard1Change: " + SendDriverCard1Change;
        info+="\tSendDriverCard2Change: " + SendDriverCard2Change;
        info+="\tRead_Data_By_Identifier: " + Read_Data_By_Identifier;
        // RDI prints in hexadecimal, so 255 appears as ff.
        info+="\tRDI: " + Integer.toHexString(RDI);
        info+="\nPeriodStart: " + formatter.format(PeriodStart);
        info+="\tPeriodEnd: " + formatter.format(PeriodEnd);
        info+="\tcurrentDownloadTime: " + formatter.format(currentDownloadTime);
        info+="\tmaxDownloadableTime: " + formatter.format(maxDownloadableTime);
        info+="\tNrDays: " + NrDays;
        info+="\tcardSlotStatus: " + Globals.getHexString(cardSlotStatus);
        info+="\tcardSlot: " + Globals.getHexString(cardSlot);
        info+="\nDownloadOverView: " + DownloadOverView;
        info+="\t\tDownloadActivities: " + DownloadActivities;
        info+="\t\tDownloadEventsAndFaults: " + DownloadEventsAndFaults;
        info+="\t\tDownloadDetailedSpeed: " + DownloadDetailedSpeed;
        info+="\tDownloadTechnicalData: " + DownloadTechnicalData;
        info+="\tDownloadDriverCard: " + DownloadDriverCard;
        info+="\nDownloadedOverView: " + DownloadedOverView;
        info+="\tDownloadedActivities: " + DownloadedActivities;
        info+="\tDownloadedEventsAndFaults: " + DownloadedEventsAndFaults;
        info+="\tDownloadedDetailedSpeed: " + DownloadedDetailedSpeed;
        info+="\tDownloadedTechnicalData: " + DownloadedTechnicalData;
        info+="\tDownloadedDriverCard: " + DownloadedDriverCard;
        info+="\nNegativeResponse: " + Globals.getHexString(NegativeResponse);
        info+="\twrapAroundCounter: " + wrapAroundCounter;
        
        info+="\tblockSequenceCounter: " + blockSequenceCounter;
        info+="\trequestRecord: " + requestRecord;
        info+="\tSavedDataSize: " +SavedDataSize;
        info+="\nSendBuffer: " + Globals.getHexString(SendBuffer);
        info+="\nReceiveBuffer: " + Globals.getHexString(ReceiveBuffer);
        info+="\nCAN_Keep_Alive_Count_Enable: " + CAN_Keep_Alive_Count_Enable;
        info+="\tCAN_Read_Driver_Card_Enable: " + CAN_Read_Driver_Card_Enable;
        info+="\tFront_Connector_Timeout_Counter_Enable: " + Front_Connector_Timeout_Counter_Enable;
        info+="\tData_Layer_Timeout_Counter_Enable: " + Data_Layer_Timeout_Counter_Enable;
        info+="\tCAN_Received: " + CAN_Received;
        info+="\tData_received: " + Data_received;
        info+="\tD8_data_received: " + D8_data_received;
        info+="\tBT_received: " + BT_received;
        info+="\tSimcom_received: " + Simcom_received;
        info+="\tNullRange_received: " + NullRange_received;
        info+="\tSMS_receive_count: " + SMS_receive_count;
        // Single-byte counters print through getHexString, while the multi-byte counters print in
        // decimal.
        info+="\nCAN_Keep_Alive_Counter: " + Globals.getHexString(CAN_Keep_Alive_Counter);
        info+="\tCAN_Keep_Alive_Count: " + Globals.getHexString(CAN_Keep_Alive_Count);
        info+="\tCAN_Read_Driver_Card_Counter: " + Globals.getHexString(CAN_Read_Driver_Card_Counter);
        info+="\tFront_Connector_Timeout_Counter: " + Front_Connector_Timeout_Counter;
        info+="\tData_Layer_Timeout_Counter: " + Globals.getHexString(Data_Layer_Timeout_Counter);
        info+="\tCAN_Check_Error_Counter: " + Globals.getHexString(CAN_Check_Error_Counter);
        info+="\tConnection_Keep_Alive_Count: " + Connection_Keep_Alive_Count;
        info+="\tOnlineCount: " + Globals.getHexString(OnlineCount);
        info+="\tSimcom_Sending_Data_Counter: " + Globals.getHexString(Simcom_Sending_Data_Counter);
        info+="\tWaitingDataTimer: " + WaitingDataTimer;
        info+="\tTimeoutCounter: " + Globals.getHexString(TimeoutCounter);
        info+="\tBT_Error_Count: " + Globals.getHexString(BT_Error_Count);
        info+="\tCAN_Receive_Index: " + Globals.getHexString(CAN_Receive_Index);
        info+="\tCAN_Receive_Index_Sent: " + Globals.getHexString(CAN_Receive_Index_Sent);
        info+="\tCAN_Send_Len: " + CAN_Send_Len;
        info+="\tCAN_Receive_Count: " + CAN_Receive_Count;
        info+="\nBT_Client_Connected: " + BT_Client_Connected;
        info+="\tDriverCardInserted: " + DriverCardInserted;
        info+="\tLog_upload: " + Log_upload;
        info+="\tLog_filesize: " + Log_filesize;
        info+="\tLog_sentlength: " + Log_sentlength;
        info+="\tLog_maxlength: " + Log_maxlength;

        // Error is null only if parsing stopped before offset 139 or setError was given null.
        if (Error!=null)
            info+=Error.getString();
        if (CANError!=null)
            info+=CANError.toString();
        term.getLogger().info(info);
        }
        catch (NullPointerException ex)
        {
            term.getLogger().error("logData",ex);
        }
    }
    
    /**
     * Returns true only when at least one of the six requested parts is flagged and the terminal
     * state is downloading, with or without the roaming bit. For example, DownloadActivities set
     * with TerminalState STATE_DOWNLOADED gives false, and a downloading state with no request
     * flag also gives false.
     */
    public boolean Downloading()
    {
        return (DownloadActivities||DownloadDetailedSpeed||DownloadDriverCard||
                DownloadEventsAndFaults||DownloadOverView||DownloadTechnicalData) && 
                    (TerminalState==Terminal_Status.STATE_DOWNLOADING || TerminalState==Terminal_Status.STATE_DOWNLOADING_ROAMING);
    }
    /**
     * Any nonzero Log_upload byte counts, including negative values; the byte stays 0 when the
     * response lacks the log block.
     */
    public boolean LogFileUploading()
    {
        return Log_upload!=0;
    }
    /**
     * Checks four of the Downloaded flags and leaves out overview and driver card, so a record
     * with only DownloadedOverView set returns false.
     */
    public boolean TacographDownloaded()
    {
        return DownloadedActivities||DownloadedDetailedSpeed||DownloadedEventsAndFaults||DownloadedTechnicalData;
    }
    public boolean DriverCardDownloaded()
    {
        return DownloadedDriverCard;
    }
    /**
     * May be null when the byte at offset 2 matched no constant.
     */
    public Terminal_Status TerminalStatus()
    {
        return TerminalState;
    }
    /**
     * Returns true only when all three conditions hold: the previous terminal state is either
     * failed-download value, requestRecord equals 0x02, and the three NegativeResponse bytes equal
     * one of two fixed patterns. The two patterns share their first two bytes and differ in the
     * third. Arrays.equals compares contents and returns false for a null NegativeResponse, so a
     * record cut off before offset 42 yields false.
     */
    public boolean isActivityDownloadError()
    {
           if((TerminalPrevState==Terminal_Status.STATE_DOWNLOADFAILED) || (TerminalPrevState==Terminal_Status.STATE_DOWNLOADFAILED_ROAMING))
           {
               if(requestRecord==0x02)
               {
                    byte[] InitError=new byte[3];
                    InitError[0] = (byte)0x7f;
                    InitError[1] = 0x36;
                    InitError[2] = 0x71;
                    byte[] DataError=new byte[3];
                    DataError[0] = (byte)0x7f;
                    DataError[1] = 0x36;
                    DataError[2] = (byte) 0xfa;
                    if(Arrays.equals(NegativeResponse,InitError) || Arrays.equals(NegativeResponse,DataError))
                    {
                        return true;
                    }
                }
            }
        return false;
    }
    /**
     * Milliseconds, already scaled by 1000 in the constructor.
     */
    public long getcurrentDownloadTime()
    {
        return currentDownloadTime;
    }
    public String getcurrentDownloadTimeFormated()
    {
        return Globals.getFormatedDay(currentDownloadTime, true);
    }
    /**
     * Checks the six parts in a fixed priority order and reports the first one that is requested
     * but not yet flagged as downloaded. For example, with overview requested and done and
     * activities requested but not done, it returns the activities text filled with the current,
     * start and end days. When no part qualifies, it returns the not-in-progress text.
     */
    public String getDownloadProgress()
    {
        String info;
        if(DownloadOverView && !DownloadedOverView)
        {
            info=Main.messages.getString("DownloadingOverview");
        }else
        if (DownloadActivities && !DownloadedActivities)
        {
            info=Globals.Stringformat(Main.messages.getString("DownloadingActivities"),Globals.getFormatedDay(currentDownloadTime, true),Globals.getFormatedDay(PeriodStart, true),Globals.getFormatedDay(PeriodEnd, true));
        }else
        if (DownloadEventsAndFaults && !DownloadedEventsAndFaults)
        {
             info=Main.messages.getString("DownloadingEventsAndFaults");
        }else
        if (DownloadDetailedSpeed && !DownloadedDetailedSpeed)
        {
             info=Main.messages.getString("DownloadingDetailedSpeed");
        }else
        if (DownloadTechnicalData && !DownloadedTechnicalData)
        {
             info=Main.messages.getString("DownloadingTachincalData");
        }else
        if(DownloadDriverCard && !DownloadedDriverCard)
        {
            // Integer.toString prints the byte signed and in decimal, so slot byte 2 gives "2" and
            // 0x81 would give "-127".
            info=Globals.Stringformat(Main.messages.getString("DownloadingDriverCard"),Integer.toString(cardSlot));
        }else
        {
          info=Main.messages.getString("DownloadNotInProgress");
        }
        return info;
    }
    /**
     * A requestRecord of 0x06 selects the driver-card text, which takes the slot and the size; any
     * other value selects the tachograph text. The size is divided by 1024.0, so 51200 is shown as
     * 50.0.
     */
    public String getDownloadSize()
    {
        String info;
        if(requestRecord==0x06)
        {
            info=String.format(Main.messages.getString("SavedDriverCardFileSize"),cardSlot,(float) SavedDataSize / 1024.0);
        }else
        {
           info=String.format(Main.messages.getString("SavedTachographFileSize"),SavedDataSize / 1024.0);
        }
        return info;
    }
    public String getUploadLogFileProgress()
    {
        // Casting the long product to float makes the division floating-point, so 2560 sent of
        // 10240 gives 25.0. Values over 100 are clamped. With Log_filesize 0, a nonzero sent
        // length gives Infinity, which the clamp turns into 100, while a zero sent length gives
        // NaN, which passes through unchanged.
        float percent = (float) (Log_sentlength * 100) / Log_filesize;
        if (percent > 100)
        {
            percent = 100;
        }
        return String.format(Main.messages.getString("LogFileDownloadPercentComplete"),percent);
    }
    public ErrorBits getError()
    {
        return Error;
    }
    /**
     * Replaces the decoded ErrorBits; later getError and logData calls use the new object.
     */
    public void setError(ErrorBits e)
    {
    	Error = e;
    }
    /**
     * The raw four-byte value as read, without the division by 1024 that getDownloadSize applies.
     */
    public long getSavedDataSize()
    {
        return SavedDataSize;
    }
}
