/*
 * Edits the program's settings in one scrolling form and copies them back only when Ok is pressed.
 * The constructor builds the controls in initComponents and then fills each one from Settings, or
 * from Main.s for the search directory. Save does the reverse for every control and saves the
 * settings file. When either download interval changed, it also has Terminal recompute the
 * download dates. Cancel and the window's close box discard the edits, since nothing is written
 * until Save runs.
 */
package IxteNix;

import static IxteNix.Main.messages;

/**
 * The settings that only this window sets: server and proxy, files and directories, downloads,
 * uploads, updates and the program's contact data. Ok applies them and saves the settings file;
 * changed download intervals move every vehicle's next download dates.
 */
public class SettingsWindow extends javax.swing.JFrame {

    /**
     * initComponents must run first, since it creates every control that the following lines fill;
     * each value set here replaces the initial value of that control's spinner model.
     */
    public SettingsWindow() {
        initComponents();
        ServerNamejTextField.setText(Settings.getServerName());
        ServerPortjSpinner.setValue(Settings.getServerPort());
        KeepAlivejSpinner.setValue(Settings.getKeepAliveTime());
        ConnectionTypejSpinner.setValue(Settings.getConnectionType());
        ProxyServerjTextField.setText(Settings.getProxySOCKSServername());
        ProxyPortjSpinner.setValue(Settings.getProxySOCKSPort());
        ProxyUserjTextField.setText(Settings.getProxySOCKSUsername());
        // Password fields keep their text masked; Save reads it back through getPassword.
        ProxyPasswordjPasswordField.setText(Settings.getProxySOCKSPassword());
        StorageDirectoryjTextField.setText(Settings.getStorageDirectory());
        TempDirectoryjTextField.setText(Settings.getTempDirectory());
        // The only field read from the Main.s instance instead of Settings' static getters, and
        // Save writes it back the same way.
        SearchDirectoryjTextField.setText(Main.s.getSearchDirectory());
        SeparateDirjCheckBox.setSelected(Settings.getSeparateDir());
        // The int cast boxes the format as an Integer, which the (Integer) cast in Save needs.
        FileFormatjSpinner.setValue((int) Settings.getFileFormat());
        VehicleFilenamejTextField.setText(Settings.getVehicleFilename());
        CardFilenamejTextField.setText(Settings.getCardFilename());
        // Days to download and the two intervals in days, held in spinners whose models cap them
        // at 9999 and 365.
        DownloadDaysjSpinner.setValue(Settings.getTachographDownloadDays());
        TachographIntervaljSpinner.setValue(Settings.getTachographDownloadDaysInterval());
        CardIntervaljSpinner.setValue(Settings.getCardDownloadDaysInterval());
        DownloadRoamingjCheckBox.setSelected(Settings.isDownloadRoaming());
        DetailedSpeedjCheckBox.setSelected(Settings.isDownloadDetailedSpeed());
        DisableSignatureCheckjCheckBox.setSelected(Settings.isDisableSignatureCheck());
        CompanyCardjTextField.setText(Settings.getCompanyCard());
        // Shown as two uppercase hex digits per byte, so that Save can turn the text back into
        // bytes with Globals.getByteArray.
        CompanyCardSerialjTextField.setText(Globals.getHexString(Settings.getCompanySerialNumber()));
        UploadjCheckBox.setSelected(Settings.isUploadeToTachosafe());
        UploadURLjTextField.setText(Settings.getUploadeToTachosafeURL());
        FTPjCheckBox.setSelected(Settings.isFTP());
        FTPHostjTextField.setText(Settings.getFTPHostName());
        FTPUserjTextField.setText(Settings.getFTPUserName());
        FTPPasswordjPasswordField.setText(Settings.getFTPPassword());
        FTPPathjTextField.setText(Settings.getFTPPpath());
        FTPMovejCheckBox.setSelected(Settings.isFTPMoveFiles());
        FTPMoveDirectoryjTextField.setText(Settings.getFTPMoveDirectory());
        UpdateServerjTextField.setText(Settings.getUpdateServer());
        UpdateIntervaljSpinner.setValue(Settings.getUpdateInterval());
        UpdateDirectoryjTextField.setText(Settings.getUpdateDirectory());
        ExecutableFileNamejTextField.setText(Settings.getExecutableFileName());
        LanguagejTextField.setText(Settings.getLanguage());
        CountryjTextField.setText(Settings.getCountry());
        ProgramNamejTextField.setText(Settings.getProgramName());
        EmailjTextField.setText(Settings.getEmail());
        PhonejTextField.setText(Settings.getPhone());
        WebsitejTextField.setText(Settings.getWebsite());
        HelpUrljTextField.setText(Settings.getHelpUrl());
        // The address is multi-line text, so it sits in a text area rather than a field.
        AddressjTextArea.setText(Settings.getAddress());
        // Centers the window on the screen; this comes after pack in initComponents, so the
        // centering uses the final size.
        setLocationRelativeTo(null);
    }

