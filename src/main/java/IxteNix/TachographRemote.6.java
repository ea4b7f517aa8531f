package IxteNix;

import java.awt.TrayIcon;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * Interprets each tachograph reply in resp and records the next step in state; bounded retry
 * counters turn repeated failures into Restart, AuthenticationFailed or a closed authentication.
 */
public class TachographRemote implements Runnable {

    private Terminal term;
    private byte[] resp;
    private byte[] apdu;
    /**
     * Shared by negative replies, authentication errors and malformed replies; the limits checked
     * are 5, 10 and 20 depending on the path.
     */
    private int errorcount = 0;
    /**
     * Counts 0x0C APDU errors only; more than 20 forces a card reconnect.
     */
    private int apduerror = 0;
    public State state;

    private RDI RDI = new RDI();

    public Logger logger;

    private void Downloaded(byte downloaded) {
        // Zero means no source has data. When only card data was requested, the card warning is
        // shown, the download is put off and, for a manual download, the next card date is set;
        // either way the terminal state is set to 1 and the session breaks.
        if (downloaded == 0) {
            if ((term.isDownloadCard1() || term.isDownloadCard2()) && !term.isDownloadTachograph()) {
                SendWarning(Main.messages.getString("NoCardDataToDownload"));
                if (term.isManualdownload()) {
                    term.setCardNextDownloadDate();
                }
                term.DelayDownload(false);
            } else{
              SendWarning(Main.messages.getString("NoDataToDownload"));
            }
            term.setTerminalState((byte) 1);
            ClearDownload(term);
            state = State.Break;
        } else {
            // The download is delayed only when a card download was requested and at least one of
            // bits 0x02 and 0x04 is missing. Example: card 1 requested and downloaded = 0x03
            // delays, 0x07 does not; with no card requested nothing is delayed.
            if (!((term.isDownloadCard1() || term.isDownloadCard2())) || ((downloaded & 0x02) == 0x02 && (downloaded & 0x04) == 0x04)) {
            } else {
                term.DelayDownload(false);
            }
            // Requested flags are cleared and rebuilt from the bitmask, so only sources that
            // actually reported data stay selected.
            term.clearDownload();
            // Bit 0x01 is the tachograph, 0x02 card 1, 0x04 card 2, and the first download state
            // wins in that order. Example: 0x06 sets both card flags but state becomes
            // DownloadCard1Data; 0x07 gives DownloadTachographData.
            if ((downloaded & 0x01) == 0x01) {
                term.setDownloadTachograph();
                state = State.DownloadTachographData;
            }
            if ((downloaded & 0x02) == 0x02) {
                term.setDownloadCard1();
                if (state != State.DownloadTachographData) {
                    state = State.DownloadCard1Data;
                }
            }
            if ((downloaded & 0x04) == 0x04) {
                term.setDownloadCard2();
                if (state != State.DownloadTachographData
                        && state != State.DownloadCard1Data) {
                    state = State.DownloadCard2Data;
                }
            }
        }
    }

    /**
     * Any sequence mismatch ends the session at once.
     */
    private void WrongSequence(byte rseq) {
        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SequenceError"));
        state = State.Break;
    }

