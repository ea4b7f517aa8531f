/*
 * Holds the server-side record of one remote terminal. The constructor reads a binary header and
 * then text lines from a stream, and registers the result in a static map keyed by terminal id.
 * Each instance carries a state bit set and its status icon, its last and next download dates,
 * pending download and delete flags, and per-download options. Most setters push the changed
 * column to Main.TermTable when that table exists. setStatusMsg writes to a per-terminal logger
 * and adds a row to a status table capped at 10000 rows, and the predicates at the end decide
 * feature support from the terminal type and firmware number.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Terminal 
{
	/**
	 * Device kinds, each with the one-byte code that the record stream and setType carry. fromId
	 * maps a code back and returns null for any code with no constant; every capability check
	 * below then sees no match.
	 */
	public enum Terminal_Type
	{
		BOOLOADER((byte)0), //Bootloader
		GPRS_V1((byte)1), // GPRS v1
		WIFI((byte)2), // WiFi
		uRDD_v1((byte)3), //uRDD v1
		GPRS_V2((byte)4),
		MALUX_VALID_START((byte)5), //Malux valid start
		ECOMOTIVE((byte)6), //eComotive
		RDU_4G((byte)7), //RDU_4G
		TEMPERATURE_LOGGER((byte)8), //Temperature Logger
		SVTECH_TSENSE((byte)9), //SVTech TSense
		uRDD_v2((byte)10),  //uRDD v2
		GPRS_V3((byte)11), // GPRS v3
		RDU_4G_v2((byte)12); //RDU 4G v2
		
	    private final byte value;
	     
	    private Terminal_Type(int value) 
	    {
	    	this.value = (byte)value;
	    }
	     
	    public byte getValue() {
	        return this.value;
	    }

	    /**
	     * Linear search over values(); a code such as 13 has no constant and returns null.
	     */
	    public static Terminal_Type fromId(byte id) 
	    {
	    	id&=0xFF;
	        for (Terminal_Type type : Terminal_Type.values()) 
			{
	            if (type.getValue() == id) 
	            {
	                return type;
	            }
	        }
	        return null;
	    }
	}
	
	/**
	 * Raw static registry from terminal id to Terminal, filled by each constructor that reads its
	 * record fully. A later record with the same id replaces the earlier entry; getTerminalbyId
	 * and UpdateDownloadDates read it.
	 */
	private static final HashMap map = new HashMap();
	/**
	 * Shared by all terminals, starts at -1 and is only read or written through the two static
	 * accessors.
	 */
	private static int lastcheckedcount=-1;
	
	private static final ImageIcon ImageAutentification = Globals.createImageIcon("IxteNix/images/tauth_16x16.png",Main.messages.getString("AuthenticationInProgress"));
	/**
	 * The tooltip is the CheckTerminal text formatted with 5, the same count of days as the
	 * 432000000 ms window tested in getStateIcon.
	 */
	private static final ImageIcon ImageCheckTerminal = Globals.createImageIcon("IxteNix/images/toff_long_16x16.png",Globals.Stringformat(Main.messages.getString("CheckTerminal"),Long.toString(5l)));
	private static final ImageIcon ImageDownloading = Globals.createImageIcon("IxteNix/images/tdownload_16x16.png",Main.messages.getString("TerminalStatusDownload"));
	private static final ImageIcon ImageReceivingDownload = Globals.createImageIcon("IxteNix/images/tupload_16x16.png",Main.messages.getString("TerminalStatusReceivingDownload"));
	private static final ImageIcon ImageTerminalOffline = Globals.createImageIcon("IxteNix/images/toff_16x16.png",Main.messages.getString("TerminalOffline"));
	private static final ImageIcon ImageTerminalOnline = Globals.createImageIcon("IxteNix/images/tonline_16x16.png",Main.messages.getString("TerminalOnline"));
	private static final ImageIcon ImageCANError = Globals.createImageIcon("IxteNix/images/tcanerror_16x16.png",Main.messages.getString("NoResponseReceivedFromCAN"));

	
	/**
	 * State is a bit set: StateOnline is bit 0 and each activity has its own higher bit, so a
	 * value like StateOnline|StateDownloading (3) can occur. The constructor strips the top bit of
	 * the stream byte into roaming.
	 */
	public static final byte StateOffline=0;
	public static final byte StateOnline=1;
	public static final byte StateDownloading=(byte)1<<1;
	public static final byte StateDownloaded=(byte)1<<2;
	public static final byte StateDownloadFailed=(byte)1<<3;
	public static final byte StateSending=(byte)1<<4;
	public static final byte StateAutentificating=(byte)1<<5;
	public static final byte StateCANError=(byte)1<<6;
	
	/**
	 * Column positions in StatusLabels and in each row that setStatusMsg inserts; StatusCount is
	 * the number of columns.
	 */
	public static final int StatusDateIndex=0;
	public static final int StatusVechicleNameIndex=1;
	public static final int StatusRegistrationNumberIndex=2;
	public static final int StatusTypeIndex=3;
	public static final int StatusMessageIndex=4;
	public static final int StatusCount=5;
	public static final String[] StatusLabels = {Main.messages.getString("Date"),Main.messages.getString("VechicleName"),Main.messages.getString("RegistrationNumber"),Main.messages.getString("Type"),Main.messages.getString("Message")};
	
	private byte state=StateOffline;
	private byte registrationnation=0;
	/**
	 * Times here are epoch milliseconds, because the constructor scales the stream's second values
	 * by 1000. tachographdownloadeddays is a plain day count, and downloadfrom and downloadto
	 * further down hold seconds.
	 */
	private long lastonline=0;
	private long lastchecked=0;
	private long tachographdownloaded=0;
	private long tachographdownloadedstart=0;
	private long tachographdownloadeddays=0;
	private long carddownloaded=0;
	/**
	 * Starts at the second entry of Globals.Intervals; the constructor overwrites it from the
	 * stream and clamps it to the first and last entries.
	 */
	private long carddownloadinterval=Globals.Intervals[1];
	private long carddownloadcount=0;
	private long fw=0;
	/**
	 * Stays 0 when the record has no tachograph download start.
	 */
	private long nextdownloaddate;
	private long cardnextdownloaddate=0;
	
	private String id;
	private String registrationnumber;
	private String identificationnumber;
	private String name;
	private String lastdrivercard1number;
	private String lastdrivercard2number;
	private String companycardnumber;
	private String serveraddress;
	private String message;
	
	private Terminal_Type type;

	private int serverport;
	
	/**
	 * Pending download requests: setDownloadAll raises all three and clearDownload lowers them
	 * together.
	 */
	private boolean downloadtachograph=false;
	private boolean downloadcard1=false;
	private boolean downloadcard2=false;
	private boolean roaming=false;
	
	/**
	 * Pending delete requests, raised together by setDeleteAll and lowered together by
	 * clearDeleteDownload.
	 */
	private boolean deletetachograph=false;
	private boolean deletecard1=false;
	private boolean deletecard2=false;
	
	private boolean manualdownload=false;
	private boolean frontdownload=false;
	
	private boolean ignition=false;
	
	/**
	 * Day-aligned epoch seconds, filled by setDownloadTimes.
	 */
	private long downloadfrom;
	private long downloadto;
	private boolean dontupdatedownloaddate;
	private boolean downloadeventsandfaults;
	private boolean downloaddetailedspeed;
	private boolean downloadtechnicaldata;
	private boolean companydownload;
	private boolean webinitializeddownload;
	
	public Thread TerminalThread;
	public TachographRemote Socket;
	public ArrayList<APListData> AP;
	private Status downloadstatus;
	public Logger logger;
	
	/**
	 * Returns null both when nothing is registered yet and when the id is unknown.
	 */
	public static Terminal getTerminalbyId(String id)
	{
		if(map.isEmpty())
			return null;
		return (Terminal) map.get(id);
	}
	
	/**
	 * The read order below is the record format: a binary header read with DataInputStream's
	 * big-endian reads, then newline-terminated text fields, then two single characters.
	 * Reordering any read shifts every later field.
	 */
	@SuppressWarnings("unchecked")
	Terminal(DataInputStream in)
	{
		BufferedReader reader;

		try {
			// The top bit of the first byte is the roaming flag, and masking with 0x7F leaves the
			// state; for example 0x81 gives roaming true and StateOnline.
			state=in.readByte();
			roaming=(state&0x80)==0x80;
			state&=0x7F;
			// Stream times are seconds; the long cast before multiplying keeps the millisecond
			// value out of int range.
			lastonline=((long)in.readInt())*1000l;
			
			
			lastchecked = lastonline;
			tachographdownloaded=((long)in.readInt())*1000l;
			tachographdownloadedstart=((long)in.readInt())*1000l;
			// Unlike the time fields, the day count is not scaled.
			tachographdownloadeddays=((long)in.readInt());
			carddownloaded=((long)in.readInt())*1000l;
			fw = in.readInt();
			registrationnation=in.readByte();

			// Multiplying by the long literal 1000l promotes the product to long.
			carddownloadinterval = in.readInt()*1000l;
			carddownloadcount = in.readInt();
			
			// The BufferedReader may buffer bytes past the text fields, so nothing more can be
			// read from in directly after this point. It decodes with the platform default
			// charset.
			reader = new BufferedReader(new InputStreamReader(in));
			id=reader.readLine();
			registrationnumber=reader.readLine();
			name=reader.readLine();
			identificationnumber=reader.readLine();
			lastdrivercard1number=reader.readLine();
			lastdrivercard2number=reader.readLine();
			companycardnumber=reader.readLine();
			setServertaddress(reader.readLine());
			String serverportstr=reader.readLine();
			// Only an empty line maps to port 0; any other text goes through Integer.parseInt.
			if(serverportstr.length()>0)
			{
				setServerport(Integer.parseInt(serverportstr));
			}
			else
			{
				this.serverport = 0;
			}
			
			// These two values are single characters, not lines. The first is the type code passed
			// to fromId; for the second, any positive character value means front download is on,
			// and end of stream (-1) means off. They are read when the server version is at least
			// 3, or earlier whenever the reader still has data.
			if(Main.ServerVersion >= 3 || reader.ready())
			{
				type=Terminal_Type.fromId((byte)reader.read());

				frontdownload = reader.read() > 0;
			}
			
			// Only a state of exactly StateOnline starts with ignition on; combined states such as
			// 3 keep the default false.
			if(state==StateOnline)
				ignition = true;
			
			// Next dates are derived only when a previous download exists; otherwise both stay 0.
			if(carddownloaded > 0)
				cardnextdownloaddate=Settings.getNextCardDownloadDate(carddownloaded);
			if(tachographdownloadedstart > 0)
				nextdownloaddate=Settings.getNextTachographDownloadDate(getTachographDownloadEnd());
			
			//Check if valid values
			if(carddownloadinterval < Globals.Intervals[0])
				carddownloadinterval = Globals.Intervals[0];
			else if(carddownloadinterval > Globals.Intervals[Globals.Intervals.length-1])
				carddownloadinterval = Globals.Intervals[Globals.Intervals.length-1];
			
			// Per-download options start at defaults here, with detailed speed following the
			// global setting.
			downloadeventsandfaults=true;
			downloaddetailedspeed = Settings.isDownloadDetailedSpeed();
			downloadtechnicaldata=true;
			companydownload=false;
			webinitializeddownload = false;
			dontupdatedownloaddate = false;
			
			// Registration is the last step in the try block, so a record whose read fails part
			// way is never put in the map.
			map.put(id,this);
		}
		catch (IOException ex) 
		{
			//The logger is not set up yet at this point
			initLogger();
			// The class logger reports the error when the failure came before id was read.
			if(getLogger() != null)
				getLogger().error(null, ex);
			else
				LoggerFactory.getLogger(Terminal.class).error(null, ex);
		}
		
		// Runs on both paths; after a successful read it names the logger with a fixed prefix plus
		// the id.
		initLogger();
	}

	/**
	 * Leaves logger null when id is null, so every method that logs through logger or getLogger
	 * depends on id having been read.
	 */
	private void initLogger() 
	{
		if(id != null)
			this.logger = LoggerFactory.getLogger("com.svt.Tachosafe."+id);
	}

	public Logger getLogger()
	{
		return logger;
	}
	
	public static int getLastcheckedcount() 
	{
		return lastcheckedcount;
	}

	public static void setLastcheckedcount(int lastchecked) 
	{
		lastcheckedcount = lastchecked;
	}

	public byte getTerminalState() {
		return state;
	}

	/**
	 * A change to offline within 4 s of lastonline is ignored; for example, with lastonline 3000
	 * ms ago the old state stays. Setting the current state again does nothing, and only an
	 * accepted change refreshes the state column.
	 */
	public void setTerminalState(byte state) 
	{
		if(state != this.state)
		{
			if(state==StateOffline && lastonline >= System.currentTimeMillis()-4000l)
			{
				//Do not update
				return;
			}
			
			this.state = state;
			UpdateTerminalTable(TerminalListModel.StateIndex);
		}
	}

	public String getTerminalLastOnlineFormatString() {
		return Globals.getFormatedDayHour(lastonline, false);
	}
	
	public String getTerminalLastOnlineString() {
		return Globals.getDateReadable(lastonline,false);
	}

	public long getTerminalLastOnline() {
		return lastonline;
	}

	/**
	 * This stamp also feeds the 4 s guard in setTerminalState and the five-day test in
	 * getStateIcon.
	 */
	public void setTerminalLastonline() {
		this.lastonline = System.currentTimeMillis();
	}

	public long getTerminalLastChecked() {
		return lastchecked;
	}

	public void setTerminalLastChecked() 
	{
		this.lastchecked = System.currentTimeMillis();
	}

	public void setTerminalLastChecked(long time) {
		this.lastchecked = time;
	}

	public long getTachographDownloaded() {
		return tachographdownloaded;
	}

	public String getTachographDownloadedString() {
		return Globals.getDateReadable(tachographdownloaded,false);
	}

	public String getTachographDownloadedFormatString() {
		return Globals.getFormatedDayHour(tachographdownloaded,false);
	}

	/**
	 * Stores all three together so getTachographDownloadEnd sees a consistent set, then refreshes
	 * both table columns.
	 */
	public void setTachographDownloaded(long tachographdownloaded, long startdate, long days) {
		this.tachographdownloaded = tachographdownloaded;
		this.tachographdownloadedstart = startdate;
		this.tachographdownloadeddays = days;
		UpdateTerminalTable(TerminalListModel.DownloadedIndex);
		UpdateTerminalTable(TerminalListModel.DownloadDaysIndex);
	}

	public long getTachographDownloadStart() {
		return tachographdownloadedstart;
	}

	public String getTachographDownloadStartString() {
		return Globals.getDateReadable(tachographdownloadedstart,false);
	}

	public String getTachographDownloadStartFormatString() {
		return Globals.getFormatedDayHour(tachographdownloadedstart,false);
	}

	/**
	 * If the last download lies within a day of start plus days, that time is returned. Otherwise
	 * the end of the previous full day is returned. Example: start 0 and days 3 give 259200000; a
	 * download at 262800000 differs by 3600000 and is returned, while one at 400000000 differs by
	 * 140800000 and gives 172800000.
	 */
	public final long getTachographDownloadEnd() 
	{
		//Check that this is a full download day
		if(Math.abs(tachographdownloadedstart+tachographdownloadeddays*86400000l-tachographdownloaded) < 86400000l)
			return tachographdownloaded;
		//Return the previous full day
		return tachographdownloadedstart+tachographdownloadeddays*86400000l - 86400000l;
	}
	
	public long getTachographDownloadDays() 
	{
		return tachographdownloadeddays;
	}

	public void setTachographDownloadDays(long tachographdownloadeddays) 
	{
		this.tachographdownloadeddays = tachographdownloadeddays;
		UpdateTerminalTable(TerminalListModel.DownloadDaysIndex);
	}
	
	public String getID() {
		return id;
	}
	
	/**
	 * getBytes() uses the platform default charset, unlike the driver card getters, which use
	 * UTF-8.
	 */
	public byte[] getIDBytes() {
		return id.getBytes();
	}

	public String getRegistrationNumber() {
		return registrationnumber;
	}
	/**
	 * Decodes with the platform default charset before refreshing the column.
	 */
	public void setRegistrationNumber(byte[] registrationnumber) {
		this.registrationnumber = new String(registrationnumber);
		
		UpdateTerminalTable(TerminalListModel.RegistrationNumberIndex);
	}

	public byte getRegistrationNation() {
		return registrationnation;
	}

	public void setRegistrationNation(byte registrationnation) {
		this.registrationnation = registrationnation;
	}

	public Terminal_Type getType()
	{
		return type;
	}
	
	/**
	 * An unknown code sets type to null, which makes every capability check false.
	 */
	public void setType(byte type)
	{
		this.type=Terminal_Type.fromId(type);
	}
	
	public String getIdentificationnNumber() {
		return identificationnumber;
	}

	public void setIdentificationNumber(byte[] identificationnumber) {
		this.identificationnumber = new String(identificationnumber);
		
		UpdateTerminalTable(TerminalListModel.IdentificationNumberIndex);
	}

	public String getName() {
		return name;
	}
	
	//Card
	public byte[] getLastdrivercard1number() {
		// The field is null when the record ended before this line, and getBytes then throws
		// NullPointerException.
		return lastdrivercard1number.getBytes(StandardCharsets.UTF_8);
	}
	public void setLastdrivercard1number(String lastdrivercard1number) {
		this.lastdrivercard1number = lastdrivercard1number;
	}
	public byte[] getLastdrivercard2number() {
		return lastdrivercard2number.getBytes(StandardCharsets.UTF_8);
	}
	public void setLastdrivercard2number(String lastdrivercard2number) {
		this.lastdrivercard2number = lastdrivercard2number;
	}

	public String getCompanyCardNumber() {
		return companycardnumber;
	}

	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public void setServertaddress(String serveraddress) {
		this.serveraddress = serveraddress;
	}

	public String getServertaddress() {
		return serveraddress;
	}

	/**
	 * Returns 4044 for the first named host whatever port is stored. For the second host it
	 * returns 4044 only when Settings.isSecure() holds and the stored port is 4040; every other
	 * case returns the stored port. The stored value itself is never changed here.
	 */
	public int getServerport() {
		//Check for new server address
		if(this.serveraddress.equals("server1.example") || (this.serveraddress.equals("server2.example") && Settings.isSecure() && this.serverport == 4040))
			return 4044;
		else
			return serverport;
	}

	public void setServerport(int serverport) {
		this.serverport = serverport;
	}

	public String getTachographNextDownloadDateString() {
		return Globals.getDateReadable(nextdownloaddate,true);
	}
	public String getTachographNextDownloadDateFormatString() {
		return Globals.getFormatedDayHour(nextdownloaddate,true);
	}
	public long getTachographNextDownloadDate() {
		return nextdownloaddate;
	}
	/**
	 * Derives the date from getTachographDownloadEnd through Settings and then calls the long
	 * overload, so the column refresh and the log line happen as well.
	 */
	public void setTachographNextDownloadDate() 
	{
		this.setTachographNextDownloadDate(Settings.getNextTachographDownloadDate(getTachographDownloadEnd()));
		
	}
	/**
	 * Logs through getLogger, so this needs the logger created from a non-null id.
	 */
	public void setTachographNextDownloadDate(long nextdownloaddate) {
		this.nextdownloaddate = nextdownloaddate;
		
		UpdateTerminalTable(TerminalListModel.NextDownloadIndex);
		this.getLogger().info("Tachograph next download date: {}", this.getTachographNextDownloadDateFormatString());
	}

	public String getCardNextDownloadDateString() {
		return Globals.getDateReadable(cardnextdownloaddate,true);
	}
	public String getCardNextDownloadDateFormatString() {
		return Globals.getFormatedDayHour(cardnextdownloaddate,true);
	}
	public long getCardNextDownloadDate() {
		return cardnextdownloaddate;
	}
	/**
	 * Unlike the overload that takes a date, this one writes no log line.
	 */
	public void setCardNextDownloadDate() {
		cardnextdownloaddate = Settings.getNextCardDownloadDate(carddownloaded);
		UpdateTerminalTable(TerminalListModel.NextCardDownloadIndex);
	}
	public void setCardNextDownloadDate(long cardnextdownloaddate) {
		this.cardnextdownloaddate = cardnextdownloaddate;
		this.getLogger().info("Driver Card next download date: {}", this.getCardNextDownloadDateFormatString());
		UpdateTerminalTable(TerminalListModel.NextCardDownloadIndex);
	}
	
	public long getCardLastDownloadDate() 
	{
		return carddownloaded;
	}
	
	public String getCardLastDownloadDateFormatString() {
		return Globals.getFormatedDayHour(carddownloaded,false);
	}
	public String getCardLastDownloadDateString() {
		return Globals.getDateReadable(carddownloaded, false);
	}
	/**
	 * With setnextdownload false, cardnextdownloaddate keeps its old value.
	 */
	public void setCardLastDownloadDate(long carddownloaded, boolean setnextdownload) 
	{
		this.carddownloaded = carddownloaded;
		UpdateTerminalTable(TerminalListModel.LastCardDownloadIndex);
		
		if(setnextdownload)
			setCardNextDownloadDate();
	}

	public long getCarddownloadinterval() {
		return carddownloadinterval;
	}

	public void setCarddownloadinterval(long carddownloadinterval) {
		this.carddownloadinterval = carddownloadinterval;
	}

	public long getCarddownloadcount() {
		return carddownloadcount;
	}

	public void setCarddownloadcount(long carddownloadcount) {
		this.carddownloadcount = carddownloadcount;
	}

	public long getFw() {
		return fw;
	}

	public void setFw(long fw) 
	{
		this.fw = fw;
	}

	/**
	 * Never returns null; a null or empty message both give "".
	 */
	public String getLastMessage() {
		return (message != null && !message.isEmpty())?message:"";
	}
	
	public static enum MessageType
	{
		Info,
		Warning,
		Error,
		Success
	};	

	/**
	 * Nothing is logged or recorded while Main.TermTable is null, and Success is logged at info
	 * level. A message equal to the last one is logged but not added again. New rows go on top,
	 * the table is cut to its newest 10000 rows, and any exception from the table is swallowed.
	 * The type column is the resource text looked up by the enum constant's name.
	 */
	public void setStatusMsg(MessageType messagetype,String message)
	{
		if(Main.TermTable == null)
			return;
		
		switch(messagetype)
		{
		case Info:
			logger.info(message);
			break;
		case Warning:
			logger.warn(message);
			break;
		case Error:
			logger.error(message);
			break;
		case Success:
			logger.info(message);
			break;
		}
		
		if(this.message == null || this.message.compareTo(message) != 0)
		{
			this.message=message;
			UpdateTerminalTable(TerminalListModel.LastMessageIndex);

			Object[] status = {Globals.getFormatedDayHour(System.currentTimeMillis(), true),this.name,this.registrationnumber,Main.messages.getString(messagetype.toString()),message};
			try
			{
				Main.TermTable.modelStatusListTable.insertRow(0, status);
				if(Main.TermTable.modelStatusListTable.getRowCount() > 10000)
					Main.TermTable.modelStatusListTable.setRowCount(10000);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	public void clearLastMessage() 
	{
		this.message="";
		UpdateTerminalTable(TerminalListModel.LastMessageIndex);
	}
	
	public void setDownloadState( String format, long size, long downloaded)
	{
		// Float percentage; for example, 512 of 2048 gives 25.0. A zero size with a nonzero count
		// gives Infinity, which the cap below turns into 100.
		float downloadprogress = ((float)(downloaded*100l))/size;
		if(downloadprogress > 100)
			downloadprogress = 100;

		this.setStatusMsg(MessageType.Info,String.format(format,downloadprogress));
	}
	
	public void setDownloadAll() {
		downloadtachograph = true;
		downloadcard1 = true;
		downloadcard2 = true;
	}
	public boolean isDownloadTachograph() {
		return downloadtachograph;
	}

	public void setDownloadTachograph() {
		downloadtachograph = true;
	}
	
	public void clearDownloadTachograph() {
		downloadtachograph = false;
	}

	public boolean isDownloadCard1() {
		return downloadcard1;
	}

	public void setDownloadCard1() {
		this.downloadcard1 = true;
	}
	
	public void clearDownloadCard1() {
		this.downloadcard1 = false;
	}

	public boolean isDownloadCard2() {
		return downloadcard2;
	}

	public void setDownloadCard2() {
		this.downloadcard2 = true;
	}
	
	public void clearDownloadCard2() {
		this.downloadcard2 = false;
	}
	
	public void clearDownload() 
	{
		this.downloadtachograph = false;
		this.downloadcard1 = false;
		this.downloadcard2 = false;
	}
	
	public void setDeleteAll()
	{
		deletetachograph = true;
		deletecard1 = true;
		deletecard2 = true;
	}	
	
	public boolean isDeletetachograph() {
		return deletetachograph;
	}

	public void setDeletetachograph(boolean deletetachograph) {
		this.deletetachograph = deletetachograph;
	}

	public boolean isDeletecard1() {
		return deletecard1;
	}

	public void setDeletecard1(boolean deletecard1) {
		this.deletecard1 = deletecard1;
	}

	public boolean isDeletecard2() {
		return deletecard2;
	}

	public void setDeletecard2(boolean deletecard2) {
		this.deletecard2 = deletecard2;
	}

	public boolean isManualdownload() {
		return manualdownload;
	}

	public void setManualdownload(boolean manualdownload) {
		this.manualdownload = manualdownload;
	}

	public boolean isFrontdownload() {
		return frontdownload;
	}

	public void setFrontdownload(boolean frontdownload) {
		this.frontdownload = frontdownload;
	}

	public void clearDeleteDownload() 
	{
		deletetachograph = false;
		deletecard1 = false;
		deletecard2 = false;
	}

	public ImageIcon getStateIcon() {
		return getStateIcon(this.state);
	}
	
	/**
	 * Bare offline and online states are decided first; every other value is matched by its
	 * activity bits.
	 */
	private ImageIcon getStateIcon(byte state) 
	{
		long ctime = System.currentTimeMillis();
		
		if(state==StateOffline)
		{
			// 432000000 ms is five days and 86400000 ms is one day. The normal offline icon shows
			// only if the terminal was online in the last five days and neither next download date
			// is more than a day overdue; lastonline six days ago gives the check icon.
			if((ctime-lastonline) <= 432000000l &&
					nextdownloaddate+86400000l >= ctime &&
					cardnextdownloaddate+86400000l >= ctime)
				return ImageTerminalOffline;
			else
				return ImageCheckTerminal;
		}
		else if(state==StateOnline)
			return ImageTerminalOnline;

		// Masking off bit 0 lets an online terminal with an activity bit map to that activity, so
		// 3 gives the downloading icon. A value with two activity bits set matches no case and
		// falls through to the offline icon.
		switch(0xFE & state)
		{
		case StateAutentificating:
			return ImageAutentification;
		case StateDownloading:
			return ImageDownloading;
		case StateCANError:
			return ImageCANError;
		case StateSending:
		case StateDownloaded:
			return ImageReceivingDownload;
		case StateDownloadFailed:
			return ImageDownloading;
		}
		
		return ImageTerminalOffline;
	}

	/**
	 * Only dates already due are moved forward, and disconnected picks the short Globals delays.
	 * The card last-download time is pushed forward by the same delays, but only for terminals
	 * that do not report driver card changes and whose interval has run out.
	 */
	public void DelayDownload(boolean disconnected) 
	{
		long time = System.currentTimeMillis();
		if(this.nextdownloaddate  <= time)
		{
			if(disconnected)
				this.setTachographNextDownloadDate(time+Globals.DelayTachographDownloadShort);
			else
				this.setTachographNextDownloadDate(time+Globals.DelayTachographDownload);
		}
		if(this.cardnextdownloaddate  <= time)
		{
			if(disconnected)
				this.setCardNextDownloadDate(time+Globals.DelayCardDownloadShort);
			else
				this.setCardNextDownloadDate(time+Globals.DelayCardDownload);
		}
		if(!SendingDriverCardChange())
		{
			if(this.carddownloaded+this.carddownloadinterval  <= time)
			{
				if(disconnected)
					this.carddownloaded = time+Globals.DelayCardDownloadShort;
				else
					this.carddownloaded = time+Globals.DelayCardDownload;
			}
		}
	}

	/**
	 * Does nothing without the terminal table, so setters can be called before the table exists.
	 */
	public void UpdateTerminalTable(int column)
	{
		if(Main.TermTable != null)
			Main.TermTable.UpdateTerminalTable(this,column);
	}

	public boolean isIgnition() {
		return ignition;
	}

	public void setIgnition(boolean value) {
		this.ignition = value;
	}
	
	/**
	 * Recomputes both next dates for every registered terminal, card first. Each call refreshes
	 * its column, and the tachograph call also logs. The cast is unchecked because the map is raw.
	 */
	public static void UpdateDownloadDates()
	{
		Iterator iterator = map.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, Terminal> entry = (Map.Entry<String, Terminal>)iterator.next();
			Terminal terminal = entry.getValue();
			terminal.setCardNextDownloadDate();
			terminal.setTachographNextDownloadDate();
		}
	}

	public long getDownloadfrom() {
		return downloadfrom;
	}

	public void setDownloadfrom(long downloadfrom) {
		this.downloadfrom = downloadfrom;
	}

	public long getDownloadto() {
		return downloadto;
	}

	public void setDownloadto(long downloadto) {
		this.downloadto = downloadto;
	}

	public boolean isDownloaddetailedspeed() {
		return downloaddetailedspeed;
	}
	
	public void setDownloaddetailedspeed(boolean downloaddetailedspeed) {
		this.downloaddetailedspeed = downloaddetailedspeed;
	}
	
	public boolean isDownloadeventsandfaults() {
		return downloadeventsandfaults;
	}
	
	public void setDownloadeventsandfaults(boolean downloadeventsandfaults) {
		this.downloadeventsandfaults = downloadeventsandfaults;
	}

	/**
	 * A terminal that cannot disable the technical data download always reports true, whatever was
	 * set.
	 */
	public boolean isDownloadtechnicaldata() {
		if(CanDisableTechnicalDataDownload())
			return downloadtechnicaldata;
		else
			return true;
	}

	public void setDownloadtechnicaldata(boolean downloadtechnicaldata) {
		this.downloadtechnicaldata = downloadtechnicaldata;
	}

	/**
	 * A manual download skips the clamp to the last downloaded day.
	 */
	public void setDownloadTimes(long maxdays)
	{
		this.setDownloadTimes(maxdays, !this.isManualdownload());
	}
	
	/**
	 * downloadto is today's UTC midnight in seconds, and maxdays is subtracted as is. For example,
	 * 2419200 (28 days) puts downloadfrom 27 days back. With membercheck, if that start in ms lies
	 * after the last full downloaded day and a download start exists, downloadfrom moves earlier
	 * to that day's midnight.
	 */
	public void setDownloadTimes(long maxdays, boolean membercheck) 
	{
		this.downloadto = System.currentTimeMillis()/86400000l*86400l;
		this.downloadfrom = this.downloadto - maxdays+86400l;
		if(membercheck)
			if(this.downloadfrom*1000l > this.getTachographDownloadEnd() && this.getTachographDownloadStart() != 0)
				this.downloadfrom = this.getTachographDownloadEnd()/86400000l*86400l;
	}

	public boolean isCompanydownload() {
		return companydownload;
	}

	public void setCompanydownload(boolean companydownload) {
		this.companydownload = companydownload;
	}

	public boolean isWebinitializeddownload() {
		return webinitializeddownload;
	}

	public void setWebinitializeddownload(boolean webinitializeddownload) {
		this.webinitializeddownload = webinitializeddownload;
	}

	public boolean isDontupdatedownloaddate() {
		return dontupdatedownloaddate;
	}

	public void setDontupdatedownloaddate(boolean dontupdatedownloaddate) {
		this.dontupdatedownloaddate = dontupdatedownloaddate;
	}

	public Status getDownloadstatus() {
		return downloadstatus;
	}

	public void setDownloadstatus(Status downloadstatus) {
		this.downloadstatus = downloadstatus;
	}

	/**
	 * Each check below combines the type with a firmware threshold that differs per type, and a
	 * null type matches none. Here GPRS_V1 and WIFI need fw 41 or more, while GPRS_V2,
	 * MALUX_VALID_START and RDU_4G qualify at any fw.
	 */
	public boolean FrontDownloadAvailable()
	{
		return (type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI) && fw >= 41 || type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START || type==Terminal_Type.RDU_4G;
	}
	public boolean FWUpdateSendCRC() 
	{
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 6) || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 ||  type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	public boolean SendDownloadFailed() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 6) || type==Terminal_Type.ECOMOTIVE || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	public boolean FormatAvailable() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw > 7) || type==Terminal_Type.ECOMOTIVE || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	/**
	 * The two type groups have separate thresholds, 17 and 50, and the newer types listed last
	 * qualify at any fw.
	 */
	public boolean DownloadStatusAvailable() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 17) || ((type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI || type==Terminal_Type.uRDD_v1) && fw >= 50) || type==Terminal_Type.ECOMOTIVE ||  type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	/**
	 * True only for GPRS_V2 below fw 12, and only while the local calendar month is December.
	 */
	public boolean DateNotSet() 
	{
		return type==Terminal_Type.GPRS_V2 && fw < 12 && Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
	}
	/**
	 * When this is false, DelayDownload also pushes carddownloaded forward.
	 */
	public boolean SendingDriverCardChange() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 14) || ((type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI || type==Terminal_Type.uRDD_v1) && fw >= 47) ||type==Terminal_Type.ECOMOTIVE ||  type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	public boolean SendCANErrorResolved() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 9) || ((type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI || type==Terminal_Type.uRDD_v1)  && fw >= 48) ||type==Terminal_Type.ECOMOTIVE || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}		

	/**
	 * Decides whether isDownloadtechnicaldata honours the stored flag.
	 */
	public boolean CanDisableTechnicalDataDownload() {
		return (((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 19) ||((type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI || type==Terminal_Type.uRDD_v1) && fw >= 51)) ||type==Terminal_Type.ECOMOTIVE || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	public boolean SendATCommand() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 23) || type==Terminal_Type.RDU_4G  || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}

	public boolean LogFileDownloadAvailable() {
		return (type==Terminal_Type.GPRS_V2 && fw >= 24) || (type==Terminal_Type.MALUX_VALID_START && fw >= 25) || type==Terminal_Type.ECOMOTIVE || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}

	/**
	 * The sense is reversed: true for older firmware, below 29, on these two types.
	 */
	public boolean NoFreeSpaceCheck() {
		return (type==Terminal_Type.GPRS_V2 && fw < 29) || (type==Terminal_Type.MALUX_VALID_START && fw < 29);
	}
	
	public boolean TerminalSettingsAvailable() {
		return ((type==Terminal_Type.GPRS_V2 || type==Terminal_Type.MALUX_VALID_START) && fw >= 30) || ((type==Terminal_Type.GPRS_V1 || type==Terminal_Type.WIFI || type==Terminal_Type.uRDD_v1) && fw >= 62) || type==Terminal_Type.RDU_4G || type==Terminal_Type.uRDD_v2 || type==Terminal_Type.GPRS_V3 || type==Terminal_Type.RDU_4G_v2;
	}
	public boolean FTPLogfileOwnsettingsAvailable() {
		// Only three types qualify, each with its own threshold.
		return (type == Terminal_Type.GPRS_V2 && fw >= 35) || (type == Terminal_Type.RDU_4G && fw >= 6) || (type == Terminal_Type.GPRS_V3 && fw >= 6);
	}
	public boolean AutomaticCANchange() {
		// RDU_4G_v2 qualifies at any fw; every other listed type needs its own minimum.
		return (type == Terminal_Type.GPRS_V2 && fw >= 39) || (type == Terminal_Type.MALUX_VALID_START && fw >= 36) || (type == Terminal_Type.RDU_4G && fw >= 8)  || (type == Terminal_Type.uRDD_v2 && fw >= 5)  || (type == Terminal_Type.GPRS_V3 && fw >= 8)  || type == Terminal_Type.RDU_4G_v2;
	}
}
