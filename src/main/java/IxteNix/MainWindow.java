/*
 * Builds the main application frame with three tabs: a colored status log, a filterable vehicle
 * (terminal) table and a filterable driver card table, plus File, View and Help menus. Both data
 * tables read straight from the shared lists Main.Terminals and Main.DriverCards through their
 * list models. Other code reports changes through UpdateTerminalTable, UpdateDriverTable and
 * DriverTableDataInserted, which refresh cells and tab titles. A right-click on a vehicle row
 * opens a popup; most of its items refuse to run while the terminal's worker thread is alive, and
 * otherwise build a new TachographRemote on the terminal, set its starting state and pass the
 * terminal to Main.StartTerminalThread. Tab indices 0, 1 and 2 (status, vehicles, cards) come from
 * the order the tabs are added, and the menu and title code depend on them.
 */
package IxteNix;

import static IxteNix.Globals.Stringformat;
import static IxteNix.Globals.createImageIcon;
import static IxteNix.Main.GetName;
import static IxteNix.Main.GetVersionStr;
import static IxteNix.Main.LoadingTerminals;
import static IxteNix.Main.messages;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.PatternPredicate;
import org.jdesktop.swingx.sort.TableSortController;

public class MainWindow extends javax.swing.JFrame{
    /**
     * Backing model of the status log table; its columns come from Terminal.StatusLabels and it
     * starts with no rows. It is public, and both Clear and Refresh empty it with setRowCount(0).
     */
    public DefaultTableModel modelStatusListTable = new DefaultTableModel(new Object[][]{},Terminal.StatusLabels);
    /**
     * Model over Main.Terminals; the vehicle table's model rows follow that list's order, which
     * the tooltip and popup code rely on when they index Main.Terminals with a model row.
     */
    private final TerminalListModel Terminalmodel;
    /**
     * Model over Main.DriverCards; the card tooltip and UpdateDriverTable use a model row number
     * directly as an index into that list.
     */
    private final DriverCardListModel DriverCardmodel;
    /** Creates new form MainWindow */
    public MainWindow() {
        // Must run first: it creates tabView, the status table and the menus and calls pack(), so
        // the frame size read below for centering is the packed preferred size.
        initComponents();
        
        // Replaces the plain logout label set in initComponents with one that includes the current
        // username from Settings.
        LoginLogoutItem.setText(Stringformat(messages.getString("LogoutUsername"),Settings.getUsername()));
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        Dimension frameSize = getSize();
        int frameheight = frameSize.height;
        int framewidth = frameSize.width;
        // Centers the frame on screen: for a 1920x1080 screen and a 1000x600 frame the location is
        // ((1920-1000)/2, (1080-600)/2) = (460, 240).
        this.setLocation((screenWidth - framewidth) / 2 , (screenHeight - frameheight) / 2 );
        
        // getColumnExt(int) takes a view index; no column has been hidden or moved yet, so here
        // the model indices from Terminal still name the same columns.
        this.tableStatusList.getColumnExt(Terminal.StatusDateIndex).setPreferredWidth(100);
        this.tableStatusList.getColumnExt(Terminal.StatusVechicleNameIndex).setPreferredWidth(120);
        this.tableStatusList.getColumnExt(Terminal.StatusRegistrationNumberIndex).setPreferredWidth(60);
        this.tableStatusList.getColumnExt(Terminal.StatusTypeIndex).setPreferredWidth(60);
        this.tableStatusList.getColumnExt(Terminal.StatusMessageIndex).setPreferredWidth(540);
        // Hidden last, after the widths are set, because hiding removes the column from the view
        // and shifts the view index of every column to its right.
        this.tableStatusList.getColumnExt(tableStatusList.convertColumnIndexToView(Terminal.StatusRegistrationNumberIndex)).setVisible(false);
        
        // Each predicate matches one localized type word (Success, Info, Warning, Error, Critical)
        // as a regular expression against the type column, so a log row's colors follow its status
        // type; the messages bundle and the values written into that column must use the same
        // words.
        PatternPredicate patternPredicate = new PatternPredicate(messages.getString("Success"), Terminal.StatusTypeIndex);
        ColorHighlighter Success = new ColorHighlighter(patternPredicate, Color.GREEN, Color.BLACK);
        patternPredicate = new PatternPredicate(messages.getString("Info"), Terminal.StatusTypeIndex);
        ColorHighlighter Info = new ColorHighlighter(patternPredicate, Color.LIGHT_GRAY, Color.BLACK);
        patternPredicate = new PatternPredicate(messages.getString("Warning"), Terminal.StatusTypeIndex);
        ColorHighlighter Warning = new ColorHighlighter(patternPredicate, Color.YELLOW, Color.BLACK);
        patternPredicate = new PatternPredicate(messages.getString("Error"), Terminal.StatusTypeIndex);
        ColorHighlighter Error = new ColorHighlighter(patternPredicate, Color.RED, Color.BLACK);
        patternPredicate = new PatternPredicate(messages.getString("Critical"), Terminal.StatusTypeIndex);
        ColorHighlighter Critical = new ColorHighlighter(patternPredicate, Color.MAGENTA, Color.BLACK);
       
        // setHighlighters replaces any highlighters already on the table; they are applied in
        // array order, so where more than one matches a row, the later one's colors win.
        this.tableStatusList.setHighlighters(new Highlighter[] {Success,Info,Warning,Error,Critical});
        
        //Terminal table
        Terminalmodel = new TerminalListModel(Main.Terminals);
        // The vehicle table is created here, not in initComponents, so getToolTipText can be
        // overridden. The tip is chosen by model column, so it stays correct after the user
        // reorders or hides columns; a null tip means that column shows no tooltip.
        tableVehicleList = new JXTable(Terminalmodel) {
            //Implement table cell tool tips.
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                // Pointer below the last row: an empty string is returned without consulting the
                // model.
                if(rowIndex<0) return "";
                int colIndex = columnAtPoint(p);
                int realColumnIndex = convertColumnIndexToModel(colIndex);
                // Converted to a model row so a sorted or filtered view still reads the right
                // terminal from Main.Terminals.
                int realRowIndex = convertRowIndexToModel(rowIndex);
                Terminal t=Main.Terminals.get(realRowIndex);
                switch(realColumnIndex){
                    // The state column holds an ImageIcon, and its description text becomes the
                    // tooltip; getValueAt takes view indices, hence rowIndex and colIndex here
                    // rather than the model ones.
                    case TerminalListModel.StateIndex:tip = ((ImageIcon)getValueAt(rowIndex, colIndex)).getDescription();
                            break;
                    case TerminalListModel.DownloadedIndex:tip = t.getTachographDownloadedFormatString();
                            break;
                    case TerminalListModel.NextDownloadIndex:tip = t.getTachographNextDownloadDateFormatString();
                            break;
                    case TerminalListModel.LastCardDownloadIndex:tip = t.getCardLastDownloadDateFormatString();
                            break;
                    case TerminalListModel.NextCardDownloadIndex:tip = t.getCardNextDownloadDateFormatString();
                            break;
                    case TerminalListModel.LastOnlineIndex:tip = t.getTerminalLastOnlineFormatString();
                            break;
                }
                return tip;
            }
        }; 
        // Terminaladapter is set by a field initializer, and those run before the constructor
        // body, so it is already set when it is added here.
        tableVehicleList.addMouseListener(Terminaladapter); 
        // Shows the SwingX column control button, through which the user can hide and show columns
        // at run time.
        tableVehicleList.setColumnControlVisible(true);
        
