package IxteNix;

import java.awt.TrayIcon;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {

	private Terminal term;
	private CompanyCard compcard;
	private byte compcardcommand;
	private byte[] send;
	private byte[] apdu;
	private String CardProtocol = "*";
	private int errorcount;
	private long downloaddays;
	private byte seq;

	private Queue<String> UpdateDriverCardDislpayError;
	public Queue<SmartCardReader> CardReaderChange;
	private boolean smartcardbusy = false;
	public State state;
	public Queue<State> wstate;
	public Logger logger;

	/**
	 * Settings are reloaded only when no password is held yet.
	 */
	private void SendUsernamePassword() {
		if (Settings.getPassword().isEmpty()) {
			Settings.Load();
		}

		byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
		byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
		byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
		int index = 0;
		byte main = 0;
		// main is 1 only for the connection that has no terminal.
		if (term == null) {
			main = 1;
		}
		// The 13 extra bytes are three NUL terminators, one reader/card flag byte, two 4-byte day
		// intervals and the trailing main byte.
		send = new byte[username.length + password.length + version.length + 13];
		System.arraycopy(username, 0, send, index, username.length);
		index += username.length;
		send[index++] = 0;
		System.arraycopy(password, 0, send, index, password.length);
		index += password.length;
		send[index++] = 0;
		System.arraycopy(version, 0, send, index, version.length);
		index += version.length;
		send[index++] = 0;

		send[index] = 0;
		// Bit 0 means a reader is connected, bit 1 that a card is connected.
		if ((Main.sc != null) && Main.sc.isReaderConnected()) {
			send[index] |= 0x1;
		}
		if ((Main.sc != null) && Main.sc.isCardConnected()) {
			send[index] |= 0x2;
		}
		index++;

		Globals.WriteLongToArray(Settings.getTachographDownloadDaysInterval(), send, index);
		index += 4;

		Globals.WriteLongToArray(Settings.getCardDownloadDaysInterval(), send, index);
		index += 4;

		send[index] = main;
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x02, (byte) 0x00, Globals.ResponseTimeout);
	}

	private void ConnectToTerminal() {
		send = term.getIDBytes();
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x20, (byte) 0x00, Globals.ResponseTimeout);
	}

	private void SendTerminalIds() {
		// Only the first page (seq 0) carries the company serial; later pages send an empty
		// payload.
		if ((seq == 0x00) && (Settings.getCompanySerialNumber() != null)) {
			Main.LoadingTerminals = true;
			Main.trayIcon.setImage(Main.ClientTerminalList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingTerminalsTrayIconTitle"));
			send = new byte[8];
			send = Settings.getCompanySerialNumber();
		} else {
			send = new byte[0];
		}
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x10, seq, Globals.ResponseTimeout);
	}

	private void TerminalListLoaded() {
		Main.DataLoaded();
		state = State.SendSmartCardReaderCount;
	}

	private void SendCompanyCards() {
		if (seq == 0x00) {
			Main.trayIcon.setImage(Main.ClientCompanyList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
		}

		send = new byte[0];
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x70, seq, Globals.ResponseTimeout);
	}

	/**
	 * Restarts paging at seq 0 for the terminal list that follows.
	 */
	private void CompanyCardsSent() {
		if (!Main.sc.isCardConnected()) {
			Main.trayIcon.setImage(Main.ClientSmartCardList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("ReadingSmartcards"));
			Main.sc.InitSmartCard(true);
			Main.Mainconnection.wstate.add(State.SendSmartCardReaderCount);
		}
		seq = 0;
		state = State.SendTerminalIds;
	}

	private void SendDriverCards() {
		if (seq == 0x00) {
			Main.trayIcon.setImage(Main.ClientDriverCardList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
		}

		send = new byte[0];
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x80, seq, Globals.ResponseTimeout);
	}

	private void ExecuteCompanyCardCommand() {
		// Command byte at 0, company serial from offset 1, card number from offset 9. The serial
		// is limited to 8 bytes and the card number to 16, or the copy overflows.
		send = new byte[25];
		send[0] = compcardcommand;
		byte[] temp = compcard.getCompanySerialNumber();
		System.arraycopy(temp, 0, send, 1, temp.length);
		temp = compcard.getCompanyCard().getBytes();
		System.arraycopy(temp, 0, send, 9, temp.length);
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x72, seq, Globals.ResponseTimeout);
	}

	/**
	 * Sends one queued card per pass and stays in this state until the queue is empty. An empty
	 * queue goes straight to Waiting.
	 */
	private void UpdateDriverDisplayError() {
		String cardnumber = UpdateDriverCardDislpayError.poll();
		if (cardnumber == null) {
			state = State.Waiting;
			return;
		}
		byte[] temp = cardnumber.getBytes();
		int len = temp.length;
		send = new byte[len + 1];
		System.arraycopy(temp, 0, send, 0, temp.length);
		if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError()) {
			send[len] = 1;
		} else {
			send[len] = 0;
		}
		SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x86, seq);
		if (UpdateDriverCardDislpayError.isEmpty()) {
			state = State.Waiting;
		} else {
			state = State.UpdateDriverDisplayError;
		}
	}

	/**
	 * Reader values always go as seq 0; the card change follows as seq 1 only when a card is
	 * connected. seq is 0 again afterwards.
	 */
	private void SendSmartCardReaderCount() {
		send = Main.sc.getSmartCardValues();
		seq = 0;
		SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
		++seq;
		if (Main.sc.isCardConnected()) {
			send = Main.sc.getSmartCardChange();
			SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
		}
		seq = 0;
		state = State.Waiting;
	}

	/**
	 * A reader already queued is not added twice. Each accepted add queues one CompanyCardChange
	 * state, and a null queue ignores the call.
	 */
	public void AddCompanyCardChange(SmartCardReader smartcard) {
		if (CardReaderChange != null) {
			if (CardReaderChange.isEmpty() || (!CardReaderChange.contains(smartcard))) {
				CardReaderChange.add(smartcard);
				wstate.add(State.CompanyCardChange);
			}
		}
	}

	/**
	 * Sends at most one reader per call, always as seq 1, and leaves the state unchanged while
	 * more remain.
	 */
	private void CompanyCardChange() {
		if (!CardReaderChange.isEmpty()) {
			SmartCardReader reader = CardReaderChange.poll();
			send = reader.getSmartCardChange();
			SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, (byte) 0x01);
		}
		seq = 0;
		if (CardReaderChange.isEmpty()) {
			state = State.Waiting;
		}
	}

	private void ReadCurrentTachographDownload() {
		seq = 0;
		ReadData();
	}

	/**
	 * Returns true and moves to AbortDownload when the reader is working for a different terminal
	 * id. Two null ids count as a match.
	 */
	private boolean CheckSmartCard() {
		if (Main.sc.isWorking()) {
			boolean mismatch;
			if (Main.sc.getLockedTerminalId() == null) {
				mismatch = !(term.getID() == null);
			} else {
				mismatch = !Main.sc.getLockedTerminalId().equals(term.getID());
			}
			if (mismatch) {
				SendNotification(Main.messages.getString("SmartCardReaderBusy"));
				smartcardbusy = true;
				term.setTerminalState((byte) 1);
				state = State.AbortDownload;
				return true;
			}
		}
		return false;
	}

	private void SendTesterPresent() {
		if (!CheckRoamingDownload()) {
			return;
		}
		if (CheckSmartCard()) {
			return;
		}
		term.setTerminalState((byte) 32);
		send = new byte[2];
		send[0] = 0x3E;
		send[1] = 0x00;
		SendNotification(Main.messages.getString("InitializeRemoteSession"));
		SendAnalyzeResp(send);
	}

	private void StartRemoteSession() {
		if (!CheckRoamingDownload()) {
			return;
		}
		if (CheckSmartCard()) {
			return;
		}
		term.setTerminalState((byte) 32);
		send = new byte[2];
		send[0] = 0x10;
		send[1] = 0x7E;
		SendAnalyzeResp(send);
	}

	private void RequestFrontDownload() {
		if (!CheckRoamingDownload()) {
			return;
		}
		term.clearDownloadCard2();
		send = new byte[13];
		// The configured day count replaces the window only for downloads not started by the
		// company or the web.
		if (!term.isCompanydownload() && !term.isWebinitializeddownload()) {
			term.setDownloadTimes(downloaddays);
		}
		// Layout: current time in seconds at 0, window from at 4, window to at 8, part flags at
		// 12.
		Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
		Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
		Globals.WriteLongToArray(term.getDownloadto(), send, 8);
		if (term.CanDisableTechnicalDataDownload()) {
			// Bits 1, 2, 4 and 16 are set when a part is wanted, but 32 and 64 are set when
			// events/faults or technical data are not wanted. Tachograph, card 1 and speed without
			// technical data gives 1|2|16|64 = 83.
			send[12] = (byte) (((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0) | (term.isDownloadCard2() ? 4 : 0)
					| (term.isDownloaddetailedspeed() ? 16 : 0) | (term.isDownloadeventsandfaults() ? 0 : 32) | (term.isDownloadtechnicaldata() ? 0 : 64)));
		} else {
			send[12] = (byte) (((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0) | (term.isDownloadCard2() ? 4 : 0) | (term.isDownloaddetailedspeed() ? 16 : 0)));
		}
		seq = 0;
		// If sending fails, the state stays unchanged and no success message is shown.
		if (SendCommand(send, (byte) 0x02, (byte) 0x04, (byte) 0x30, seq)) {
			if (term.isDownloadTachograph() && (term.isDownloadCard1() || term.isDownloadCard2())) {
				SendSuccess(Main.messages.getString("RequestDownloadAll"));
			} else {
				if (term.isDownloadTachograph()) {
					SendSuccess(Main.messages.getString("RequestDownloadTachograph"));
				} else {
					if (term.isDownloadCard1() || term.isDownloadCard2()) {
						SendSuccess(Main.messages.getString("RequestDownloadDriverCard"));
					}
				}
			}
			term.setTerminalState((byte) 2);
			state = State.WaitingDownload;
		}
	}

	/**
	 * Fills the fixed 5-byte header only. Callers must allocate at least 5 bytes and put their
	 * payload from offset 5.
	 */
	private void CreateHeader(int b) {
		send[0] = 0x31;
		send[1] = 0x01;
		send[2] = 0x01;

		send[3] = (byte) 0x80;

		send[4] = (byte) b;
	}

	private void RemoteCompanyCardReady() {
		byte[] atrb;
		// Connecting, the busy check, claiming the reader and reconnecting run under this object's
		// monitor so these steps are not interleaved for this instance.
		synchronized (this) {
			logger.info("synchronized started");

			// A failed connect clears the download and aborts before the reader is claimed.
			if (!Main.sc.isCardConnected()) {
				boolean connected = Main.sc.InitSmartCard(true, term);
				if (!connected) {
					ClearDownload(term);
					state = State.AbortDownload;
					return;
				}
			}
			if (CheckSmartCard()) {
				return;
			}

			Main.sc.setWorking(term.getID());

			// Every second error switches the card protocol before reconnecting
			if ((errorcount > 0) && ((errorcount % 2) == 0)) {
				// Switching happens only on even, non-zero error counts (2, 4, ...), so each
				// protocol gets two attempts. "*" resolves against the current protocol, protocol
				// 2 is never changed, and an unknown value falls back to "*".
				switch (CardProtocol) {
				case "*":
					switch (Main.sc.getCardProtocol()) {
					case 0:
						CardProtocol = "T=1";
						logger.info("Changing card protocol from * to T=1");
						break;
					case 1:
						CardProtocol = "T=0";
						logger.info("Changing card protocol from * to T=0");
						break;
					case 2:
						logger.info("Won't change card protocol because it is direct connection.");
						break;
					default:
						CardProtocol = "T=0";
						logger.info("Changing card protocol from {} to T=0", Main.sc.getCardProtocol());
						break;
					}
					break;
				case "T=0":
					CardProtocol = "T=1";
					logger.info("Changing card protocol from T=0 to T=1");
					break;
				case "T=1":
					CardProtocol = "T=0";
					logger.info("Changing card protocol from T=1 to T=0");
					break;

				default:
					logger.info("Changing card protocol from {} to *", CardProtocol);
					CardProtocol = "*";
					break;
				}
			}
			Main.sc.RecconnectCard(CardProtocol);
			logger.info("synchronized ended");
		}
		atrb = Main.sc.getATRBytes();
		send = new byte[5 + atrb.length];
		// The ATR follows the header as payload of header type 1.
		System.arraycopy(atrb, 0, send, 5, atrb.length);
		CreateHeader(1);
		SendAnalyzeResp(send);
		SendNotification(Main.messages.getString("StartRemoteSession"));
	}

	private void CompanyCardToVUData() {
		send = new byte[5];
		CreateHeader(3);
		SendAnalyzeResp(send);
	}

	/**
	 * A null card response aborts the download. Any other response, error codes included, is still
	 * forwarded to the vehicle unit as type 3.
	 */
	private void CompanyCardToVUData(byte[] apdu) {
		byte[] rapdu = Main.sc.getCommandResponseBytes(apdu, logger);
		if (rapdu == null) {
			state = State.AbortDownload;
			SendError(Main.messages.getString("SmartCardError"), 1);
			return;
		}
		logger.info("CARD : {}", Globals.getHexString(rapdu));
		if (rapdu.length == 2) {
			// 6A82 reconnects with the same protocol setting.
			if ((rapdu[0] == 0x6A) && (rapdu[1] == (byte) 0x82)) {// 6A82
				logger.error(Main.messages.getString("FileNotFound"));
				Main.sc.Close();
				Main.sc.RecconnectCard(CardProtocol);
			} else {
				// 6E00 flips between T=0 and T=1 before reconnecting. Any other current protocol
				// keeps the previous setting.
				if ((rapdu[0] == 0x6E) && (rapdu[1] == 0x00)) {// 6E00
					if (Main.sc.getCardProtocol() == 0) {
						CardProtocol = "T=1";
					} else {
						if (Main.sc.getCardProtocol() == 1) {
							CardProtocol = "T=0";
						}
					}
					Main.sc.Close();
					Main.sc.RecconnectCard(CardProtocol);
				}
			}
		}
		// A card identification response starts 81 81 8B, and 0x8B is the 139 bytes copied after
		// those three bytes.
		if ((rapdu[0] == (byte) 0x81) && (rapdu[1] == (byte) 0x81) && (rapdu[2] == (byte) 0x8B)) {
			byte[] CardIdentification = new byte[139];
			System.arraycopy(rapdu, 3, CardIdentification, 0, CardIdentification.length);
			logger.info("CardIdentification :{}", Globals.getHexString(CardIdentification));
			if (Main.sc.getCompanycard() != null) {
				Main.sc.getCompanycard().UpdateCompanyCardData(CardIdentification);

				// Whole days, truncated toward zero. An already expired card gives a negative
				// count and so takes the error branch below 7.
				long expdays = (Main.sc.getCompanycard().getCardExpiryDate() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
				if (expdays < 7) {
					String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
					Globals.showMessageDialogCountDown(Main.TermTable, msg, Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE, 20);
					Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
				} else {
					if (expdays < 30) {
						String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
						Globals.showMessageDialogCountDown(Main.TermTable, msg, Main.GetName() + Main.messages.getString("WarningTitle"), JOptionPane.WARNING_MESSAGE, 20);
						Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("WarningTitle"), msg, TrayIcon.MessageType.WARNING);
					}
				}
			}
		}
		send = new byte[5 + rapdu.length];
		System.arraycopy(rapdu, 0, send, 5, rapdu.length);
		CreateHeader(3);
		SendAnalyzeResp(send);
	}

	/**
	 * Sizing must match the writes below. The header takes 5 bytes, the tachograph block 14 (01
	 * 00, then the period record 02 0A 02 from 03 to), each optional tachograph part 2 more, and
	 * each card 3; with everything selected that is 5+14+6+3+3 = 31.
	 */
	private void RemoteDownloadDataRequest() {
		int i = 5;

		// The tachograph is forced on when it is due or a day count is pending. Both cards are
		// forced on only when cards are due and neither was selected.
		if (((term.getTachographNextDownloadDate() <= System.currentTimeMillis()) || (downloaddays != 0)) && !term.isDownloadTachograph()) {
			term.setDownloadTachograph();
		}
		if ((term.getCardNextDownloadDate() <= System.currentTimeMillis()) && !term.isDownloadCard1() && !term.isDownloadCard2()) {
			term.setDownloadCard1();
			term.setDownloadCard2();
		}
		if (term.isDownloadTachograph()) {
			i += 14;
			if (term.isDownloaddetailedspeed()) {
				i += 2;
			}
			if (term.isDownloadeventsandfaults()) {
				i += 2;
			}
			if (term.isDownloadtechnicaldata()) {
				i += 2;
			}
		}

		if (term.isDownloadCard1()) {
			i += 1 + 1 + 1;
		}
		if (term.isDownloadCard2()) {
			i += 1 + 1 + 1;
		}

		send = new byte[i];
		CreateHeader(7);
		i = 5;

		// With no window set, a pending day count takes priority over the configured tachograph
		// days.
		if ((term.getDownloadfrom() == 0) && (term.getDownloadto() == 0) && ((downloaddays != 0))) {
			term.setDownloadTimes(downloaddays, true);
		} else {
			if (term.isDownloadTachograph()) {
				if ((term.getDownloadfrom() == 0) && (term.getDownloadto() == 0)) {
					term.setDownloadTimes(Settings.getTachographDownloadDays(), true);
				} else {
					// Derives the length in seconds from an explicit window, plus one day. A 7-day
					// window of 604800 s gives 691200, which reads as 8 days in the later success
					// message.
					downloaddays = ((term.getDownloadto() - term.getDownloadfrom()) + (24 * 60 * 60));
				}
			}
		}
		String info = "";
		if (term != null) {
			info += "isManualdownload: " + term.isManualdownload();
			info += " isWebinitializeddownload: " + term.isWebinitializeddownload();
			info += " isCompanydownload: " + term.isCompanydownload();
			info += " isDontupdatedownloaddate: " + term.isDontupdatedownloaddate();
			info += " isDownloaddetailedspeed: " + term.isDownloaddetailedspeed();
			info += " isDownloadeventsandfaults: " + term.isDownloadeventsandfaults();
			info += " isDownloadtechnicaldata: " + term.isDownloadtechnicaldata();
			info += " isFrontdownload: " + term.isFrontdownload();
			info += " getDownloadTachograph: " + term.isDownloadTachograph();
			info += " getTachographLastDownloaded: " + term.getTachographDownloadedFormatString();
			info += " getTachographDownloadStart: " + term.getTachographDownloadStartFormatString();
			info += " getTachographNextDownload: " + term.getTachographNextDownloadDateFormatString();
			info += " getDownloadfrom: " + term.getDownloadfrom();
			info += " getDownloadto: " + term.getDownloadto();
			info += " getDownloadfrom: " + Globals.getFormatedDayHour(1000 * term.getDownloadfrom(), false);
			info += " getDownloadto: " + Globals.getFormatedDayHour(1000 * term.getDownloadto(), false);
			info += " getTachographDownloadDays: " + term.getTachographDownloadDays();
			info += " getDownloadCard1: " + term.isDownloadCard1();
			info += " getDownloadCard2: " + term.isDownloadCard2();
			info += " getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
			info += " getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
		}
		logger.info(info);
		if (term.isDownloadTachograph()) {

			send[i++] = (byte) 0x01;
			send[i++] = (byte) 0x00;

			// Download period: from and to timestamps
			send[i++] = (byte) 0x02;
			// The record length of 10 covers tag 2 plus 4 bytes of from and tag 3 plus 4 bytes of
			// to.
			send[i++] = (byte) 10;
			send[i++] = (byte) 2;
			Globals.WriteLongToArray(term.getDownloadfrom(), send, i);
			i += 4;
			send[i++] = (byte) 3;
			Globals.WriteLongToArray(term.getDownloadto(), send, i);
			i += 4;
			if (term.isDownloadeventsandfaults()) {
				send[i++] = (byte) 0x03;
				send[i++] = (byte) 0x00;
			}

			// Speed
			if (term.isDownloaddetailedspeed()) {
				send[i++] = (byte) 0x04;
				send[i++] = (byte) 0x00;
			}
			// Technical data
			if (term.isDownloadtechnicaldata()) {
				send[i++] = (byte) 0x05;
				send[i++] = (byte) 0x00;
			}

		}
		// Card records are tag 06, length 01, then slot 1 or 2.
		if (term.isDownloadCard1()) {
			send[i++] = (byte) 0x06;
			send[i++] = (byte) 0x01;
			send[i++] = (byte) 0x01;
		}
		if (term.isDownloadCard2()) {
			send[i++] = (byte) 0x06;
			send[i++] = (byte) 0x01;
			send[i++] = (byte) 0x02;
		}
		SendAnalyzeResp(send);
	}

	public void Authentificated() {
		Main.sc.clearWorking(term.getID());
		// Same layout as the front download request but without the flag byte. The reader is
		// released before sending.
		send = new byte[12];
		Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
		Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
		Globals.WriteLongToArray(term.getDownloadto(), send, 8);
		seq = 0;
		// On a failed send, state and terminal state stay as they were.
		if (!SendCommand(send, (byte) 0x02, (byte) 0x04, (byte) 0x30, seq)) {
			return;
		}

		String type;
		if (term.isCompanydownload()) {
			type = Main.messages.getString("CompanyDownload");
		} else {
			if (term.isWebinitializeddownload()) {
				type = Main.messages.getString("WebDownload");
			} else {
				if (term.isManualdownload()) {
					type = Main.messages.getString("Manual");
				} else {
					type = Main.messages.getString("Automatic");
				}
			}
		}

		if (term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2()) {
			SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadAll"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays")
					+ Long.toString(downloaddays / (24 * 60 * 60)));
		} else {
			if (term.isDownloadTachograph()) {
				SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadTachograph"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays")
						+ Long.toString(downloaddays / (24 * 60 * 60)));
			} else {
				if (term.isDownloadCard1() || term.isDownloadCard2()) {
					SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadDriverCards"), type));
				}
			}
		}
		term.setTerminalState((byte) 2);
		state = State.WaitingDownload;
	}

}