    /**
     * Copies every control into Settings, saves the settings file, then recomputes download dates
     * if an interval changed. Only the Ok button calls it.
     */
    private void Save() {
        // The old intervals are captured before the setters below overwrite them, so the
        // comparison at the end can tell whether either changed.
        int tachographinterval = Settings.getTachographDownloadDaysInterval();
        int cardinterval = Settings.getCardDownloadDaysInterval();
        Settings.setServerName(ServerNamejTextField.getText());
        // These casts need each spinner's value to be an Integer, as the number models built in
        // initComponents hold.
        Settings.setServerPort((Integer) ServerPortjSpinner.getValue());
        Settings.setKeepAliveTime((Integer) KeepAlivejSpinner.getValue());
        Settings.setConnectionType((Integer) ConnectionTypejSpinner.getValue());
        Settings.setProxySOCKSServername(ProxyServerjTextField.getText());
        Settings.setProxySOCKSPort((Integer) ProxyPortjSpinner.getValue());
        Settings.setProxySOCKSUsername(ProxyUserjTextField.getText());
        // getPassword returns characters, turned here into the String the setter takes.
        Settings.setProxySOCKSPassword(new String(ProxyPasswordjPasswordField.getPassword()));
        Settings.setStorageDirectory(StorageDirectoryjTextField.getText());
        Settings.setTempDirectory(TempDirectoryjTextField.getText());
        // Written to Main.s, matching where the constructor read it.
        Main.s.setSearchDirectory(SearchDirectoryjTextField.getText());
        Settings.setSeparateDir(SeparateDirjCheckBox.isSelected());
        // byteValue narrows the spinner's Integer; the model keeps it at 0.
        Settings.setFileFormat(((Integer) FileFormatjSpinner.getValue()).byteValue());
        Settings.setVehicleFilename(VehicleFilenamejTextField.getText());
        Settings.setCardFilename(CardFilenamejTextField.getText());
        Settings.setTachographDownloadDays((Integer) DownloadDaysjSpinner.getValue());
        Settings.setTachographDownloadDaysInterval((Integer) TachographIntervaljSpinner.getValue());
        Settings.setCardDownloadDaysInterval((Integer) CardIntervaljSpinner.getValue());
        Settings.setDownloadRoaming(DownloadRoamingjCheckBox.isSelected());
        Settings.setDownloadDetailedSpeed(DetailedSpeedjCheckBox.isSelected());
        Settings.setDisableSignatureCheck(DisableSignatureCheckjCheckBox.isSelected());
        Settings.setCompanyCard(CompanyCardjTextField.getText());
        // Each two characters become one byte: "0A1B" gives {0x0A, 0x1B}. An odd last character is
        // dropped. A non-hex pair throws NumberFormatException, which leaves Save before
        // Settings.Save and keeps the window open, with the setters above already applied.
        Settings.setCompanySerialNumber(Globals.getByteArray(CompanyCardSerialjTextField.getText()));
        Settings.setUploadeToTachosafe(UploadjCheckBox.isSelected());
        Settings.setUploadeToTachosafeURL(UploadURLjTextField.getText());
        Settings.setFTP(FTPjCheckBox.isSelected());
        Settings.setFTPHostName(FTPHostjTextField.getText());
        Settings.setFTPUserName(FTPUserjTextField.getText());
        Settings.setFTPPassword(new String(FTPPasswordjPasswordField.getPassword()));
        Settings.setFTPPpath(FTPPathjTextField.getText());
        Settings.setFTPMoveFiles(FTPMovejCheckBox.isSelected());
        Settings.setFTPMoveDirectory(FTPMoveDirectoryjTextField.getText());
        Settings.setUpdateServer(UpdateServerjTextField.getText());
        Settings.setUpdateInterval((Integer) UpdateIntervaljSpinner.getValue());
        Settings.setUpdateDirectory(UpdateDirectoryjTextField.getText());
        Settings.setExecutableFileName(ExecutableFileNamejTextField.getText());
        Settings.setLanguage(LanguagejTextField.getText());
        Settings.setCountry(CountryjTextField.getText());
        Settings.setProgramName(ProgramNamejTextField.getText());
        Settings.setEmail(EmailjTextField.getText());
        Settings.setPhone(PhonejTextField.getText());
        Settings.setWebsite(WebsitejTextField.getText());
        Settings.setHelpUrl(HelpUrljTextField.getText());
        Settings.setAddress(AddressjTextArea.getText());
        // Runs after every setter above, so the saved file holds all the edited values.
        Settings.Save();
        // Only a change to either interval triggers the recomputation; for example tachograph 80
        // to 60 days runs it, while saving with both intervals untouched skips it.
        if (tachographinterval != Settings.getTachographDownloadDaysInterval() || cardinterval != Settings.getCardDownloadDaysInterval()) {
            Terminal.UpdateDownloadDates();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code: the controls are created and labelled here, so the fields are null
        // until this runs.
        jPanel = new javax.swing.JPanel();
        jScrollPane = new javax.swing.JScrollPane();
        // The buttons are made here but labelled and wired after the grid is filled.
        CheckUpdatejButton = new javax.swing.JButton();
        OKjButton = new javax.swing.JButton();
        CanceljButton = new javax.swing.JButton();

        // Closing by the title bar disposes only this window, like Cancel, without applying the
        // edits or ending the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetName() + messages.getString("Settings"));

        // Zero rows lets the grid grow to any number of rows with two columns, so each label added
        // below lands left of the control added after it. Adding one out of order would shift
        // every later pair. Gaps are 6 pixels across and 2 down.
        jPanel.setLayout(new java.awt.GridLayout(0, 2, 6, 2));
        ServerNamejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ServerName")));
        jPanel.add(ServerNamejTextField);
        ServerPortjSpinner = new javax.swing.JSpinner();
        // 0 to 65535, the range of TCP port numbers; the proxy port below uses the same range.
        ServerPortjSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 65535, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ServerPort")));
        jPanel.add(ServerPortjSpinner);
        KeepAlivejSpinner = new javax.swing.JSpinner();
        // Starts at 300 and steps by 60 between 60 and 86400; the constructor then shows the
        // stored value.
        KeepAlivejSpinner.setModel(new javax.swing.SpinnerNumberModel(300, 60, 86400, 60));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.KeepAlive")));
        jPanel.add(KeepAlivejSpinner);
        ConnectionTypejSpinner = new javax.swing.JSpinner();
        // Only 0 or 1 can be chosen.
        ConnectionTypejSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 1, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ConnectionType")));
        jPanel.add(ConnectionTypejSpinner);
        ProxyServerjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ProxyServer")));
        jPanel.add(ProxyServerjTextField);
        ProxyPortjSpinner = new javax.swing.JSpinner();
        ProxyPortjSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 65535, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ProxyPort")));
        jPanel.add(ProxyPortjSpinner);
        ProxyUserjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ProxyUser")));
        jPanel.add(ProxyUserjTextField);
        ProxyPasswordjPasswordField = new javax.swing.JPasswordField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ProxyPassword")));
        jPanel.add(ProxyPasswordjPasswordField);
        StorageDirectoryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.StorageDirectory")));
        jPanel.add(StorageDirectoryjTextField);
        TempDirectoryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.TempDirectory")));
        jPanel.add(TempDirectoryjTextField);
        SearchDirectoryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.SearchDirectory")));
        jPanel.add(SearchDirectoryjTextField);
        SeparateDirjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.SeparateDir")));
        jPanel.add(SeparateDirjCheckBox);
        FileFormatjSpinner = new javax.swing.JSpinner();
        // Minimum, maximum and start are all 0, so 0 is the only selectable format, matching
        // FileNameExpander, which warns on any other and uses its default.
        FileFormatjSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 0, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FileFormat")));
        jPanel.add(FileFormatjSpinner);
        VehicleFilenamejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.VehicleFilename")));
        jPanel.add(VehicleFilenamejTextField);
        CardFilenamejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.CardFilename")));
        jPanel.add(CardFilenamejTextField);
        DownloadDaysjSpinner = new javax.swing.JSpinner();
        // 1 to 9999, starting at 90 until the constructor sets the stored value.
        DownloadDaysjSpinner.setModel(new javax.swing.SpinnerNumberModel(90, 1, 9999, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.DownloadNrDays")));
        jPanel.add(DownloadDaysjSpinner);
        TachographIntervaljSpinner = new javax.swing.JSpinner();
        // Both download intervals range from 1 to 365 days; these two are the values whose change
        // makes Save recompute download dates.
        TachographIntervaljSpinner.setModel(new javax.swing.SpinnerNumberModel(80, 1, 365, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.TachographInterval")));
        jPanel.add(TachographIntervaljSpinner);
        CardIntervaljSpinner = new javax.swing.JSpinner();
        CardIntervaljSpinner.setModel(new javax.swing.SpinnerNumberModel(18, 1, 365, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.CardInterval")));
        jPanel.add(CardIntervaljSpinner);
        DownloadRoamingjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("EnableInRoaming")));
        jPanel.add(DownloadRoamingjCheckBox);
        DetailedSpeedjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("DownloadDetailedSpeed")));
        jPanel.add(DetailedSpeedjCheckBox);
        DisableSignatureCheckjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.DisableSignatureCheck")));
        jPanel.add(DisableSignatureCheckjCheckBox);
        CompanyCardjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("CompanyCard")));
        jPanel.add(CompanyCardjTextField);
        // Holds the company card serial as hex text, converted both ways with the Globals hex
        // helpers.
        CompanyCardSerialjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.CompanyCardSerial")));
        jPanel.add(CompanyCardSerialjTextField);
        UploadjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Upload")));
        jPanel.add(UploadjCheckBox);
        UploadURLjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.UploadURL")));
        jPanel.add(UploadURLjTextField);
        FTPjCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTP")));
        jPanel.add(FTPjCheckBox);
        // Host with an optional ":2121"-style port suffix, which FTPUpload splits off at the
        // colon.
        FTPHostjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPHost")));
        jPanel.add(FTPHostjTextField);
        FTPUserjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPUser")));
        jPanel.add(FTPUserjTextField);
        FTPPasswordjPasswordField = new javax.swing.JPasswordField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPPassword")));
        jPanel.add(FTPPasswordjPasswordField);
        // Base path on the server; FTPUpload joins it with each row's directory and skips the
        // empty parts left by extra slashes.
        FTPPathjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPPath")));
        jPanel.add(FTPPathjTextField);
        FTPMovejCheckBox = new javax.swing.JCheckBox();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPMove")));
        jPanel.add(FTPMovejCheckBox);
        // Local directory the uploaded files are moved to when the move box is ticked.
        FTPMoveDirectoryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.FTPMoveDirectory")));
        jPanel.add(FTPMoveDirectoryjTextField);
        UpdateServerjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.UpdateServer")));
        jPanel.add(UpdateServerjTextField);
        UpdateIntervaljSpinner = new javax.swing.JSpinner();
        // 1 to 365, starting at 7.
        UpdateIntervaljSpinner.setModel(new javax.swing.SpinnerNumberModel(7, 1, 365, 1));
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.UpdateInterval")));
        jPanel.add(UpdateIntervaljSpinner);
        UpdateDirectoryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.UpdateDirectory")));
        jPanel.add(UpdateDirectoryjTextField);
        ExecutableFileNamejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ExecutableFileName")));
        jPanel.add(ExecutableFileNamejTextField);
        LanguagejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Language")));
        jPanel.add(LanguagejTextField);
        CountryjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Country")));
        jPanel.add(CountryjTextField);
        ProgramNamejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.ProgramName")));
        jPanel.add(ProgramNamejTextField);
        EmailjTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Email")));
        jPanel.add(EmailjTextField);
        PhonejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Phone")));
        jPanel.add(PhonejTextField);
        WebsitejTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Website")));
        jPanel.add(WebsitejTextField);
        HelpUrljTextField = new javax.swing.JTextField();
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.HelpUrl")));
        jPanel.add(HelpUrljTextField);
        AddressjTextArea = new javax.swing.JTextArea();
        // GridLayout makes every cell as large as the largest component's preferred size, so a
        // control taller than one line here makes every row of the form that tall.
        AddressjTextArea.setRows(3);
        jPanel.add(new javax.swing.JLabel(messages.getString("SettingsWindow.Address")));
        jPanel.add(AddressjTextArea);
        // The form scrolls as one panel, so the button row below stays visible however many
        // settings there are.
        jScrollPane.setViewportView(jPanel);

        CheckUpdatejButton.setText(messages.getString("SettingsWindow.CheckUpdateButton"));
        // Action listeners run on the Swing event thread, so the update check and Save run there
        // too.
        CheckUpdatejButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Passes this window as the dialog parent; Save is not called, so unsaved edits
                // here aren't applied before the check.
                Main.CheckUpdate(SettingsWindow.this, true);
            }
        });

        OKjButton.setText(messages.getString("Ok"));
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Save comes before dispose, so if Save throws, the window stays open with the
                // typed values.
                Save();
                dispose();
            }
        });

        CanceljButton.setText(messages.getString("Cancel"));
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Discards the edits; Settings is untouched because only Save copies the fields.
                dispose();
            }
        });

        // GroupLayout places only the scroll pane and the three buttons; all the settings sit in
        // the grid panel.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane starts 640 wide and stretches; in the button row a flexible gap pushes
        // Ok and Cancel to the right, leaving the update check on the left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(CheckUpdatejButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(OKjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(CanceljButton)))
                .addContainerGap())
        );
        // The scroll pane starts 560 tall and takes any extra height; the three buttons share a
        // baseline below it.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(CheckUpdatejButton)
                    .addComponent(OKjButton)
                    .addComponent(CanceljButton))
                .addContainerGap())
        );

        // Sizes the window to the preferred layout size before the constructor centers it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea AddressjTextArea;
    private javax.swing.JTextField CardFilenamejTextField;
    private javax.swing.JSpinner CardIntervaljSpinner;
    /**
     * Company card serial as hex digits; Save parses it with Globals.getByteArray.
     */
    private javax.swing.JTextField CompanyCardSerialjTextField;
    private javax.swing.JTextField CompanyCardjTextField;
    private javax.swing.JSpinner ConnectionTypejSpinner;
    private javax.swing.JTextField CountryjTextField;
    private javax.swing.JCheckBox DetailedSpeedjCheckBox;
    private javax.swing.JCheckBox DisableSignatureCheckjCheckBox;
    private javax.swing.JSpinner DownloadDaysjSpinner;
    private javax.swing.JCheckBox DownloadRoamingjCheckBox;
    private javax.swing.JTextField EmailjTextField;
    private javax.swing.JTextField ExecutableFileNamejTextField;
    private javax.swing.JTextField FTPHostjTextField;
    private javax.swing.JTextField FTPMoveDirectoryjTextField;
    private javax.swing.JCheckBox FTPMovejCheckBox;
    /**
     * Masked fields; Save reads them with getPassword.
     */
    private javax.swing.JPasswordField FTPPasswordjPasswordField;
    private javax.swing.JTextField FTPPathjTextField;
    private javax.swing.JTextField FTPUserjTextField;
    /**
     * The FTP controls reach Settings only through Save, and FTPUpload reads those settings on
     * every run.
     */
    private javax.swing.JCheckBox FTPjCheckBox;
    /**
     * Its model allows only 0.
     */
    private javax.swing.JSpinner FileFormatjSpinner;
    private javax.swing.JTextField HelpUrljTextField;
    private javax.swing.JSpinner KeepAlivejSpinner;
    private javax.swing.JTextField LanguagejTextField;
    private javax.swing.JTextField PhonejTextField;
    private javax.swing.JTextField ProgramNamejTextField;
    private javax.swing.JPasswordField ProxyPasswordjPasswordField;
    private javax.swing.JSpinner ProxyPortjSpinner;
    private javax.swing.JTextField ProxyServerjTextField;
    private javax.swing.JTextField ProxyUserjTextField;
    /**
     * The one control tied to Main.s rather than Settings.
     */
    private javax.swing.JTextField SearchDirectoryjTextField;
    private javax.swing.JCheckBox SeparateDirjCheckBox;
    private javax.swing.JTextField ServerNamejTextField;
    private javax.swing.JSpinner ServerPortjSpinner;
    private javax.swing.JTextField StorageDirectoryjTextField;
    /**
     * Spinner whose value Save compares with the old interval to decide on recomputing download
     * dates.
     */
    private javax.swing.JSpinner TachographIntervaljSpinner;
    private javax.swing.JTextField TempDirectoryjTextField;
    private javax.swing.JTextField UpdateDirectoryjTextField;
    private javax.swing.JSpinner UpdateIntervaljSpinner;
    private javax.swing.JTextField UpdateServerjTextField;
    private javax.swing.JTextField UploadURLjTextField;
    private javax.swing.JCheckBox UploadjCheckBox;
    private javax.swing.JTextField VehicleFilenamejTextField;
    private javax.swing.JTextField WebsitejTextField;
    /**
     * Buttons of the bottom row, placed by the GroupLayout rather than the grid.
     */
    private javax.swing.JButton CanceljButton;
    private javax.swing.JButton CheckUpdatejButton;
    private javax.swing.JButton OKjButton;
    /**
     * Holds every label and control in two columns, inside jScrollPane.
     */
    private javax.swing.JPanel jPanel;
    /**
     * Scrolls jPanel; its size comes from the GroupLayout.
     */
    private javax.swing.JScrollPane jScrollPane;
    // End of variables declaration//GEN-END:variables
}
