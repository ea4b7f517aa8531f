package IxteNix;
import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * One instance serves one job. The constructor picks the state to enter after login (cstate) or
 * after the terminal connection is confirmed (tstate). run() then drives the state machine until
 * the state reaches Break and no delete flag is left on the terminal. Most fields are scratch
 * state for that single run, so an instance is not reused for a second job.
 */
public class TachographRemote implements Runnable {
    /**
     * States of the loop in TachographStateMachine. Most map to one handler there. A state with no
     * case of its own, such as RemoteDownloadAccessGranted, reaches the default branch, which sets
     * Break. Break ends the loop unless the terminal still has delete flags set.
     */
    public enum State {
        ConnectToServer, 
        SendUsernamePassword,
        ConnectToTerminal,
        SendTerminalIds,
        TerminalListLoaded,
        SendCompanyCards,
        CompanyCardsSent,
        SendDriverCards,
        ExecuteCompanyCardCommand,
        UpdateDriverDisplayError,
        SendSmartCardReaderCount,
        CompanyCardChange,
        ReadCurrentTachographDownload,
        InitializeDownload,
        StartRemoteSession,
        RemoteCompanyCardReady,
        CompanyCardToVUDataNoData,
        CompanyCardToVUData,
        RemoteDownloadAccessGranted,
        RemoteAuthenticationSucceeded,
        CloseRemoteAuthentication,
        RemoteDownloadDataRequest,
        Authentificated,
        AuthenticationFailed,
        RequestTransferExit,
        DownloadTachographData,
        DownloadCard1Data,
        DownloadCard2Data,
        DeleteTachographData,
        DeleteCard1Data,
        DeleteCard2Data,
        FormatFileSystem,
        DownloadComplete,
        AbortDownload,
        StartFWUpload,
        UploadingFW,
        UploadComplete,
        CheckOnlineStatus,
        Restart,
        GetAPList,
        SetAPList,
        KeepAliveConnection,
        Break,
        WaitResponse,
        WaitingDownload,
        Resend,
        Waiting,
        CheckFile,
        CheckDriverFile,
        ReadParameter,
        ReadStatus,
        ReadConfig,
        WriteConfig,
        SendATCommand

    };
    /**
     * Created in ConnectToServer and null before that. SendCommand returns false while it is null,
     * and Close swallows the NullPointerException for a run that never connected.
     */
    private CommProt com;         //Holds socket connection
    
    /**
     * Set from the first terminal-list packet, the one with sequence 0. TerminalIndex counts the
     * Terminal records that follow, and once it reaches TerminalCount the flow moves on to loading
     * driver cards.
     */
    private int TerminalCount;
    private int TerminalIndex;

    private Terminal term;          //Terminal under work
    
    /**
     * CompanyCardCount comes from the sequence-0 company card packet. CompanyCardIndex grows once
     * for each 24-byte record and also when a company card command inserts a card.
     */
    private int CompanyCardCount;
    private int CompanyCardIndex;
    private CompanyCard compcard;      //Company card under work
    /**
     * Sent as the first byte of the company card command frame. A reply that reports an error on
     * command 1 sets it to 2, so a later run of ExecuteCompanyCardCommand sends command 2 for the
     * same card.
     */
    private byte compcardcommand;
    
    /**
     * Count and progress for the driver card list. The server sends the count in the header packet
     * and one DriverCard record per following packet.
     */
    private int DriverCardCount;
    private int DriverCardIndex;
    
    /**
     * Payload of the last command. SendCommand stores it, together with source, dest, param and
     * seq, unless the parameter is 0xf5 or 0xf4, so the Resend state can write the identical frame
     * again.
     */
    private byte[] send;
    /**
     * Data part of the last reply, with the 4-byte header and the trailing checksum stripped off
     * by AnalyzeResp. Many helpers, such as CardInsertedRemoved, getCardData and ProcessStatus,
     * read it directly, so they only work right after a parse.
     */
    private byte[] resp;
    /**
     * Command bytes that the vehicle unit asked to pass to the company card. ProcessAuthentication
     * fills it for sub-function 0x04, and the CompanyCardToVUData state hands it to the smart
     * card.
     */
    private byte[] apdu;
    /**
     * Protocol string passed to RecconnectCard. "*" leaves the choice to the reader, and "T=0" or
     * "T=1" force one. RemoteCompanyCardReady and CompanyCardToVUData switch it after card errors.
     */
    private String CardProtocol="*";
    /**
     * Raw byte count from ReadResponse. -1 means the read failed and 0 means nothing arrived.
     * After the header is parsed it holds the data length, which CardInsertedRemoved and
     * getCardData also use.
     */
    private int resplength;
    
    private String filename;        // File to send or to check
    private String datetext;        //Date
    private FileOutputStream f;
    private FileInputStream fi;
    /**
     * fsize is the size of the firmware file, and cfsize counts the bytes sent so far. The 0x40
     * acknowledgement compares the two to decide whether the upload is complete.
     */
    private long fsize;
    private long cfsize; 
    /**
     * CRC32 of the firmware file, sent in the upload header only when the terminal accepts a CRC.
     * It is 0 otherwise, and also when the CRC could not be computed.
     */
    private long fcrc;
    /**
     * Shared by several paths: duplicate chunk handling, vehicle unit negative replies,
     * authentication failures and short CAN packets all raise it. Pending replies lower it. Only
     * init resets it, so every increment counts against all the thresholds for the rest of the
     * run.
     */
    private int errorcount;         // Count of protocol erros
    private int crcerrorcount;      //Count of CRC errors
    private int apduerror;          //Count of APDU protocol error
    /**
     * A span in seconds, not a count of days: the constructors multiply days by 86400.
     * RemoteDownloadDataRequest and setDownloadTachogaph recompute it from the download range plus
     * one day, and messages divide it back by 86400.
     */
    private long downloaddays;
    
    /**
     * Addressing of the last command, kept so Resend can repeat it. seq also tracks the next chunk
     * number expected during downloads and uploads.
     */
    private byte source;
    private byte dest;
    private byte param;
    private byte seq;
    /**
     * Sequence byte of the current reply and of the one before it. The driver card list uses
     * rprevseq to tell a header packet from a record packet.
     */
    private byte rseq;
    private byte rprevseq;
    
    // download variables
    private long dsize;
    /**
     * cdsize counts the bytes written to the current download file and is checked against dsize,
     * the size announced in the header packet, to detect the last chunk.
     */
    private long cdsize;
    /**
     * Both are in milliseconds, converted from the seconds in the header packet. They are used for
     * file naming, duplicate checks and the report sent to the server.
     */
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    /**
     * Flag byte of the download header. Bit 0 must be set, otherwise the tachograph download is
     * reported as failed.
     */
    private byte downloadflag;
    
    /**
     * Vehicle identity from the extended tachograph header. If the header lacks it, the values are
     * filled from the parsed file name data after the move.
     */
    private byte[] VechicleIdentificationNumber;
    private byte VechicleRegistrationNation;
    private byte[] VechicleRegistrationNumber;
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    /**
     * waitingdownload counts WaitingDownload passes since the last status check.
     * waitingdownloadcount counts those checks, and the waiting message prints one dot for each.
     */
    private int waitingdownload;
    private int waitingdownloadcount;

    /**
     * Counts consecutive empty reads. Any received data resets it. In Waiting it triggers
     * keep-alives, and in other states it limits retries to Globals.RetryCount.
     */
    private int timeout=0;
    /**
     * Set by the first duplicate chunk, which only waits for the next reply. A second duplicate in
     * a row requests the chunk again instead.
     */
    private boolean duplicate=false;
    private int APListCount;
    private int APListIndex;
    /**
     * Card numbers whose display-error flag must be sent to the server.
     * UpdateDriverCardDisplayError adds each number only once.
     */
    private Queue<String> UpdateDriverCardDislpayError;
    /**
     * Readers whose card state changed and still has to be reported. AddCompanyCardChange skips
     * readers that are already queued.
     */
    public  Queue<SmartCardReader> CardReaderChange;
    
    /**
     * Collects parameter values read from the vehicle unit. The ReadParameter state sends
     * RDI.getRDIByte() and then calls RDI.next(). When no element is left, the collected map is
     * shown and the run ends.
     */
    private RDI RDI=new RDI();

    /**
     * Set when CheckSmartCard finds the reader locked by another terminal. The abort reply (0x3F)
     * then ends the run without touching the card download interval.
     */
    private boolean smartcardbusy=false;
    /**
     * Raw bytes sent unchanged as the AT command payload.
     */
    private byte[] ATCommand;
    /**
     * ReadConfig is the configuration number requested. ReadConfigsource tells the 0x57 reply what
     * to do with it: 1 opens the settings dialog and 2 adjusts the CAN address automatically.
     */
    private byte ReadConfig;
    private int ReadConfigsource;
    /**
     * CAN address read before the automatic change, quoted in the success message once the write
     * is confirmed.
     */
    private int CANPrevious;
    private byte[] ReadConfigResponse;

    private byte WriteConfig;
    private byte[] WriteConfigData;
    /**
     * Parser of the file checked last. FileNameExpander reads names from it when the file is
     * moved, so a check has to run before the move.
     */
    private TachoParser tachoParser;

     
    /**
     * logedin becomes true on a successful login reply, so later login or inactive-user errors
     * only disconnect instead of closing the client.
     */
    public boolean logedin=false;
    public State state;
    /**
     * State to return to once Resend has written the remembered frame again, so the reply is
     * handled as if it answered the original request.
     */
    public State prevstate;
    /**
     * cstate is entered when the login reply arrives. The main session uses SendTerminalIds, and
     * terminal jobs use ConnectToTerminal as init sets it.
     */
    public State cstate;
    /**
     * tstate is entered when the server confirms the terminal connection. Each constructor chooses
     * it, and the terminal notification code also assigns it directly before starting a thread.
     */
    public State tstate;
    /**
     * Extra states queued by other code. They are taken one per empty read while the machine sits
     * in Waiting, and a Break at the head cancels the current command in AnalyzeResp.
     */
    public Queue<State> wstate;
    public Logger logger;

    /**
     * Main session without a terminal. After login it loads the terminal list, which leads on to
     * driver cards, reader counts and finally the Waiting loop.
     */
    TachographRemote() {
        init(null);
        logger=Main.getLogger(); 
        cstate=State.SendTerminalIds;
    }

   
    /**
     * Terminal job whose tstate the caller must set, as the front download notification does with
     * WaitingDownload.
     */
    TachographRemote(Terminal t) {
        init(t); 
    }
    /**
     * Download job. For example dd = 7 gives downloaddays = 604800 seconds, which is also stored
     * on the terminal as the requested range.
     */
    TachographRemote(Terminal t,int dd,boolean dds) {
        init(t); 
        downloaddays=dd*86400l;
        t.setDownloaddetailedspeed(dds);
        t.setDownloadTimes(downloaddays);
        tstate=State.InitializeDownload;
    }

