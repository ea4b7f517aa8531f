package IxteNix;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Handles driver card downloads from a terminal. It reads the card header, decides whether the
 * download goes ahead, files the downloaded file and reports results back to the device.
 */
public class TachographRemote implements Runnable {
	private CommProt com_2;
	private Terminal term;

	private byte[] send;
	private byte[] resp;
	private int resplength;

	private String filename;

	private byte seq;
	
	// download variables
	private long dsize;
	private long downloadtime;
	private long downloadstartdate;
	private long downloadeddays;
	private byte downloadflag;
	private String CardNumber;
	private String HolderSurename;
	private String HolderFirstName;
	private byte CardIssuingMemberState;
	
	private boolean duplicate = false;

	private RDI RDI = new RDI();
	
	private TachoParser tachoParser;

	public State state;
	public Logger logger;
	
	/**
	 * Parses the card header in resp. True means state was set to stop this download; false means
	 * carry on.
	 */
	private boolean getCardData()
	{
		duplicate = false;
		
		dsize = Globals.ReadLongFromArray(resp, 0); // first 4 byte is length of the file
		downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L; // next 4 byte is downloading date
		// The tachograph's date is replaced by the current time when the terminal clock is not
		// set, when the date is 0, or when it lies more than one day (86,400,000 ms) ahead.
		if (term.DateNotSet() || downloadtime == 0L || downloadtime > System.currentTimeMillis() + 1000 * 3600 * 24) {
			downloadtime = System.currentTimeMillis();
		}

		downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000L; // 4 byte download start date
		downloadeddays = Globals.ReadLongFromArray(resp, 12); // 4 byte number of downloaded days 
		downloadflag = resp[16]; // 1 byte
		// 1 byte null
		// string cardnumber 16 byte
		// 1 byte null
		if (resplength >= 108) {
			CardNumber = new String(resp, 18, 16);

			try {
				// The byte before each name selects its code page, e.g. 2 gives "ISO-8859-2". A
				// value Java does not know falls back to the platform default charset.
				HolderSurename = new String(resp, 35, 35, "ISO-8859-" + resp[34]);
			} catch (UnsupportedEncodingException ex) {
				logger.error("HolderSurename", ex.getMessage());
				HolderSurename = new String(resp, 35, 35);
			}
			HolderSurename = HolderSurename.trim();

			try {
				HolderFirstName = new String(resp, 71, 35, "ISO-8859-" + resp[70]);

			} catch (UnsupportedEncodingException ex) {
				logger.error("HolderFirstName", ex.getMessage());
				HolderFirstName = new String(resp, 71, 35);
			}
			HolderFirstName = HolderFirstName.trim();
			CardIssuingMemberState = resp[106];

			// Automatic downloads whose date is more than 365 days old are rejected.
			if (!term.isManualdownload() && System.currentTimeMillis() - downloadtime > 365L * 86400 * 1000) {
				SendWarning(Globals.Stringformat(Main.messages.getString("DriverCardDownloadToOld"), CardNumber,
						Globals.getFormatedDayHour(downloadtime, false)));
				state = State.AbortDownload;
				return true;
			}
			
			DriverCard d = DriverCard.getDriverCardbyCardNumber(CardNumber);
			if ( d == null ) {
				logger.info("Can't find driver : "+HolderFirstName+" "+HolderSurename+" card number : "+CardNumber);
				if (!CardNumber.matches("[A-Za-z0-9]+")) { // check for Q-card
					if (term.NoFreeSpaceCheck()) {
						SendWarning(Globals.Stringformat(Main.messages.getString("CardNumberNotValidFormat"),CardNumber));
						state = State.FormatFileSystem;
						return true;
					}
				}
			} 						
			
			logger.info("isManualdownload: "+term.isManualdownload()+ " isWebinitializeddownload: "+term.isWebinitializeddownload()+ " isCompanydownload: "+term.isCompanydownload());
			// handle only automatic downloads of known cards
			if (d!= null && !term.isManualdownload() && !term.isWebinitializeddownload() && !term.isCompanydownload()) {			
				// Integer division truncates, so 1.9 days left gives 1 and the download goes
				// ahead. Only more than one whole day left aborts.
				long daysleft = (Settings.getNextCardDownloadDate(d.getLastDownloadDate())-System.currentTimeMillis())/86400000L;
				logger.info("Days left for driver "+HolderFirstName+" "+HolderSurename+" : "+Long.toString(daysleft));
				logger.info("Last download :"+d.getLastDownloadDate()+" : "+Globals.getFormatedDayHour(d.getLastDownloadDate(), true));
				long nextdownload = Settings.getNextCardDownloadDate(d.getLastDownloadDate());
				logger.info("Download date :"+downloadtime+" : "+Globals.getFormatedDayHour(downloadtime, true));
				logger.info("Should be downloaded on :"+nextdownload+" : "+Globals.getFormatedDayHour(nextdownload, true));
				logger.info("Remainer : "+(Math.abs(d.getLastDownloadDate() - downloadtime)%3600000) +" difference :"+ Math.abs(d.getLastDownloadDate() - downloadtime));
				// abort if the next card download is more than one day away
				if ( daysleft > 1 ) { 
					String msg = Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"), HolderSurename, HolderFirstName, CardNumber, Long.toString(daysleft)); 
					SendNotification(msg);
					term.setCardLastDownloadDate(downloadtime,false);
					
					// The terminal's next card download date is lowered to the card's date if it
					// is later, and reset to it if it is already past.
					if ( term.getCardNextDownloadDate() > nextdownload ) {
						logger.info("Terminal next card download date ("+Globals.getFormatedDayHour(term.getCardNextDownloadDate(), true)+") was greater than card next download date("+Globals.getFormatedDayHour(nextdownload, true)+")");
						term.setCardNextDownloadDate(nextdownload);
					}
					if ( term.getCardNextDownloadDate() < System.currentTimeMillis() ) {
						logger.info("Terminal next card download date ("+Globals.getFormatedDayHour(term.getCardNextDownloadDate(), true)+") was in the past.");
						term.setCardNextDownloadDate(nextdownload);
					}
					
					state = State.AbortDownload;
					return true;
				} else {
					// An equal stored date is reported as already downloaded; a later stored date
					// is reported as a newer download.
					if ( d.getLastDownloadDate() >= downloadtime) {
						String msg;
						if (d.getLastDownloadDate() == downloadtime) {
							msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloaded"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString()); 
						} else {
							msg = Globals.Stringformat(Main.messages.getString("DriverCardNewerDownload"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
						}
						SendNotification(msg);
						state = State.AbortDownload;
						return true;
					}
					
					// Two dates that differ by a whole number of hours and by less than a day
					// count as the same download. For example, 7,200,000 ms (2 h) apart gives
					// remainder 0 and aborts, while 2 h 1 s apart does not.
					if (Math.abs(d.getLastDownloadDate() - downloadtime)%3600000 == 0 // a whole number of hours apart
						 &&	Math.abs(d.getLastDownloadDate() - downloadtime) < 86400000 // and less than one day
						) {
						String msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloadedDate"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false)); 
						SendNotification(msg);
						state = State.AbortDownload;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Slot S comes from the current state first, then from the terminal's card flags. It stays 0
	 * when none applies, and then both cards are flagged for deletion.
	 */
	private void CardDownloaded()
	{
		byte S = 0;
		if(state == State.DownloadCard1Data) S =1; else
		if(state == State.DownloadCard2Data) S =2; else
		if(term.isDownloadCard1()) S =1;else
		if(term.isDownloadCard2()) S =2;

		// check driver file signature
		if (!Settings.isDisableSignatureCheck() && CheckDriverFile(filename)) {
			SendError(Main.messages.getString("DriverCardSignatureError"));
			
			switch (S) {
			case 1:
				term.setDeletecard1(true);
				break;
			case 2:
				term.setDeletecard2(true);
				break;
			default:
				term.setDeletecard1(true);
				term.setDeletecard2(true);
			}
			
			term.DelayDownload(false);
			DownloadNext();
			return;
		}
		
		if(downloadtime == 0) {
			TachoParser tachoParser = new TachoParser(logger,Main.sc);
			downloadtime = tachoParser.GetLastActivityDate(filename) * 1000L; // 4 byte activity date
			logger.info("The download date was 0, changed it to the last activity date.");	
		}
				
		// rename and move file
		FileNameExpander newfilename = new FileNameExpander(downloadtime,logger);
		newfilename.setFormatFlags(Settings.getFileFormat(),Settings.getCardFilename() ,Settings.getVehicleFilename());
		newfilename.setDriverFile(filename,tachoParser);
		
		// set destination directory
		String newname = Settings.getStorageDirectory();	
		// move to driver specific directory
		if (Settings.getSeparateDir()) newname += Globals.ReplaceSpecialChars(newfilename.getFirstname() + " " + newfilename.getLastname()) + File.separator;
		// generate new filename
		newname += newfilename.getResult();
		
		byte[] cardnumber = newfilename.getCardNumber();
		String LastName = newfilename.getLastname();
		String FirstName = newfilename.getFirstname();
		
		DriverCard c = DriverCard.getDriverCardbyCardNumber(newfilename.getCardNumberString());
		
		seq = 0;
		if (!newname.equals("")) {
			File newfile = move(filename,newname);

			if (newfile != null) {
				String FileName = newfile.getName();
				term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
				if(c != null) c.setStatusMsg(DriverCard.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
				if (!term.isDontupdatedownloaddate()) {
					byte[] termid = term.getID().getBytes();
					byte[] lastname = LastName.getBytes(StandardCharsets.UTF_8);
					byte[] firstname = FirstName.getBytes(StandardCharsets.UTF_8);
					byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);

					// card number, download date, terminal id, last name, first name, file name, hash, file type
					int buffsize = 23+lastname.length+firstname.length+termid.length+fn.length+1+32+1;
					// card expiry date and preferred language
					buffsize += 6;
					// The record is capped at 255 bytes and only the file name absorbs the excess.
					// For example, a terminal id of 8 bytes, names of 10 and 10 and a file name of
					// 200 give 291, so 36 bytes are cut from the end of the file name.
					int oversize = 0;
					if (buffsize > 255) 
					{ // correct buffer size
						oversize = buffsize - 255;
						buffsize = 255;
					}
					send = new byte[buffsize];
					
					int index = 0;
					
					System.arraycopy(cardnumber,0, send, index,cardnumber.length); 
					index += cardnumber.length;
					if(cardnumber.length < 16) { // zero padding
						for(int i = 16-cardnumber.length;i > 0; i--) {
							send[index++] = 0;
						}
					}
					
					Globals.WriteLongToArray(downloadtime/1000, send, index); // 4 byte download date
					index += 4;
					
					System.arraycopy(termid,0, send, index,termid.length); 
					index += termid.length;
					send[index++] = 0;
					
					System.arraycopy(lastname,0, send, index,lastname.length); 
					index += lastname.length;
					send[index++] = 0;
					
					System.arraycopy(firstname,0, send, index,firstname.length); 
					index += firstname.length;
					send[index++] = 0;

					System.arraycopy(fn,0, send, index,fn.length-oversize); 
					index += fn.length-oversize;
					send[index++] = 0;
					
					// The hash fills the 32 bytes reserved for it.
					fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
					System.arraycopy(fn,0, send, index,fn.length); // hash
					index += fn.length;
					send[index++] = 1+1; // file type
					Globals.WriteLongToArray(newfilename.getCardexpirydate(), send, index); 
					index += 4;
					
					System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(),0, send, index,2); 
					index += 2;
										
					// The record is sent only for an unknown card or when the stored date is not
					// later than this one. The local card data are updated either way.
					if(c==null || c != null && c.getLastDownloadDate() <= downloadtime) {
						SendAnalyzeResp(send,(byte) 2,(byte) 1,(byte) -126,(byte) 0,Globals.ResponseTimeout);
					}
										
					if(c == null)
					{
						 DriverCard driverCard = new DriverCard(cardnumber,downloadtime,term.getID(),LastName,FirstName);
						 Main.DriverCards.add(driverCard);
						 Main.TermTable.DriverTableDataInserted(driverCard);
					}
					else 
					{
						c.setCardNumber(cardnumber);
						c.setLastRDU(term);
						c.setFirstName(FirstName);
						c.setLastName(LastName);
	
						c.setLastDownloadDate(downloadtime);				
					}
					term.setCardLastDownloadDate(downloadtime, true);					

					if (!term.SendingDriverCardChange()) {
						int i = 0;
						long interval = term.getCarddownloadinterval();
						long count = term.getCarddownloadcount();
						// The interval is clamped between the first and last entries of Intervals
						// before the search.
						if(interval < Globals.Intervals[0]) interval = Globals.Intervals[0];
						else if (interval > Globals.Intervals[Globals.Intervals.length-1]) interval = Globals.Intervals[Globals.Intervals.length-1];
						// This finds the bracket Intervals[i]..Intervals[i+1]-1 that holds the
						// interval and lowers count by DownloadDecrease[i]. If count reaches zero
						// or below, the deficit is taken from Downloadcount of the previous
						// bracket. For example, count 3 and decrease 5 in bracket 1 give
						// Downloadcount[0] - 2, floored at 0. In bracket 0, count drops straight
						// to 0.
						do {
							if(Globals.Intervals[i] <= interval && interval < Globals.Intervals[i+1]-1) {
								count -= Globals.DownloadDecrease[i];
								if(count <= 0) {
									if(i > 0) {
										count = Globals.Downloadcount[--i]+count;
										if(count < 0) count = 0;
									} else count = 0;
								}
								break;
							}
						} while(++i < Globals.Intervals.length-1);
						term.setCarddownloadinterval(interval);
						term.setCarddownloadcount(count);
						
						// 29 bytes: last download date and interval in seconds, the count, the
						// card number zero-padded to 16, and a trailing zero.
						send = new byte[4+4+4+16+1];
						index = 0; 
						
						Globals.WriteLongToArray(term.getCardLastDownloadDate() / 1000, send, index); // 4 byte download date
						index += 4;
						Globals.WriteLongToArray(term.getCarddownloadinterval() / 1000, send, index); // 4 byte download interval
						index += 4;
						Globals.WriteLongToArray(term.getCarddownloadcount(), send, index); // 4 byte count
						index += 4;
						
						System.arraycopy(cardnumber,0, send, index,cardnumber.length); 
						index += cardnumber.length;
						if(cardnumber.length < 16) { // zero padding
							for(int j = 16-cardnumber.length;j > 0; j--) {
								send[index++] = 0;
							}
						}
						send[index++] = 0;
						SendAnalyzeResp(send,(byte) 2,(byte) 1,(byte) -124,S,Globals.ResponseTimeout);
					}
					if(S == 1)  {
						term.setLastdrivercard1number(CardNumber);
					} else if(S == 2) {
						term.setLastdrivercard2number(CardNumber);
					}
				} else {
					// This branch runs when the download date must not be updated. The card in
					// slot S is flagged for deletion and the next download date is recalculated.
					switch (S) {
					case 1:
						term.setDeletecard1(true);
						break;
					case 2:
						term.setDeletecard2(true);
						break;
					default:
						term.setDeletecard1(true);
						term.setDeletecard2(true);
					}
					term.setCardNextDownloadDate();
				}

				// The next download starts before the file is queued for upload.
				DownloadNext();

				//upload to tacosafe server

				if (Settings.isUploadeToTachosafe()) {
					Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
				}

				if (Settings.isFTP()) {
					Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L,Globals.ReplaceSpecialChars(newfilename.getFirstname() + " " + newfilename.getLastname()));
				}


			} else {
				term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
				if(c != null) c.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
			}

		} else {
			// An empty target name drops back to InitializeDownload after setDownloadAll.
			term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
			if(c != null) c.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
			term.setDownloadAll();
			state = State.InitializeDownload;
		}
	}

	protected File move(String filename, String newname) {

		File file = new File(filename);
		File newfile = new File(newname);

		if(!newfile.getParentFile().exists())
		{
			boolean res = newfile.getParentFile().mkdirs();
			if(!res)
			{
				this.DisplayError(Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), newfile.getParent()));
			}
		}

		// Name clashes get a counter before the extension: "a.ddd" becomes "a(1).ddd", then
		// "a(2).ddd".
		if(newfile.exists()) {
			int i = 1;

			int extplace = newname.lastIndexOf(".");
			String name = newname.substring(0, extplace);
			String ext = newname.substring(extplace, newname.length());
			while(newfile.exists() && i < Integer.MAX_VALUE)
			{
				newfile = new File(name + "("+String.valueOf(i++)+")"+ext);
			}

		}

		// The file is copied, then the source is deleted. A source that cannot be deleted is
		// removed when the JVM exits.
		try (
				InputStream inStream = new FileInputStream(file)
				){
			OutputStream outStream = new FileOutputStream(newfile);

			byte[] buffer = new byte[1024];

			int length;

			while ((length = inStream.read(buffer)) > 0){

				outStream.write(buffer, 0, length);

			}

			inStream.close();
			outStream.close();
			//delete the original file
			if(!file.delete())
			{
				logger.warn("Can't delete, will be deleted on exit.");
				file.deleteOnExit();
			}
		}
		catch(SecurityException | NullPointerException | IOException ex){
			logger.error("",ex);
			this.DisplayError(ex.getMessage());
		}
		return newfile;
	}

	private void DisplayError(String error) {
		// The tray message is shown only while displayconnectionerror is set, and showing it
		// clears the flag, so it appears once until reset.
		if(Main.displayconnectionerror) {
			Main.displayconnectionerror = false;
			final String err = error;
			Globals.DisplayTrayMessage(Main.GetName()+Main.messages.getString("ErrorTitle"),err, TrayIcon.MessageType.ERROR);
		}
		if (term != null) {
			// Without a link the error goes only to the terminal status; otherwise it is also sent
			// to the device.
			if ( com_2 == null)
				term.setStatusMsg(Terminal.MessageType.Error, error);
			else this.SendError(error);
		}
	}

	public void SendError(String error,int disconnect)
	{
		final String err = error;
		logger.error(err);
		term.setStatusMsg(Terminal.MessageType.Error, error);

		byte[] msg = err.getBytes(StandardCharsets.UTF_8);

		// This overload sends the full message with command -12 and the given disconnect byte,
		// without truncation.
		SendCommand(msg,(byte) 2,(byte) 1,(byte) -12,(byte)disconnect); 
	}
	
	public void SendError(String message)
	{
		SendLog(message,Terminal.MessageType.Error,this.term);
	}

	public void SendError(String message, Terminal terminal)
	{
		SendLog(message,Terminal.MessageType.Error,terminal);
	}
	
	public void SendNotification(String message)
	{
		SendLog(message,Terminal.MessageType.Info,this.term);
	}

	public void SendNotification(String message, Terminal terminal)
	{
		SendLog(message,Terminal.MessageType.Info,terminal);
	}

	public void SendWarning(String message)
	{
		SendLog(message,Terminal.MessageType.Warning,this.term);
	}

	public void SendWarning(String message, Terminal terminal)
	{
		SendLog(message,Terminal.MessageType.Warning,terminal);
	}

	public void SendSuccess(String message)
	{
		SendLog(message,Terminal.MessageType.Success,this.term);
	}

	public void SendSuccess(String message, Terminal terminal)
	{
		SendLog(message,Terminal.MessageType.Success,terminal);
	}

	private void SendLog(String message, Terminal.MessageType type, Terminal terminal)
	{
		// An empty message sends nothing.
		if(message.length() == 0) return;
		byte[] msg;
		byte[] m = message.getBytes(StandardCharsets.UTF_8);
		
		int length = m.length;
		// The text is cut to 254 bytes so that the leading space still fits in 255.
		if(length > 254) length = 254;
		int pos;
		// optional terminal id, a space, then the message
		if(terminal == null) {
			pos = 0;
			msg = new byte[1+length];
		}else{
			pos = terminal.getIDBytes().length;
			// With a terminal id the whole payload is held to 255 bytes. For example, a 10-byte id
			// leaves at most 244 message bytes.
			if(length+pos+1 > 255)
			{
				length = 255-(pos+1);
			}
			msg = new byte[terminal.getID().length()+1+length];
			System.arraycopy(terminal.getIDBytes(),0, msg, 0,pos); 
		}
		msg[pos] = 0x20;
		System.arraycopy(m,0, msg, pos+1,length); 
		// seq is restored after the pause, so sending a log message leaves the sequence of the
		// exchange in progress as it was.
		byte prevseq = seq;
		// The last command byte carries the severity: 1 error, 2 info, 3 warning, 4 success.
		switch(type)
		{
		case Info :
			if (terminal != null)
				terminal.setStatusMsg(Terminal.MessageType.Info, message);
			else
				logger.info(message);
			SendCommand(msg,(byte) 2,(byte) 1,(byte) -11,(byte) 2); 
			break;
		case Success :
			if (terminal != null)
				terminal.setStatusMsg(Terminal.MessageType.Success, message);
			else
				logger.info(message);
			SendCommand(msg,(byte) 2,(byte) 1,(byte) -11,(byte) 4); 
			break;
		case Warning :
			if (terminal != null)
				terminal.setStatusMsg(Terminal.MessageType.Warning, message);
			else
				logger.warn(message);
			SendCommand(msg,(byte) 2,(byte) 1,(byte) -11,(byte) 3); 
			break;
		case Error :
			if (terminal != null) 
				terminal.setStatusMsg(Terminal.MessageType.Error, message);
			else
				logger.error(message);
			SendCommand(msg,(byte) 2,(byte) 1,(byte) -11,(byte) 1); 
			break;
		default:
			break;
		}
		
		long sleeptime = 100;
		try {
			Thread.sleep(sleeptime);
		} catch (InterruptedException ex) {
			logger.error("SendLog sleep : ",ex);
		}
		seq = prevseq;
	}

	void ReadParameter() {
		send = RDI.getRDIByte();
		SendAnalyzeResp(send,(byte) 2,(byte) 4,(byte) 104,(byte) 0,Globals.ResponseTimeout);
	}	
	
}