        JScrollPane scrollPane = new JScrollPane(tableVehicleList);
        
        // Applies each column's width and default visibility from TerminalListModel. The view
        // index is recomputed for every column, so columns hidden in earlier iterations don't
        // shift the lookup; e.g. once model column 2 is hidden, model column 3 maps to view index
        // 2.
        for(int i=0;i<TerminalListModel.CollumCount;i++){
            tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setPreferredWidth(TerminalListModel.Width[i]);
            this.tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setVisible(TerminalListModel.Visible[i]);//Hide/Show column
         }
        
        // Wraps the table in a panel with a filter field and a Filter button that filter this
        // table's rows; the panel becomes the tab content.
        JPanel TerminaljPanel = AddFilter(scrollPane,tableVehicleList);
        // The tab is added with the total terminal count, and UpdateVehicleTitle immediately
        // rewrites it as visible/online; that call needs this tab to exist at index 1, so it must
        // follow addTab.
        tabView.addTab(messages.getString("MainWindow.Vehicles")+" ("+Main.Terminals.size()+")", createImageIcon("/IxteNix/images/client_icon_32x32.png",messages.getString("MainWindow.Vehicles")), TerminaljPanel);
        UpdateVehicleTitle();
        // The cards table is set up like the vehicle table: a tooltip override, the column
        // control, widths and visibility from DriverCardListModel, and a filter panel.
        DriverCardmodel = new DriverCardListModel(Main.DriverCards);
        tableCardList = new JXTable(DriverCardmodel) {
            //Implement table cell tool tips.
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                if(rowIndex<0) return "";
                int colIndex = columnAtPoint(p);
                int realColumnIndex = convertColumnIndexToModel(colIndex);
                int realRowIndex = convertRowIndexToModel(rowIndex);
                DriverCard d=Main.DriverCards.get(realRowIndex);
                switch(realColumnIndex){
                    // The display-error column shows one fixed localized help text rather than
                    // data from the card.
                    case DriverCardListModel.DisplayErrorIndex:tip = messages.getString("DisplayDriverCardsErrorsToolTipp");
                            break;
                    case DriverCardListModel.NextDownloadIndex:tip = d.getNextDownloadDateFormatString();
                            break;
                    case DriverCardListModel.LastDownloadIndex:tip = d.getLastDownloadDateFormatString();
                            break;
                }
                return tip;
            }
        }; 
        
        tableCardList.setColumnControlVisible(true);
        scrollPane = new JScrollPane(tableCardList);
        for(int i=0;i<DriverCardListModel.CollumCount;i++){
            tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setPreferredWidth(DriverCardListModel.Width[i]);
            this.tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setVisible(DriverCardListModel.Visible[i]);//Hide/Show column
         }
                
        JPanel DriverjPanel = AddFilter(scrollPane,tableCardList);
        // Added as the third tab, index 2, which UpdateCardsTitle and onMenuCards rely on; no
        // filter is active yet, so the count is every card row.
        tabView.addTab(messages.getString("MainWindow.Cards")+" ("+tableCardList.getRowCount()+")", createImageIcon("/IxteNix/images/driver_32x32.png",messages.getString("MainWindow.Cards")), DriverjPanel);
    }
    
    /**
     * Lays out the given scroll pane under a row holding a fixed 200-pixel filter field and a
     * Filter button, and wires both to one listener that filters the given table. It is called
     * once per data table.
     */
    private JPanel AddFilter(JScrollPane scrollPane,JXTable table){
        final JButton filterjButton = new JButton(messages.getString("Filter"));
        JPanel TerminaljPanel = new JPanel();
        JTextField filterjTextField = new javax.swing.JTextField();
        GroupLayout TerminaljPanelLayout = new GroupLayout(TerminaljPanel);
        TerminaljPanel.setLayout(TerminaljPanelLayout);
        TerminaljPanelLayout.setHorizontalGroup(
            TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane)
            .addGroup(TerminaljPanelLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(filterjTextField,GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterjButton)
                .addContainerGap(690, Short.MAX_VALUE))
        );
        TerminaljPanelLayout.setVerticalGroup(
            TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, TerminaljPanelLayout.createSequentialGroup()
                .addGroup(TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(filterjTextField,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(filterjButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPane,GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE))
        );
        // Runs on Enter in the field and on a button press. An empty field removes the filter.
        // Otherwise the text becomes a case-insensitive regular expression tested with find
        // against every column, so typing abc keeps a row that has ABC-12 in any cell.
        ActionListener filterActionListener;
        filterActionListener = (ActionEvent e) -> {
            String text = filterjTextField.getText();
            // The cast relies on JXTable installing a SwingX TableSortController as its row
            // sorter.
            TableSortController<TableModel> sorter = (TableSortController<TableModel>) table.getRowSorter();
            if( text.length() == 0 ) {
                sorter.setRowFilter(null);
            } else {
                //(?i) -> ignore case
                sorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
            }
            // One listener serves both panels; comparing the sorter's model with each table's
            // model decides which tab title to refresh, so the shown count follows the filter.
            if(sorter.getModel().equals(tableVehicleList.getModel()))UpdateVehicleTitle();
            else if(sorter.getModel().equals(tableCardList.getModel()))UpdateCardsTitle();
        };
        //de reguliere expressie "(?i)" zorgt ervoor dat het case insensitive wordt, "the.abel" is een regex met een "joker-teken-, ".", wat voor elk teken voldoet.
        filterjButton.addActionListener(filterActionListener);
        filterjTextField.addActionListener(filterActionListener);
        return TerminaljPanel;
    }
    
    /**
     * Sets the vehicles tab title to visible rows / online terminals. The stream maps every
     * terminal in Main.Terminals whose state is not StateOffline to 1 and sums from 0, regardless
     * of the filter; e.g. 12 rows shown and 7 terminals online gives (12/7).
     */
    private void UpdateVehicleTitle(){
        int online=0;
        online=Main.Terminals.stream().filter((t) -> (t.getTerminalState()!=Terminal.StateOffline)).map((_item) -> 1).reduce(online, Integer::sum);
        tabView.setTitleAt(1,messages.getString("MainWindow.Vehicles")+" ("+tableVehicleList.getRowCount()+"/"+Integer.toString(online)+")");
    }
    
    private void UpdateCardsTitle(){//Set title of cards tab with number of cards
        // getRowCount counts the rows left after filtering, so while a filter is active the title
        // shows only the matching cards.
        tabView.setTitleAt(2,messages.getString("MainWindow.Cards")+" ("+tableCardList.getRowCount()+")");
    }
    
    /**
     * fireTableDataChanged makes the table reread every row from Main.DriverCards before the title
     * count is refreshed; the null check skips that step if the model is not set.
     */
    public void DriverTableDataInserted(DriverCard c){//Reset DriverCard table data
        if (DriverCardmodel != null) {
            DriverCardmodel.fireTableDataChanged();
        }
        UpdateCardsTitle();//Set title of cards tab with number of cards
    }
    
    /**
     * Repaints one cell for a card. The row is the card's position in Main.DriverCards as found by
     * indexOf (equals-based), which is the model row because the model reads that list in order; a
     * card not in the list changes nothing. collumn is a model column index.
     */
    public void UpdateDriverTable(DriverCard c,int collumn) {//Update Driver table data
        if(DriverCardmodel==null)return;
        int row=Main.DriverCards.indexOf(c);//Get row number in list
        if(row==-1)return;
        try{
            // An out-of-range row or column is logged rather than rethrown, and the title is still
            // refreshed afterwards.
            DriverCardmodel.fireTableCellUpdated(row, collumn);
        }catch(java.lang.IndexOutOfBoundsException ex){
            Main.getLogger().error(null,ex);
        }
        UpdateCardsTitle();//Set title of cards tab with number of cards
    }
    
    /**
     * Repaints one terminal cell the same way: the model row is the terminal's index in
     * Main.Terminals, and a terminal not in the list is ignored. The title is refreshed because
     * the change may move the terminal in or out of the online count.
     */
    public void UpdateTerminalTable(Terminal term,int collumn){
        if(Main.Terminals==null)return;
        int row=Main.Terminals.indexOf(term);
        if(row==-1)return;
        try{
            Terminalmodel.fireTableCellUpdated(row, collumn);
        }catch(java.lang.IndexOutOfBoundsException ex){
            // The row and column are logged so the failing cell can be identified.
            Main.getLogger().error("Can't find row : {} collumn : {}",Integer.toString(row),Integer.toString(collumn));
        }
        UpdateVehicleTitle();
    }
    
    /**
     * Asks a running command to stop by adding State.Break to the socket's wstate collection for
     * the worker thread to act on, without waiting for it. With no live worker thread, an
     * information dialog (message type 1) is shown instead.
     */
    public void CancelCommand(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive()){
            t.Socket.wstate.add(TachographRemote.State.Break);
        }
        else Globals.showMessageDialog(tableVehicleList, messages.getString("NoCommandInProgress"), Main.GetTitle(), 1);
    }
    
    /**
     * Unlike the download commands, this checks no thread itself: Main.CheckOnlineState decides,
     * and a false result shows the another-command error. The terminal's last message is cleared
     * first.
     */
    public void CheckOnlineStatus(Terminal t){
        t.clearLastMessage();
        if(!Main.CheckOnlineState(t)) Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * The busy check that opens this and most other command methods allows one worker thread per
     * terminal: while TerminalThread is alive a new command is refused with an error dialog.
     * Otherwise a modal Download dialog opens at the click's screen position.
     */
    public void DownloadTachograph(Terminal t,int x,int y){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            Download d=new Download(getFrames()[0],true,x,y,t);
            // The download starts only when the dialog returns RET_OK; the chosen days and the
            // detailed-speed choice go into the new socket. x and y are the click position on
            // screen.
            if(d.getReturnStatus()== Download.RET_OK) {
                try{
                    // The download flags are cleared and only the tachograph flag is set before
                    // the socket is built, so the new command starts from a fresh flag set.
                    t.clearDownload();
                    t.setDownloadTachograph();
                    t.setManualdownload(true);
                    t.Socket=new TachographRemote(t,d.getDownloadDays(),d.getDownloadDetailedSpeed());
                    Main.StartTerminalThread(t);
                    //Start new Thread with Socket
                }catch (NumberFormatException er) {
                    Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Sets the flags for both card slots and starts the new socket at State.InitializeDownload.
     */
    public void DownloadCards(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.InitializeDownload;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Same flags as DownloadCards, but the socket starts directly at DownloadCard1Data instead of
     * InitializeDownload, and the terminal is set to StateSending before the thread starts.
     */
    public void DownloadLastCards(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.DownloadCard1Data;
            t.setTerminalState(Terminal.StateSending);
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Tachograph counterpart of DownloadLastCards: only the tachograph flag is set, the socket
     * starts at DownloadTachographData and the terminal is marked StateSending.
     */
    public void DownloadLastTachographData(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.clearDownload();
            t.setDownloadTachograph();
            t.setManualdownload(true);
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.DownloadTachographData;
            t.setTerminalState(Terminal.StateSending);
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Two-step command. A GetAPList socket is started, then this method blocks for up to 20
     * seconds on that socket's monitor, which must be held to call wait; it resumes early if that
     * socket is notified.
     */
    public void GetAPList(Terminal t,int x,int y){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.GetAPList;
            // Cleared before the thread starts, so a list left over from an earlier call can't be
            // taken as this call's reply.
            t.AP=null;
            Main.StartTerminalThread(t);
            synchronized(t.Socket){
                try {
                    t.Socket.wait(20000); //Wait for response (max 20sec)
                } catch (InterruptedException ex) {
                    t.getLogger().error(null,ex);
                }
            }
            // The dialog opens only if the worker filled t.AP in time and APListData is loaded; a
            // timeout or missing data leads to the not-implemented error.
            if(t.AP!=null && APListData.isLoaded()){
                APList d=new APList(t,getFrames()[0],true,x,y);
                if(d.getReturnStatus()== APList.RET_OK) {
                    //Save APList for later usage
                    t.AP=d.GetData();
                    // The thread is checked again because the GetAPList worker may still be
                    // running after the wait; only an idle terminal gets a SetAPList socket,
                    // started after t.AP has been replaced with the dialog's data.
                    if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
                    else{
                        t.Socket=new TachographRemote(t);
                        t.Socket.tstate=TachographRemote.State.SetAPList;
                        Main.StartTerminalThread(t);//Start API Thread for setting the new APList
                    }
                }
            }
            else Globals.showMessageDialog(tableVehicleList, messages.getString("APNotImplemented"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Lets the user pick a file and starts a socket built with that File. The .mhx filter is added
     * next to the chooser's default all-files filter, so other files can still be chosen, and
     * cancelling the chooser starts nothing.
     */
    private void UpdateFW(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            JFileChooser fc = new JFileChooser(); 

            FileFilter ff = new FileNameExtensionFilter(messages.getString("MotorolaHexFile"), "mhx");

            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(Main.TermTable);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                t.Socket=new TachographRemote(t,file);
                Main.StartTerminalThread(t);//Start new Thread with Socket and file
            }
        }
    }
    
    /**
     * Same chooser flow as UpdateFW, but with a .ddd filter, and the socket gets the absolute path
     * as a String.
     */
    private void CheckTachographFile(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            JFileChooser fc = new JFileChooser(); 

            FileFilter ff = new FileNameExtensionFilter("Tachograph Downloaded file.", "ddd");

            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(Main.TermTable);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String file = fc.getSelectedFile().getAbsolutePath();
                t.Socket=new TachographRemote(t,file);
                Main.StartTerminalThread(t);//Start new Thread with Socket and file
            }
        }
    }
    
    private void CheckDriverCardFile(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            JFileChooser fc = new JFileChooser(); 

            FileFilter ff = new FileNameExtensionFilter("DriverCard Downloaded file.", "ddd");

            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(Main.TermTable);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String file = fc.getSelectedFile().getAbsolutePath();
                // The extra false argument selects a different TachographRemote constructor from
                // the one CheckTachographFile uses, though both pass a .ddd path.
                t.Socket=new TachographRemote(t,file,false);
                Main.StartTerminalThread(t);//Start new Thread with Socket and file
            }
        }
    }
    
    /**
     * Starts a socket at State.ReadParameter with the same download flags as a tachograph
     * download.
     */
    public void ReadParameter(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            try{
                t.clearDownload();
                t.setDownloadTachograph();
                t.setManualdownload(true);
                t.Socket=new TachographRemote(t);
                t.Socket.tstate=TachographRemote.State.ReadParameter;
                Main.StartTerminalThread(t);
                //Start new Thread with Socket
            }catch (NumberFormatException er) {
                Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public void SendATCommand(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            try{
                String s=Globals.showInputDialog(MainWindow.this,"Enter AT Command:","AT Command",JOptionPane.PLAIN_MESSAGE);
                // A cancelled dialog starts nothing and leaves the download flags as they were.
                if (s == null) return;
                t.clearDownload();
                t.setDownloadTachograph();
                t.setManualdownload(true);
                // getBytes uses the platform's default charset, so the socket gets the typed text
                // in that encoding with nothing appended.
                byte[] b=s.getBytes();
                t.Socket=new TachographRemote(t,b);
                Main.StartTerminalThread(t);
                //Start new Thread with Socket
            }catch (NumberFormatException er) {
                Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public void ReadTerminalSettings(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            // Uses the TachographRemote constructor that takes a byte and an int, with both values
            // fixed here.
            t.Socket=new TachographRemote(t,(byte) 0x06,1);
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Sets the delete-all flag and starts the socket at State.DeleteTachographData.
     */
    private void Erase(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.setDeleteAll();
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.DeleteTachographData;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Starts a socket at State.Restart without changing any download flag.
     */
    public void RestartTerminal(Terminal t){
        if(t.TerminalThread!=null && t.TerminalThread.isAlive())Globals.showMessageDialog(tableVehicleList, messages.getString("AnotherCommandInProgress"),GetName()+messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        else{
            t.Socket=new TachographRemote(t);
            t.Socket.tstate=TachographRemote.State.Restart;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Handles clicks on the vehicle table: it selects the row under the pointer, then on a popup
     * trigger builds a new AWT menu for that terminal. Each item's action captures the terminal
     * and the event, so later dialogs open at the original click's screen position.
     */
    private final MouseAdapter Terminaladapter = new MouseAdapter() {

        // The popup trigger comes with the press on some platforms (X11) and with the release on others.
        @Override
        public void mousePressed(MouseEvent e) {
            mouseReleased(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
                // Selecting the row under the pointer first makes a right-click act on the clicked
                // row rather than on an older selection; a click below the rows clears the
                // selection, and the check that follows returns.
                int r = tableVehicleList.rowAtPoint(e.getPoint());
                if (r >= 0 && r < tableVehicleList.getRowCount()) {
                        tableVehicleList.setRowSelectionInterval(r, r);
                } else {
                        tableVehicleList.clearSelection();
                }

                if(tableVehicleList.getSelectedRow()==-1)return;
                // A model row, so sorting and filtering don't change which terminal is taken from
                // Main.Terminals.
                int rowindex = tableVehicleList.convertRowIndexToModel(tableVehicleList.getSelectedRow());
                if (rowindex < 0){return;}
                if(Main.Terminals==null)return;
                final Terminal t = Main.Terminals.get(rowindex);
                
                // The popup trigger is checked on press and on release; a click outside any row
                // has already returned above.
                if (e.isPopupTrigger() && e.getComponent() instanceof JXTable) {
                    PopupMenu popup = new PopupMenu();
                    MenuItem mi = new MenuItem();
                    mi.setLabel(Stringformat(messages.getString("VechicleMenu"),t.getRegistrationNumber()));
                    // The first item is a disabled header showing the terminal's registration
                    // number.
                    mi.setEnabled(false);
                    popup.add(mi);
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("OnlineCheck"));//Online Check
                    mi.setName("mnu_0");
                    popup.add(mi);
                    mi.addActionListener(evt -> CheckOnlineStatus(t));
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("DownloadCurrentTachograph"));//Download Current Tachograph Data
                    // Items that talk to the terminal are disabled while it is StateOffline;
                    // Online Check and Cancel Command stay enabled in every state.
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> DownloadTachograph(t,e.getXOnScreen(),e.getYOnScreen()));
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("DownloadCurrentCards"));//Download Current Cards Data
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> DownloadCards(t));
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("DownloadLastTachograph"));//Download last Tachograph Data
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> DownloadLastTachographData(t));
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("DownloadLastCards"));//Download last Cards Data
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> DownloadLastCards(t));
                    // The access point list item appears only for terminals whose ID starts with
                    // TSW.
                    if(t.getID().startsWith("TSW")){
                        popup.addSeparator();
                        mi = new MenuItem();
                        mi.setLabel(messages.getString("GetAPList"));//Get AccessPoint List
                        if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> GetAPList(t,e.getXOnScreen(),e.getYOnScreen()));
                    }
                    popup.addSeparator();
                    // The items in this block appear only when Main.UserMode is 1.
                    if (Main.UserMode == 1) {
                        mi = new MenuItem();
                        mi.setLabel(messages.getString("UpdateFW"));//Update Firmware
                        if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> UpdateFW(t));
                        mi = new MenuItem();
                        mi.setLabel("Check Tachograph File");
                        if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> CheckTachographFile(t));
                        mi = new MenuItem();
                        mi.setLabel("Check DriverCard File");
                        if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> CheckDriverCardFile(t));
                        mi = new MenuItem();
                        mi.setLabel("Read Parameters");
                        if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> {
                            ReadParameter(t);
                        });
                        mi = new MenuItem();
                        mi.setLabel("Terminal Settings");
                        // Terminal Settings, and Send AT Command below, also require the
                        // terminal's own capability checks to return true.
                        if(t.getTerminalState()==Terminal.StateOffline || !t.TerminalSettingsAvailable())mi.setEnabled(false);
                        popup.add(mi);
                        mi.addActionListener(evt -> ReadTerminalSettings(t));
                        mi = new MenuItem();
                        mi.setLabel("Send AT Command");
                        if(t.getTerminalState()==Terminal.StateOffline || !t.SendATCommand())mi.setEnabled(false);
                        else mi.setEnabled(true);
                        popup.add(mi);
                        mi.addActionListener(evt -> {
                            SendATCommand(t);
                        });
                    }
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("EraseDownloads"));//Erase Tachograph Download
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> {
                        Erase(t);
                    });
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("RestartTerminal"));//Restart Terminal
                    if(t.getTerminalState()==Terminal.StateOffline)mi.setEnabled(false);
                    popup.add(mi);
                    mi.addActionListener(evt -> RestartTerminal(t));
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(messages.getString("CancelCommand"));//Cancel Command
                    popup.add(mi);
                    mi.addActionListener(evt -> CancelCommand(t));
                    // An AWT PopupMenu needs a parent component before show is called, so it is
                    // added to the table first; each trigger adds a new menu.
                    tableVehicleList.add(popup);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
        }
    };

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates the status tab, its Clear button and the menu bar; the vehicle and card tabs are
        // added later by the constructor.
        tabView = new javax.swing.JTabbedPane();
        StatusPanel = new javax.swing.JPanel();
        StatusScrollPane = new javax.swing.JScrollPane();
        tableStatusList = new org.jdesktop.swingx.JXTable();
        Clear = new javax.swing.JButton();
        MenuBar = new javax.swing.JMenuBar();
        FileMenu = new javax.swing.JMenu();
        SettingItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        LoginLogoutItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        ExitItem = new javax.swing.JMenuItem();
        ViewMenu = new javax.swing.JMenu();
        StatusItem = new javax.swing.JMenuItem();
        VehiclesItem = new javax.swing.JMenuItem();
        CardsItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        RefreshItem = new javax.swing.JMenuItem();
        HelpMenu = new javax.swing.JMenu();
        HelpItem = new javax.swing.JMenuItem();
        AboutItem = new javax.swing.JMenuItem();

        // The window title is the program name followed by the version string.
        setTitle(GetName()+GetVersionStr());
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/client_online_32x32.png")).getImage());

        // The status table shows the public modelStatusListTable, so rows added to that model
        // appear here.
        tableStatusList.setModel(modelStatusListTable);
        tableStatusList.setColumnControlVisible(true);
        StatusScrollPane.setViewportView(tableStatusList);

        Clear.setText(messages.getString("MainWindow.ClearLog"));
        Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout StatusPanelLayout = new javax.swing.GroupLayout(StatusPanel);
        StatusPanel.setLayout(StatusPanelLayout);
        StatusPanelLayout.setHorizontalGroup(
            StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(StatusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(StatusScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 999, Short.MAX_VALUE)
                    .addComponent(Clear))
                .addContainerGap())
        );
        StatusPanelLayout.setVerticalGroup(
            StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(StatusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Clear)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(StatusScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Status is the first tab, index 0, so the constructor's vehicle and card tabs land at 1
        // and 2.
        tabView.addTab(messages.getString("MainWindow.Status"), new ImageIcon(getClass().getResource("/IxteNix/images/status_32x32.png")), StatusPanel);

        FileMenu.setText(messages.getString("MainWindow.File"));
        // Accelerators: Ctrl+S settings, Ctrl+L logout, Ctrl+X exit, Ctrl+1 to Ctrl+3 switch tabs,
        // F5 refresh and F1 help; About has none.
        SettingItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        SettingItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/global_settings_24x24.png")));
        SettingItem.setText(messages.getString("MainWindow.Settings"));
        SettingItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuSettings(evt);
            }
        });
        FileMenu.add(SettingItem);
        FileMenu.add(jSeparator1);

        LoginLogoutItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.CTRL_MASK));
        LoginLogoutItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/logout_24x24.png")));
        LoginLogoutItem.setText(messages.getString("MainWindow.Logout"));
        LoginLogoutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuLoginLogout(evt);
            }
        });
        FileMenu.add(LoginLogoutItem);
        FileMenu.add(jSeparator2);

        ExitItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        ExitItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/exit_24x24.png")));
        ExitItem.setText(messages.getString("MainWindow.Exit"));
        ExitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuExit(evt);
            }
        });
        FileMenu.add(ExitItem);

        MenuBar.add(FileMenu);

        ViewMenu.setText(messages.getString("MainWindow.View"));
        StatusItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_1, java.awt.event.InputEvent.CTRL_MASK));
        StatusItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/status_24x24.png")));
        StatusItem.setText(messages.getString("MainWindow.Status"));
        StatusItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuStatus(evt);
            }
        });
        ViewMenu.add(StatusItem);

        VehiclesItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_2, java.awt.event.InputEvent.CTRL_MASK));
        VehiclesItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/client_icon_24x24.png")));
        VehiclesItem.setText(messages.getString("MainWindow.Vehicles"));
        VehiclesItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuVehicles(evt);
            }
        });
        ViewMenu.add(VehiclesItem);

        CardsItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_3, java.awt.event.InputEvent.CTRL_MASK));
        CardsItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/driver_24x24.png")));
        CardsItem.setText(messages.getString("MainWindow.Cards"));
        CardsItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuCards(evt);
            }
        });
        ViewMenu.add(CardsItem);
        ViewMenu.add(jSeparator4);

        RefreshItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        RefreshItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/refresh_24x24.png")));
        RefreshItem.setText(messages.getString("MainWindow.Refresh"));
        RefreshItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RefreshItemActionPerformed(evt);
            }
        });
        ViewMenu.add(RefreshItem);

        MenuBar.add(ViewMenu);

        HelpMenu.setText(messages.getString("MainWindow.Help"));
        HelpItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        HelpItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/help_24x24.png")));
        HelpItem.setText(messages.getString("MainWindow.Help"));
        HelpItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuHelp(evt);
            }
        });
        HelpMenu.add(HelpItem);

        AboutItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/about_24x24.png")));
        AboutItem.setText(messages.getString("MainWindow.About"));
        AboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuAbout(evt);
            }
        });
        HelpMenu.add(AboutItem);

        MenuBar.add(HelpMenu);

        setJMenuBar(MenuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabView)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabView, javax.swing.GroupLayout.Alignment.TRAILING)
        );

        tabView.getAccessibleContext().setAccessibleName(messages.getString("MainWindow.Status"));

        // pack sizes the frame to its preferred size, which the constructor then reads to center
        // the window.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void onMenuStatus(ActionEvent evt) {
        // The tab indices match the order the tabs are added: 0 status, 1 vehicles, 2 cards.
        tabView.setSelectedIndex(0);
    }

    private void onMenuVehicles(ActionEvent evt) {
        tabView.setSelectedIndex(1);
    }

    private void onMenuCards(ActionEvent evt) {
        tabView.setSelectedIndex(2);
    }

    private void onMenuLoginLogout(ActionEvent evt) {
        Main.logout();
    }

    private void onMenuSettings(ActionEvent evt) {
        // Each use opens a new settings window; the About item below does the same with its own
        // window.
        SettingsWindow s = new SettingsWindow();
        s.setVisible(true);
    }

    private void onMenuExit(ActionEvent evt) {
        Main.Exit();
    }

    private void onMenuHelp(ActionEvent evt) {
        showHelp();
    }

    private void onMenuAbout(ActionEvent evt) {
        AboutWindow a = new AboutWindow();
        a.setVisible(true);
    }

    private void RefreshItemActionPerformed(ActionEvent evt) {
        // A reload is refused with a warning while Main reports that terminals are still loading;
        // otherwise the status log is emptied before the list is reread.
        if (!LoadingTerminals) {
            this.modelStatusListTable.setRowCount(0);
            Main.ReadTerminalList();
        }
        else Globals.showMessageDialog(this, messages.getString("PleasWaitLoadingTerminals"), GetName()+messages.getString("WarningTitle"), JOptionPane.WARNING_MESSAGE);
    }

    private void ClearActionPerformed(ActionEvent evt) {
        // Empties only the status log; the vehicle and card tables are left as they are.
        this.modelStatusListTable.setRowCount(0);
    }

    /**
     * Opens the help URL from Settings in the system browser. Nothing happens if the desktop API
     * or its browse action is unsupported, and an IOException or a malformed URL is caught without
     * any message.
     */
    public static void showHelp(){
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            try {
                URI uri = new URI(Settings.getHelpUrl());
                desktop.browse(uri);
            } catch (IOException | URISyntaxException e) {
            }
        }
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem AboutItem;
    private javax.swing.JMenuItem CardsItem;
    private javax.swing.JButton Clear;
    private javax.swing.JMenuItem ExitItem;
    private javax.swing.JMenu FileMenu;
    private javax.swing.JMenuItem HelpItem;
    private javax.swing.JMenu HelpMenu;
    private javax.swing.JMenuItem LoginLogoutItem;
    private javax.swing.JMenuBar MenuBar;
    private javax.swing.JMenuItem RefreshItem;
    private javax.swing.JMenuItem SettingItem;
    private javax.swing.JMenuItem StatusItem;
    private javax.swing.JPanel StatusPanel;
    private javax.swing.JScrollPane StatusScrollPane;
    private javax.swing.JMenuItem VehiclesItem;
    private javax.swing.JMenu ViewMenu;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JTabbedPane tabView;
    /**
     * Created in the constructor rather than in initComponents so that it can carry the tooltip
     * override.
     */
    private JXTable tableVehicleList;
    /**
     * Static, so one reference is shared by every MainWindow and can be reached without an
     * instance; each initComponents call sets it to the table it creates.
     */
    public static JXTable tableStatusList;
    /**
     * Final and assigned once in the constructor, after the vehicle tab has been built.
     */
    private final JXTable tableCardList;
    // End of variables declaration//GEN-END:variables
}
