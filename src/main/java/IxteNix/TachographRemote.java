package IxteNix;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.zip.CRC32;

import org.slf4j.Logger;

/**
 * Runs one server session as a loop over State. The constructor used decides tstate, which is
 * logged on connect, while cstate defaults to ConnectToTerminal from init. The thread that started
 * the session can wait on this object and is notified when run ends.
 */
public class TachographRemote implements Runnable {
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
    private CommProt com_2;         //Holds socket connection
    
    private int TerminalCount;
    private int TerminalIndex;

    private Terminal term;          //Terminal under work
    
    private int CompanyCardCount;
    private int CompanyCardIndex;
    private CompanyCard compcard;      //Company card under work
    private byte compcardcommand;
    
    private int DriverCardCount;
    private int DriverCardIndex;
    
    private byte[] send;
    private byte[] resp;
    private byte[] apdu;
    private String CardProtocol="*";
    private int resplength;
    
    private String filename;        // File to send or to check
    private String datetext;        //Date
    private FileOutputStream f;
    private FileInputStream fi;
    private long fsize;
    private long cfsize; 
    private long fcrc;
    private int errorcount;         // Count of protocol erros
    private int crcerrorcount;      //Count of CRC errors
    private int apduerror;          //Count of APDU protocol error
    private long downloaddays;
    
    private byte source;
    private byte dest;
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
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    private int waitingdownload;
    private int waitingdownloadcount;

    private int timeout=0;
    private boolean duplicate=false;
    private int APListCount;
    private int APListIndex;
    private Queue<String> UpdateDriverCardDislpayError;
    public  Queue<SmartCardReader> CardReaderChange;
    
    private RDI RDI=new RDI();

    private boolean smartcardbusy=false;
    private byte[] ATCommand;
    private byte ReadConfig;
    private int ReadConfigsource;
    private int CANPrevious;
    private byte[] ReadConfigResponse;

    private byte WriteConfig;
    private byte[] WriteConfigData;
    private TachoParser tachoParser;

     
    public boolean logedin=false;
    public State state;
    public State prevstate;
    public State cstate;
    public State tstate;
    public Queue<State> wstate;
    public Logger logger;

    /**
     * Session without a terminal. init(null) leaves logger unset, so it is taken from Main here.
     * Setting cstate after init replaces init's ConnectToTerminal with SendTerminalIds, so the
     * order matters.
     */
    TachographRemote() {
        init(null);
        logger=Main.getLogger(); 
        cstate=State.SendTerminalIds;
    }

   
    TachographRemote(Terminal t) {
        init(t); 
    }
    TachographRemote(Terminal t,int dd,boolean dds) {
        init(t); 
        // Days become seconds in long arithmetic because of the l suffix, so large day counts
        // cannot overflow int. For example, 30 days gives 2,592,000.
        downloaddays=dd*86400l;
        t.setDownloaddetailedspeed(dds);
        t.setDownloadTimes(downloaddays);
        tstate=State.InitializeDownload;
    }

