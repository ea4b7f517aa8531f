package IxteNix;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {

    private CommProt com;
    private Terminal term;
    private byte[] send;
    private FileInputStream fi;
    private long fsize;
    private long cfsize;
    private long fcrc;
    private byte source;
    private byte dest;
    private byte param;
    private byte seq;
    private byte[] ATCommand;
    private byte ReadConfig;
    private byte WriteConfig;
    private byte[] WriteConfigData;
    public State state;
    public Logger logger;

    private void AuthenticationFailed() {
        // The failure notice goes only to a terminal with a nonzero state that wants it. It is
        // sent without awaiting a response.
        if (term.getTerminalState() != 0) {
            if (term.SendDownloadFailed()) {
                SendCommand(new byte[0], (byte) 0x02, (byte) 0x04, (byte) 0x32, seq);
            }
        }
        // The download is always cleared and status reading resumes, whether or not a notice was
        // sent.
        term.clearDownload();
        state = State.ReadStatus;
    }

    private void RequestTransferExit() {
        send = new byte[2];
        send[0] = (byte) 0x37; //request transfer exit
        send[1] = (byte) 0x00;
        SendAnalyzeResp(send);
    }

    private void CloseRemoteAuthentication() {
        send = new byte[5];
        CreateHeader(0x09);
        SendAnalyzeResp(send);
    }

    private void ReadData() {
        if (!CheckRoamingDownload()) {
            return;
        }
        send = new byte[0];
        // Terminal state 0x10 is set before the request is sent.
        term.setTerminalState((byte) 0x10);
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x07, (byte) 0x33, seq, Globals.ResponseTimeout);
    }

    private void ReadCardData(int card) {
        if (!CheckRoamingDownload()) {
            return;
        }
        send = new byte[0];
        term.setTerminalState((byte) 0x10);
        // Any card number other than 1 is treated as card 2.
        if (card == 1) {
            param = (byte) 0x35;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x08, param, seq, Globals.ResponseTimeout);
        } else {
            param = (byte) 0x37;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x09, param, seq, Globals.ResponseTimeout);
        }
    }

    private void DownloadComplete() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3d, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void AbortDownload() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3e, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void DeleteTachographData() {
        if (term.isDeletetachograph()) {
            send = new byte[0];
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x46, seq, Globals.ResponseTimeout);
        } else {
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDataEraseNotSet"));
        }
    }

    private void DeleteCardData(int card) {
        send = new byte[0];
        // Any card number other than 1 is treated as card 2, and each card's erase needs its own
        // flag.
        if (card == 1) {
            if (term.isDeletecard1()) {
                param = (byte) 0x48;
                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, param, seq, Globals.ResponseTimeout);
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card1DataEraseNotSet"));
            }
        } else {
            if (term.isDeletecard2()) {
                param = (byte) 0x4a;
                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, param, seq, Globals.ResponseTimeout);
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card2DataEraseNotSet"));
            }
        }
    }

    private void FormatFileSystem() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x4C, seq, Globals.ResponseTimeout);
    }

    private void StartFWUpload() {
        // Payload is the size in bytes 0-3, followed by the CRC in bytes 4-7 only when the
        // terminal expects it.
        if (term.FWUpdateSendCRC()) {
            send = new byte[8];
            Globals.WriteLongToArray(fsize, send, 0);
            Globals.WriteLongToArray(fcrc, send, 4);
        } else {
            send = new byte[4];
            Globals.WriteLongToArray(fsize, send, 0);
        }
        // Sequence, byte counter and state are reset before sending, since the response is
        // analysed inside SendAnalyzeResp.
        seq = (byte) 0x00;
        cfsize = 0;
        state = State.UploadingFW;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0a, (byte) 0x41, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void UploadingFW() {
        try {
            // Chunks are at most 255 bytes, so a 600-byte file goes as 255, 255 and 90. When
            // nothing is available an empty chunk is sent.
            if (fi.available() > 255) {
                send = new byte[255];
            } else {
                send = new byte[fi.available()];
            }
            fi.read(send);
            cfsize += send.length;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0a, (byte) 0x41, seq, Globals.ResponseTimeout);
        } catch (IOException ex) {
            DisplayError(ex.getMessage());
        }
    }

    private void UploadComplete() {
        send = new byte[0];
        seq = (byte) 0x00;
        state = State.Break;
        // Uses a fixed wait of 100000 instead of Globals.ResponseTimeout.
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0a, (byte) 0x42, (byte) 0x00, 100000);
    }

    private void CheckOnlineStatus() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x60, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void CheckDownloadStatus() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x66, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void Restart() {
        send = new byte[0];
        state = State.Break;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x50, (byte) 0x00, Globals.ResponseTimeout);
    }
    
    private void GetAPList() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0xa0, seq, Globals.ResponseTimeout);

    }
    private void SetAPList() {
        // Without an AP list nothing is sent and the step ends.
        if (term.AP==null){
            state = State.Break;
            return;
        }      
        // Sequence 0 sends a header of open flag and entry count. Sequence n sends entry n-1, so
        // three entries take sequences 0 to 3. The count is cast to a byte, so more than 255
        // entries wrap.
        if (seq==0){
            send = new byte[2];
            if (APListData.isUseopen()){
                send[0] = (byte) 0x01;
            }else{
                send[0] = (byte) 0x00;
            }
            send[1] =(byte)term.AP.size();
        }else{
            send=term.AP.get(seq-1).getDataByte();
        }
       
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0xa2, seq, Globals.ResponseTimeout);

    }
    private void KeepAliveConnection() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x64, seq, Globals.ResponseTimeout);
        // Only KeepAliveConnection moves on to Waiting. A Break or CheckOnlineStatus set by a
        // failed send is kept.
        if (state == State.KeepAliveConnection) {
            state = State.Waiting;
        }
    }

    private void SendATCommand() {
        seq = (byte) 0x00;
        SendAnalyzeResp(ATCommand, (byte) 0x02, (byte) 0x04, (byte) 0x52, seq, Globals.ResponseTimeout);
    }

    private void ReadConfiguration() {
        send = new byte[1];
        send[0] = ReadConfig;
        seq = (byte) 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x56, seq, Globals.ResponseTimeout);
    }

    private void WriteConfiguration() {
        // Payload is the config id followed by the data, so 3 data bytes give 4 bytes.
        send = new byte[WriteConfigData.length + 1];
        send[0] = WriteConfig;
        System.arraycopy(WriteConfigData, 0, send, 1, WriteConfigData.length);
        seq = (byte) 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x58, seq, Globals.ResponseTimeout);
    }

    /**
     * Uses source 0x03, destination 0x05, parameter and sequence 0x00.
     */
    private void SendAnalyzeResp(byte[] send) {
        SendAnalyzeResp(send, (byte) 0x03, (byte) 0x05, (byte) 0x00, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * The response is awaited only if the frame was written. A failed send leaves the state chosen
     * by SendCommand.
     */
    private void SendAnalyzeResp(byte[] send, byte s, byte d, byte p, byte sq, int wait) {
        if (SendCommand(send, s, d, p, sq)) {
            AnalyzeResp(wait);
        }
    }

    /**
     * Sends one frame and returns true only when it was written. On a CommException it returns
     * false and picks the next state instead of throwing.
     */
    private boolean SendCommand(byte[] send, byte s, byte d, byte p, byte sq) {
        if (com == null) {
            logger.info("No connection");
            return false;
        }
        try {
            // parameters 0xf5 and 0xf4 do not replace the remembered last command
            if (p != (byte) 0xf5 && p != (byte) 0xf4) {
                source = s;
                dest = d;
                param = p;
                seq = sq;
                this.send = send;
            }
            byte crc = com.SendCommand(send, s, d, p, sq);

            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}", Globals.getHexString(s), Globals.getHexString(d), Globals.getHexString(p), Globals.getHexString(sq), Integer.toString(send.length), send.length > 0 ? (" Data : " + Globals.getHexString(send)) : "", Globals.getHexString(crc));
            return true;
        } catch (CommException ex) {
            if (term == null) {
                Disconnected();
            } else {
                // A failure while already probing goes to Break rather than back to
                // CheckOnlineStatus, so probing does not repeat endlessly.
                if (state == State.CheckOnlineStatus) {
                    term.setTerminalState((byte) 0x0);
                    term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                    state = State.Break;
                } else {
                    // Only these two exact messages count as a closed link and end in Break. Any
                    // other write error sets CheckOnlineStatus so the link is probed next.
                    if (ex.getMessage().equals("Write Error : Connection Closed") || ex.getMessage().equals("Write Error :  java.net.SocketException: Connection reset by peer: socket write error")) {
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                        state = State.Break;
                    } else {
                        term.setStatusMsg(Terminal.MessageType.Error, ex.getMessage());
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                        state = State.CheckOnlineStatus;
                    }

                }
            }
        }
        return false;
    }
}
