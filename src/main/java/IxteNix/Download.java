package IxteNix;

import static IxteNix.Main.messages;

/**
 * Asks how many days of tachograph data to download and whether to take the detailed speed.
 * Modal: the constructor returns once the dialog is closed, and getReturnStatus() is RET_OK only
 * after Ok.
 */
public class Download extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    public Download(java.awt.Frame parent, boolean modal, int x, int y, Terminal t) {
        super(parent, modal);
        initComponents();
        setTitle(Globals.Stringformat(messages.getString("VechicleMenu"), t.getRegistrationNumber()));
        DaysjSpinner.setValue(Settings.getTachographDownloadDays());
        DetailedSpeedjCheckBox.setSelected(Settings.isDownloadDetailedSpeed());
        setLocation(x, y);
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public int getDownloadDays() {
        return (Integer) DaysjSpinner.getValue();
    }

    public boolean getDownloadDetailedSpeed() {
        return DetailedSpeedjCheckBox.isSelected();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        DaysjLabel = new javax.swing.JLabel();
        DaysjSpinner = new javax.swing.JSpinner();
        DaysUnitjLabel = new javax.swing.JLabel();
        DetailedSpeedjCheckBox = new javax.swing.JCheckBox();
        OKjButton = new javax.swing.JButton();
        CanceljButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        DaysjLabel.setText(messages.getString("SettingsWindow.DownloadNrDays"));
        DaysjSpinner.setModel(new javax.swing.SpinnerNumberModel(90, 1, 9999, 1));
        DaysUnitjLabel.setText(messages.getString("SettingsWindow.Days"));
        DetailedSpeedjCheckBox.setText(messages.getString("DownloadDetailedSpeed"));

        OKjButton.setText(messages.getString("Ok"));
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_OK);
            }
        });

        CanceljButton.setText(messages.getString("Cancel"));
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(DaysjLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(DaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(DaysUnitjLabel))
                    .addComponent(DetailedSpeedjCheckBox)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(OKjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(CanceljButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DaysjLabel)
                    .addComponent(DaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(DaysUnitjLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(DetailedSpeedjCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(OKjButton)
                    .addComponent(CanceljButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton CanceljButton;
    private javax.swing.JLabel DaysUnitjLabel;
    private javax.swing.JLabel DaysjLabel;
    private javax.swing.JSpinner DaysjSpinner;
    private javax.swing.JCheckBox DetailedSpeedjCheckBox;
    private javax.swing.JButton OKjButton;
    // End of variables declaration//GEN-END:variables
}