    /**
     * Firmware upload. If the file cannot be opened, the error is shown but tstate is still
     * StartFWUpload and fi stays null.
     */
    TachographRemote(Terminal t, File file ) {
        init(t); 
        //Open file for firmware upload 
        tstate=State.StartFWUpload;
        try {
                fi=new FileInputStream(file.getAbsolutePath());
                fsize=file.length();
                fi.mark((int) (fsize));
                // The CRC is sent only when the terminal's firmware expects it; otherwise 0 is
                // used.
                if (term.FWUpdateSendCRC())
                    fcrc= getCRCFileInputStream(fi);
                else
                    fcrc=0;
                t.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("StartingFWUpload"),file.getName() ));
        } catch (FileNotFoundException ex) {
            DisplayError(ex.getMessage());
        }
    }

    TachographRemote(Terminal t, String filename) {
        this(t,filename,true);
    }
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
    TachographRemote(Terminal t, byte[] command) {
        init(t); 
        ATCommand=command;
        tstate=State.SendATCommand;
    }
    
    /**
     * Maps the whole channel from position 0, so the result does not depend on how much of the
     * stream was already read, and mapping does not move the stream position. The size is cast to
     * int, which assumes files under 2 GiB. An IOException returns 0, the same value used for "no
     * CRC".
     */
    private long getCRCFileInputStream(FileInputStream  inputStream) {
        try {
            FileChannel fileChannel = inputStream.getChannel();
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
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * A card number already waiting is not queued again, so each distinct card adds only one
     * UpdateDriverDisplayError state.
     */
    public void UpdateDriverCardDisplayError(String cardnumber){
        if (!UpdateDriverCardDislpayError.contains(cardnumber)){
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }


  

    /**
     * Returns false after setting Break and terminal state 1 when roaming downloads are disabled,
     * so callers must stop their download step on false.
     */
    private boolean CheckRoamingDownload() {
        if(term.isRoaming() && !Settings.isDownloadRoaming()) 
        {
            term.DelayDownload(false);
            SendNotification(Main.messages.getString("CantDownloadTachographInRoaming"));
            term.setTerminalState((byte) 1);
            state=State.Break;
            return false;
        }
        return true;
    }
    
    /**
     * t may be null for a server-only session; then term and logger are left unset here. Each
     * instance gets its own empty queues and zeroed error counters.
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

    @Override
    public void run() {
        try {
            // Set before every session so that a connection failure in this run is reported again.
            Main.displayconnectionerror=true;
            // Any exception is caught so that Close and notify below still run.
            TachographStateMachine();
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ",ex);
        }
       
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("TachographStateMachine sleep : ",ex);
        }
        Close();
        // Waiters are woken only after the connection has been closed.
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
    
    public void Close(){
        // Login is reset only by the session that has no terminal.
        if (term==null)
            logedin=false; 
        try {
            // Setting Break first also ends the state loop if Close is called from another thread.
            state=State.Break;
            com_2.Close();
        } catch (CommException ex) {
            DisplayError(ex.getMessage());
        }catch (NullPointerException e){
            //No connection was opened
        }
    }
     
    public void Disconnected(){
        Main.ConnectionError(true);        
        state=State.Break;
    }
        
    /**
     * Always starts at ConnectToServer. Each handler sets the next state, and the loop ends at
     * Break.
     */
    public void TachographStateMachine(){
        state  = State.ConnectToServer;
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
                    // Front download needs firmware support; without it the download is cleared
                    // and the session ends.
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
                case DeleteTachographData:
                    // If the terminal can format, every delete request is turned into a single
                    // format.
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
                case FormatFileSystem:
                    if(term.FormatAvailable())
                        FormatFileSystem();
                    else{
                        // Without format support, formatting falls back to deleting everything,
                        // starting with tachograph data.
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
                case Resend:
                    // Replays the last frame with its saved header fields. The state is restored
                    // to prevstate before sending, so the reply is handled as if for the original
                    // request. This needs an open socket, a frame, and a terminal state other than
                    // 0.
                    if (com_2.isConnected() && send!=null && term.getTerminalState()!=0 ){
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
                case ReadStatus:
                    if (com_2.isConnected()&&  term.getTerminalState()!=0){
                        try {
                            // 300 ms pause before querying the download status.
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            logger.error("ReadStatus sleep : ",ex);
                        }
                        CheckDownloadStatus();
                        // The status check did not move the state, so check whether a
                        // configuration read is due.
                        if (state==State.ReadStatus){
                            if (com_2.isConnected() && term.getTerminalState()==64 && !term.AutomaticCANchange() && term.TerminalSettingsAvailable()){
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
                case WaitingDownload:
                    // Counts waits of ResponseTimeout milliseconds. The threshold is KeepAliveTime
                    // seconds divided by the timeout in seconds; for example, 60 s and 10000 ms
                    // give 6 waits. ResponseTimeout must be at least 1000 and KeepAliveTime at
                    // least 60, or the integer divisions below divide by zero.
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
                            waitingdownload=0;
                            waitingdownloadcount++;
                            // KeepAliveTime/60 is the round length in minutes. For example, a
                            // waiting time of 30 with a 300 s keep-alive allows 30/5 = 6 rounds of
                            // online checks before the download is started again.
                            if (Globals.CheckTerminalsDownloadingWaitingTime/(Settings.getKeepAliveTime()/60)>waitingdownloadcount)
                                CheckOnlineStatus();
                            else{
                                waitingdownloadcount=0;
                                state=State.InitializeDownload;
                            }
                        }
                    }
                    break;
                 case Waiting:
                    AnalyzeResp(Globals.MainWaitTimeout);
                    // The same keep-alive formula, counted in MainWaitTimeout periods.
                    if(timeout>=Settings.getKeepAliveTime()/(Globals.MainWaitTimeout/1000)){
                        timeout=0;
                        state=State.KeepAliveConnection;
                    }
                    break;
                 case CheckFile:
                     CheckTachographFile(filename); 
                     // The check leaves the state unchanged when there is nothing further to do,
                     // so the session ends.
                     if (state==State.CheckFile)
                        state=State.Break;
                     break;
                 case CheckDriverFile:
                     // A true result from CheckDriverFile is reported as a signature error.
                     if (CheckDriverFile(filename)){
                        SendError(Main.messages.getString("DriverCardSignatureError"));
                     }
                     if (state==State.CheckDriverFile)
                        state=State.Break;
                     break;
                 case ReadParameter:
                     ReadParameter();
                    // Steps to the next parameter. When none are left, the collected map is shown
                    // and the session ends.
                    try {
                        RDI.next();
                    } catch (NoSuchElementException ex) {
                        RDI.viewMap() ;
                        state=State.Break;
                    }
                     break;
                case Break:
                    // Reached only with term set and a delete flag pending, because the loop
                    // condition lets Break through only then. A terminal in state 0 has its delete
                    // flags cleared so the loop can end.
                    if(term.getTerminalState()!=0){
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
        if (term!=null){
            Main.sc.clearWorking(term.getID());
            term.setTerminalLastChecked();
            // A download is delayed only when the terminal is not in state 0 and the scheduler
            // reports it is free.
            if (term.getTerminalState()!=0 && Main.sc.isFree()){
                term.DelayDownload(true);
            }
        }
    }
    /**
     * Saves the current state so that Resend can return to it.
     */
    private void SetResendState(){
        prevstate=state;
        state=State.Resend;
    }  
    private void ConnectToServer(){
        try {
            // The terminal's own server is used only when both its address and port are set;
            // otherwise the global settings are used.
            if (term==null || term.getServertaddress().length()<=0 || term.getServerport()<=0)  
                com_2 = new CommProt(Settings.getServerName(), Settings.getServerPort(),logger,Settings.isSecure());
            else
                com_2 = new CommProt(term.getServertaddress(), term.getServerport(),logger,Settings.isSecure());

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
                // downloadfrom and downloadto are in seconds; they are logged both raw and,
                // multiplied by 1000L, as dates.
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
            // 30-byte receive buffer for the first reply after connecting.
            resp=new byte[30];
            AnalyzeResp(Globals.ResponseTimeout); 
         } catch (CommException ex) {
            logger.error(ex.getMessage());
            
            String server;
            if (term==null || term.getServertaddress().length()<=0 || term.getServerport()<=0){
                server = Settings.getServerName()+":"+Settings.getServerPort();
                // Only a failure to reach the global server is treated as a general connection
                // error.
                Disconnected();
            }
            else
                server = term.getServertaddress()+":"+term.getServerport();
            DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServer",server));
            // Flips the global secure flag, so the next ConnectToServer tries the other mode.
            Settings.setSecure(!Settings.isSecure());
            state=State.Break;
        }          
    }    
}
