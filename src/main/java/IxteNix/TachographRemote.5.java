package IxteNix;

import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {

    private Terminal term;
    private byte[] resp;
    private int resplength;
    private long downloaddays;
    private byte seq;
    private long cdsize;
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    private TachoParser tachoParser;
    public State state;
    public Logger logger;

    /**
     * Resets the request flags to their defaults. Events and faults and technical data are
     * included by default.
     */
    private void ClearDownload(Terminal term) {
        term.clearDownload();
        term.setCompanydownload(false);
        term.setWebinitializeddownload(false);
        term.setManualdownload(false);
        term.setDontupdatedownloaddate(false);
        term.setDownloadeventsandfaults(true);
        term.setDownloadtechnicaldata(true);
    }

    private void ProcessStatus() {
        try {
            term.setDownloadstatus(new Status(resp, term));

            // A missing dongle on a front download stops processing before any state change.
            if (term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle()) {
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
                return;
            }

            if (state == State.ReadStatus) {
                if (term.getDownloadstatus().isActivityDownloadError()){
                    SendError(Globals.Stringformat(Main.messages.getString("ProbablyDamagedActivity"), term.getDownloadstatus().getcurrentDownloadTimeFormated()));
                    // No range was set, so there is nothing to narrow.
                    if (downloaddays != 0){
                        // Status time is in milliseconds. The range bounds are in seconds.
                        long datetime = term.getDownloadstatus().getcurrentDownloadTime() / 1000;
                        logger.info("datetime: " + datetime);
                        // A damaged day strictly inside the range keeps only the days before it. A
                        // damaged first or second day moves the start past it. Any other position
                        // leaves the range unchanged.
                        if (term.getDownloadfrom() < datetime && datetime < term.getDownloadto()){
                            // Egyik erintett nap elott
                            setDownloadTachogaph(term.getDownloadfrom(), datetime - 86400);
                        } else if (term.getDownloadfrom() == datetime || term.getDownloadfrom() + 86400 == datetime){
                            // Elso nap a problemas
                            setDownloadTachogaph(datetime + 86400, term.getDownloadto());
                        }
                    } else {
                        DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                    }
                    
                }
            } else {
                if (term.getDownloadstatus().LogFileUploading()) {
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getUploadLogFileProgress());
                } else {
                    // The terminal is still downloading and has not reached a downloaded state.
                    if (term.getDownloadstatus().Downloading() && term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED
                            && term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED_ROAMING) {
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadProgress());
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadSize());
                        if (isDownloadStopped()) {
                            SendWarning(Main.messages.getString("DownloadNotInProgress2"));
                            // A stalled download is discarded and the cycle breaks off.
                            term.setDeleteAll();
                            state = State.Break;
                        }
                    } else {
                        // The terminal has stopped downloading, so the next state is chosen by
                        // what it finished.
                        logger.info("Download finished, but download message not received.");
                        if (term.getDownloadstatus().TacographDownloaded()) {
                            logger.info("ReadCurrentTachographDownload");
                            state = State.ReadCurrentTachographDownload;
                        } else if (term.getDownloadstatus().DriverCardDownloaded()) {
                            state = State.DownloadCard1Data;
                            logger.info("DownloadCard1Data");
                        } else {
                            SendWarning(Main.messages.getString("DownloadNotInProgress"));
                            state = State.InitializeDownload;
                        }
                    }
                }
            }
        } catch (Error ex) {
            logger.error("DownloadStatus", ex);
        }
    }
    /**
     * Stall detector state lives on this instance and carries over between status polls.
     */
    private long PreviousSavedDataSize = 0;
    private int SameSizeCounter = 0;

    /**
     * Counts consecutive polls whose saved size did not change. It reports a stall once 30 such
     * polls are in a row. The counter is not reset after that, so later unchanged polls keep
     * returning true. A first poll reporting size 0 already counts as unchanged.
     */
    public boolean isDownloadStopped() {
        if (PreviousSavedDataSize == term.getDownloadstatus().getSavedDataSize()) {
            SameSizeCounter++;
            if (SameSizeCounter >= 30) {
                return true;
            }
        } else {
            SameSizeCounter = 0;
        }

        PreviousSavedDataSize = term.getDownloadstatus().getSavedDataSize();
        return false;
    }

    /**
     * Card 1 goes before card 2. The sequence counter restarts for each new transfer.
     */
    private void CheckDownloadCards() {
        if (term.isDownloadCard1()) {
            state = State.DownloadCard1Data;
            seq = 0;
        } else if (term.isDownloadCard2()) {
            state = State.DownloadCard2Data;
            seq = 0;
        } else {
            state = State.DownloadComplete;
            seq = 0;
        }
    }

    private boolean CheckFreeSpace(String filename) {
        try {
            Path path = Paths.get(filename).getParent();
            FileStore store = Files.getFileStore(path);

            // Less than 1 MiB, 1,048,576 bytes, of usable space aborts the download and returns
            // true.
            if (store.getUsableSpace() < 1024L * 1024) {
                term.setTerminalState((byte) 1);
                term.clearDownload();
                term.DelayDownload(false);
                DisplayError(Globals.Stringformat(Main.messages.getString("NotEnoughFreeSpace"), path.toString()));
                state = State.Break;
                return true;
            }

        } catch (IOException ex) {
            // If the free space cannot be read, the download goes ahead.
            java.util.logging.Logger.getLogger(TachographRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Card 1 is cleared first. Card 2 follows with its sequence and size counters reset.
     */
    private void DownloadNext() {
        if (term.isDownloadCard1()) {
            term.clearDownloadCard1();

            if (term.isDownloadCard2()) {
                seq = 0;
                cdsize = 0;
                state = State.DownloadCard2Data;
            } else {
                state = State.DownloadComplete;
            }
        } else if (term.isDownloadCard2()) {
            term.clearDownloadCard2();
            state = State.DownloadComplete;
        } else {
            state = State.DownloadComplete;
        }
    }

    private void setDownloadTachogaph(long from, long to) {

        if (to == 0) {
            // A zero end means today, as the start of the current UTC day in seconds. For example,
            // 1,700,000,000,000 ms is 19,675 whole days, which gives 1,699,920,000.
            to = ((System.currentTimeMillis() / 86400000) * 86400);
        }
        term.setDownloadfrom(from);
        term.setDownloadto(to);
        // Span in seconds, counting both end days. When from equals to it is 86,400, one day, and
        // callers divide by 86,400 to report the day count.
        downloaddays = (to - from) + 86400;
        term.setDownloadTachograph();
        term.setManualdownload(true);
        state = State.CloseRemoteAuthentication;
    }

    private boolean CheckDriverFile(String filename) {
        tachoParser = new TachoParser(logger, Main.sc);
        tachoParser.ParseDriverCard(filename);
        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());
        if (tachoParser.isTest()) {
            SendWarning(Main.messages.getString("TestDriverCard"));
        }

        // Expiry is in seconds. Zero or less means no expiry is known and both checks are skipped.
        long expirydate = tachoParser.getCardExpiryDate();
        if (expirydate > 0) {
            expirydate *= 1000L;
            if (expirydate < System.currentTimeMillis()) {
                String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardExpired"), tachoParser.getDriverCardCardNumber(), Globals.getDayDifference(expirydate), Globals.getFormatedDayHour(expirydate, true));
                SendError(stringerror);
            } else if (expirydate - 14 * 86400 * 1000 < System.currentTimeMillis()) {
                String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardWillExpire"), tachoParser.getDriverCardCardNumber(), -Globals.getDayDifference(expirydate), Globals.getFormatedDayHour(expirydate, true));
                SendWarning(stringerror);
            }
        }

        // Only a signature error counts as a failure here. Expiry problems are reported but do not
        // change the result.
        return (error == TachoParser.Error.Signature);
    }

    /**
     * Returns true only for Signature and the no-activity errors. In those cases the next state
     * has already been set here and the caller should not continue with this file.
     */
    private boolean CheckTachographFile(String filename) {
        tachoParser = new TachoParser(logger, Main.sc);
        tachoParser.ParseTachoDownload(filename);
        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());

        // The missing lock-in error is not shown when the file failed its signature check.
        if (!tachoParser.isCompanyCardLockedIn() && error != TachoParser.Error.Signature) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(), tachoParser.getCompanyName());
            DisplayError(stringerror);
        }

        if (tachoParser.isCompanyCardLockedOut()) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), Globals.getFormatedDayHour(tachoParser.getLastLockOutDate(), true));
            SendError(stringerror);
            // Retries one day later, 86,400,000 ms from now.
            term.setTachographNextDownloadDate(System.currentTimeMillis() + 86400_000);
        }

        if (tachoParser.isOtherCompanyCardLockedIn()) {
            String stringerror;
            if (tachoParser.isSameCompanyCompanyCard()) {
                stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardSaneCompanyLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
            } else {
                stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
            }
            SendError(stringerror);
            term.setTachographNextDownloadDate(System.currentTimeMillis() + 86400_000);
        }

        if (tachoParser.isNoCompanyCardLockedIn()) {
            SendWarning(Main.messages.getString("NoCompanyCardLockedIn"));
        }

        if (tachoParser.isTest()) {
            SendWarning(Main.messages.getString("TestTachograph"));
        }

        if (tachoParser.isNoActivityRecord()) {
            String stringerror;

            if (!tachoParser.getNoActivityDay().isEmpty()) {
                String days = String.join(",", tachoParser.getNoActivityDay());
                stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
                SendError(stringerror);
            }

            if (!tachoParser.getNoActivityStart().isEmpty()) {
                // Start and end lists are read by the same index, so the end list must hold at
                // least as many entries as the start list.
                for (int i = 0; i < tachoParser.getNoActivityStart().size(); i++) {
                    stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"), tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
                    SendError(stringerror);
                }
            }
        }

        // When several checks here call CheckDownloadCards, the last call decides the state. All
        // of them depend only on the card flags.
        if (tachoParser.isNoEventAndFaults()) {
            SendError(Main.messages.getString("MissingEventAndFaults"));
            if (!term.isManualdownload()) {
                term.setDeletetachograph(true);
                term.setDownloadeventsandfaults(true);
                term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
            }
            CheckDownloadCards();
        }

        if (tachoParser.isNoTechnicalData()) {
            SendError(Main.messages.getString("MissingTechnicalData"));
            if (!term.isManualdownload()) {
                term.setDeletetachograph(true);
                term.setDownloadtechnicaldata(true);
                term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
            }
            CheckDownloadCards();
        }

        switch (error) {
            case NoError:
                // A mismatch adopts the parser's value and marks the tachograph data for deletion.
                if (tachoParser.getDownloadTimes() != downloadtime) {
                    logger.info("Download time didn't match. Sent download time : " + downloadtime + " in overview : " + tachoParser.getDownloadTimes());
                    downloadtime = tachoParser.getDownloadTimes();
                    term.setDeletetachograph(true);
                }

                if (downloadeddays != tachoParser.getDownloadDays()) {
                    logger.info("Downloaded days: " + downloadeddays + " not equal with activities count: " + tachoParser.getDownloadDays());
                    downloadeddays = tachoParser.getDownloadDays();
                    term.setDeletetachograph(true);
                }

                if (downloadstartdate != tachoParser.getFirstActivity()) {
                    logger.info("Downloaded start date: " + downloadstartdate + " not equal with activities count: " + tachoParser.getDownloadDays());
                    downloadstartdate = tachoParser.getFirstActivity();
                }
                break;

            case Signature:
                
                boolean downloadagain = false;
                
                if (!tachoParser.getSignError().isEmpty()){
                    SendError(Globals.Stringformat(Main.messages.getString("SignatureErrors"), tachoParser.getSignError().stream().distinct()
                        .map(e -> Main.messages.getString(e.toString())).collect(Collectors.joining(", "))));

                    // Automatic retries with reduced content happen only for manual downloads that
                    // were not started from the web. Every other download is delayed instead.
                    if (term.isManualdownload() && !term.isWebinitializeddownload()){
                        // downloadagain is overwritten for each listed error, so the last error in
                        // the list decides it. For example, DetailedSpeedError followed by
                        // CertificateError leaves it false.
                        for (ParseTachoDownload.SignatureErrors e : tachoParser.getSignError()){
                            logger.error("Signature error : " + e.name());
                            switch (e){
                                case DetailedSpeedError :
                                    term.setDownloaddetailedspeed(false);
                                    downloadagain = true;
                                    break;

                                case EventAndFaultsError :
                                    downloadagain = false;
                                    break;

                                case TechnicalDataError :
                                    term.setDownloadtechnicaldata(false);
                                    downloadagain = true;
                                    break;

                                case OverViewError :
                                    downloadagain = false;
                                    break;
                                    
                                case CertificateError :
                                    downloadagain = false;
                                    break;
                            }
                        }
                    } else {
                        term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
                    }
                }

                if (!tachoParser.getActivitySignError().isEmpty()) {
                    SendError(Globals.Stringformat(Main.messages.getString("ActivitySignatureError"), tachoParser.getActivitySignError().stream()
                            .map(date -> Globals.getFormatedDate(date, false, false, true)).collect(Collectors.joining(", "))));
                    term.logger.info("isManualdownload : " + term.isManualdownload() + " isWebinitializeddownload : " + term.isWebinitializeddownload());
                    if (term.isManualdownload() && !term.isWebinitializeddownload()){
                        // Each match calls setDownloadTachogaph, which moves downloadfrom or
                        // downloadto, so later dates in the list are tested against the range the
                        // earlier dates already narrowed.
                        for (Long out : tachoParser.getActivitySignError()) {
                            long datetime = out / 1000;
                            // Truncates to the start of the UTC day in seconds so it compares with
                            // downloadfrom and downloadto. For example, 1,699,950,000 minus its
                            // remainder of 30,000 gives 1,699,920,000.
                            datetime = (datetime - (datetime % 86400));
                            term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
                            // Tartomanyon beluli nap
                            if (term.getDownloadfrom() + 86400 < datetime && datetime < term.getDownloadto()) {
                                // Egyik erintett nap ezutan
                                setDownloadTachogaph(term.getDownloadfrom(), datetime - 86400);
                                downloadagain = true;
                            } else if (term.getDownloadfrom() == datetime || term.getDownloadfrom() + 86400 == datetime) {
                                // Elso nap a problemas
                                setDownloadTachogaph(datetime + 86400, term.getDownloadto());
                                downloadagain = true;
                            }
                            term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
                        }
                    }
                }

                // Test tachographs never take the delete-and-delay path. That path runs only when
                // no partial re-download was arranged.
                if (!tachoParser.isTest() && !downloadagain) {
                    SendError(Main.messages.getString("TachographSignatureError"));
                    term.setDeletetachograph(true);
                    term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
                    CheckDownloadCards();
                }
                
                // Re-requests the tachograph download with the flags changed above, or with the
                // range narrowed by setDownloadTachogaph.
                if (downloadagain){
                    term.setDownloadTachograph();
                    state = State.CloseRemoteAuthentication;
                }

                return true;

            case NoActivityChangeInfo:
            case NoActivityRecord:
                DisplayError(Main.messages.getString("NoActivityFound"));

                // Both sides are UTC day starts in seconds, so this holds only when the lock-in
                // happened on the current UTC day.
                if ((tachoParser.getLockinDate() / 86400_000) * 86400 == (System.currentTimeMillis() / 86400_000) * 86400) {   //Bennevan lock in indult
                    DisplayError(Main.messages.getString("CompanyCardLockedInToday"));
                    term.setDeletetachograph(true);
                    term.setTachographNextDownloadDate(tachoParser.getLockinDate() + 86400_000);
                    CheckDownloadCards();
                } else {
                    if (tachoParser.isCompanyCardLockedIn()) {
                        if (downloadstartdate < tachoParser.getLockinDate()) {
                            // The new start is the lock-in day converted from milliseconds to
                            // seconds. This matches the unit setDownloadTachogaph expects.
                            setDownloadTachogaph((tachoParser.getLockinDate() / 86400_000) * 86400, term.getDownloadto());
                            if (term.isManualdownload()) {
                                SendNotification(Globals.Stringformat(Main.messages.getString("DownloadNrOfDaysToGetActivity"), (downloaddays / 86400)));
                                state = State.InitializeDownload;
                            } else {
                                SendNotification(Globals.Stringformat(Main.messages.getString("TryingToDownloadNrOfDaysToGetActivity"), (downloaddays / 86400)));
                                state = State.InitializeDownload;
                                term.setManualdownload(true);
                            }
                        } else {
                            DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                            term.setDeletetachograph(true);
                            term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
                            CheckDownloadCards();
                        }
                    } else {
                        term.setDeletetachograph(true);
                        term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
                        CheckDownloadCards();
                    }
                }
                return true;

            case NoActivityOnTheFirstDate:
                String from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
                String to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
                break;

            case NoActivityOnTheLastDate:
                from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
                to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));

                if (tachoParser.isCompanyCardLockedIn()) {
                    // Milliseconds converted to whole days, truncated toward zero.
                    long days = (tachoParser.getLastActivity() - downloadtime) / 86400_000;
                    SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
                }
                break;
        }

        return false;
    }

    private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
        // Response layout: byte 18 is the zero-based slot, byte 19 is the card type, and bytes 20
        // up to resplength are the card number. resplength must therefore be at least 20.
        String slot = Integer.toString(resp[18] + 1);
        String cardtype;
        switch (resp[19]) {
            case (byte) 0x01:
                cardtype = Main.messages.getString("DriverCard");
                break;
            case (byte) 0x02:
                cardtype = Main.messages.getString("WorkshopCard");
                break;
            case (byte) 0x03:
                cardtype = Main.messages.getString("ControlCard");
                break;
            case (byte) 0x04:
                cardtype = Main.messages.getString("CompanyCard");
                break;
            case (byte) 0x05:
                cardtype = Main.messages.getString("ManufacturingCard");
                break;
            default:
                cardtype = Main.messages.getString("UnknownCard");
        }

        String cardnumber = new String(resp, 20, resplength - 20, StandardCharsets.US_ASCII);

        // A non-ASCII number is not looked up. It is reported in hex instead.
        if (Globals.isASCII(cardnumber)) {
            DriverCard card = DriverCard.getDriverCardbyCardNumber(cardnumber);
            String msg;
            long now = System.currentTimeMillis();
            if (card == null) {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardInserted");
                    // For unknown card owners, only a driver card schedules a card download.
                    if (resp[19] == (byte) 0x01) {
                        //Driver card
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                        // The terminal is moved to state 1 only from states 64, 8 or 0.
                        if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8 || terminal.getTerminalState() == 0) {
                            terminal.setTerminalState((byte) 1);
                        }
                    }
                } else {
                    msg = Main.messages.getString("DriverCardRemoved");
                }
                SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
            } else {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardOwnerInserted");

                    // A known card schedules a download only if its next due date falls within
                    // DelayCardDownload from now.
                    if (card.getNextDownloadDate() < now + Globals.DelayCardDownload) {
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                        if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8 || terminal.getTerminalState() == 0) {
                            terminal.setTerminalState((byte) 1);
                        }
                    }
                    // Any slot other than "1" is recorded as card 2.
                    if (slot.equals("1")) {
                        terminal.setLastdrivercard1number(cardnumber);
                    } else {
                        terminal.setLastdrivercard2number(cardnumber);
                    }
                } else {
                    msg = Main.messages.getString("DriverCardOwnerRemoved");
                }
                SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
            }
        } else {
            String msg;
            if (inserted) {
                msg = Main.messages.getString("NonASCIIInserted");
            } else {
                msg = Main.messages.getString("NonASCIIRemoved");
            }
            SendWarning(Globals.Stringformat(msg, cardtype, Globals.getHexString(resp, 20, resplength - 20), slot), terminal);
        }
    }

}