    private void AnalyzeCANResp() {
        try {
            if (resp.length > 2) {
                // Replies whose third byte is 0x78 are not logged; they only signal that a request
                // is still pending.
                if (resp[2] != 0x78) {
                    logger.info("Tacograf : {}", Globals.getHexString(resp));
                }
            } else {
                logger.info("Tacograf : {}", Globals.getHexString(resp));
            }
            response:
            switch (resp[0]) {
                case (byte) 0x50:
                    switch (resp[1]) {
                        case 0x7E:
                            state = State.RemoteCompanyCardReady;
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 0x62:
                    logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 1, 3), Globals.getHexString(resp, 3, resp.length));
                    // The whole reply, service byte included, is handed on; the log treats bytes 1
                    // and 2 as the identifier and the rest as data.
                    RDI.addValue(resp);
                    break;
                case (byte) 0x71:
                    // Only a reply with bytes 01 01 80 after the service byte carries an
                    // authentication status; it sits at index 4 and is handled like the bare
                    // status replies in the default branch. Anything else reports an error without
                    // changing state.
                    if (resp.length >= 4 && resp[1] == 0x01 && resp[2] == 0x01 && resp[3] == (byte) 0x80) {
                        ProcessAuthentication(resp, 4);
                    } else{
                      term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                    }
                    break;
                case (byte) 0x77:// Exit transfer mode
                    term.setStatusMsg(Terminal.MessageType.Info,Main.messages.getString("ExitTransfer"));
                    state = State.Break;
                    break;
                case (byte) 0x7E:
                    if (resp[1] == 0x00) {
                        state = State.StartRemoteSession;
                    } else {
                        SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)),term);
                        state = State.AuthenticationFailed;
                    }
                    break;
                case (byte) 0x7F:
                    // Every 0x7F reply is counted and the limit is checked before resp[1] is read,
                    // so at a count of 20 even a 0x78 pending reply restarts. Below, a 0x78 takes
                    // its count back, so pending replies alone do not build up the count.
                    errorcount++;
                    if (errorcount > 20) {
                        SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                        state = State.Restart;
                        break;
                    }
                    switch (resp[1]) {
                        case 0x10:
                            switch (resp[2]) {
                                // 0x10, 0x12 and 0x22 here mean the tachograph refuses remote
                                // download, so the download is delayed and authentication fails.
                                case 0x10:
                                    SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotSupported"),0);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 0x12:
                                case 0x22:
                                    SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotEnabled"),0);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                default:
                                    // Unknown
                                    SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)),term);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                            }
                            // break response leaves the outer switch, so the generic resp[2] check
                            // below is skipped for this service.
                            break response;
                        case 0x22:
                            switch (resp[2]) {
                                // Only logged; these and any other codes leave state unchanged.
                                case 0x22:
                                    // The conditions for executing the service are not fulfilled.
                                    logger.warn("RDI conditionsNotCorrect");
                                    break;
                                case 0x31:
                                    // The format or content of the transmitted data does not correspond to what was expected
                                    logger.warn("RDI requestOutOfRange");
                                    break;
                            }
                            break response;
                        case 0x31:
                            // Codes not listed leave state unchanged.
                            switch (resp[2]) {
                                case 0x10:
                                    // generalReject;
                                    SendWarning(ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("AuthenticationError")));
                                    logger.warn("generalReject");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x11:
                                    // serviceNotSupported;
                                    SendError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("AuthenticationError")));
                                    logger.error("serviceNotSupported");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x12:
                                    SendError(ErrorMessages.Error.fromMessage("SubFunctionNotSupported", Main.messages.getString("AuthenticationError")));
                                    logger.error("subFunctionNotSupported");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x13:
                                    SendError(ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("AuthenticationError")));
                                    logger.error("incorrectMessageLengthOrInvalidFormat");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    // Busy is the only condition that passes true to
                                    // DelayDownload; every other delay here passes false.
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 0x22:
                                    SendWarning(ErrorMessages.Error.fromMessage("TauthIsActive", Main.messages.getString("AuthenticationError")));
                                    logger.error("conditionsNotCorrect");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x24:
                                    SendError(ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("AuthenticationError")));
                                    logger.error("requestSequenceError");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x31:
                                    SendError(ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("AuthenticationError")));
                                    logger.error("requestOutOfRange");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 0x7F:
                                    SendError(ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("AuthenticationError")));
                                    logger.error("serviceNotSupportedInActiveSession");
                                    state = State.StartRemoteSession;
                                    break;
                            }
                            break response;
                        case 0x35:
                            // Codes not listed, 0x12 and 0x24 among them, leave state unchanged.
                            switch (resp[2]) {
                                case 0x10:
                                    // generalReject;
                                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("RequestUploasError")));
                                    logger.warn("generalReject");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 0x11:
                                    // serviceNotSupported;
                                    if (errorcount > 5) {
                                        DisplayError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("RequestUploasError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("serviceNotSupported");
                                    SetResendState();
                                    break;
                                case 0x13:
                                    // incorrectMessageLength;
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("RequestUploasError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("RequestUploasErrorIncorrectMessageLength");
                                    SetResendState();
                                    break;
                                case 0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 0x22:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("DataTransferAlreadyInProgress", Main.messages.getString("RequestUploasError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("conditionsNotCorrect");
                                    SetResendState();
                                    break;
                                case 0x31:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("RequestUploasError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("requestOutOfRange");
                                    SetResendState();
                                    break;
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 0x7F:
                                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("RequestUploasError")));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    StartRemoteSession();
                                    // The request is resent only when state is
                                    // RemoteCompanyCardReady after StartRemoteSession(); otherwise
                                    // that state is kept.
                                    if (state == State.RemoteCompanyCardReady) {
                                        SetResendState();
                                    }
                                    break;
                            }
                            break response;
                        case 0x37:
                            // requestTransferExit
                            switch (resp[2]) {
                                case 0x10:
                                    // generalReject;
                                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("TransferExitError")));
                                    break;
                                case 0x11:
                                    // serviceNotSupported;
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("TransferExitError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("serviceNotSupported");
                                    SetResendState();
                                    break;
                                case 0x13:
                                    // incorrectMessageLength;
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("TransferExitError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("incorrectMessageLengthOrInvalidFormat");
                                    SetResendState();
                                    break;
                                case 0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 0x22:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ConditionNotCorrect", Main.messages.getString("TransferExitError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("conditionsNotCorrect");
                                    SetResendState();
                                    break;
                                case 0x24:
                                    // Unlike the other limits for this service, a persistent
                                    // sequence error returns to Authentificated rather than
                                    // closing the authentication.
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("TransferExitError")));
                                        state = State.Authentificated;
                                        break;
                                    }
                                    logger.warn("requestSequenceError");
                                    SetResendState();
                                    break;
                                case 0x31:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("TransferExitError")));
                                        state = State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("requestOutOfRange");
                                    SetResendState();
                                    break;
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 0x7F:
                                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("TransferExitError")));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    StartRemoteSession();
                                    state = State.Authentificated;
                                    break;
                            }

                            break response;
                        case 0x3E:
                            switch (resp[2]) {
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                            }
                            // Plain break, not break response: a 0x3E negative reply, like any
                            // rejected service without its own branch, continues into the resp[2]
                            // check below, where every code except 0x78 ends as an unknown error
                            // with AuthenticationFailed.
                            break;
                    }
                    // Reached only for rejected services without a break response above, 0x3E
                    // included; 0x78 keeps waiting, anything else fails authentication.
                    switch (resp[2]) {
                        case 0x78:
                            // This response code indicates that the request message was received correctly, and that
                            // the action requested into the request message is still in progress and an additional
                            // response message will be forthcoming.
                            state = State.WaitResponse;
                            if (errorcount > 0) {
                                errorcount--;
                            }
                            break;
                        default:
                            // Unknown
                            SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)),term);
                            state = State.AuthenticationFailed;
                    }
                    break;
                default:
                    // A bare status byte at index 0, one of the even values 0x02 to 0x10 that
                    // ProcessAuthentication handles.
                    if (resp[0] == 0x02 || resp[0] == 0x04 || resp[0] == 0x06 || resp[0] == 0x08 || resp[0] == 0x0A || resp[0] == 0x0C || resp[0] == 0x0E || resp[0] == 0x10) {
                        ProcessAuthentication(resp, 0);
                    } else {
                        // Unknown
                        SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                        state = State.CloseRemoteAuthentication;
                    }
                    break;
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error("AnalyzeCANResp", ex);
            errorcount++;
            if (errorcount < 10) {
                SetResendState();
            } else {
                state = State.AuthenticationFailed;
            }

        }

    }

    /**
     * Maps the status byte at resp[start] to the next state; start is 4 for a 0x71 reply and 0 for
     * a bare status reply.
     */
    private void ProcessAuthentication(byte[] resp, int start) {
        switch (resp[start]) {
            case 0x02:
                state = State.CompanyCardToVUDataNoData;
                break;
            case 0x04:
                state = State.CompanyCardToVUData;
                // Everything after the status byte becomes the APDU. Example: a 10-byte reply with
                // start 4 yields 5 bytes, resp[5] to resp[9]; a status in the last byte yields an
                // empty array.
                apdu = new byte[resp.length - (start + 1)];
                System.arraycopy(resp, start + 1, apdu, 0, resp.length - (start + 1));
                break;
            case 0x06:
                state = State.RemoteDownloadDataRequest;
                break;
            case 0x08:
                state = State.Authentificated;
                break;
            case 0x0A:
                state = State.StartRemoteSession;
                break;
            case 0x0C:
                term.setStatusMsg(Terminal.MessageType.Warning,"APDUError.");
                // Counted apart from errorcount; beyond 20 the card is reconnected and the session
                // restarts instead of only closing the authentication.
                apduerror++;
                if (apduerror > 20) {
                    DisplayError(ErrorMessages.Error.fromMessage("TooManyAPDUErrors"));
                    Main.sc.RecconnectCard(); 
                    state = State.Restart;
                    break;
                }
                state = State.CloseRemoteAuthentication;
                break;
            case 0x0E:
                // Shares errorcount with negative replies and malformed replies.
                errorcount++;
                if (errorcount > 20) {
                    SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                    state = State.Restart;
                    break;
                }
                SendWarning(Main.messages.getString("AuthenticationError"));
                state = State.CloseRemoteAuthentication;
                break;
            case 0x10:
                errorcount++;
                // From the fifth counted error on, each 0x10 also shows a countdown dialog with a
                // count of 20 and a tray message and delays the download; the error is sent and
                // authentication fails every time regardless.
                if (errorcount >= 5) {
                    String msg = Globals.Stringformat(Main.messages.getString("CompanyCardProbablyExpired"), Settings.getCompanyCard());
                    Globals.showMessageDialogCountDown(Main.TermTable, msg, (Main.GetName() + Main.messages.getString("ErrorTitle")), JOptionPane.ERROR_MESSAGE, 20);
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
                    term.DelayDownload(false);
                }
                SendError(ErrorMessages.Error.fromMessage("CompanyCardExpiredOrNotLocked"),0);
                state = State.AuthenticationFailed;
                break;
            default:
                // An unknown status only sets a message; state is left as it was.
                term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }

    }

}