    /**
     * Firmware upload. Mapping the file for the CRC does not move the stream position, so the
     * upload still starts at byte 0. A missing file only shows an error, and the later upload
     * states then meet a null stream.
     */
    TachographRemote(Terminal t, File file ) {
        init(t); 
        //Open file for firmware upload 
        tstate=State.StartFWUpload;
        try {
                fi=new FileInputStream(file.getAbsolutePath());
                fsize=file.length();
                // mark keeps a position for a reset of fi. The upload itself rewinds through the
                // channel position when a chunk is requested again.
                fi.mark((int) (fsize));
                if (term.FWUpdateSendCRC())
                    fcrc= getCRCFileInputStream(fi);
                else
                    fcrc=0;
                t.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("StartingFWUpload"),file.getName() ));
        } catch (FileNotFoundException ex) {
            DisplayError(ex.getMessage());
        }
    }

    /**
     * Checks an existing tachograph file, with the download span taken from the settings.
     */
    TachographRemote(Terminal t, String filename) {
        this(t,filename,true);
    }
    /**
     * tacho selects CheckFile, which needs downloaddays for the range logic. Otherwise
     * CheckDriverFile runs, which only checks the signature and expiry.
     */
    TachographRemote(Terminal t, String filename,boolean tacho) {
        init(t); 
        this.filename=filename;
        if (tacho){
            downloaddays=Settings.getTachographDownloadDays()*86400l;
            tstate=State.CheckFile;
        }
        else
            tstate=State.CheckDriverFile;
    }
    /**
     * Sends the given bytes as an AT command once the terminal is connected.
     */
    TachographRemote(Terminal t, byte[] command) {
        init(t); 
        ATCommand=command;
        tstate=State.SendATCommand;
    }
    /**
     * Reads configuration number config from the terminal. source decides, in the 0x57 reply,
     * whether the result goes to the dialog or to the automatic CAN change.
     */
    TachographRemote(Terminal t, byte config, int source) {
        init(t);
        ReadConfig=config;
        ReadConfigsource=source;
        tstate=State.ReadConfig;
    }
    
    /**
     * Maps the whole file read-only and feeds every byte into a CRC32, without reading through the
     * stream. Any IOException yields 0.
     */
    private long getCRCFileInputStream(FileInputStream  inputStream) {
        try {
            FileChannel fileChannel = inputStream.getChannel();
            // The int cast limits the mapped length to 2^31-1 bytes, enough for firmware images.
            int len = (int)fileChannel.size();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len);
            CRC32 crc = new CRC32();
            for (int cnt = 0; cnt < len; cnt++) {
                int i = buffer.get(cnt);
                crc.update(i);
            }
            return crc.getValue();
        } catch (IOException ex) {
            logger.error("getCRCFileInputStream : ",ex);
            return 0;
        }
    }
    
    //Add company card and command
    public void AddCompanyCard(CompanyCard c,byte command){
        compcard=c;
        compcardcommand=command;
        // The queued state only runs when the machine is in Waiting and a read comes back empty.
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * Queues each card number only once, so repeated calls before the Waiting loop drains the
     * queue send one update per card.
     */
    public void UpdateDriverCardDisplayError(String cardnumber){
        if (!UpdateDriverCardDislpayError.contains(cardnumber)){
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }


  

    /**
     * Returns false after stopping the run when the terminal roams and roaming downloads are off
     * in the settings. Callers return at once, so nothing is sent.
     */
    private boolean CheckRoamingDownload() {
        if(term.isRoaming() && !Settings.isDownloadRoaming()) 
        {
            term.DelayDownload(false);
            SendNotification(Main.messages.getString("CantDownloadTachographInRoaming"));
            term.setTerminalState(Terminal.StateOnline);
            state=State.Break;
            return false;
        }
        return true;
    }
    
    /**
     * Shared setup for every constructor. A null terminal keeps term and logger unset, which the
     * main-session constructor fills in afterwards.
     */
    private void init(Terminal t) {
        if(t!=null){
            term=t;
            logger=t.logger;
        }
        errorcount=0;
        crcerrorcount=0;
        apduerror=0;
        waitingdownloadcount=0;
        cstate=State.ConnectToTerminal;
        UpdateDriverCardDislpayError=new LinkedList<>();
        wstate=new LinkedList<>();
        CardReaderChange=new LinkedList<>();

   }

    /**
     * Runs the whole job on the calling thread. Exceptions from the machine are only logged, so
     * the clean-up below always runs.
     */
    @Override
    public void run() {
        try {
            Main.displayconnectionerror=true;
            TachographStateMachine();
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ",ex);
        }
       
        // After a short pause the connection is closed and threads waiting on this object's
        // monitor are woken, which lets callers block until the job ends.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("TachographStateMachine sleep : ",ex);
        }
        Close();
        // notify wakes a single waiter. The same monitor also guards the smart card setup in
        // RemoteCompanyCardReady.
        synchronized(this)
        {
            this.notify();
        }
        try {
            tachoParser = null;
            this.finalize();
        } catch (Throwable ex) {
            Main.getLogger().error("finalize()",ex);
        }
    }
    
    /**
     * Sets Break before closing, so any handler still checking state stops. Only the main session
     * clears logedin.
     */
    public void Close(){
        if (term==null)
            logedin=false; 
        try {
            state=State.Break;
            com.Close();
        } catch (CommException ex) {
            DisplayError(ex.getMessage());
        }catch (NullPointerException e){
            //No connection was opened
        }
    }
     
    /**
     * Main-session loss of connection: reports it to Main and ends this run.
     */
    public void Disconnected(){
        Main.ConnectionError(true);        
        state=State.Break;
    }
        
    /**
     * Starts at ConnectToServer and loops over the state field. After the loop it releases the
     * smart card lock for the terminal and, if the terminal is still reachable and the reader
     * free, delays its next download.
     */
    public void TachographStateMachine(){
        state  = State.ConnectToServer;
        // The loop ends only at Break with no delete flag set on the terminal. While a flag is
        // set, the Break case sends the machine to the matching delete state, so deletions run
        // after any job that requested them.
        do {
            switch(state){
                case ConnectToServer:
                    ConnectToServer();break;
                case SendUsernamePassword:
                    SendUsernamePassword();break;
                case ConnectToTerminal:
                    ConnectToTerminal();break;
                case SendTerminalIds:
                    SendTerminalIds();break;
                case TerminalListLoaded:
                    TerminalListLoaded();break;
                case SendCompanyCards:
                    SendCompanyCards();break;
                case CompanyCardsSent:
                    CompanyCardsSent();break;
                case SendDriverCards:
                    SendDriverCards();break;
                case ExecuteCompanyCardCommand:
                    ExecuteCompanyCardCommand();break;
                case UpdateDriverDisplayError:
                    UpdateDriverDisplayError();break;
                case SendSmartCardReaderCount:
                    SendSmartCardReaderCount();break;
                case CompanyCardChange:
                    CompanyCardChange();break;
                case ReadCurrentTachographDownload:
                    ReadCurrentTachographDownload();break;                    
                case InitializeDownload:
                    // Front download terminals start the download themselves on request. Older
                    // firmware without that feature is rejected. Other terminals start a remote
                    // authentication through the vehicle unit.
                    if (term!=null && term.isFrontdownload()){
                        if (term.FrontDownloadAvailable()){
                            RequestFrontDownload();
                        }
                        else{
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("ToOldFW"));
                            ClearDownload(term);
                            state=State.Break;
                        }
                    }
                    else{
                        SendTesterPresent();
                    }
                    break;
                case StartRemoteSession:
                    StartRemoteSession(); break;
                case RemoteCompanyCardReady:
                    RemoteCompanyCardReady();break;
                case CompanyCardToVUDataNoData:
                    CompanyCardToVUData();break;
                case CompanyCardToVUData:
                    CompanyCardToVUData(apdu);break;
                case CloseRemoteAuthentication:
                    CloseRemoteAuthentication();break;
                case RemoteDownloadDataRequest:
                    RemoteDownloadDataRequest();break;
                case Authentificated:
                    Authentificated();break;
                case AuthenticationFailed:
                    AuthenticationFailed();break;
                case RequestTransferExit:
                    RequestTransferExit();break;                        
                case DownloadTachographData:
                    ReadData();break;
                case DownloadCard1Data:
                    ReadCardData(1);break;
                case DownloadCard2Data:
                    ReadCardData(2);break;
                case DownloadComplete:
                    DownloadComplete();break;
                case AbortDownload:
                    AbortDownload();break;
                // Terminals that can format their file system replace each single delete with one
                // format command.
                case DeleteTachographData:
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteTachographData();
                    break;
                case DeleteCard1Data:
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteCardData(1);
                    break;
                case DeleteCard2Data:
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteCardData(2);
                    break;
                // Without format support, every delete flag is set and the machine falls back to
                // the single delete steps, starting with the tachograph data.
                case FormatFileSystem:
                    if(term.FormatAvailable())
                        FormatFileSystem();
                    else{
                        term.setDeleteAll();
                        state=State.DeleteTachographData;
                    }
                    break;
                case StartFWUpload: StartFWUpload();break;
                case UploadingFW: UploadingFW();break;
                case UploadComplete: UploadComplete();break;
                case Restart: Restart();break;
                case CheckOnlineStatus:     CheckOnlineStatus();break;

                case GetAPList:     GetAPList();break;
                case SetAPList:     SetAPList();break;
                case KeepAliveConnection:     KeepAliveConnection();break;
                // prevstate is restored before the resend, so the reply is analysed under the
                // state that sent the original frame. Resend without a connection or remembered
                // frame ends the run.
                case Resend:
                    if (com.isConnected() && send!=null && term.getTerminalState()!=Terminal.StateOffline ){
                        state=prevstate;
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    }
                    else{
                        state=State.Break;
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SocketClosed"));
                    }   
                   break;
                case WaitResponse:
                    logger.info(Main.messages.getString("WaitResponse")); 
                    AnalyzeResp(Globals.ResponseTimeout);
                    break;
                // The pause gives the terminal time before its status is read. If the status reply
                // leaves the state unchanged, a CAN error on a terminal without automatic CAN
                // change leads to reading configuration 6 with source 2. Otherwise the run ends.
                case ReadStatus:
                    if (com.isConnected()&&  term.getTerminalState()!=Terminal.StateOffline){
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            logger.error("ReadStatus sleep : ",ex);
                        }
                        CheckDownloadStatus();
                        if (state==State.ReadStatus){
                            if (com.isConnected() && term.getTerminalState()==Terminal.StateCANError && !term.AutomaticCANchange() && term.TerminalSettingsAvailable()){
                                ReadConfig=(byte) 0x06;
                                ReadConfigsource=2;
                                state=State.ReadConfig;
                            }
                            else
                                state=State.Break;
                        }
                    }
                    else
                        state=State.Break;
                    break;
                case SendATCommand: SendATCommand();break;
                case ReadConfig: ReadConfiguration();break;
                case WriteConfig: WriteConfiguration();break;
                // Each pass waits one response timeout. Terminals that report download status are
                // polled after every pass. Others are checked for being online after enough passes
                // to cover the keep-alive time.
                case WaitingDownload:
                    waitingdownload++;
                    logger.info(Main.messages.getString("WaitDownload")); 
                    AnalyzeResp(Globals.ResponseTimeout);
                    if (state==State.WaitingDownload){
                        if (term.DownloadStatusAvailable()){
                            CheckDownloadStatus();
                            waitingdownload=0;
                            waitingdownloadcount++;
                        }
                        else if (waitingdownload>=Settings.getKeepAliveTime()/(Globals.ResponseTimeout/1000))
                        {
                            // For example, with a keep-alive time of 60 and a response timeout of
                            // 10000, a check happens every 60/(10000/1000) = 6 passes. Once
                            // waitingdownloadcount reaches
                            // Globals.CheckTerminalsDownloadingWaitingTime/(60/60) the download is
                            // started again from InitializeDownload.
                            waitingdownload=0;
                            waitingdownloadcount++;
                            if (Globals.CheckTerminalsDownloadingWaitingTime/(Settings.getKeepAliveTime()/60)>waitingdownloadcount)
                                CheckOnlineStatus();
                            else{
                                waitingdownloadcount=0;
                                state=State.InitializeDownload;
                            }
                        }
                    }
                    break;
                 // Idle loop of a connection. timeout grows on each empty read in AnalyzeResp, and
                 // when it covers the keep-alive time a keep-alive is sent and the counter
                 // restarts.
                 case Waiting:
                    AnalyzeResp(Globals.MainWaitTimeout);
                    if(timeout>=Settings.getKeepAliveTime()/(Globals.MainWaitTimeout/1000)){
                        timeout=0;
                        state=State.KeepAliveConnection;
                    }
                    break;
                 // CheckTachographFile may pick a follow-up state itself. Only when it leaves
                 // CheckFile in place does the job end here.
                 case CheckFile:
                     CheckTachographFile(filename); 
                     if (state==State.CheckFile)
                        state=State.Break;
                     break;
                 // A signature failure of the driver file is also reported to the server as an
                 // error.
                 case CheckDriverFile:
                     if (CheckDriverFile(filename)){
                        SendError(Main.messages.getString("DriverCardSignatureError"));
                     }
                     if (state==State.CheckDriverFile)
                        state=State.Break;
                     break;
                 // Reads the current parameter and moves the iterator. When RDI.next finds no
                 // element left, the values are shown and the job ends.
                 case ReadParameter:
                     ReadParameter();
                    try {
                        RDI.next();
                    } catch (NoSuchElementException ex) {
                        RDI.viewMap() ;
                        state=State.Break;
                    }
                     break;
                // Break with a reachable terminal turns into the first pending delete step, in the
                // order tachograph, card 1, card 2. An offline terminal has its flags cleared so
                // the loop can end.
                case Break:
                    if(term.getTerminalState()!=Terminal.StateOffline){
                        if (term.isDeletetachograph())
                            state=State.DeleteTachographData;
                        else if (term.isDeletecard1())
                            state=State.DeleteCard1Data;
                        else if (term.isDeletecard2())
                            state=State.DeleteCard2Data;
                    }
                    else{
                        term.clearDeleteDownload();
                    }
                    break;
                default:
                    state=State.Break;
                    break;
            }
        } while(state!=State.Break ||(term!=null && (term.isDeletetachograph()||term.isDeletecard1()||term.isDeletecard2())));
        // Runs after the loop, so the reader lock and the last-checked time are updated whatever
        // way the job ended.
        if (term!=null){
            Main.sc.clearWorking(term.getID());
            term.setTerminalLastChecked();
            if (term.getTerminalState()!=Terminal.StateOffline && Main.sc.isFree()){
                term.DelayDownload(true);
            }
        }
    }
    /**
     * Stores the current state for the Resend case, which restores it and writes the remembered
     * frame again.
     */
    private void SetResendState(){
        prevstate=state;
        state=State.Resend;
    }  
    /**
     * Opens the socket and waits for the server's first packet, which normally moves the machine
     * to SendUsernamePassword. A failed connect ends the run, and for the main session it also
     * reports the disconnection.
     */
    private void ConnectToServer(){
        try {
            // A terminal with its own server address and a positive port uses them. Otherwise the
            // server from the settings is used.
            if (term==null || term.getServertaddress().length()<=0 || term.getServerport()<=0)  
                com = new CommProt(Settings.getServerName(), Settings.getServerPort(),logger,Settings.isSecure());
            else
                com = new CommProt(term.getServertaddress(), term.getServerport(),logger,Settings.isSecure());

            String info="";
            if (term!=null){
                info += "Terminal State: 0x"+Globals.getHexString(term.getTerminalState());
                info += " isManualdownload: "+term.isManualdownload();
                info += " isWebinitializeddownload: "+term.isWebinitializeddownload();
                info += " isCompanydownload: "+term.isCompanydownload();
                info += " isDontupdatedownloaddate: "+term.isDontupdatedownloaddate();
                info += " isDownloaddetailedspeed: "+term.isDownloaddetailedspeed();
                info += " isDownloadeventsandfaults: "+term.isDownloadeventsandfaults();
                info += " isDownloadtechnicaldata: "+term.isDownloadtechnicaldata();
                info += " isFrontdownload: "+term.isFrontdownload();
                info += " getDownloadTachograph: "+term.isDownloadTachograph();
                info += " getTachographLastDownloaded: "+term.getTachographDownloadedFormatString();
                info += " getTachographDownloadStart: "+term.getTachographDownloadStartFormatString();         
                info += " getTachographDownloadDays: "+term.getTachographDownloadDays();
                info += " getTachographDownloadEnd: "+Globals.getFormatedDayHour(term.getTachographDownloadEnd(), false);
                info += " getTachographNextDownload: "+term.getTachographNextDownloadDateFormatString();
                info += " getDownloadfrom: "+term.getDownloadfrom();
                info += " getDownloadto: "+term.getDownloadto();
                info += " getDownloadfrom: "+Globals.getFormatedDayHour(term.getDownloadfrom()*1000L, false);
                info += " getDownloadto: "+Globals.getFormatedDayHour(term.getDownloadto()*1000L, false);
                info += " getDownloadCard1: "+term.isDownloadCard1();
                info += " getDownloadCard2: "+term.isDownloadCard2();
                info += " getCardLastDownloadDateFormatString: "+term.getCardLastDownloadDateFormatString();
                info += " getCardNextDownloadDateFormatString: "+term.getCardNextDownloadDateFormatString();
                info += " SendingDriverCardChange: "+term.SendingDriverCardChange();
                info += " getFw: "+term.getFw();
                info += " getType: "+term.getType();
                info += " getCarddownloadinterval: "+term.getCarddownloadinterval();
                info += " isDeletetachograph: "+term.isDeletetachograph();
                info += " isDeletecard1: "+term.isDeletecard1();
                info += " isDeletecard2: "+term.isDeletecard2();
                info += " isIgnition: "+term.isIgnition();
                info += " isRoaming: "+term.isRoaming();
            }
            if (tstate!=null){
                info += " tstate: "+tstate.toString();
            }
            if (cstate!=null){
                info += " cstate: "+cstate.toString();
            }
            if (wstate!=null){
                info += " wstate: "+wstate.toString();
            }
            if (info.length()>0)
                logger.info(info);
            // Placeholder reply buffer until AnalyzeResp replaces resp with the data of a parsed
            // packet.
            resp=new byte[30];
            AnalyzeResp(Globals.ResponseTimeout); 
         } catch (CommException ex) {
            logger.error(ex.getMessage());
            
            // The message names the server actually tried. Only a run that used the settings
            // server reports a disconnection to Main.
            String server;
            if (term==null || term.getServertaddress().length()<=0 || term.getServerport()<=0){
                server = Settings.getServerName()+":"+Settings.getServerPort();
                Disconnected();
            }
            else
                server = term.getServertaddress()+":"+term.getServerport();
            DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServer",server));
            state=State.Break;
        }          
    }    

	/**
	 * Builds the login frame: username, password and client version, each followed by a zero byte,
	 * then a flag byte, two 4-byte day intervals and a byte that is 1 for the main session.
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
		if (term == null) {
			main = 1;
		}
		// The 13 extra bytes are three terminators, the flag byte, 4 + 4 interval bytes and the
		// main byte. For example a 4-byte username, 6-byte password and 5-byte version give a
		// 28-byte frame.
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

		// Bit 0 reports a connected reader and bit 1 a connected card.
		send[index] = 0;
		if ((Main.sc != null) && Main.sc.isReaderConnected()) {
			send[index] |= 0x1;
		}
		if ((Main.sc != null) && Main.sc.isCardConnected()) {
			send[index] |= 0x2;
		}
		index++;

		// WriteLongToArray writes 4 bytes at index, so each call is followed by index += 4 to keep
		// the layout.
		Globals.WriteLongToArray(Settings.getTachographDownloadDaysInterval(), send, index);
		index += 4;

		Globals.WriteLongToArray(Settings.getCardDownloadDaysInterval(), send, index);
		index += 4;

		// Only the main session sets this byte to 1. Terminal jobs send 0.
		send[index] = main;
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x02, (byte) 0x00, Globals.ResponseTimeout);
	}

	/**
	 * Sends the terminal ID. The server answers 0x21 when the job may start, which moves to
	 * tstate, and 0x22 to 0x25 when the terminal is offline, denied, unknown or held by another
	 * client.
	 */
	private void ConnectToTerminal() {
		send = term.getIDBytes();
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x20, (byte) 0x00, Globals.ResponseTimeout);
	}

	/**
	 * The first request (seq 0) carries the company serial number and switches the tray icon to
	 * the loading image. Later requests are empty and only carry the sequence.
	 */
	private void SendTerminalIds() {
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

	/**
	 * Notifies Main that the lists are loaded and reports the smart card readers next.
	 */
	private void TerminalListLoaded() {
		Main.DataLoaded();
		state = State.SendSmartCardReaderCount;
	}

	/**
	 * Requests the company card list. Only the first request updates the tray icon.
	 */
	private void SendCompanyCards() {
		if (seq == 0x00) {
			Main.trayIcon.setImage(Main.ClientCompanyList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
		}

		send = new byte[0];
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x70, seq, Globals.ResponseTimeout);
	}

	/**
	 * If no card is connected yet, the readers are initialised and a reader count report is queued
	 * on the main connection. The terminal list is then requested from sequence 0.
	 */
	private void CompanyCardsSent() {
		if (!Main.sc.isCardConnected()) {
			Main.trayIcon.setImage(Main.ClientSmartCardList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("ReadingSmartcards"));
			Main.sc.InitSmartCard(true);
			// Uses Main.Mainconnection's queue rather than this instance's, so the report is sent
			// by the main session's Waiting loop.
			Main.Mainconnection.wstate.add(State.SendSmartCardReaderCount);
		}
		seq = 0;
		state = State.SendTerminalIds;
	}

	/**
	 * Requests the driver card list. The replies fill Main.DriverCards one record at a time.
	 */
	private void SendDriverCards() {
		if (seq == 0x00) {
			Main.trayIcon.setImage(Main.ClientDriverCardList);
			Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
		}

		send = new byte[0];
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x80, seq, Globals.ResponseTimeout);
	}

	/**
	 * 25-byte frame: the command byte, the 8-byte company serial at offset 1 and the card number
	 * at offset 9. The serial must be 8 bytes and the card number at most 16, or the copy runs
	 * past the array.
	 */
	private void ExecuteCompanyCardCommand() {
		send = new byte[25];
		send[0] = compcardcommand;
		byte[] temp = compcard.getCompanySerialNumber();
		System.arraycopy(temp, 0, send, 1, temp.length);
		temp = compcard.getCompanyCard().getBytes();
		System.arraycopy(temp, 0, send, 9, temp.length);
		SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x72, seq, Globals.ResponseTimeout);
	}

	/**
	 * Sends one queued card number followed by a byte that is 1 when DriverCard marks a display
	 * error. No reply is awaited. The card number must be known to DriverCard.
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
		// The state stays on this handler until the queue is empty, so each pass of the loop sends
		// one card.
		if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError()) {
			send[len] = 1;
		} else {
			send[len] = 0;
		}
		// SendCommand does not wait for a reply, so the next card follows at once.
		SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x86, seq);
		if (UpdateDriverCardDislpayError.isEmpty()) {
			state = State.Waiting;
		} else {
			state = State.UpdateDriverDisplayError;
		}
	}

	/**
	 * Sends the reader values with sequence 0, then, if a card is connected, its change data with
	 * sequence 1. Both use parameter 0x7A and no reply is read.
	 */
	private void SendSmartCardReaderCount() {
		send = Main.sc.getSmartCardValues();
		seq = 0;
		SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
		++seq;
		if (Main.sc.isCardConnected()) {
			// seq is reset afterwards so the next command starts its own numbering.
			send = Main.sc.getSmartCardChange();
			SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
		}
		seq = 0;
		state = State.Waiting;
	}

	/**
	 * Queues each changed reader once and schedules CompanyCardChange on this connection.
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
	 * Reports one reader per pass, always with sequence 1, and stays in this state until the queue
	 * is empty.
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

	/**
	 * Asks the terminal for the tachograph data it already holds, starting at sequence 0. The
	 * header reply then decides whether a new download is needed.
	 */
	private void ReadCurrentTachographDownload() {
		seq = 0;
		ReadData();
	}

	/**
	 * Returns true after aborting the download when the reader is working for a different
	 * terminal. A null lock ID matches only a terminal with a null ID.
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
				term.setTerminalState(Terminal.StateOnline);
				state = State.AbortDownload;
				return true;
			}
		}
		return false;
	}

	/**
	 * First step of the remote authentication: after the roaming and reader checks, a two-byte
	 * request is sent through the CAN path. The reply leads to StartRemoteSession or
	 * AuthenticationFailed.
	 */
	private void SendTesterPresent() {
		if (!CheckRoamingDownload()) {
			return;
		}
		if (CheckSmartCard()) {
			return;
		}
		term.setTerminalState(Terminal.StateAutentificating);
		send = new byte[2];
		send[0] = 0x3E;
		send[1] = 0x00;
		SendNotification(Main.messages.getString("InitializeRemoteSession"));
		SendAnalyzeResp(send);
	}

	/**
	 * Opens the remote session with a two-byte request. A positive reply moves to
	 * RemoteCompanyCardReady.
	 */
	private void StartRemoteSession() {
		if (!CheckRoamingDownload()) {
			return;
		}
		if (CheckSmartCard()) {
			return;
		}
		term.setTerminalState(Terminal.StateAutentificating);
		send = new byte[2];
		send[0] = 0x10;
		send[1] = 0x7E;
		SendAnalyzeResp(send);
	}

	/**
	 * Asks a front download terminal to download by itself. Card 2 is cleared first, the range is
	 * filled from downloaddays for automatic downloads, and on a successful send the run waits in
	 * WaitingDownload.
	 */
	private void RequestFrontDownload() {
		if (!CheckRoamingDownload()) {
			return;
		}
		term.clearDownloadCard2();
		send = new byte[13];
		// Company and web downloads keep the range they were given. Only other downloads take it
		// from downloaddays.
		if (!term.isCompanydownload() && !term.isWebinitializeddownload()) {
			term.setDownloadTimes(downloaddays);
		}
		Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
		Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
		Globals.WriteLongToArray(term.getDownloadto(), send, 8);
		if (term.CanDisableTechnicalDataDownload()) {
			// Flag bits: 1 tachograph, 2 card 1, 4 card 2, 16 detailed speed. Where the terminal
			// allows it, 32 and 64 mark events or technical data as not wanted. For example a
			// tachograph plus card 1 download with speed, events and technical data gives 1|2|16 =
			// 19.
			send[12] = (byte) (((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0) | (term.isDownloadCard2() ? 4 : 0)
					| (term.isDownloaddetailedspeed() ? 16 : 0) | (term.isDownloadeventsandfaults() ? 0 : 32) | (term.isDownloadtechnicaldata() ? 0 : 64)));
		} else {
			send[12] = (byte) (((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0) | (term.isDownloadCard2() ? 4 : 0) | (term.isDownloaddetailedspeed() ? 16 : 0)));
		}
		seq = 0;
		// The notice names what was requested. The download state is set only when the frame was
		// sent.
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
			term.setTerminalState(Terminal.StateDownloading);
			state = State.WaitingDownload;
		}
	}

	/**
	 * Writes the fixed 5-byte prefix of a company card frame into send[0..4]. Callers must
	 * allocate send with 5 bytes in front of their data. b is the sub-function: 1 with the card
	 * ATR, 3 with card data, 7 with the download request and 9 to close.
	 */
	private void CreateHeader(int b) {
		send[0] = 0x31;
		send[1] = 0x01;
		send[2] = 0x01;

		send[3] = (byte) 0x80;

		send[4] = (byte) b;
	}

	/**
	 * Prepares the company card for the vehicle unit and sends its ATR. It connects the card if
	 * needed, locks the reader for this terminal, switches protocol after repeated errors and
	 * reconnects.
	 */
	private void RemoteCompanyCardReady() {
		byte[] atrb;
		// Held on this object while the card is set up. run() also notifies on the same monitor.
		synchronized (this) {
			logger.info("synchronized started");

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

			// Locks the reader to this terminal so that other terminals' CheckSmartCard sees it
			// busy until the lock is cleared.
			Main.sc.setWorking(term.getID());

			// Every second error switches the card protocol before reconnecting
			if ((errorcount > 0) && ((errorcount % 2) == 0)) {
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
			// For example, with errorcount 2, "*" and a reader reporting protocol 0, the card is
			// reconnected with T=1, and with errorcount 4 it is switched back to T=0.
			Main.sc.RecconnectCard(CardProtocol);
			logger.info("synchronized ended");
		}
		// The ATR follows the prefix, so a 10-byte ATR gives a 15-byte frame.
		atrb = Main.sc.getATRBytes();
		send = new byte[5 + atrb.length];
		System.arraycopy(atrb, 0, send, 5, atrb.length);
		CreateHeader(1);
		SendAnalyzeResp(send);
		SendNotification(Main.messages.getString("StartRemoteSession"));
	}

	/**
	 * Answers a card request that carries no APDU with an empty sub-function 3 frame.
	 */
	private void CompanyCardToVUData() {
		send = new byte[5];
		CreateHeader(3);
		SendAnalyzeResp(send);
	}

	/**
	 * Passes the APDU from the vehicle unit to the company card and returns the card's answer
	 * behind a sub-function 3 prefix. A null answer aborts the download.
	 */
	private void CompanyCardToVUData(byte[] apdu) {
		byte[] rapdu = Main.sc.getCommandResponseBytes(apdu, logger);
		if (rapdu == null) {
			state = State.AbortDownload;
			SendError(Main.messages.getString("SmartCardError"), 1);
			return;
		}
		logger.info("CARD : {}", Globals.getHexString(rapdu));
		// Two-byte answers are status words. 6A82 reconnects the card with the same protocol, and
		// 6E00 switches between T=0 and T=1 before reconnecting.
		if (rapdu.length == 2) {
			if ((rapdu[0] == 0x6A) && (rapdu[1] == (byte) 0x82)) {// 6A82
				logger.error(Main.messages.getString("FileNotFound"));
				Main.sc.Close();
				Main.sc.RecconnectCard(CardProtocol);
			} else {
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
		// An answer starting 81 81 8B carries 139 bytes of card identification from offset 3,
		// which update the stored company card and its expiry date.
		if ((rapdu[0] == (byte) 0x81) && (rapdu[1] == (byte) 0x81) && (rapdu[2] == (byte) 0x8B)) {
			byte[] CardIdentification = new byte[139];
			System.arraycopy(rapdu, 3, CardIdentification, 0, CardIdentification.length);
			logger.info("CardIdentification :{}", Globals.getHexString(CardIdentification));
			if (Main.sc.getCompanycard() != null) {
				Main.sc.getCompanycard().UpdateCompanyCardData(CardIdentification);

				// Whole days until expiry, rounded toward zero. Under 7 days shows an error dialog
				// and tray message, and under 30 days a warning. For example 10 days left gives
				// the warning.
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
	 * Builds the download request for the vehicle unit. It first decides what to fetch, sizes the
	 * frame and sets the range, then writes one block per item behind the sub-function 7 prefix.
	 */
	private void RemoteDownloadDataRequest() {
		int i = 5;

		// Tachograph data is added when its next download date has passed or a span was given.
		// Both cards are added when the card download date has passed and neither card is selected
		// yet.
		if (((term.getTachographNextDownloadDate() <= System.currentTimeMillis()) || (downloaddays != 0)) && !term.isDownloadTachograph()) {
			term.setDownloadTachograph();
		}
		if ((term.getCardNextDownloadDate() <= System.currentTimeMillis()) && !term.isDownloadCard1() && !term.isDownloadCard2()) {
			term.setDownloadCard1();
			term.setDownloadCard2();
		}
		// Frame size: 5 prefix bytes, 14 for the tachograph block (2 + 3 + 4 + 1 + 4), 2 per
		// optional tachograph item and 3 per card. For example tachograph with speed and events
		// plus card 1 gives 5 + 14 + 2 + 2 + 3 = 26 bytes.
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

		// With no range set but a span given, the range comes from the span. With no range and no
		// span, the settings' days are used. With a range set, downloaddays is taken from it, so
		// from and to six days apart give 7 * 86400.
		if ((term.getDownloadfrom() == 0) && (term.getDownloadto() == 0) && ((downloaddays != 0))) {
			term.setDownloadTimes(downloaddays, true);
		} else {
			if (term.isDownloadTachograph()) {
				if ((term.getDownloadfrom() == 0) && (term.getDownloadto() == 0)) {
					term.setDownloadTimes(Settings.getTachographDownloadDays() * 86400l, true);
				} else {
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
		// The tachograph block starts with item 1, then the period item holding the from and to
		// times in seconds, then the optional items in the order events, speed, technical data.
		if (term.isDownloadTachograph()) {

			send[i++] = (byte) 0x01;
			send[i++] = (byte) 0x00;

			// Download period: from and to timestamps
			send[i++] = (byte) 0x02;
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
		// Each card block is item 6 with a length byte of 1 and the slot number.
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

	/**
	 * Called once the vehicle unit accepted the company card. It releases the reader lock, asks
	 * the terminal to download for the given range with a 12-byte 0x30 frame and waits in
	 * WaitingDownload.
	 */
	public void Authentificated() {
		Main.sc.clearWorking(term.getID());
		send = new byte[12];
		Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
		Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
		Globals.WriteLongToArray(term.getDownloadto(), send, 8);
		seq = 0;
		// Without a connection nothing changes, and the machine repeats this state on the next
		// pass.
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
		term.setTerminalState(Terminal.StateDownloading);
		state = State.WaitingDownload;
	}

    /**
     * Reports the failure to a reachable terminal that supports it, clears the requested download
     * and reads the terminal status next.
     */
    private void AuthenticationFailed() {
        if (term.getTerminalState() != Terminal.StateOffline) {
            if (term.SendDownloadFailed()) {
                SendCommand(new byte[0], (byte) 0x02, (byte) 0x04, (byte) 0x32, seq);
            }
        }
        term.clearDownload();
        state = State.ReadStatus;
    }

    /**
     * Ends the data transfer on the vehicle unit. The reply 0x77 ends the run.
     */
    private void RequestTransferExit() {
        send = new byte[2];
        send[0] = (byte) 0x37; //request transfer exit
        send[1] = (byte) 0x00;
        SendAnalyzeResp(send);
    }

    /**
     * Sub-function 9 closes the remote authentication. Many error paths use it to end a session
     * before starting again.
     */
    private void CloseRemoteAuthentication() {
        send = new byte[5];
        CreateHeader(0x09);
        SendAnalyzeResp(send);
    }

    /**
     * Requests tachograph data from the terminal store (destination 7, parameter 0x33). The first
     * reply is the header and later replies are numbered chunks.
     */
    private void ReadData() {
        if (!CheckRoamingDownload()) {
            return;
        }
        send = new byte[0];
        term.setTerminalState(Terminal.StateSending);
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x07, (byte) 0x33, seq, Globals.ResponseTimeout);
    }

    /**
     * param is set before sending because the 0x3A no-data reply reads it to know which slot was
     * asked for.
     */
    private void ReadCardData(int card) {
        if (!CheckRoamingDownload()) {
            return;
        }
        send = new byte[0];
        term.setTerminalState(Terminal.StateSending);
        if (card == 1) {
            param = (byte) 0x35;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x08, param, seq, Globals.ResponseTimeout);
        } else {
            param = (byte) 0x37;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x09, param, seq, Globals.ResponseTimeout);
        }
    }

    /**
     * Tells the terminal the download is finished. The 0x39 reply marks it complete.
     */
    private void DownloadComplete() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3d, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void AbortDownload() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3e, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Only runs when the terminal's delete flag is set. A request without the flag only shows a
     * status message, and the Break case does not send it again because the flag is unset.
     */
    private void DeleteTachographData() {
        if (term.isDeletetachograph()) {
            send = new byte[0];
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x46, seq, Globals.ResponseTimeout);
        } else {
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDataEraseNotSet"));
        }
    }

    /**
     * Same rule per slot: parameter 0x48 for card 1 and 0x4a for card 2, each only when its delete
     * flag is set.
     */
    private void DeleteCardData(int card) {
        send = new byte[0];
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

    /**
     * Formats the terminal file system. The 0x4D reply clears every delete flag and ends the run.
     */
    private void FormatFileSystem() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x4C, seq, Globals.ResponseTimeout);
    }

    /**
     * Sends the upload header: the 4-byte size, plus the 4-byte CRC when the terminal accepts one.
     * seq and cfsize restart at 0 and the next step sends data.
     */
    private void StartFWUpload() {
        if (term.FWUpdateSendCRC()) {
            send = new byte[8];
            Globals.WriteLongToArray(fsize, send, 0);
            Globals.WriteLongToArray(fcrc, send, 4);
        } else {
            send = new byte[4];
            Globals.WriteLongToArray(fsize, send, 0);
        }
        seq = (byte) 0x00;
        cfsize = 0;
        state = State.UploadingFW;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0a, (byte) 0x41, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Sends the next chunk of at most 255 bytes with the current seq. The 0x40 acknowledgement
     * advances seq and checks whether the whole file was sent.
     */
    private void UploadingFW() {
        try {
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

    /**
     * Tells the terminal the firmware is complete and waits up to 100000 for the reply. Break is
     * set first, so the run ends whatever the reply.
     */
    private void UploadComplete() {
        send = new byte[0];
        seq = (byte) 0x00;
        state = State.Break;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0a, (byte) 0x42, (byte) 0x00, 100000);
    }

    /**
     * Asks whether the terminal is online. The 0x61 reply sets its state, and an empty read marks
     * it offline.
     */
    private void CheckOnlineStatus() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x60, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Asks for the download status. The 0x67 reply is handed to ProcessStatus.
     */
    private void CheckDownloadStatus() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x66, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Restarts the terminal. Break is set before sending, so the run ends after the reply.
     */
    private void Restart() {
        send = new byte[0];
        state = State.Break;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x50, (byte) 0x00, Globals.ResponseTimeout);
    }
    
    /**
     * Requests the access point list with the current seq. Each reply raises seq until every entry
     * is loaded.
     */
    private void GetAPList() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0xa0, seq, Globals.ResponseTimeout);

    }
    /**
     * Sends the access point list: sequence 0 carries the open flag and the entry count, and
     * sequence n carries entry n-1. The -93 reply sets seq to the next number it expects.
     */
    private void SetAPList() {
        if (term.AP==null){
            state = State.Break;
            return;
        }      
        // For example, a list of three entries is sent as sequences 0, 1, 2 and 3, and the -92
        // reply ends the run.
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
    /**
     * A reply may already have chosen another state. Only an unchanged state returns to Waiting.
     */
    private void KeepAliveConnection() {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x64, seq, Globals.ResponseTimeout);
        if (state == State.KeepAliveConnection) {
            state = State.Waiting;
        }
    }

    /**
     * seq is 0 because the AT command is a single frame.
     */
    private void SendATCommand() {
        seq = (byte) 0x00;
        SendAnalyzeResp(ATCommand, (byte) 0x02, (byte) 0x04, (byte) 0x52, seq, Globals.ResponseTimeout);
    }

    /**
     * The 0x57 reply checks that its first byte echoes ReadConfig before using the data.
     */
    private void ReadConfiguration() {
        send = new byte[1];
        send[0] = ReadConfig;
        seq = (byte) 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x56, seq, Globals.ResponseTimeout);
    }

    /**
     * The frame is the configuration number followed by the data from the read step.
     * WriteConfigData must be set by a 0x57 reply first.
     */
    private void WriteConfiguration() {
        send = new byte[WriteConfigData.length + 1];
        send[0] = WriteConfig;
        System.arraycopy(WriteConfigData, 0, send, 1, WriteConfigData.length);
        seq = (byte) 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x58, seq, Globals.ResponseTimeout);
    }

    /**
     * Shorthand for the vehicle unit path: source 3, destination 5, parameter and sequence 0.
     */
    private void SendAnalyzeResp(byte[] send) {
        SendAnalyzeResp(send, (byte) 0x03, (byte) 0x05, (byte) 0x00, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * The reply is read only when the frame was written, so a failed send leaves the state chosen
     * by SendCommand.
     */
    private void SendAnalyzeResp(byte[] send, byte s, byte d, byte p, byte sq, int wait) {
        if (SendCommand(send, s, d, p, sq)) {
            AnalyzeResp(wait);
        }
    }

    /**
     * Writes one frame and logs it. Returns true on success. On failure the reaction depends on
     * context: the main session disconnects, an online check marks the terminal offline, a closed
     * socket ends the run, and other errors start an online check.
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
            // CommProt frames the payload and returns the checksum it used, which is only logged.
            byte crc = com.SendCommand(send, s, d, p, sq);

            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}", Globals.getHexString(s), Globals.getHexString(d), Globals.getHexString(p), Globals.getHexString(sq), Integer.toString(send.length), send.length > 0 ? (" Data : " + Globals.getHexString(send)) : "", Globals.getHexString(crc));
            return true;
        } catch (CommException ex) {
            // The two exact messages are matched as strings, so any other wording of a closed
            // connection takes the online check branch.
            if (term == null) {
                Disconnected();
            } else {
                if (state == State.CheckOnlineStatus) {
                    term.setTerminalState(Terminal.StateOffline);
                    term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                    state = State.Break;
                } else {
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

    /**
     * Reads one packet and acts on it. Empty and failed reads are judged by the current state.
     * Text lines and unsolicited notifications are handled and the read repeats. A normal packet
     * is checked and then routed by source, destination and parameter to set the next state.
     */
    private void AnalyzeResp(int wait) {
        byte[] response = new byte[1024];
        long runtime = System.currentTimeMillis();

        resplength = com.ReadResponse(response, wait);

        // Removes the elapsed time from the budget, so repeated reads for notifications share one
        // timeout. For example 10000 with a 3000 read leaves 7000.
        wait -= System.currentTimeMillis() - runtime;

        // A Break placed at the head of wstate by other code cancels the running command, clears
        // the download and ends the run. The Break is not removed from the queue.
        if (term != null && wstate.peek() == State.Break) {
            term.setTerminalState(Terminal.StateOnline);
            state = State.Break;
            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }

        // A count of -1 is a failed read, 0 means nothing arrived in time, and any other value is
        // a packet.
        switch (resplength) {
        case -1:
            // Only a failure outside Break is reported. The main session reconnects, while a
            // terminal job tells the server and ends.
            if (state != State.Break) {
                if (term == null) {
                    logger.error("Disconnected, reconnecting.");
                    Disconnected();
                } else {
                    SendError(Main.messages.getString("TerminalNotResponding"), 1);
                    term.clearDeleteDownload();
                    term.setTerminalState(Terminal.StateOnline);
                    state = State.Break;
                }
            } else if (term != null) {
            }
            return;
        // Only CheckOnlineStatus, and WaitingDownload in one case, leave this switch to the
        // offline marking below. The other states return or retry inside it.
        case 0:
            switch (state) {
            case ConnectToServer:
            case SendUsernamePassword:
                DisplayError(Main.messages.getString("NoResponseFromServer"));
                if (term != null) {
                    state = State.Break;
                } else {
                    Disconnected();
                }
                return;

            case CheckOnlineStatus:
                break;

            // The offline marking is reached only when waitingdownload is 0 and fewer checks than
            // the limit were made. Otherwise an empty read simply returns to the WaitingDownload
            // loop.
            case WaitingDownload:
                if (waitingdownload == 0 && (Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount)) {
                    break;
                }
                return;

            // An idle read is the only point where queued states start, one per empty read, with
            // seq reset.
            case Waiting:
                timeout++;
                if (wstate != null && !wstate.isEmpty()) {
                    state = wstate.poll();
                    seq = 0;
                }
                return;
            // After Globals.RetryCount empty reads in a row the job gives up. Before that the
            // remembered frame is sent again through Resend.
            default:
                timeout++;
                if (timeout > Globals.RetryCount) {
                    if (term != null) {
                        SendError(Main.messages.getString("TerminalNotResponding"), 1);
                        term.clearDeleteDownload();
                        term.setTerminalState(Terminal.StateOnline);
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
            term.setTerminalState(Terminal.StateOffline);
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

        // Any packet proves the link is up, so an offline tray icon switches back to online.
        default:
            if (Main.trayIcon.getImage().equals(Main.ClientOffline)) {
                Main.trayIcon.setImage(Main.ClientOnline);
                Main.trayIcon.setToolTip(Main.GetTitle());
            }

            timeout = 0;
            // A packet starting with CR LF is a text message, not a frame. Three CR LF pairs in a
            // row end the run, and other text is shown or logged before reading on.
            if (response[0] == 0x0D && response[1] == 0x0A) {
                if (term != null) {
                    // The first pair is tested again because this test must see all three pairs.
                    if (response[0] == 0x0D && response[1] == 0x0A && response[2] == 0x0D && response[3] == 0x0A && response[4] == 0x0D && response[5] == 0x0A) {
                        logger.info("Server sent new lines.");
                        state = State.Break;
                        return;
                    }
                    term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
                } else {
                    logger.info(Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
                }
                // Reads on with the remaining budget, so a text line does not count as the reply
                // to the command.
                AnalyzeResp(wait);
                return;
            }

            // header: source/destination nibbles, parameter, sequence, length; the data is followed by an XOR checksum
            byte rsource = (byte) ((response[0] & 0xF0) >> 4);
            byte rdest = (byte) (response[0] & 0x0F);
            byte rparam = (byte) (response[1] & 0xFF);
            rprevseq = rseq;
            rseq = (byte) (response[2] & 0xFF);
            // Five bytes are the 4-byte header and the checksum, so 10 bytes read leave 5 data
            // bytes at offsets 4 to 8 and the checksum at offset 9.
            if (resplength >= 5) {
                resplength -= 5;
            }
            resp = new byte[resplength];
            System.arraycopy(response, 4, resp, 0, resplength);
            logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}", Globals.getHexString(rsource), Globals.getHexString(rdest), Globals.getHexString(rparam), Globals.getHexString(rseq), Integer.toString(resp.length), (resp.length > 0) ? (" Data : " + Globals.getHexString(resp, 0, resp.length)) : "", Globals.getHexString(response[resplength + 4]));

            long CurrentDateTime;

            // The checksum is the XOR of the header and data bytes.
            byte ccrc = 0;
            for (int i = 0; i < resplength + 4; i++) {
                ccrc = (byte) (ccrc ^ response[i]);
            }
            // On a mismatch the rest of the line is read into response to drop stray bytes. A
            // terminal job then resends up to 29 times. Without a terminal, or after the thirtieth
            // error, the packet is still parsed below.
            if (ccrc != response[resplength + 4]) {
                crcerrorcount++;
                logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(response, resplength + 5));
                try {
                    com.Read(response, 10, 255);
                    logger.error("Dummy bytes left : {}", Globals.getHexString(response, 255));
                } catch (ArrayIndexOutOfBoundsException ex) {
                    logger.error(null, ex);
                }
                // After 30 errors the counter restarts, so a later run of errors gets its own 30
                // tries.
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

            // These two parameters are handled whatever the source. -13 ends with a message naming
            // the server in use. -14 with a terminal also tells the server the terminal is
            // disconnected.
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
            // Routing starts with the source nibble: 1 for list, login and notification packets, 4
            // for terminal replies, 5 for vehicle unit replies, and 7 to 9 for sequence errors and
            // status.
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
                    // Driver card list. A sequence-0 packet whose predecessor was not 0xFF carries
                    // the int count and clears the list. Other packets each hold one record. A
                    // count of 0 or the last record ends the loading.
                    case -127: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            // The check on rprevseq makes a sequence 0 that follows 0xFF, a
                            // wrapped counter, count as a record rather than a new header.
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

                    // Notification about another terminal, handled only by the main session. The
                    // first 17 bytes are the terminal ID and byte 17 is the event. Reading
                    // continues afterwards, so the notice does not count as the reply.
                    case -80:
                        if (resp.length >= 18 && term == null) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (terminal != null) {
                                // Events -119 and -118 are card insertion and removal. Byte 18
                                // holds the slot and byte 19 the card type, with the card number
                                // from byte 20.
                                switch (resp[17]) {
                                case -119:
                                    CardInsertedRemoved(terminal, true);
                                    break;
                                case -118:
                                    CardInsertedRemoved(terminal, false);
                                    break;
                                // A front download terminal gets its own job thread waiting for
                                // the data, unless one is already running. Other terminals get
                                // their card download date set to now.
                                case 1: // driver started a card download on the terminal
                                    terminal.setManualdownload(true);
                                    if (terminal.isFrontdownload()) {
                                        if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                            terminal.Socket = new TachographRemote(terminal);
                                            terminal.Socket.tstate = State.WaitingDownload;
                                            terminal.setTerminalState(Terminal.StateDownloading);
                                            Main.StartTerminalThread(terminal);
                                        }
                                    } else {
                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                        if (terminal.getTerminalState() == Terminal.StateCANError) {
                                            terminal.setTerminalState(Terminal.StateOnline);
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
                                            terminal.setTerminalState(Terminal.StateDownloading);
                                            Main.StartTerminalThread(terminal);
                                        }
                                    } else {
                                        terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                        if (terminal.getTerminalState() == Terminal.StateCANError) {
                                            terminal.setTerminalState(Terminal.StateOnline);
                                        }
                                    }
                                    SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
                                    break;
                                // Byte 18 holds the flags: 0x01 cards, 0x02 tachograph, 0x04
                                // events, 0x08 speed, 0x10 technical data, and 0x20 keeps the
                                // download date update on. For example 0x27 requests cards and
                                // tachograph with events, updates the date, and skips speed and
                                // technical data.
                                case 3: // download requested from the web
                                    if (resp.length < 19) {
                                        break;
                                    }
                                    terminal.setWebinitializeddownload(true);
                                    terminal.setManualdownload(true);
                                    // The card flag sets both slots and moves the card download
                                    // date to now. Without it both slots are cleared.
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
                                    if (terminal.getTerminalState() == Terminal.StateCANError) {
                                        terminal.setTerminalState(Terminal.StateOnline);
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

                                    // The date is left unchanged only when bit 0x20 is clear.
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
                                // Bytes 18 and 19 are the old and new address shown in the
                                // warning.
                                case 4: // CAN address changed
                                    if (resp.length >= 20) {
                                        SendWarning(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString(resp[18]), "0x" + Globals.getHexString(resp[19])), terminal);
                                    }
                                    break;
                                // Byte 18 tells what the terminal already downloaded: 0x01
                                // tachograph, 0x02 card 1, 0x04 card 2. A job thread is started to
                                // fetch it, but only when no thread is running for that terminal.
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

                                    // The tachograph comes first and starts with the header read,
                                    // which also checks whether the data is new. Cards alone start
                                    // directly at card 1.
                                    if (terminal.isDownloadTachograph()) {
                                        terminal.Socket = new TachographRemote(terminal, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                        terminal.Socket.tstate = State.ReadCurrentTachographDownload;

                                    } else if (terminal.isDownloadCard1() || terminal.isDownloadCard2()) {
                                        terminal.Socket = new TachographRemote(terminal);
                                        terminal.Socket.tstate = State.DownloadCard1Data;
                                        terminal.setTerminalState(Terminal.StateSending);
                                    } else {
                                        terminal.logger.warn("Downloaded command received but nothing was downloaded.");
                                        SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
                                        break;
                                    }
                                    Main.StartTerminalThread(terminal);

                                    break;
                                // The terminal reported a failed download, so its flags are reset
                                // and a new tachograph download date is set.
                                case 0x32: // download failed
                                    terminal.clearLastMessage();
                                    SendError(Main.messages.getString("DownloadFailed"), terminal);
                                    ClearDownload(terminal);
                                    terminal.setTachographNextDownloadDate();
                                    break;
                                // Status notice: bit 7 of byte 18 is roaming, the low 7 bits are
                                // the terminal state, and bit 3 of byte 19 is ignition. Messages
                                // are only sent when a value changes.
                                case (byte) 0x61:
                                    if (resp.length >= 20) {
                                        if ((byte) (resp[18] & 0x7F) == 0x01 && terminal.getTerminalState() != Terminal.StateOnline) {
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

                                        if ((byte) (resp[18] & 0x7F) == 0x40 && terminal.getTerminalState() != Terminal.StateCANError) {
                                            SendError(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
                                        }
                                        // The state is stored after the messages, so they compare
                                        // against the previous state.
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

                    // Login accepted: the machine moves to cstate. Byte 0 is the user mode and
                    // byte 1 the server version, and a version above 3 makes the client check for
                    // an update. Bytes 2 to 5, when present, are the user ID.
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
                            // At least five bytes are needed so the int read has its four bytes
                            // after the two header bytes.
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

                    // After an earlier login the client only reconnects. A first failed login
                    // clears the stored password and closes the client.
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
                            term.setTerminalState(Terminal.StateOffline);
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

                    // Terminal list, handled like the driver card list: sequence 0 carries the
                    // count and clears Main.Terminals, and each later packet is one Terminal. An
                    // empty list or the last record moves to the driver cards.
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

                    // Terminal came online: byte 17 is its state (0 means online), byte 18 its
                    // type in the low nibble with roaming 0x10 and front download 0x20, and bytes
                    // 19 to 22 its firmware when not 0.
                    case 0x12: // terminal online
                        if (resp.length >= 17) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (terminal != null) {
                                terminal.setIgnition(true);
                                if (resp.length >= 18 && resp[17] != 0) {
                                    terminal.setTerminalState((byte) (resp[17] & 0x7F));
                                } else {
                                    terminal.setTerminalState(Terminal.StateOnline);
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

                                // If this job's terminal is the one reported, term is pointed at
                                // the listed object so later updates reach the shared entry.
                                if (term != null && (term.getID().compareTo(terminal.getID()) == 0)) {
                                    term = terminal;
                                }

                            }

                        }

                        AnalyzeResp(wait);
                        break;

                    // Terminal went offline. The main session marks it only when its thread has
                    // ended and it was last online over 2 seconds ago. A job for that terminal is
                    // ended under the same time rule.
                    case 0x13: // terminal offline
                        if (resp.length >= 17) {
                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                            if (term == null) {
                                // The 2-second rule keeps an offline notice that arrives right
                                // after an online one from overriding it.
                                if (terminal != null && terminal.TerminalThread != null && !terminal.TerminalThread.isAlive() && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2 * 1000) {
                                    terminal.setTerminalState(Terminal.StateOffline);
                                    terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                }
                            } else if (terminal != null && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2 * 1000 && term.getID().equals(terminal.getID())) {
                                terminal.setTerminalState(Terminal.StateOffline);
                                terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                state = State.Break;
                                break;
                            }
                        }

                        AnalyzeResp(wait);
                        break;

                    // The terminal connection is confirmed, so the job starts its own first state.
                    case 0x21:
                        state = tstate;
                        break;

                    // The terminal is not reachable. The message depends on whether it was ever
                    // online and whether more than five days have passed.
                    case 0x22:
                        term.setTerminalState(Terminal.StateOffline);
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
                        term.setTerminalState(Terminal.StateOffline);
                        state = State.Break;
                        break;
                    case 0x24:
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotInDatabase"));
                        term.setTerminalState(Terminal.StateOffline);
                        state = State.Break;
                        break;
                    // Another client holds the terminal. Delete flags are cleared, the download is
                    // delayed, and an automatic request is dropped while a manual one is kept.
                    case 0x25:
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalConnectedToAnotherClient"));
                        term.setTerminalState(Terminal.StateOnline);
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

                    // Reply to a keep-alive: the connection goes back to idling.
                    case 0x65:
                        state = State.Waiting;
                        break;

                    // Company card list. Sequence 0 carries the count and clears the list. Each
                    // later packet holds as many 24-byte records (8-byte serial, 16-byte card
                    // number) as it contains.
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
                                // Each pass reads one record. The buffers are reused, so each
                                // CompanyCard must copy the serial it is given.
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
                    // Result of a company card command. Bit 7 of byte 0 marks an error and the low
                    // nibble names the command: 1 insert, 2 update, 3 delete.
                    case 0x73:
                        if (resp.length == 0) {
                            state = State.Waiting;
                            break;
                        }
                        // An error on command 1 sets the command to 2 and returns without changing
                        // state, so the card is sent again as an update.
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
            // Replies from a terminal. Destination 1 is an online check from the terminal, and
            // destination 2 carries replies to this client's commands.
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
                    // Access point list. Sequence 0 holds the open flag and the count. Each later
                    // packet is one entry. seq is moved to the next number so GetAPList asks for
                    // it, and the count or an empty list ends the run.
                    case -95: {
                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                        DataInputStream in = new DataInputStream(stream);
                        try {
                            if (rseq == 0) {
                                // The first byte is read into APListCount only to set the open
                                // flag, and the second byte then replaces it with the real count.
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
                            // seq becomes rseq + 1, so the next request asks for the following
                            // entry.
                            seq = ++rseq;
                            break;
                        } catch (IOException ex) {
                            DisplayError(ex.getMessage());
                        }
                        break;
                    }
                    // The terminal names the entry it wants next, and SetAPList sends it.
                    case -93:
                        seq = rseq;
                        state = State.SetAPList;
                        break;
                    case -92:
                        SendSuccess(Main.messages.getString("APListUpdated"));
                        state = State.Break;
                        break;
                    // During a firmware upload, a -15 whose first byte equals rseq - 1
                    // acknowledges a chunk and only advances seq. Any other -15 is a sequence
                    // error that ends the run.
                    case -15:
                        if (state == State.UploadingFW && send.length > 0 && resp.length > 0 && rseq - 1 == resp[0]) {
                            seq++;
                            break;
                        }
                        WrongSequence(rseq);
                        break;
                    // Bits 0 to 2 of byte 0 tell what was downloaded and bit 3 the ignition.
                    case 0x31:
                        if (resp.length > 0) {
                            Downloaded((byte) (resp[0] & 0x07));
                            term.setIgnition((resp[0] & 0x08) == 0x08);
                        }
                        break;
                    // A tachograph request, or a request without cards, counts as a failure. A
                    // cards-only request just had no card data, so the download is delayed and a
                    // manual one gets a new card date.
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
                        term.setTerminalState(Terminal.StateOnline);
                        ClearDownload(term);
                        term.setTachographNextDownloadDate();
                        state = State.ReadStatus;
                        break;
                    case 0x39:
                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("DownloadComplete"));
                        term.setTerminalState(Terminal.StateOnline);
                        ClearDownload(term);
                        state = State.Break;
                        break;
                    // No data. The slot is taken from param, the last command sent. An empty
                    // tachograph header during ReadCurrentTachographDownload starts a new
                    // download. Inside a download the data is marked for deletion and the cards
                    // follow.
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
                    // Abort reply. Unless the reader was busy, the card download interval is
                    // adjusted and reported for the selected slot before moving on to the next
                    // card.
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

                            // The interval is clamped into the table range. The loop finds the
                            // bracket that holds it: while count is below Downloadcount[i] it
                            // rises by one, and otherwise the interval moves to the next bracket
                            // with count 0. For example a count already at Downloadcount[0] in
                            // bracket 0 moves the interval to Intervals[1].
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

                            // The report holds the last download date, the interval and the count
                            // as 4-byte values, then the card number and a zero byte. It goes out
                            // with parameter -124 and the slot as the sequence.
                            byte[] card = new byte[]{};
                            byte S = 0;
                            if (term.isDownloadCard1()) {
                                card = term.getLastdrivercard1number();
                                S = 1;
                            } else if (term.isDownloadCard2()) {
                                card = term.getLastdrivercard2number();
                                S = 2;
                            }

                            // A slot with no stored card number sends nothing.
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
                    // Delete chain: each erase confirmation clears its flag and moves to the next
                    // flagged slot in the order tachograph, card 1, card 2, or ends the run when
                    // none is left.
                    case 0x47:
                        SendWarning(Main.messages.getString("TachographDataErased"));
                        term.setDeletetachograph(false);
                        if (term.isDeletecard1()) {
                            state = State.DeleteCard1Data;
                        } else if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        } else {
                            term.setTerminalState(Terminal.StateOnline);
                            state = State.Break;
                        }
                        break;
                    case 0x49:
                        SendWarning(Main.messages.getString("Card1DataErased"));
                        term.setDeletecard1(false);
                        if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        } else {
                            term.setTerminalState(Terminal.StateOnline);
                            state = State.Break;
                        }
                        break;
                    case 0x4B:
                        SendWarning(Main.messages.getString("Card2DataErased"));
                        term.setDeletecard2(false);
                        term.setTerminalState(Terminal.StateOnline);
                        state = State.Break;
                        break;
                    case 0x4D:
                        SendWarning(Main.messages.getString("FileSystemFormated"));
                        term.setTerminalState(Terminal.StateOnline);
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
                    // Config read reply. Byte 0 must echo the requested number and the rest is the
                    // data.
                    case 0x57:
                        state = State.Break;
                        if (resp.length == 0) {
                            break;
                        }
                        // A different number keeps the run ending at Break, which was set above.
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
                                if (tsettings.getReturnStatus() == TerminalSettings.RET_OK) {
                                    state = State.WriteConfig;
                                    WriteConfig = 6;
                                    WriteConfigData = tsettings.getReturnData();
                                }
                                break;
                            // Source 2 sets the CAN address to 0xFB unless it already has that
                            // value, and keeps the old address for the success message.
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
                    // Config write reply. Byte 0 must echo the number written and byte 1 equal to
                    // 1 means success. Anything else shows both the reply and the data that was
                    // sent.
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
                    // Online status reply. Bit 7 of byte 0 is roaming and the low 7 bits the
                    // terminal state. State 1 is online, and byte 1 then tells what the terminal
                    // already downloaded (bits 0 to 2) and the ignition (bit 3).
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
                        // Other states are matched with the lowest bit cleared, so 2 and 3 share
                        // the waiting branch and 4 and 5 the sending branch. For example 5 leads
                        // to the sending branch.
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
                        // 0 reads as offline but is treated as online. 2 means still downloading.
                        // 4 and 16 mean data is ready. 8 means a failed download. 32 means
                        // authentication in progress. 64 means a CAN error.
                        switch (s & 0xFE) {
                        case 0:
                            logger.error("Terminal offline state received : {}", Globals.getHexString(s));
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                            term.setTerminalState(Terminal.StateOnline);
                            state = State.Break;
                            break;
                        // The dots show how many status checks have been made while waiting.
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
                        // A non-zero byte 1 names what is ready. Without it every item is
                        // requested and the tachograph header is read first.
                        case 4:
                        case 16:
                            term.setTerminalState(Terminal.StateSending);
                            if (resp.length >= 2 && resp[1] != 0) {
                                Downloaded((byte) (resp[1] & 0x07));
                                term.setIgnition((resp[1] & 0x08) == 0x08);
                                term.setManualdownload(true);
                                break;
                            }
                            term.setDownloadAll();
                            state = State.ReadCurrentTachographDownload;
                            break;
                        // A failed download is started again from the beginning.
                        case 8:
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("DownloadFailed"));
                            state = State.InitializeDownload;
                            break;
                        case 32:
                            term.setTerminalState(Terminal.StateOnline);
                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("AuthenticationInProgress"));
                            state = State.AbortDownload;
                            break;
                        // A CAN error goes to ReadStatus, which can lead to reading the terminal
                        // configuration.
                        case 64:
                            SendError(Main.messages.getString("NoResponseReceivedFromCAN"), 0);
                            term.setTerminalState(Terminal.StateCANError);
                            state = State.ReadStatus;
                            break;
                        default:
                            term.setStatusMsg(Terminal.MessageType.Warning, Globals.Stringformat(Main.messages.getString("TerminalState"), Byte.toString(s)));
                            term.setTerminalState(Terminal.StateOnline);
                            state = State.Break;
                            break;
                        }
                        break;
                    }
                    case 0x67:
                        ProcessStatus();
                        break;
                    // Parameter value reply. Bytes 0 and 1 name the parameter and the rest is its
                    // data. Both a valid reply and a short one move on to the next parameter.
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
                // Tachograph data from the terminal store. Sequence 0 is the header and later
                // sequences are chunks of the file. The expected number is kept in seq.
                case 7: // tachograph data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        // A header answering the first data request on a terminal that reports
                        // free space counts as an error. After more than 10 such errors the file
                        // system is formatted.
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
                            // Header layout: bytes 0-3 file size, 4-7 download time in seconds,
                            // 8-11 start date in seconds, 12-15 day count (stored plus one), and
                            // byte 16 the flag. A header under 17 bytes is an error.
                            dsize = Globals.ReadLongFromArray(resp, 0);
                            downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L;
                            downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000L;
                            downloadeddays = Globals.ReadLongFromArray(resp, 12) + 1;
                            downloadflag = resp[16];

                            String s;

                            // From 51 bytes on the header also carries the VIN with its code page
                            // byte at 18 and data at 19-35, the nation at 36, and the registration
                            // with its code page at 37 and data at 38-50. From 70 bytes a non-zero
                            // current time at 52 replaces the download time.
                            if (resplength >= 51) {
                                try {
                                    // The code page byte forms the charset name, so 2 gives
                                    // "ISO-8859-2". The value 0xFF becomes 1. An unknown name
                                    // falls back to the platform charset.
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

                            // Bit 0 of the flag must be set. Otherwise the data is treated as a
                            // failed download.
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
                            // When only checking what the terminal holds, the stored end date
                            // decides. A stored end more than a day after the tachograph time
                            // means new data. A difference under a day in whole 30-minute steps
                            // means the same data.
                            if (state == State.ReadCurrentTachographDownload || state == State.Resend) {
                                if (term.getTachographDownloadEnd() - 24 * 3600 * 1000 > downloadtime) {
                                    state = State.InitializeDownload;
                                    break;
                                }
                                // For example a stored end of 10:00 and a tachograph time of 11:30
                                // differ by 90 minutes, a multiple of 30, so the data counts as
                                // already downloaded. An automatic job with a future due date
                                // stops there.
                                if (Math.abs(term.getTachographDownloadEnd() - downloadtime) < 24 * 3600 * 1000 && Math.abs(term.getTachographDownloadEnd() - downloadtime) % (30 * 60 * 1000) == 0) {
                                    long time = System.currentTimeMillis();
                                    if (term.getTachographNextDownloadDate() > time && !term.isManualdownload()) {
                                        long daysleft = (term.getTachographNextDownloadDate() - time) / (24 * 3600 * 1000);
                                        String msg = Globals.Stringformat(Main.messages.getString("TachographNoDownloadNeeded"), Long.toString(daysleft));
                                        term.setTachographNextDownloadDate();
                                        term.clearDownload();
                                        term.setTerminalState(Terminal.StateOnline);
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

                            // Only sizes from 1 byte to under 1 MiB are accepted. The temporary
                            // name is the terminal ID plus the download time, and other sizes
                            // delete the data on the terminal.
                            if (dsize < 1024 * 1024 && dsize > 0) {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                filename = Settings.getTempDirectory() + datetext + " Tachograph.tmp";

                                // A full disk ends the run before the file is opened.
                                if (CheckFreeSpace(filename)) {
                                    return;
                                }

                                try {
                                    f = new FileOutputStream(filename);
                                    cdsize = 0;
                                    SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                } catch (FileNotFoundException ex) {
                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                    term.setTerminalState(Terminal.StateOnline);
                                    term.clearDownload();
                                    state = State.Break;
                                    break;
                                }
                                seq = 1;
                            } else {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState(Terminal.StateOnline);
                                term.clearDownload();
                                state = State.DeleteTachographData;
                                break;
                            }
                        } else if (rseq == seq) {
                            // Each expected chunk is appended and the progress updated. The
                            // counter goes from 0xFF back to 1, since 0 is kept for the header.
                            duplicate = false;

                            try {
                                f.write(resp, 0, resp.length);

                                cdsize += resp.length;

                                term.setDownloadState(Main.messages.getString("TachographDownloadPercentComplete"), dsize, cdsize);

                                // For example after chunk 0xFF the next expected chunk is 1, so
                                // long files cycle through 1 to 0xFF.
                                if (rseq == (byte) 0xFF) {
                                    seq = 1;
                                } else {
                                    seq = ++rseq;
                                }
                                if (state == State.Resend) {
                                    state = State.DownloadTachographData;
                                }

                                // A chunk under 255 bytes, or reaching the announced size, ends
                                // the file. For example 600 bytes arrive as 255, 255 and 90.
                                if (resp.length < 255 || cdsize == dsize) {
                                    f.close();

                                    // A check that returns true has already chosen the next state,
                                    // such as a new download or the card step, so the file is not
                                    // moved.
                                    if (!Settings.isDisableSignatureCheck() && CheckTachographFile(filename)) {
                                        break;
                                    }

                                    term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"), Long.toString(downloadeddays)));
                                    // When the date is not updated, the data stays marked for
                                    // deletion. Otherwise a gap between the stored end and the new
                                    // start date is reported as missing data.
                                    if (!term.isDontupdatedownloaddate()) {
                                        if (term.getTachographDownloaded() > 0 && term.getTachographDownloadEnd() < downloadstartdate) {
                                            SendError(Globals.Stringformat(Main.messages.getString("MissingDownloadData"), Globals.getFormatedDate(term.getTachographDownloadEnd(), false, true), Globals.getFormatedDate(downloadstartdate, false, true)));
                                        }
                                        term.setTachographDownloaded(downloadtime, downloadstartdate, downloadeddays);
                                    } else {
                                        term.setDeletetachograph(true);
                                    }

                                    term.setTachographNextDownloadDate();

                                    // The final name and folder come from the settings' format and
                                    // the parsed file. With separate folders each vehicle gets a
                                    // folder named after country and registration.
                                    FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
                                    newfilename.setFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
                                    newfilename.setTachoFile(filename, tachoParser);

                                    String newname = Settings.getStorageDirectory();
                                    if (Settings.getSeparateDir()) {
                                        newname += Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()) + File.separator;
                                    }
                                    newname += newfilename.getResult();

                                    seq = 0;
                                    // seq is reset before the report so the next command starts
                                    // its own numbering.
                                    if (!newname.equals("")) {
                                        File newfile = move(filename, newname);
                                        if (newfile != null) {
                                            String FileName = newfile.getName();
                                            term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedAs"), FileName));

                                            byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                                            // Values missing from the header are taken from the
                                            // parsed file and stored on the terminal.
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
                                                // Report to the server: download time, start date
                                                // and day count as 4-byte values, VIN and a zero,
                                                // the nation byte, registration and a zero, file
                                                // name and a zero, the hash, and a type byte of 2.
                                                // The size assumes a 32-byte hash.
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
                                            // The moved file is also queued for upload when the
                                            // API or FTP upload is on in the settings, and the
                                            // card downloads follow.
                                            if (Settings.isUploadeToTachosafe()) {
                                                Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                                            }
                                            if (Settings.isFTP()) {
                                                Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()));
                                            }

                                            CheckDownloadCards();
                                        } else {

                                            // The data stays on the terminal for a later download.
                                            SendError(Main.messages.getString("TachographDownloadedFileRenameError"), 0);
                                            state = State.Break;
                                        }
                                    } else {
                                        SendError(Main.messages.getString("TachographDownloadedFileError"), 0);
                                        state = State.InitializeDownload;
                                    }
                                }
                            } catch (IOException ex) {
                                logger.error(null, ex);
                                state = State.Break;
                            } catch (NullPointerException ex) {
                                logger.error(null, ex);
                                state = State.Break;
                                break;
                            }
                        } else if (rseq == seq - 1) {
                            // A repeat of the previous chunk: the first one only waits for the
                            // next reply, and a second in a row requests data again. Over 30
                            // errors end the run.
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
                // Card slot 1 data, handled like the tachograph data: the header is read by
                // getCardData, and the chunks are written to a temporary file and finished by
                // CardDownloaded.
                case 8: // card slot 1 data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        if (rseq == 0) {
                            // getCardData returns true when it already chose to abort or format,
                            // so nothing is opened.
                            if (getCardData()) {
                                break;
                            } else if ((downloadflag & 0x01) != 0x01) {
                                SendError(Main.messages.getString("Card1DownloadError"), 0);
                                state = State.DownloadComplete;
                            }

                            // Card files must be over 0 and under 512 KiB. Other sizes clear slot
                            // 1 and delete its data on the terminal.
                            if (dsize <= 0 || dsize >= 512L * 1024L) {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState(Terminal.StateOnline);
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
                                term.setTerminalState(Terminal.StateOnline);
                                term.clearDownloadCard1();
                                term.clearDownloadCard2();
                                state = State.Break;
                                break;
                            }
                            seq = 1;
                        } else if (rseq == seq) {
                            // Chunks are written and counted exactly as for the tachograph, with
                            // the same wrap from 0xFF to 1 and the same end rule.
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
                                state = State.Break;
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
                // Card slot 2, the same flow as slot 1 except that duplicate is cleared before the
                // header is read.
                case 9: // card slot 2 data
                    switch (rparam) {
                    case -15:
                        WrongSequence(rseq);
                        break;
                    default:
                        if (rseq == 0) {
                            duplicate = false;
                            // An aborted or formatting header opens no file.
                            if (getCardData()) {
                                break;
                            } else if ((downloadflag & 0x01) != 0x01) {
                                SendError(ErrorMessages.Error.fromMessage("Card2DownloadError"), 0);
                                state = State.DownloadComplete;
                            }

                            if (dsize <= 0 || dsize >= 512L * 1024L) {
                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                term.setTerminalState(Terminal.StateOnline);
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
                                DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                term.setTerminalState(Terminal.StateOnline);
                                term.clearDownloadCard2();
                                state = State.Break;
                                break;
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
                                state = State.Break;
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
                // Firmware upload replies: -15 asks for a chunk again, 0x40 acknowledges one, and
                // 0x43 to 0x45 end the upload with success or an error.
                case 10: // firmware upload
                    switch (rparam) {
                    case -15:
                        // The terminal asks for chunk rseq again: the file goes back to that
                        // chunk's start, (rseq-1)*255 bytes in, and the upload goes on from there.
                        try {
                            cfsize = ((rseq - 1) & 0xFF) * 255L;
                            fi.getChannel().position(cfsize);
                            seq = rseq;
                        } catch (IOException ex) {
                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorFileResetNotAllowed"));
                            state = State.Break;
                            break;
                        }
                        break;
                    // The acknowledged number must be the next sequence, otherwise the upload
                    // stops. For example after sending chunk 4 the reply must carry 5.
                    case 0x40:
                        if (++seq != rseq) {
                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorBadSequenceRequested"));
                            term.setTerminalState(Terminal.StateOnline);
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
            // Vehicle unit reply through the CAN path. An empty reply ends the run and any other
            // goes to AnalyzeCANResp.
            case 5:
                if (resp.length == 0) {
                    SendError(ErrorMessages.Error.fromMessage("ZeroLengthReceivedFromTachograph"), 1);
                    state = State.Break;
                    break;
                }
                AnalyzeCANResp();
                break;
            // Replies from the terminal's data channels: -15 is a sequence error and 0x67 a status
            // report.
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

    /**
     * Resets the terminal's download request to the defaults: nothing requested, no company, web
     * or manual download, the date updated, and events and technical data included.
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

    /**
     * Stores the status reply on the terminal and acts on it. In ReadStatus a damaged activity day
     * narrows the range for a new download. Otherwise it shows progress, detects a stalled
     * download, or picks up data that finished without a download message.
     */
    private void ProcessStatus() {
        try {
            term.setDownloadstatus(new Status(resp, term));

            // A front download terminal without its dongle only reports the error.
            if (term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle()) {
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
                return;
            }

            if (state == State.ReadStatus) {
                if (term.getDownloadstatus().isActivityDownloadError()){
                    SendError(Globals.Stringformat(Main.messages.getString("ProbablyDamagedActivity"), term.getDownloadstatus().getcurrentDownloadTimeFormated()));
                    // For example with from F and to F + 6 * 86400, a damaged day at F + 3 * 86400
                    // gives a new range from F to F + 2 * 86400, and setDownloadTachogaph sets
                    // downloaddays to 3 * 86400.
                    if (downloaddays != 0){
                        long datetime = term.getDownloadstatus().getcurrentDownloadTime() / 1000;
                        logger.info("datetime: " + datetime);
                        // A damaged day after the second and before the last keeps only the days
                        // before it. A damaged first or second day moves the start past it. Any
                        // other position leaves the range unchanged.
                        if (term.getDownloadfrom() + 86400 < datetime && datetime < term.getDownloadto()){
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
                // While the terminal uploads a log file, only that progress is shown.
                if (term.getDownloadstatus().LogFileUploading()) {
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getUploadLogFileProgress());
                } else {
                    if (term.getDownloadstatus().Downloading() && term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED
                            && term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED_ROAMING) {
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadProgress());
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadSize());
                        // A download whose saved size stays the same for 30 checks counts as
                        // stopped, so all data is marked for deletion and the run ends.
                        if (isDownloadStopped()) {
                            SendWarning(Main.messages.getString("DownloadNotInProgress2"));
                            term.setDeleteAll();
                            state = State.Break;
                        }
                    } else {
                        // Finished data with no download message: the tachograph is read first,
                        // then card 1. If nothing is found the download starts again.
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
     * Saved size from the last status and the number of checks in a row it stayed the same.
     */
    private long PreviousSavedDataSize = 0;
    private int SameSizeCounter = 0;

    /**
     * Returns true from the thirtieth check in a row with an unchanged saved size. Any change
     * restarts the count.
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
     * Picks the next download after the tachograph: card 1, then card 2, then the finish step,
     * each from sequence 0.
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

    /**
     * Returns true after ending the run when the disk holding the file has under 1 MiB usable. If
     * the space cannot be read it returns false, so the download goes ahead.
     */
    private boolean CheckFreeSpace(String filename) {
        try {
            Path path = Paths.get(filename).getParent();
            FileStore store = Files.getFileStore(path);

            if (store.getUsableSpace() < 1024L * 1024) {
                term.setTerminalState(Terminal.StateOnline);
                term.clearDownload();
                term.DelayDownload(false);
                DisplayError(Globals.Stringformat(Main.messages.getString("NotEnoughFreeSpace"), path.toString()));
                state = State.Break;
                return true;
            }

        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TachographRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Clears the slot just handled and moves to card 2 if it is still requested, else to the
     * finish step.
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

    /**
     * Sets a new tachograph range in seconds and marks it manual, then closes the remote session
     * so a new authentication uses the range. A to of 0 means the start of today in UTC.
     */
    private void setDownloadTachogaph(long from, long to) {

        if (to == 0) {
            to = ((System.currentTimeMillis() / 86400000) * 86400);
        }
        term.setDownloadfrom(from);
        term.setDownloadto(to);
        // The span covers both end days, so from equal to to gives 86400.
        downloaddays = (to - from) + 86400;
        term.setDownloadTachograph();
        term.setManualdownload(true);
        state = State.CloseRemoteAuthentication;
    }

    /**
     * Parses a driver card file, reports a test card and an expired or soon-to-expire card, and
     * returns true only for a signature error.
     */
    private boolean CheckDriverFile(String filename) {
        tachoParser = new TachoParser(logger, Main.sc);
        tachoParser.ParseDriverCard(filename);
        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());
        if (tachoParser.isTest()) {
            SendWarning(Main.messages.getString("TestDriverCard"));
        }

        long expirydate = tachoParser.getCardExpiryDate();
        // The expiry is in seconds. A past date is an error, and a date under 14 days ahead is a
        // warning.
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

        return (error == TachoParser.Error.Signature);
    }

    /**
     * Parses a tachograph file and reports lock-in, test, missing-activity and missing-data
     * problems. Returns true when it chose the next state itself, which are the signature and
     * no-activity cases, so the caller must not move the file.
     */
    private boolean CheckTachographFile(String filename) {
        tachoParser = new TachoParser(logger, Main.sc);
        tachoParser.ParseTachoDownload(filename);
        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());

        // A file with a signature error is not checked for lock-in, since that error is reported
        // on its own.
        if (!tachoParser.isCompanyCardLockedIn() && error != TachoParser.Error.Signature) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(), tachoParser.getCompanyName());
            DisplayError(stringerror);
        }

        // Lock-out and another company's lock-in both push the next tachograph download one day
        // ahead.
        if (tachoParser.isCompanyCardLockedOut()) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), Globals.getFormatedDayHour(tachoParser.getLastLockOutDate(), true));
            SendError(stringerror);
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

        // Missing days are listed together, and missing ranges are reported one by one. The start
        // and end lists are indexed alike.
        if (tachoParser.isNoActivityRecord()) {
            String stringerror;

            if (!tachoParser.getNoActivityDay().isEmpty()) {
                String days = String.join(",", tachoParser.getNoActivityDay());
                stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
                SendError(stringerror);
            }

            if (!tachoParser.getNoActivityStart().isEmpty()) {
                for (int i = 0; i < tachoParser.getNoActivityStart().size(); i++) {
                    stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"), tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
                    SendError(stringerror);
                }
            }
        }

        // Missing events or technical data re-request them only for automatic downloads. The data
        // is then marked for deletion and the next try waits the signature delay. The card step
        // follows either way.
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

        // The parse result decides the rest. NoError corrects the header values from the file, and
        // a mismatch in time or days marks the data for deletion.
        switch (error) {
            case NoError:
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

            // Signature errors. For a manual, non-web download, speed or technical data errors
            // retry without that item. Events, overview and certificate errors cancel a retry.
            // Since each error overwrites the flag, the last one in the list decides.
            case Signature:
                
                boolean downloadagain = false;
                
                if (!tachoParser.getSignError().isEmpty()){
                    SendError(Globals.Stringformat(Main.messages.getString("SignatureErrors"), tachoParser.getSignError().stream().distinct()
                        .map(e -> Main.messages.getString(e.toString())).collect(Collectors.joining(", "))));

                    if (term.isManualdownload() && !term.isWebinitializeddownload()){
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

                // Each damaged activity day narrows the range as in ProcessStatus and sets a
                // retry. Later days are compared with the already narrowed range.
                if (!tachoParser.getActivitySignError().isEmpty()) {
                    SendError(Globals.Stringformat(Main.messages.getString("ActivitySignatureError"), tachoParser.getActivitySignError().stream()
                            .map(date -> Globals.getFormatedDate(date, false, false, true)).collect(Collectors.joining(", "))));
                    term.logger.info("isManualdownload : " + term.isManualdownload() + " isWebinitializeddownload : " + term.isWebinitializeddownload());
                    if (term.isManualdownload() && !term.isWebinitializeddownload()){
                        for (Long out : tachoParser.getActivitySignError()) {
                            long datetime = out / 1000;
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

                // Unless it is a test file or a retry is set, the data is marked for deletion, the
                // next try is delayed and the cards follow.
                if (!tachoParser.isTest() && !downloadagain) {
                    SendError(Main.messages.getString("TachographSignatureError"));
                    term.setDeletetachograph(true);
                    term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
                    CheckDownloadCards();
                }
                
                if (downloadagain){
                    term.setDownloadTachograph();
                    state = State.CloseRemoteAuthentication;
                }

                return true;

            // No activity. A company card locked in today means the data is incomplete, so the
            // next download waits until a day after the lock-in.
            case NoActivityChangeInfo:
            case NoActivityRecord:
                DisplayError(Main.messages.getString("NoActivityFound"));

                // Both sides reduce a millisecond time to the start of its UTC day in seconds, so
                // the test compares calendar days.
                if ((tachoParser.getLockinDate() / 86400_000) * 86400 == (System.currentTimeMillis() / 86400_000) * 86400) {   //Bennevan lock in indult
                    DisplayError(Main.messages.getString("CompanyCardLockedInToday"));
                    term.setDeletetachograph(true);
                    term.setTachographNextDownloadDate(tachoParser.getLockinDate() + 86400_000);
                    CheckDownloadCards();
                } else {
                    // An earlier start than the lock-in restarts the download from the lock-in
                    // day. The old manual flag is kept for the message, and an automatic download
                    // is then marked manual.
                    if (tachoParser.isCompanyCardLockedIn()) {
                        if (downloadstartdate < tachoParser.getLockinDate()) {
                            // setDownloadTachogaph marks the download manual, so the kind is read
                            // first.
                            boolean manual = term.isManualdownload();
                            setDownloadTachogaph((tachoParser.getLockinDate() / 86400_000) * 86400, term.getDownloadto());
                            if (manual) {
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

            // Activity does not cover the first or last day. The range is shown as a warning and
            // the file is still kept.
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
                    // Whole days from the download time to the last activity, negative when the
                    // last activity comes first.
                    long days = (tachoParser.getLastActivity() - downloadtime) / 86400_000;
                    SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
                }
                break;
        }

        return false;
    }

    /**
     * Reports a card inserted into or removed from another terminal, using the parsed notification
     * in resp. A driver card insertion can move the card download date and bring the terminal back
     * online.
     */
    private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
        // Byte 18 counts slots from 0, so 0 shows as "1".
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

        // The card number is every byte from 20 to the end of the data.
        String cardnumber = new String(resp, 20, resplength - 20, StandardCharsets.US_ASCII);

        // A non-ASCII card number is only shown in hex as a warning.
        if (Globals.isASCII(cardnumber)) {
            DriverCard card = DriverCard.getDriverCardbyCardNumber(cardnumber);
            String msg;
            long now = System.currentTimeMillis();
            if (card == null) {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardInserted");
                    if (resp[19] == (byte) 0x01) {
                        //Driver card
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                        // The terminal goes online only from the CAN error, download failed or
                        // offline state.
                        if (terminal.getTerminalState() == Terminal.StateCANError || terminal.getTerminalState() == Terminal.StateDownloadFailed || terminal.getTerminalState() == Terminal.StateOffline) {
                            terminal.setTerminalState(Terminal.StateOnline);
                        }
                    }
                } else {
                    msg = Main.messages.getString("DriverCardRemoved");
                }
                SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
            } else {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardOwnerInserted");

                    // A known card due for download soon moves the terminal's card date to the
                    // wait time, and the slot remembers the card number for the interval report.
                    if (card.getNextDownloadDate() < now + Globals.DelayCardDownload) {
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                        if (terminal.getTerminalState() == Terminal.StateCANError || terminal.getTerminalState() == Terminal.StateDownloadFailed || terminal.getTerminalState() == Terminal.StateOffline) {
                            terminal.setTerminalState(Terminal.StateOnline);
                        }
                    }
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

    /**
     * Acts on what the terminal reports as downloaded: 0 ends the run with a warning, and
     * otherwise the requested items are replaced by the reported ones and the first to fetch is
     * chosen.
     */
    private void Downloaded(byte downloaded) {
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
            term.setTerminalState(Terminal.StateOnline);
            ClearDownload(term);
            state = State.Break;
        } else {
            // When cards were requested and not both slots were downloaded, the download is
            // delayed.
            if (!((term.isDownloadCard1() || term.isDownloadCard2())) || ((downloaded & 0x02) == 0x02 && (downloaded & 0x04) == 0x04)) {
            } else {
                term.DelayDownload(false);
            }
            term.clearDownload();
            // Bits 0x01, 0x02 and 0x04 add tachograph, card 1 and card 2, with the earliest
            // winning the state. For example 6 selects both cards and starts at card 1.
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
     * Any sequence error ends the run. The number is not used.
     */
    private void WrongSequence(byte rseq) {
        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SequenceError"));
        state = State.Break;
    }

    /**
     * Handles a vehicle unit reply. Byte 0 is the answer type: the session answers lead to the
     * next authentication step, parameter data is stored, transfer exit ends the run, and negative
     * replies are sorted by the rejected service in byte 1 and the reason in byte 2.
     */
    private void AnalyzeCANResp() {
        try {
            // Pending replies, with 0x78 at byte 2, are not logged to keep the log short.
            if (resp.length > 2) {
                if (resp[2] != 0x78) {
                    logger.info("Tacograf : {}", Globals.getHexString(resp));
                }
            } else {
                logger.info("Tacograf : {}", Globals.getHexString(resp));
            }
            // The label lets each service branch leave the whole switch, skipping the general
            // reason check after the inner switch.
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
                // Parameter value: bytes 1 and 2 name it and the rest is its data.
                case (byte) 0x62:
                    logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 1, 3), Globals.getHexString(resp, 3, resp.length));
                    RDI.addValue(resp);
                    break;
                // A company card frame comes back with the 0x01 0x01 0x80 prefix at bytes 1 to 3,
                // and byte 4 is the sub-function for ProcessAuthentication.
                case (byte) 0x71:
                    if (resp.length >= 5 && resp[1] == 0x01 && resp[2] == 0x01 && resp[3] == (byte) 0x80) {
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
                // Every negative reply counts. More than 20 restart the terminal. A pending reason
                // lowers the count again, so long waits do not reach the limit.
                case (byte) 0x7F:
                    errorcount++;
                    if (errorcount > 20) {
                        SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                        state = State.Restart;
                        break;
                    }
                    // The branches are chosen by byte 1, the rejected service, and the ones
                    // handled cover the session, parameter read, company card, upload, transfer
                    // exit and the request sent first.
                    switch (resp[1]) {
                        case 0x10:
                            switch (resp[2]) {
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
                            break response;
                        // Parameter read rejections are only logged, and the iteration goes on.
                        case 0x22:
                            switch (resp[2]) {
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
                        // Company card rejections mostly close the session for a new try. Busy
                        // delays the download, and a session error starts the session again.
                        case 0x31:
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
                        // Upload request rejections are retried through Resend until more than 5
                        // errors are counted, and then the session is closed.
                        case 0x35:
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
                                // A session error starts the session again. Only when that moves
                                // on to the card step is the upload request resent as well.
                                case 0x7F:
                                    term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("RequestUploasError")));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    StartRemoteSession();
                                    if (state == State.RemoteCompanyCardReady) {
                                        SetResendState();
                                    }
                                    break;
                            }
                            break response;
                        // Transfer exit rejections follow the same retry rule. A sequence error or
                        // a session error goes on to Authentificated, so the download still
                        // starts.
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
                        // Only a pending reply to the first request keeps waiting. Other reasons
                        // fall through to the general check below.
                        case 0x3E:
                            switch (resp[2]) {
                                case 0x78:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break response;
                            }
                            // Plain break, not break response: any other 0x3E negative reply, like
                            // any rejected service without its own branch, continues into the
                            // resp[2] check below, where it ends as an unknown error with
                            // AuthenticationFailed.
                            break;
                    }
                    // Reached only for rejected services without a break response above, 0x3E
                    // included unless pending; 0x78 keeps waiting, anything else fails
                    // authentication.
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
                    // An unknown answer type with an even value from 0x02 to 0x10 is a
                    // sub-function without the usual prefix. Anything else closes the session.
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
            // A reply too short for the bytes read above is resent up to 9 times, and then
            // authentication fails.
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
     * Maps the sub-function at resp[start] to the next step. 0x02 and 0x04 forward card data, 0x06
     * builds the download request, 0x08 means authenticated, and 0x0A restarts the session. 0x0C,
     * 0x0E and 0x10 are errors with their own limits.
     */
    private void ProcessAuthentication(byte[] resp, int start) {
        switch (resp[start]) {
            case 0x02:
                state = State.CompanyCardToVUDataNoData;
                break;
            case 0x04:
                state = State.CompanyCardToVUData;
                // The APDU is everything after the sub-function byte, so for start 4 and a 20-byte
                // reply it holds 15 bytes.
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
            // APDU errors close the session for a new try. After more than 20, the card is
            // reconnected and the terminal restarted.
            case 0x0C:
                term.setStatusMsg(Terminal.MessageType.Warning,"APDUError.");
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
                errorcount++;
                if (errorcount > 20) {
                    SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                    state = State.Restart;
                    break;
                }
                SendWarning(Main.messages.getString("AuthenticationError"));
                state = State.CloseRemoteAuthentication;
                break;
            // An expired or not locked-in company card fails authentication. From the fifth such
            // error a dialog is shown and the download is delayed.
            case 0x10:
                errorcount++;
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
                term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }

    }

	/**
	 * Reads a card download header into the download fields. Returns true when it chose
	 * AbortDownload or FormatFileSystem itself, for an old download, an invalid card number, or an
	 * automatic download that is not yet due or already done.
	 */
	private boolean getCardData()
	{
		duplicate = false;
		
		dsize = Globals.ReadLongFromArray(resp, 0); // first 4 byte is length of the file
		downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L; // next 4 byte is downloading date
		// A terminal without a set date, a zero time, or a time over a day in the future is
		// replaced by now.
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
			// From 108 bytes the header carries the card number at 18-33, the surname with its
			// code page at 34 and data at 35-69, the first name with its code page at 70 and data
			// at 71-105, and the issuing state at 106.
			CardNumber = new String(resp, 18, 16);

			try {
				// The code page byte forms the charset name, as in the tachograph header.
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

			// An automatic download over a year old is aborted.
			if (!term.isManualdownload() && System.currentTimeMillis() - downloadtime > 365L * 86400 * 1000) {
				SendWarning(Globals.Stringformat(Main.messages.getString("DriverCardDownloadToOld"), CardNumber,
						Globals.getFormatedDayHour(downloadtime, false)));
				state = State.AbortDownload;
				return true;
			}
			
			DriverCard d = DriverCard.getDriverCardbyCardNumber(CardNumber);
			if ( d == null ) {
				logger.info("Can't find driver : "+HolderFirstName+" "+HolderSurename+" card number : "+CardNumber);
				// An unknown card whose number is not purely letters and digits formats the file
				// system on terminals that report free space.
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
				// Only automatic downloads of known cards are checked against the card's own
				// schedule. The days left are whole days until the next due date.
				long daysleft = (Settings.getNextCardDownloadDate(d.getLastDownloadDate())-System.currentTimeMillis())/86400000L;
				logger.info("Days left for driver "+HolderFirstName+" "+HolderSurename+" : "+Long.toString(daysleft));
				logger.info("Last download :"+d.getLastDownloadDate()+" : "+Globals.getFormatedDayHour(d.getLastDownloadDate(), true));
				long nextdownload = Settings.getNextCardDownloadDate(d.getLastDownloadDate());
				logger.info("Download date :"+downloadtime+" : "+Globals.getFormatedDayHour(downloadtime, true));
				logger.info("Should be downloaded on :"+nextdownload+" : "+Globals.getFormatedDayHour(nextdownload, true));
				logger.info("Remainer : "+(Math.abs(d.getLastDownloadDate() - downloadtime)%3600000) +" difference :"+ Math.abs(d.getLastDownloadDate() - downloadtime));
				// abort if the next card download is more than one day away
				if ( daysleft > 1 ) { 
					// For example, with the next due date three days away the download is aborted.
					// The terminal's card date is pulled back to the due date if it was later or
					// already past.
					String msg = Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"), HolderSurename, HolderFirstName, CardNumber, Long.toString(daysleft)); 
					SendNotification(msg);
					term.setCardLastDownloadDate(downloadtime,false);
					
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
					// A stored download at or after this one means the data is already held, so
					// the download is aborted.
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
					
					// For example a stored 08:00 and a new 11:00 on the same day are 3 whole hours
					// apart, so they count as the same download.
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
	 * Finishes a driver card file. It checks the signature, names and moves the file, reports it
	 * to the server, updates the card and terminal, adjusts the download interval, and moves on to
	 * the next card.
	 */
	private void CardDownloaded()
	{
		byte S = 0;
		// The slot comes from the state, or else from the requested slots. 0 means unknown, and
		// then errors mark both slots.
		if(state == State.DownloadCard1Data) S =1; else
		if(state == State.DownloadCard2Data) S =2; else
		if(term.isDownloadCard1()) S =1;else
		if(term.isDownloadCard2()) S =2;

		// check driver file signature
		if (!Settings.isDisableSignatureCheck() && CheckDriverFile(filename)) {
			// A signature error marks the slot for deletion, delays the download and moves on
			// without keeping the file.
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
		
		// A missing download time is taken from the last activity in the file, in seconds.
		if(downloadtime == 0) {
			TachoParser tachoParser = new TachoParser(logger,Main.sc);
			downloadtime = tachoParser.GetLastActivityDate(filename) * 1000L; // 4 byte activity date
			logger.info("The download date was 0, changed it to the last activity date.");	
		}
				
		// rename and move file
		FileNameExpander newfilename = new FileNameExpander(downloadtime,logger);
		// The name and folder come from the settings' format and the parsed card. With separate
		// folders each driver gets a folder named after first and last name.
		newfilename.setFormatFlags(Settings.getFileFormat(),Settings.getCardFilename() ,Settings.getVehicleFilename());
		newfilename.setDriverFile(filename,tachoParser);
		
		// set destination directory
		String newname = Settings.getStorageDirectory();	
		// move to driver specific directory
		if (Settings.getSeparateDir()) newname += Globals.ReplaceSpecialChars(newfilename.getFirstname() + " " + newfilename.getLastname()) + File.separator;
		// generate new filename
		newname += newfilename.getResult();
		
		// The card number and names come from the parsed file, not from the header fields.
		byte[] cardnumber = newfilename.getCardNumber();
		String LastName = newfilename.getLastname();
		String FirstName = newfilename.getFirstname();
		
		DriverCard c = DriverCard.getDriverCardbyCardNumber(newfilename.getCardNumberString());
		
		// seq is reset before the reports so the next command starts its own numbering.
		seq = 0;
		if (!newname.equals("")) {
			File newfile = move(filename,newname);

			if (newfile != null) {
				String FileName = newfile.getName();
				term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
				if(c != null) c.setStatusMsg(DriverCard.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
				// When the date is not updated, nothing is reported. The slot is marked for
				// deletion and the card date moves on.
				if (!term.isDontupdatedownloaddate()) {
					byte[] termid = term.getID().getBytes();
					byte[] lastname = LastName.getBytes(StandardCharsets.UTF_8);
					byte[] firstname = FirstName.getBytes(StandardCharsets.UTF_8);
					byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);

					// card number, download date, terminal id, last name, first name, file name, hash, file type
					int buffsize = 23+lastname.length+firstname.length+termid.length+fn.length+1+32+1;
					// card expiry date and preferred language
					buffsize += 6;
					// Frames over 255 bytes are cut, and the cut comes out of the file name. For
					// example names totalling 250 bytes make 313, so the file name loses its last
					// 58 bytes. The card number must be at most 16 bytes.
					int oversize = 0;
					if (buffsize > 255) 
					{ // correct buffer size
						oversize = buffsize - 255;
						buffsize = 255;
					}
					send = new byte[buffsize];
					
					int index = 0;
					
					// The card number is padded with zeros to 16 bytes.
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

					// The file name is copied without its last oversize bytes.
					System.arraycopy(fn,0, send, index,fn.length-oversize); 
					index += fn.length-oversize;
					send[index++] = 0;
					
					fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
					System.arraycopy(fn,0, send, index,fn.length); // hash
					index += fn.length;
					// After the hash come the type byte 2, the card expiry in 4 bytes and the
					// 2-byte preferred language.
					send[index++] = 1+1; // file type
					Globals.WriteLongToArray(newfilename.getCardexpirydate(), send, index); 
					index += 4;
					
					System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(),0, send, index,2); 
					index += 2;
										
					// The report is sent for an unknown card or one whose stored download is not
					// newer, so an older file does not replace a newer date on the server.
					if(c==null || c != null && c.getLastDownloadDate() <= downloadtime) {
						SendAnalyzeResp(send,(byte) 2,(byte) 1,(byte) -126,(byte) 0,Globals.ResponseTimeout);
					}
										
					// A new card is added to the list and the table, and a known card gets the new
					// names, terminal and date.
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
					// The second argument differs from the abort path in getCardData, which
					// records the date with false.
					term.setCardLastDownloadDate(downloadtime, true);					

					// The interval report is 29 bytes: date, interval and count as 4-byte values,
					// the card number padded to 16 bytes, and a zero byte. It uses parameter -124
					// with the slot as sequence.
					if (!term.SendingDriverCardChange()) {
						int i = 0;
						long interval = term.getCarddownloadinterval();
						long count = term.getCarddownloadcount();
						if(interval < Globals.Intervals[0]) interval = Globals.Intervals[0];
						else if (interval > Globals.Intervals[Globals.Intervals.length-1]) interval = Globals.Intervals[Globals.Intervals.length-1];
						// This finds the bracket Intervals[i]..Intervals[i+1]-1 that holds the
						// interval (the last bracket also holds the last entry) and lowers count
						// by DownloadDecrease[i]. If count reaches zero or below, the deficit is
						// taken from Downloadcount of the previous bracket. For example, count 3
						// and decrease 5 in bracket 1 give Downloadcount[0] - 2, floored at 0. In
						// bracket 0, count drops straight to 0.
						do {
							if(Globals.Intervals[i] <= interval && (interval < Globals.Intervals[i+1] || i == Globals.Intervals.length-2)) {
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
					// The slot keeps the header's card number for later interval reports.
					if(S == 1)  {
						term.setLastdrivercard1number(CardNumber);
					} else if(S == 2) {
						term.setLastdrivercard2number(CardNumber);
					}
				} else {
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

				// The next card step is chosen before the file is queued for upload.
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
				state = State.Break;
			}

		} else {
			term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
			if(c != null) c.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
			term.setDownloadAll();
			state = State.InitializeDownload;
		}
	}

	/**
	 * Copies the file to newname, creating folders as needed and adding a number when the name is
	 * taken, then deletes the source. Returns the new file, or null when the copy fails.
	 */
	protected File move(String filename, String newname) {

		File file = new File(filename);
		File newfile = new File(newname);

		// A folder that cannot be created is reported, and the copy below then fails and returns
		// null.
		if(!newfile.getParentFile().exists())
		{
			boolean res = newfile.getParentFile().mkdirs();
			if(!res)
			{
				this.DisplayError(Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), newfile.getParent()));
			}
		}

		// For example, if "a.ddd" exists the names "a(1).ddd", "a(2).ddd" and so on are tried
		// until one is free. The name must contain a dot.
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
		// removed when the JVM exits. A failed copy returns null.
		try (
				InputStream inStream = new FileInputStream(file);
				OutputStream outStream = new FileOutputStream(newfile)
				){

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
			return null;
		}
		return newfile;
	}

	/**
	 * Shows an error. The tray message appears only once until Main.displayconnectionerror is set
	 * again, and run sets it at the start of each job.
	 */
	private void DisplayError(String error) {
		if(Main.displayconnectionerror) {
			Main.displayconnectionerror = false;
			final String err = error;
			Globals.DisplayTrayMessage(Main.GetName()+Main.messages.getString("ErrorTitle"),err, TrayIcon.MessageType.ERROR);
		}
		// Without a connection the error only goes to the terminal status. With one it is also
		// sent to the server as a log message.
		if (term != null) {
			if ( com == null)
				term.setStatusMsg(Terminal.MessageType.Error, error);
			else this.SendError(error);
		}
	}

	/**
	 * Sends an error to the server with parameter -12, with disconnect carried in the sequence
	 * byte. Needs a terminal, since it sets its status first.
	 */
	public void SendError(String error,int disconnect)
	{
		final String err = error;
		logger.error(err);
		term.setStatusMsg(Terminal.MessageType.Error, error);

		byte[] msg = err.getBytes(StandardCharsets.UTF_8);

		// SendCommand remembers this frame, so a later Resend repeats the error rather than the
		// last command.
		SendCommand(msg,(byte) 2,(byte) 1,(byte) -12,(byte)disconnect); 
	}
	
	/**
	 * The overloads below choose the message type and whether the job's terminal or a given one is
	 * named.
	 */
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

	/**
	 * Sends a message to the server as a log entry with parameter -11 and the type in the sequence
	 * byte: 1 error, 2 info, 3 warning, 4 success. It also shows it on the terminal or in the log.
	 */
	private void SendLog(String message, Terminal.MessageType type, Terminal terminal)
	{
		// An empty message is neither shown nor sent.
		if(message.length() == 0) return;
		byte[] msg;
		byte[] m = message.getBytes(StandardCharsets.UTF_8);
		
		// The message is cut to 254 bytes, and with a terminal ID the whole frame to 255. For
		// example a 17-byte ID and a 300-byte message give 17 + 1 + 237 = 255 bytes.
		int length = m.length;
		if(length > 254) length = 254;
		int pos;
		// optional terminal id, a space, then the message
		if(terminal == null) {
			pos = 0;
			msg = new byte[1+length];
		}else{
			pos = terminal.getIDBytes().length;
			if(length+pos+1 > 255)
			{
				length = 255-(pos+1);
			}
			msg = new byte[terminal.getID().length()+1+length];
			System.arraycopy(terminal.getIDBytes(),0, msg, 0,pos); 
		}
		// The ID is followed by a space, and without a terminal the frame starts with it.
		msg[pos] = 0x20;
		System.arraycopy(m,0, msg, pos+1,length); 
		// seq is saved because SendCommand overwrites it, and it is restored after the pause so an
		// ongoing transfer keeps its numbering.
		byte prevseq = seq;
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
		
		// A short pause after each log message before the job goes on.
		long sleeptime = 100;
		try {
			Thread.sleep(sleeptime);
		} catch (InterruptedException ex) {
			logger.error("SendLog sleep : ",ex);
		}
		seq = prevseq;
	}

	/**
	 * Sends the current parameter request (parameter 104) through destination 4. The 0x69 reply
	 * stores the value and returns to this state.
	 */
	void ReadParameter() {
		send = RDI.getRDIByte();
		SendAnalyzeResp(send,(byte) 2,(byte) 4,(byte) 104,(byte) 0,Globals.ResponseTimeout);
	}	
}
