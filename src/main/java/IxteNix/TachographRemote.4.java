package IxteNix;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {

    private CommProt com;
    private int TerminalCount;
    private int TerminalIndex;
    private Terminal term;
    private int CompanyCardCount;
    private int CompanyCardIndex;
    private CompanyCard compcard;
    private byte compcardcommand;
    private int DriverCardCount;
    private int DriverCardIndex;
    private byte[] send;
    private byte[] resp;
    private int resplength;
    private String filename;
    private String datetext;
    private FileOutputStream f;
    private FileInputStream fi;
    private long fsize;
    private long cfsize;
    private int errorcount;
    private int crcerrorcount;
    private byte param;
    private byte seq;
    private byte rseq;
    private byte rprevseq;
    private long dsize;
    private long cdsize;
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    private byte downloadflag;
    private byte[] VechicleIdentificationNumber;
    private byte VechicleRegistrationNation;
    private byte[] VechicleRegistrationNumber;
    private int waitingdownload;
    private int waitingdownloadcount;

    private int timeout = 0;
    private boolean duplicate = false;

    private int APListCount;
    private int APListIndex;

    private RDI RDI = new RDI();
    private boolean smartcardbusy = false;

    private byte ReadConfig;
    private int ReadConfigsource;

    private int CANPrevious;
    private byte[] ReadConfigResponse;
    private byte WriteConfig;
    private byte[] WriteConfigData;

    private TachoParser tachoParser;

    public boolean logedin = false;

    public State state;
    public State cstate;
    public State tstate;
    public Queue<State> wstate;

    public Logger logger;

    private void AnalyzeResp(int wait) {
        byte[] response = new byte[1024];
        long runtime = System.currentTimeMillis();

        resplength = com.ReadResponse(response, wait);

        wait -= System.currentTimeMillis() - runtime;

        if (term != null && wstate.peek() == State.Break) {
            term.setTerminalState((byte) 1);
            state = State.Break;
            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }

        switch (resplength) {
        case -1:
            if (state != State.Break) {
                if (term == null) {
                    logger.error("Disconnected, reconnecting.");
                    Disconnected();
                } else {
                    SendError(Main.messages.getString("TerminalNotResponding"), 1);
                    term.clearDeleteDownload();
                    term.setTerminalState((byte) 1);
                    state = State.Break;
                }
            } else if (term != null) {
            }
            return;
        case 0:
            switch (state) {
            case ConnectToServer:
            case SendUsernamePassword:
                DisplayError(Main.messages.getString("NoResponseFromServer"));
                if (term != null) {
                    state = State.Break;
                } else {
                    Settings.setSecure(!Settings.isSecure());

                    Disconnected();
                }
                return;

            case CheckOnlineStatus:
                break;

            case WaitingDownload:
                if (waitingdownload == 0 && (Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount)) {
                    break;
                }
                return;

            case Waiting:
                timeout++;
                if (wstate != null && !wstate.isEmpty()) {
                    state = wstate.poll();
                    seq = 0;
                }
                return;
            default:
                timeout++;
                if (timeout > Globals.RetryCount) {
                    if (term != null) {
                        SendError(Main.messages.getString("TerminalNotResponding"), 1);
                        term.clearDeleteDownload();
                        term.setTerminalState((byte) 1);
                        state = State.Break;
                    } else {
                        DisplayError(Main.messages.getString("NoResponseFromServer"));
                        Disconnected();
                    }
                    state = State.Break;
                    return;
                }
                SetResendState();
                return;
            }

            // no answer while checking the terminal: it is offline
            term.setTerminalState((byte) 0);
            if (term.getTerminalLastOnline() == 0) {
                term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
            } else {
                long offline = Globals.getDayDifference(term.getTerminalLastOnline());
                if (offline > 5) {
                    SendError(Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(offline)));
                } else {
                    term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                }
            }
            state = State.Break;
            return;

        default:
            if (Main.trayIcon.getImage().equals(Main.ClientOffline)) {
                Main.trayIcon.setImage(Main.ClientOnline);
                Main.trayIcon.setToolTip(Main.GetTitle());
            }

            timeout = 0;
            if (response[0] == 0x0D && response[1] == 0x0A) {
                if (term != null) {
                    if (response[0] == 0x0D && response[1] == 0x0A && response[2] == 0x0D && response[3] == 0x0A && response[4] == 0x0D && response[5] == 0x0A) {
                        logger.info("Server sent new lines.");
                        state = State.Break;
                        return;
                    }
                    term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
                } else {
                    logger.info(Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
                }
                AnalyzeResp(wait);
                return;
            }

            // header: source/destination nibbles, parameter, sequence, length; the data is followed by an XOR checksum
            byte rsource = (byte) ((response[0] & 0xF0) >> 4);
            byte rdest = (byte) (response[0] & 0x0F);
            byte rparam = (byte) (response[1] & 0xFF);
            rprevseq = rseq;
            rseq = (byte) (response[2] & 0xFF);
            if (resplength >= 5) {
                resplength -= 5;
            }
            resp = new byte[resplength];
            System.arraycopy(response, 4, resp, 0, resplength);
            logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}", Globals.getHexString(rsource), Globals.getHexString(rdest), Globals.getHexString(rparam), Globals.getHexString(rseq), Integer.toString(resp.length), (resp.length > 0) ? (" Data : " + Globals.getHexString(resp, 0, resp.length)) : "", Globals.getHexString(response[resplength + 4]));

            long CurrentDateTime;

            byte ccrc = 0;
            for (int i = 0; i < resplength + 4; i++) {
                ccrc = (byte) (ccrc ^ response[i]);
            }
            if (ccrc != response[resplength + 4]) {
                crcerrorcount++;
                logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(response, resplength + 5));
                try {
                    com.Read(response, 10, 255);
                    logger.error("Dummy bytes left : {}", Globals.getHexString(response, 255));
                } catch (ArrayIndexOutOfBoundsException ex) {
                    logger.error(null, ex);
                }
                if (term != null) {
                    if (crcerrorcount < 30) {
                        SetResendState();
                        return;
                    }
                    crcerrorcount = 0;
                    term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TooManyCRCErrors"));

                    state = State.Break;
                }
            }

            switch (rparam) {
            case -14:
                if (term != null) {
                    SendError(Main.messages.getString("TerminalDisconnected"), 1);
                }
                state = State.Break;
                return;
            case -13:
                String server;
                if (term != null && (term.getServertaddress().length() > 0) && (term.getServerport() > 0)) {
                    server = term.getServertaddress() + ":" + term.getServerport();
                } else {
                    server = Settings.getServerName() + ":" + Settings.getServerPort();
                }
                DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", server));
                if (term != null) {
                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", server));
                } else {
                    Disconnected();
                }
                state = State.Break;
                break;
            default:
                break;
            }
            switch (rsource) {
            case 1:
                switch (rdest) {
                case 0:
                    switch (rparam) {
                    case 1:
                        state = State.SendUsernamePassword;
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch (rparam) {
                    case -127: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            if (rseq == 0 && rprevseq != -1) {
                                DriverCardCount = in.readInt();
                                DriverCardIndex = 0;
                                if (DriverCardCount <= 0) {
                                    state = State.TerminalListLoaded;
                                    break;
                                }
                                Main.DriverCards.clear();
                                DriverCard.setCardCount(0);
                            } else {
                                DriverCard driverCard = new DriverCard(in);
                                Main.DriverCards.add(driverCard);
                                DriverCardIndex++;
                                if (DriverCardIndex >= DriverCardCount) {
                                    state = State.TerminalListLoaded;
                                    break;
                                }
                            }
                            state = State.Waiting;
                            break;
                        } catch (IOException ex) {
                            DisplayError(ex.getMessage());
                        }
                        break;
                    }
                    case -125:
                    case -10:
                        break;

                    case -123:
                        if (resp.length > 0) {
                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                        }
                        break;

                    case -80:
                        if (resp.length >= 18 && term == null) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (terminal != null) {
                                switch (resp[17]) {
                                case -119:
                                    CardInsertedRemoved(terminal, true);
                                    break;
                                case -118:
                                    CardInsertedRemoved(terminal, false);
                                    break;
                                case 1: // driver started a card download on the terminal
                                    terminal.setManualdownload(true);
                                    if (terminal.isFrontdownload()) {
                                        if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                            terminal.Socket = new TachographRemote(terminal);
                                            terminal.Socket.tstate = State.WaitingDownload;
                                            terminal.setTerminalState((byte) 2);
                                            Main.StartTerminalThread(terminal);
                                        }
                                    } else {
                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                        if (terminal.getTerminalState() == 64) {
                                            terminal.setTerminalState((byte) 1);
                                        }
                                    }
                                    SendNotification(Main.messages.getString("DriverInitializedDriverCardDownload"), terminal);
                                    break;
                                case 2: // driver started a full download on the terminal
                                    terminal.setManualdownload(true);
                                    if (terminal.isFrontdownload()) {
                                        if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                            terminal.Socket = new TachographRemote(terminal);
                                            terminal.Socket.tstate = State.WaitingDownload;
                                            terminal.setTerminalState((byte) 2);
                                            Main.StartTerminalThread(terminal);
                                        }
                                    } else {
                                        terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                        if (terminal.getTerminalState() == 64) {
                                            terminal.setTerminalState((byte) 1);
                                        }
                                    }
                                    SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
                                    break;
                                case 3: // download requested from the web
                                    if (resp.length < 19) {
                                        break;
                                    }
                                    terminal.setWebinitializeddownload(true);
                                    terminal.setManualdownload(true);
                                    if ((resp[18] & 0x01) == 0x01) {
                                        terminal.setDownloadCard1();
                                        terminal.setDownloadCard2();

                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                    } else {
                                        terminal.clearDownloadCard1();
                                        terminal.clearDownloadCard2();
                                    }
                                    if ((resp[18] & 0x02) == 0x02) {
                                        terminal.setDownloadTachograph();
                                        terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                    } else {
                                        terminal.clearDownloadTachograph();
                                    }
                                    if (terminal.getTerminalState() == 64) {
                                        terminal.setTerminalState((byte) 1);
                                    }

                                    if (terminal.isDownloadTachograph()) {
                                        terminal.setDownloadeventsandfaults((resp[18] & 0x04) == 0x04);
                                        terminal.setDownloaddetailedspeed((resp[18] & 0x08) == 0x08);
                                        terminal.setDownloadtechnicaldata((resp[18] & 0x10) == 0x10);
                                        if (resp.length >= 27) {
                                            terminal.setDownloadfrom(Globals.ReadLongFromArrayLE(resp, 19));
                                            terminal.setDownloadto(Globals.ReadLongFromArrayLE(resp, 23));
                                        }
                                    }

                                    terminal.setDontupdatedownloaddate((resp[18] & 0x20) != 0x20);

                                    String info = "Web initialized download received:";

                                    info += " card download: " + terminal.isDownloadCard1();
                                    info += " tachograph: " + terminal.isDownloadTachograph();
                                    if (terminal.isDownloadTachograph()) {
                                        info += " Events and Faults: " + terminal.isDownloadeventsandfaults();
                                        info += " Detailed Speed: " + terminal.isDownloaddetailedspeed();
                                        info += " Technical Data: " + terminal.isDownloadtechnicaldata();
                                        info += " From: " + Globals.getFormatedDay(terminal.getDownloadfrom() * 1000L, true);
                                        info += " To: " + Globals.getFormatedDay(terminal.getDownloadto() * 1000L, true);
                                    }
                                    info += " Dont update download date: " + terminal.isDontupdatedownloaddate();

                                    SendNotification(info, terminal);
                                    break;
                                case 4: // CAN address changed
                                    if (resp.length >= 20) {
                                        SendWarning(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString(resp[18]), "0x" + Globals.getHexString(resp[19])), terminal);
                                    }
                                    break;
                                case 0x31:
                                    if (terminal.TerminalThread != null && terminal.TerminalThread.isAlive()) {
                                        terminal.logger.warn("Downloaded command received but terminal thread is alive.");
                                        break;
                                    }
                                    if (resp.length < 19) {
                                        break;
                                    }
                                    if ((resp[18] & 0x01) == 0x01) {
                                        terminal.setDownloadTachograph();
                                        terminal.setManualdownload(true);
                                    }
                                    if ((resp[18] & 0x02) == 0x02) {
                                        terminal.setDownloadCard1();
                                        terminal.setManualdownload(true);
                                    }
                                    if ((resp[18] & 0x04) == 0x04) {
                                        terminal.setDownloadCard2();
                                        terminal.setManualdownload(true);
                                    }

                                    if (terminal.isDownloadTachograph()) {
                                        terminal.Socket = new TachographRemote(terminal, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                        terminal.Socket.tstate = State.ReadCurrentTachographDownload;

                                    } else if (terminal.isDownloadCard1() || terminal.isDownloadCard2()) {
                                        terminal.Socket = new TachographRemote(terminal);
                                        terminal.Socket.tstate = State.DownloadCard1Data;
                                        terminal.setTerminalState((byte) 0x10);
                                    } else {
                                        terminal.logger.warn("Downloaded command received but nothing was downloaded.");
                                        SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
                                        break;
                                    }
                                    Main.StartTerminalThread(terminal);

                                    break;
                                case 0x32: // download failed
                                    terminal.clearLastMessage();
                                    SendError(Main.messages.getString("DownloadFailed"), terminal);
                                    ClearDownload(terminal);
                                    terminal.setTachographNextDownloadDate();
                                    break;
                                case (byte) 0x61:
                                    if (resp.length >= 20) {
                                        if ((byte) (resp[18] & 0x7F) == 0x01 && terminal.getTerminalState() != 01) {
                                            terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                        }

                                        if ((resp[18] & 0x80) == 0x80) {
                                            terminal.setRoaming(true);
                                        } else {
                                            terminal.setRoaming(false);
                                        }
                                        if ((resp[19] & 0x08) == 0x08) {
                                            if (!terminal.isIgnition()) {
                                                SendNotification(Main.messages.getString("IgnitionTurnedOn"), terminal);
                                            }
                                            terminal.setIgnition(true);
                                        } else {
                                            if (terminal.isIgnition()) {
                                                SendWarning(Main.messages.getString("IgnitionTurnedOff"), terminal);
                                            }
                                            terminal.setIgnition(false);
                                        }

                                        if ((byte) (resp[18] & 0x7F) == 0x40 && terminal.getTerminalState() != 0x40) {
                                            SendError(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
                                        }
                                        terminal.setTerminalState((byte) (resp[18] & 0x7F));
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        AnalyzeResp(wait);
                        break;

                    case 3: // logged in
                        seq = 0;
                        state = cstate;
                        logedin = true;
                        if (resp.length >= 2) {
                            Main.UserMode = resp[0];
                            Main.ServerVersion = resp[1];
                            if (Main.ServerVersion > 3) {
                                DisplayError(Main.messages.getString("ClientToOld"));
                                Main.CheckUpdate(null, false);
                            }
                            if (resp.length >= 5) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(resp, 2, resp.length - 2);
                                DataInputStream in = new DataInputStream(stream);
                                try {
                                    Main.UserId = in.readInt();
                                } catch (IOException ex) {
                                    logger.error(null, ex);
                                }
                            }
                        }
                        break;

                    case 4: // login error

                        DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));

                        if (logedin) {
                            Disconnected();
                            break;
                        }
                        Settings.setPassword("");
                        Main.loginError();
                        Main.Close();
                        if (term != null) {
                        }
                        state = State.Break;

                        break;

                    case 5:
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotConnected"));
                            term.setTerminalState((byte) 0);
                        }
                        state = State.Break;
                        break;

                    case 7:
                        DisplayError(Main.messages.getString("UserNotActive"));
                        if (logedin) {
                            Disconnected();
                        } else {
                            Main.loginError();
                            Main.Close();
                        }
                        state = State.Break;
                        break;

                    case 0x11: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            if (rseq == 0) {
                                TerminalCount = in.readInt();
                                TerminalIndex = 0;
                                Main.Terminals.clear();
                                if (TerminalCount == 0) {
                                    seq = 0;
                                    state = State.SendDriverCards;
                                    break;
                                }
                            } else {
                                Terminal NewTerm = new Terminal(in);
                                Main.Terminals.add(NewTerm);
                                TerminalIndex++;
                                if (TerminalIndex >= TerminalCount) {
                                    seq = 0;
                                    state = State.SendDriverCards;
                                    break;
                                }
                            }

                            state = State.Waiting;
                            break;
                        } catch (IOException ex) {
                            DisplayError(ex.getMessage());
                        }
                        break;
                    }

                    case 0x12: // terminal online
                        if (resp.length >= 17) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (terminal != null) {
                                terminal.setIgnition(true);
                                if (resp.length >= 18 && resp[17] != 0) {
                                    terminal.setTerminalState((byte) (resp[17] & 0x7F));
                                } else {
                                    terminal.setTerminalState((byte) 1);
                                }
                                if (resp.length >= 19 && resp[18] != 0) {
                                    terminal.setType((byte) (resp[18] & 0x0F));
                                    if ((resp[18] & 0x10) == 0x10) {
                                        terminal.setRoaming(true);
                                    } else {
                                        terminal.setRoaming(false);
                                    }
                                    if ((resp[18] & 0x20) == 0x20) {
                                        terminal.setFrontdownload(true);
                                    } else {
                                        terminal.setFrontdownload(false);
                                    }
                                }
                                if (resp.length >= 23) {
                                    long FW = Globals.ReadLongFromArrayLE(resp, 19);
                                    if (FW != 0) {
                                        terminal.setFw(FW);
                                    }
                                }
                                terminal.setTerminalLastonline();
                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));

                                if (term != null && (term.getID().compareTo(terminal.getID()) == 0)) {
                                    term = terminal;
                                }

                            }

                        }

                        AnalyzeResp(wait);
                        break;

                    case 0x13: // terminal offline
                        if (resp.length >= 17) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (term == null) {
                                if (terminal != null && terminal.TerminalThread != null && !terminal.TerminalThread.isAlive() && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2 * 1000) {
                                    terminal.setTerminalState((byte) 0);
                                    terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                }
                            } else if (terminal != null && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2 * 1000 && term.getID().equals(terminal.getID())) {
                                terminal.setTerminalState((byte) 0);
                                terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                state = State.Break;
                                break;
                            }
                        }

                        AnalyzeResp(wait);
                        break;

                    case 0x21:
                        state = tstate;
                        break;

                    case 0x22:
                        term.setTerminalState((byte) 0);
                        if (term.getTerminalLastOnline() == 0) {
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
                        } else {
                            long offline = Globals.getDayDifference(term.getTerminalLastOnline());
                            if (offline > 5) {
                                term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(offline)));
                            } else {
                                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                            }
                        }
                        state = State.Break;
                        break;
                    case 0x23:
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("AccessDeniedToTerminal"));
                        term.setTerminalState((byte) 0);
                        state = State.Break;
                        break;
                    case 0x24:
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotInDatabase"));
                        term.setTerminalState((byte) 0);
                        state = State.Break;
                        break;
                    case 0x25:
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalConnectedToAnotherClient"));
                        term.setTerminalState((byte) 1);
                        term.clearDeleteDownload();
                        term.DelayDownload(true);
                        if (!term.isManualdownload()) {
                            term.clearDownload();
                        }
                        state = State.Break;
                        break;

                    case 0x3C:
                        if (resp.length > 0) {
                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                        }
                        break;

                    case 0x65:
                        state = State.Waiting;
                        break;

                    case 0x71: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            if (rseq == 0) {
                                CompanyCardCount = in.readInt();
                                CompanyCardIndex = 0;
                                if (CompanyCardCount <= 0) {
                                    state = State.CompanyCardsSent;
                                    break;
                                }
                                Main.CompanyCards.clear();
                            } else {
                                byte[] serial = new byte[8];
                                byte[] cardnumber = new byte[16];
                                while (in.available() > 0) {
                                    in.read(serial, 0, 8);
                                    in.read(cardnumber, 0, 16);

                                    Main.CompanyCards.add(new CompanyCard(serial, new String(cardnumber), Main.CompanyId));
                                    CompanyCardIndex++;
                                }
                                if (CompanyCardIndex >= CompanyCardCount) {
                                    state = State.CompanyCardsSent;
                                    break;
                                }

                            }

                            state = State.Waiting;
                            break;
                        } catch (IOException ex) {
                            DisplayError(ex.getMessage());
                        }
                        break;
                    }
                    case 0x73:
                        if (resp.length == 0) {
                            state = State.Waiting;
                            break;
                        }
                        if ((resp[0] & 0x80) == 0x80) {
                            switch (resp[0] & 0x0F) {
                            case 1:
                                compcardcommand = 2;
                                return;
                            case 2:
                                DisplayError(Main.messages.getString("CompanyCardUpdateError"));
                                break;
                            case 3:
                                DisplayError(Main.messages.getString("CompanyCardDeleteError"));
                                break;
                            default:
                                DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
                                break;
                            }
                        } else {
                            switch (resp[0] & 0x0F) {
                            case 1:
                                Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardInsertedIntoDatabase"), TrayIcon.MessageType.INFO);
                                Main.CompanyCards.add(compcard);
                                CompanyCardIndex++;
                                Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                Settings.Save();
                                break;
                            case 2:
                                Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDataUpdated"), TrayIcon.MessageType.INFO);
                                if (!CompanyCard.map.containsKey(compcard.getCompanySerialNumberString())) {
                                    Main.CompanyCards.add(compcard);
                                    CompanyCardIndex++;
                                }

                                Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                Settings.Save();
                                break;
                            case 3:
                                Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDeleted"), TrayIcon.MessageType.INFO);
                                break;
                            default:
                                break;
                            }
                        }
                        state = State.Waiting;
                        break;

                    default:
                        logger.error("Unrecognized command.");
                        break;
                    }
                    break;
                default:
                    logger.error("Unrecognized command.");
                    break;
                }
                break;
            case 4:
                switch (rdest) {
                case 1:
                    term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("OnlineCheck"));
                    if (state != State.WaitingDownload) {
                        state = State.WaitResponse;
                    }

                    break;
                case 2:
                    switch (rparam) {
                    case -95: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            if (rseq == 0) {
                                APListCount = in.readByte();
                                boolean useopen = APListCount == 1;
                                APListData.setUseopen(useopen);
                                APListCount = in.readByte();
                                APListIndex = 0;
                                APListData.setCount(0);
                                APListData.setLoaded(false);
                                term.AP = new ArrayList<>();
                                if (APListCount == 0) {
                                    state = State.Break;
                                    break;
                                }
                            } else {
                                term.AP.add(APListIndex++, new APListData(term, in));
                                if (APListIndex >= APListCount) {
                                    APListData.setLoaded(true);
                                    state = State.Break;
                                    break;
                                }
                            }
                            seq = ++rseq;
                            break;
                        } catch (IOException ex) {
                            DisplayError(ex.getMessage());
                        }
                        break;
                    }
                    case -93:
                        seq = rseq;
                        state = State.SetAPList;
                        break;
                    case -92:
                        SendSuccess(Main.messages.getString("APListUpdated"));
                        state = State.Break;
                        break;
                    case -15:
                        if (state == State.UploadingFW && send.length > 0 && resp.length > 0 && rseq - 1 == resp[0]) {
                            seq++;
                            break;
                        }
                        WrongSequence(rseq);
                        break;
                    case 0x31:
                        if (resp.length > 0) {
                            Downloaded((byte) (resp[0] & 0x07));
                            term.setIgnition((resp[0] & 0x08) == 0x08);
                        }
                        break;
                    case 0x32:
                        if (!term.isDownloadCard1() && !term.isDownloadCard2() || term.isDownloadTachograph()) {
                            SendError(Main.messages.getString("DownloadFailed"), 0);
                        } else {
                            SendWarning(Main.messages.getString("NoCardDataToDownload"));
                            if (term.isManualdownload()) {
                                term.setCardNextDownloadDate();
                            }
                            term.DelayDownload(false);
                        }
                        term.setTerminalState((byte) 1);
                        ClearDownload(term);
                        term.setTachographNextDownloadDate();
                        state = State.ReadStatus;
                        break;
                    case 0x39:
                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("DownloadComplete"));
                        term.setTerminalState((byte) 1);
                        ClearDownload(term);
                        state = State.Break;
                        break;
                    case 0x3A:
                        switch (param) {
                        case 0x33:
                            if (state == State.ReadCurrentTachographDownload) {
                                state = State.InitializeDownload;
                            } else {
                                SendWarning(Main.messages.getString("NoTachographDownloadedData"));
                                if (dsize > 0) {
                                    SendWarning(Main.messages.getString("TachographDownloadResend"));
                                    term.setDeletetachograph(true);
                                }
                                CheckDownloadCards();
                            }
                            break;
                        case 0x35:
                            SendWarning(Main.messages.getString("NoDataFromCardSlot1"));
                            if (cdsize > 0) {
                                term.setDeletecard1(true);
                            }
                            DownloadNext();
                            break;
                        case 0x37:
                            SendWarning(Main.messages.getString("NoDataFromCardSlot2"));
                            if (cdsize > 0) {
                                term.setDeletecard2(true);
                            }
                            DownloadNext();
                            break;
                        default:
                            break;
                        }

                        break;
                    case 0x3F:
                        if (smartcardbusy) {
                            smartcardbusy = false;
                            state = State.Break;
                            return;
                        }

                        if (!term.SendingDriverCardChange()) {
                            int i = 0;

                            long interval = term.getCarddownloadinterval();
                            long count = term.getCarddownloadcount();

                            if (interval < Globals.Intervals[0]) {
                                interval = Globals.Intervals[0];
                            } else if (interval > Globals.Intervals[Globals.Intervals.length - 1]) {
                                interval = Globals.Intervals[Globals.Intervals.length - 1];
                            }

                            // step to the next, longer interval once the current one was used often enough
                            do {
                                if (Globals.Intervals[i] <= interval && interval < Globals.Intervals[i + 1] - 1) {
                                    if (count < Globals.Downloadcount[i]) {
                                        count++;
                                    } else {
                                        if (i < Globals.Intervals.length - 1) {
                                            i++;
                                            interval = Globals.Intervals[i];
                                            count = 0;
                                        } else {
                                            count++;
                                        }
                                    }
                                    break;
                                }
                                i++;
                            } while (i < Globals.Intervals.length - 1);

                            term.setCarddownloadinterval(interval);
                            term.setCarddownloadcount(count);

                            byte[] card = new byte[]{};
                            byte S = 0;
                            if (term.isDownloadCard1()) {
                                card = term.getLastdrivercard1number();
                                S = 1;
                            } else if (term.isDownloadCard2()) {
                                card = term.getLastdrivercard2number();
                                S = 2;
                            }

                            if (card.length > 0) {
                                send = new byte[12 + card.length + 1];
                                int index = 0;
                                Globals.WriteLongToArray(term.getCardLastDownloadDate() / 1000L, send, index);
                                index += 4;
                                Globals.WriteLongToArray(term.getCarddownloadinterval() / 1000L, send, index);
                                index += 4;
                                Globals.WriteLongToArray(term.getCarddownloadcount(), send, index);
                                index += 4;
                                System.arraycopy(card, 0, send, index, card.length);
                                index += card.length;
                                send[index++] = 0;
                                SendAnalyzeResp(send, (byte) 2, (byte) 1, (byte) -124, S, Globals.ResponseTimeout);
                            }
                        }

                        DownloadNext();
                        break;
                    case 0x47:
                        SendWarning(Main.messages.getString("TachographDataErased"));
                        term.setDeletetachograph(false);
                        if (term.isDeletecard1()) {
                            state = State.DeleteCard1Data;
                        } else if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        } else {
                            term.setTerminalState((byte) 1);
                            state = State.Break;
                        }
                        break;
                    case 0x49:
                        SendWarning(Main.messages.getString("Card1DataErased"));
                        term.setDeletecard1(false);
                        if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        } else {
                            term.setTerminalState((byte) 1);
                            state = State.Break;
                        }
                        break;
                    case 0x4B:
                        SendWarning(Main.messages.getString("Card2DataErased"));
                        term.setDeletecard2(false);
                        term.setTerminalState((byte) 1);
                        state = State.Break;
                        break;
                    case 0x4D:
                        SendWarning(Main.messages.getString("FileSystemFormated"));
                        term.setTerminalState((byte) 1);
                        term.clearDeleteDownload();
                        state = State.Break;
                        break;
                    case 0x51:
                        term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalRestarting"));
                        state = State.Break;
                        break;
                    case 0x53:
                        term.setStatusMsg(Terminal.MessageType.Info, new String(resp));
                        state = State.Break;
                        break;
                    case 0x57:
                        state = State.Break;
                        if (resp.length == 0) {
                            break;
                        }
                        if (ReadConfig != resp[0]) {
                            term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), ReadConfig, resp[0]));
                            break;
                        } else {
                            ReadConfigResponse = new byte[resp.length - 1];
                            System.arraycopy(resp, 1, ReadConfigResponse, 0, ReadConfigResponse.length);
                        }

                        TerminalSettings tsettings;
                        switch (ReadConfig) {
                        case 6:
                            tsettings = new TerminalSettings(Main.TermTable, term.getType(), ReadConfigResponse, 0, ReadConfigsource, term);
                            switch (ReadConfigsource) {
                            case 1:
                                if (tsettings.getReturnStatus() == 1) {
                                    state = State.WriteConfig;
                                    WriteConfig = 6;
                                    WriteConfigData = tsettings.getReturnData();
                                }
                                break;
                            case 2:
                                if (tsettings.getCANAddress() != 0xFB) {
                                    CANPrevious = tsettings.getCANAddress();
                                    tsettings.setCANAddress(0xFB);
                                    state = State.WriteConfig;
                                    WriteConfig = 6;
                                    WriteConfigData = tsettings.getReturnData();
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    case 0x59:
                        state = State.Break;
                        if (resp.length > 0 && WriteConfig != resp[0]) {
                            term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), WriteConfig, resp[0]));
                            break;
                        } else if (resp.length > 1 && resp[1] == 0x01) {

                            switch (ReadConfigsource) {
                            case 1:
                                term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("ConfigurationChanged"));
                                break;
                            case 2:
                                SendSuccess(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString((byte) CANPrevious), "0x" + Globals.getHexString((byte) 0xFB)), term);
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), Globals.getHexString(resp), Globals.getHexString(WriteConfigData)));
                        break;
                    case 0x61: {
                        if (resp.length == 0) {
                            state = State.Break;
                            break;
                        }
                        byte s = resp[0];
                        if ((s & 0x80) == 0x80) {
                            term.setRoaming(true);
                        } else {
                            term.setRoaming(false);
                        }
                        s &= 0x7F;
                        term.setTerminalState(s);
                        if (s == 1) {
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                            if (resp.length >= 2) {
                                if ((resp[1] & 0x07) != 0) {
                                    Downloaded((byte) (resp[1] & 0x07));
                                    term.setManualdownload(true);
                                } else {
                                    state = State.Break;
                                }
                                if ((resp[1] & 0x08) == 0x08) {
                                    if (!term.isIgnition()) {
                                        SendNotification(Main.messages.getString("IgnitionTurnedOn"), term);
                                    }
                                    term.setIgnition(true);
                                } else {
                                    if (term.isIgnition()) {
                                        SendWarning(Main.messages.getString("IgnitionTurnedOff"), term);
                                    }
                                    term.setIgnition(false);
                                }
                            } else {
                                state = State.Break;
                            }
                            return;
                        }
                        switch (s & 0xFE) {
                        case 0:
                            logger.error("Terminal offline state received : {}", Globals.getHexString(s));
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                            term.setTerminalState((byte) 1);
                            state = State.Break;
                            break;
                        case 2: {
                            char[] fill = new char[waitingdownloadcount];
                            Arrays.fill(fill, '.');
                            String pont = new String(fill);
                            String msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                            if (term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2()) {
                                msg = Main.messages.getString("WaitingForTerminalToCompleteAllDownload");
                            } else if (term.isDownloadTachograph()) {
                                msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                            } else if (term.isDownloadCard1() || term.isDownloadCard2()) {
                                msg = Main.messages.getString("WaitingForTerminalToCompleteDriverCardDownload");
                            }
                            term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(msg, pont));
                            state = State.WaitingDownload;
                            break;
                        }
                        case 4:
                        case 16:
                            term.setTerminalState((byte) 16);
                            if (resp.length >= 2 && resp[1] != 0) {
                                Downloaded((byte) (resp[1] & 0x07));
                                term.setIgnition((resp[1] & 0x08) == 0x08);
                                term.setManualdownload(true);
                                break;
                            }
                            term.setDownloadAll();
                            state = State.ReadCurrentTachographDownload;
                            break;
                        case 8:
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("DownloadFailed"));
                            state = State.InitializeDownload;
                            break;
                        case 32:
                            term.setTerminalState((byte) 1);
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("AuthenticationInProgress"));
                            state = State.AbortDownload;
                            break;
                        case 64:
                            SendError(Main.messages.getString("NoResponseReceivedFromCAN"), 0);
                            term.setTerminalState((byte) 64);
                            state = State.ReadStatus;
                            break;
                        default:
                            term.setStatusMsg(Terminal.MessageType.Warning, Globals.Stringformat(Main.messages.getString("TerminalState"), Byte.toString(s)));
                            term.setTerminalState((byte) 1);
                            state = State.Break;
                            break;
                        }
                        break;
                    }
                    case 0x67:
                        ProcessStatus();
                        break;
                    case 0x69:
                        if (resp.length < 2) {
                            state = State.ReadParameter;
                            break;
                        }
                        logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 0, 2), Globals.getHexString(resp, 2, resp.length));
                        byte[] data = new byte[resp.length - 2];
                        System.arraycopy(resp, 2, data, 0, resp.length - 2);
                        RDI.addValue(resp[0], resp[1], data);
                        state = State.ReadParameter;
                        break;
                    default:
                        logger.error("Unrecognized command.");
                        break;
                    }
                    break;
                case 7: // tachograph data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        if (rseq == 0) {
                            if (seq == 1 && term.NoFreeSpaceCheck()) {
                                errorcount++;
                                if (errorcount > 10) {
                                    SendWarning(Main.messages.getString("TachographDownloadResend"));
                                    state = State.FormatFileSystem;
                                    return;
                                }
                            }
                            duplicate = false;
                            if (resp.length < 17) {
                                SendError(Main.messages.getString("TachographDownloadError"), 0);
                                if (state == State.ReadCurrentTachographDownload) {
                                    state = State.InitializeDownload;
                                } else {
                                    state = State.DownloadComplete;
                                }
                                break;
                            }
                            dsize = Globals.ReadLongFromArray(resp, 0);
                            downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L;
                            downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000L;
                            downloadeddays = Globals.ReadLongFromArray(resp, 12) + 1;
                            downloadflag = resp[16];

                            String s;

                            if (resplength >= 50) {
                                try {
                                    if (resp[18] == (byte) 0xFF) {
                                        resp[18] = 0x01;
                                    }
                                    s = new String(resp, 19, 17, "ISO-8859-" + resp[18]).trim();

                                    VechicleIdentificationNumber = s.getBytes(StandardCharsets.UTF_8);
                                } catch (UnsupportedEncodingException ex) {
                                    logger.error("VechicleIdentificationNumber", ex.getMessage());
                                    s = new String(resp, 19, 17).trim();
                                    VechicleIdentificationNumber = s.getBytes();

                                }

                                VechicleRegistrationNation = resp[36];
                                try {

                                    if (resp[37] == (byte) 0xFF) {
                                        resp[37] = 0x01;
                                    }

                                    s = new String(resp, 38, 13, "ISO-8859-" + resp[37]).trim();
                                    VechicleRegistrationNumber = s.getBytes(StandardCharsets.UTF_8);
                                } catch (UnsupportedEncodingException ex) {
                                    logger.error("VechicleRegistrationNumber", ex.getMessage());
                                    s = new String(resp, 38, 13).trim();
                                    VechicleRegistrationNumber = s.getBytes();
                                }

                                term.setRegistrationNumber(VechicleRegistrationNumber);
                                term.setRegistrationNation(VechicleRegistrationNation);
                                term.setIdentificationNumber(VechicleIdentificationNumber);
                                if (resplength >= 70) {
                                    CurrentDateTime = Globals.ReadLongFromArray(resp, 52) * 1000;
                                    if (CurrentDateTime != 0) {
                                        downloadtime = CurrentDateTime;
                                    }
                                }
                            }

                            if ((downloadflag & 0x01) != 0x01) {

                                SendError(Main.messages.getString("TachographDownloadError"), 0);
                                if (state == State.ReadCurrentTachographDownload) {
                                    state = State.InitializeDownload;
                                } else {
                                    state = State.DownloadComplete;
                                }
                                break;
                            }
                            logger.info("State : " + state.toString() + " Current tachograph time : " + downloadtime + " last download : " + term.getTachographDownloaded() + " Manual downlod " + Boolean.toString(term.isManualdownload()) + " Download tachograph : " + Boolean.toString(term.isDownloadTachograph()) + " Front download : " + Boolean.toString(term.isFrontdownload()));
                            if (state == State.ReadCurrentTachographDownload || state == State.Resend) {
                                if (term.getTachographDownloadEnd() - 24 * 3600 * 1000 > downloadtime) {
                                    state = State.InitializeDownload;
                                    break;
                                }
                                if (Math.abs(term.getTachographDownloadEnd() - downloadtime) < 24 * 3600 * 1000 && Math.abs(term.getTachographDownloadEnd() - downloadtime) % (30 * 60 * 1000) == 0) {
                                    long time = System.currentTimeMillis();
                                    if (term.getTachographNextDownloadDate() > time && !term.isManualdownload()) {
                                        long daysleft = (term.getTachographNextDownloadDate() - time) / (24 * 3600 * 1000);
                                        String msg = Globals.Stringformat(Main.messages.getString("TachographNoDownloadNeeded"), Long.toString(daysleft));
                                        term.setTachographNextDownloadDate();
                                        term.clearDownload();
                                        term.setTerminalState((byte) 1);
                                        SendNotification(msg);
                                        state = State.Break;
                                        break;
                                    } else {
                                        if (!term.isFrontdownload()) {
                                            state = State.InitializeDownload;
                                            break;
                                        }
                                        state = State.DownloadTachographData;
                                    }

                                } else {
                                    // last download date acceptable
                                    state = State.DownloadTachographData;
                                }

                            }

                            if (dsize < 1024 * 1024 && dsize > 0) {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                filename = Settings.getTempDirectory() + datetext + " Tachograph.tmp";

                                if (CheckFreeSpace(filename)) {
                                    return;
                                }

                                try {
                                    f = new FileOutputStream(filename);
                                    cdsize = 0;
                                    SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                } catch (FileNotFoundException ex) {
                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                    term.setTerminalState((byte) 1);
                                    term.clearDownload();
                                    state = State.Break;
                                    break;
                                }
                                seq = 1;
                            } else {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState((byte) 1);
                                term.clearDownload();
                                state = State.DeleteTachographData;
                                break;
                            }
                        } else if (rseq == seq) {
                            duplicate = false;

                            try {
                                f.write(resp, 0, resp.length);

                                cdsize += resp.length;

                                term.setDownloadState(Main.messages.getString("TachographDownloadPercentComplete"), dsize, cdsize);

                                if (rseq == (byte) 0xFF) {
                                    seq = 1;
                                } else {
                                    seq = ++rseq;
                                }
                                if (state == State.Resend) {
                                    state = State.DownloadTachographData;
                                }

                                if (resp.length < 255 || cdsize == dsize) {
                                    f.close();

                                    if (!Settings.isDisableSignatureCheck() && CheckTachographFile(filename)) {
                                        break;
                                    }

                                    term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"), Long.toString(downloadeddays)));
                                    if (!term.isDontupdatedownloaddate()) {
                                        if (term.getTachographDownloaded() > 0 && term.getTachographDownloadEnd() < downloadstartdate) {
                                            SendError(Globals.Stringformat(Main.messages.getString("MissingDownloadData"), Globals.getFormatedDate(term.getTachographDownloadEnd(), false, true), Globals.getFormatedDate(downloadstartdate, false, true)));
                                        }
                                        term.setTachographDownloaded(downloadtime, downloadstartdate, downloadeddays);
                                    } else {
                                        term.setDeletetachograph(true);
                                    }

                                    term.setTachographNextDownloadDate();

                                    FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
                                    newfilename.setFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
                                    newfilename.setTachoFile(filename, tachoParser);

                                    String newname = Settings.getStorageDirectory();
                                    if (Settings.getSeparateDir()) {
                                        newname += Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()) + File.separator;
                                    }
                                    newname += newfilename.getResult();

                                    seq = 0;
                                    if (!newname.equals("")) {
                                        File newfile = move(filename, newname);
                                        if (newfile != null) {
                                            String FileName = newfile.getName();
                                            term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedAs"), FileName));

                                            byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                                            if (VechicleIdentificationNumber == null || VechicleIdentificationNumber.length == 0) {
                                                VechicleIdentificationNumber = newfilename.getVIN().getBytes();
                                                term.setIdentificationNumber(VechicleIdentificationNumber);
                                            }

                                            if (VechicleRegistrationNumber == null || VechicleRegistrationNumber.length == 0) {
                                                VechicleRegistrationNumber = newfilename.getVRN().getBytes();
                                                term.setRegistrationNumber(VechicleRegistrationNumber);
                                            }

                                            if (VechicleRegistrationNation == 0) {
                                                VechicleRegistrationNation = newfilename.getCountry();
                                                term.setRegistrationNation(VechicleRegistrationNation);
                                            }

                                            if (!term.isDontupdatedownloaddate()) {
                                                send = new byte[13 + VechicleIdentificationNumber.length + 1 + VechicleRegistrationNumber.length + 1 + fn.length + 1 + 32 + 1];
                                                int index = 0;
                                                Globals.WriteLongToArray(downloadtime / 1000L, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(downloadstartdate / 1000L, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(downloadeddays, send, index);
                                                index += 4;
                                                System.arraycopy(VechicleIdentificationNumber, 0, send, index, VechicleIdentificationNumber.length);
                                                index += VechicleIdentificationNumber.length;
                                                send[index++] = 0;
                                                send[index++] = VechicleRegistrationNation;
                                                System.arraycopy(VechicleRegistrationNumber, 0, send, index, VechicleRegistrationNumber.length);
                                                index += VechicleRegistrationNumber.length;
                                                send[index++] = 0;
                                                System.arraycopy(fn, 0, send, index, fn.length);
                                                index += fn.length;
                                                send[index++] = 0;
                                                fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                                                System.arraycopy(fn, 0, send, index, fn.length);
                                                index += fn.length;
                                                send[index++] = 2;
                                                SendAnalyzeResp(send, (byte) 2, (byte) 1, (byte) 59, (byte) 0, Globals.ResponseTimeout);
                                            }
                                            if (Settings.isUploadeToTachosafe()) {
                                                Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                                            }
                                            if (Settings.isFTP()) {
                                                Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()));
                                            }

                                            CheckDownloadCards();
                                        } else {

                                            SendError(Main.messages.getString("TachographDownloadedFileRenameError"), 0);
                                            state = State.DownloadTachographData;
                                        }
                                    } else {
                                        SendError(Main.messages.getString("TachographDownloadedFileError"), 0);
                                        state = State.InitializeDownload;
                                    }
                                }
                            } catch (IOException ex) {
                                logger.error(null, ex);
                            } catch (NullPointerException ex) {
                                logger.error(null, ex);
                                state = State.Break;
                                break;
                            }
                        } else if (rseq == seq - 1) {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));

                            if (!duplicate) {
                                state = State.WaitResponse;
                            } else {
                                state = State.DownloadTachographData;
                            }
                            duplicate = true;
                            errorcount++;
                            if (errorcount > 30) {
                                state = State.Break;
                            }
                        } else {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("WrongSequenceReceived"));
                        }
                        break;
                    }
                    break;
                case 8: // card slot 1 data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        if (rseq == 0) {
                            if (getCardData()) {
                                break;
                            } else if ((downloadflag & 0x01) != 0x01) {
                                SendError(Main.messages.getString("Card1DownloadError"), 0);
                                state = State.DownloadComplete;
                            }

                            if (dsize <= 0 || dsize >= 512L * 1024L) {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState((byte) 1);
                                term.clearDownloadCard1();
                                state = State.DeleteCard1Data;
                                break;
                            }
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                            datetext = term.getID() + " " + formatter.format(downloadtime);
                            filename = Settings.getTempDirectory() + datetext + " Card 1.tmp";
                            if (CheckFreeSpace(filename)) {
                                return;
                            }
                            try {
                                f = new FileOutputStream(filename);
                                cdsize = 0;
                                SendNotification(Main.messages.getString("Card1DownloadStarted"));
                            } catch (FileNotFoundException ex) {
                                DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                term.setTerminalState((byte) 1);
                                term.clearDownloadCard1();
                                term.clearDownloadCard2();
                                state = State.Break;
                                break;
                            }
                            seq = 1;
                        } else if (rseq == seq) {
                            duplicate = false;
                            try {
                                f.write(resp, 0, resp.length);
                                cdsize += resp.length;
                                term.setDownloadState(Main.messages.getString("Card1DownloadPercentComplete"), dsize, cdsize);

                                if (rseq == (byte) 0xFF) {
                                    seq = 1;
                                } else {
                                    seq = ++rseq;
                                }

                                if (state == State.Resend) {
                                    state = State.DownloadCard1Data;
                                }
                                if (resp.length < 255 || cdsize == dsize) {
                                    f.close();
                                    term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("Card1DownloadSuccessfully"));

                                    CardDownloaded();
                                }
                            } catch (IOException ex) {
                                logger.error(null, ex);
                            }
                        } else if (rseq == seq - 1) {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                            if (!duplicate) {
                                state = State.WaitResponse;
                            } else {
                                state = State.DownloadCard1Data;
                            }
                            duplicate = true;
                            errorcount++;
                            if (errorcount > 30) {
                                state = State.Break;
                            }
                        } else {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                        }
                        break;
                    }
                    break;
                case 9: // card slot 2 data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        if (rseq == 0) {
                            duplicate = false;
                            if (getCardData()) {
                                break;
                            } else if ((downloadflag & 0x01) != 0x01) {
                                SendError(ErrorMessages.Error.fromMessage("Card2DownloadError"), 0);
                                state = State.DownloadComplete;
                            }

                            if (dsize <= 0 || dsize >= 512L * 1024L) {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState((byte) 1);
                                term.clearDownloadCard2();
                                state = State.DeleteCard2Data;
                                break;
                            }
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                            datetext = term.getID() + " " + formatter.format(downloadtime);
                            filename = Settings.getTempDirectory() + datetext + " Card 2.tmp";
                            if (CheckFreeSpace(filename)) {
                                return;
                            }
                            try {
                                f = new FileOutputStream(filename);
                                cdsize = 0;
                            } catch (FileNotFoundException ex) {
                                logger.error(null, ex);
                            }
                            SendNotification(ErrorMessages.Error.fromMessage("Card2DownloadStarted"));
                            seq = 1;
                        } else if (rseq == seq) {
                            duplicate = false;
                            try {
                                f.write(resp, 0, resp.length);

                                cdsize += resp.length;

                                term.setDownloadState(Main.messages.getString("Card2DownloadPercentComplete"), dsize, cdsize);

                                if (rseq == (byte) 0xFF) {
                                    seq = 1;
                                } else {
                                    seq = ++rseq;
                                }

                                if (state == State.Resend) {
                                    state = State.DownloadCard2Data;
                                }

                                if (resp.length < 255 || cdsize == dsize) {
                                    f.close();
                                    term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("Card2DownloadSuccessfully"));

                                    CardDownloaded();
                                }
                            } catch (IOException ex) {
                                logger.error(null, ex);
                            }
                        } else if (rseq == seq - 1) {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                            if (!duplicate) {
                                state = State.WaitResponse;
                            } else {
                                state = State.DownloadCard2Data;
                            }

                            duplicate = true;
                            errorcount++;
                            if (errorcount > 30) {
                                state = State.Break;
                            }
                        } else {
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                        }
                        break;
                    }
                    break;
                case 10: // firmware upload
                    switch (rparam) {
                    case -15:
                        try {
                            fi.reset();
                            fi.skip((rseq - 1) * 255);
                        } catch (IOException ex) {
                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorFileResetNotAllowed"));
                            state = State.Break;
                            break;
                        }
                        break;
                    case 0x40:
                        if (++seq != rseq) {
                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorBadSequenceRequested"));
                            term.setTerminalState((byte) 1);
                            state = State.Break;
                            break;
                        }
                        term.setDownloadState(Main.messages.getString("FWUploadPercentComplete"), fsize, cfsize);
                        if (cfsize >= fsize) {
                            state = State.UploadComplete;
                            break;
                        }
                        state = State.UploadingFW;
                        break;
                    case 0x43:
                        term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("FWWritenOK"));
                        state = State.Break;
                        break;
                    case 0x44:
                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorToBig"));
                        state = State.Break;
                        break;
                    case 0x45:
                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(ErrorMessages.Error.fromMessage("FWWriteError"), resp.length > 0 ? resp[0] : (byte) 0));
                        state = State.Break;
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 5:
                if (resp.length == 0) {
                    SendError(ErrorMessages.Error.fromMessage("ZeroLengthReceivedFromTachograph"), 1);
                    state = State.Break;
                    break;
                }
                AnalyzeCANResp();
                break;
            case 7:
            case 8:
            case 9:
                switch (rparam) {
                case -15:
                    WrongSequence(rseq);
                    break;
                case 0x67:
                    ProcessStatus();
                    break;
                default:
                    break;
                }
                break;
            default:
                logger.error("Unrecognized command.");
                break;
            }
            return;
        }
    }
}
