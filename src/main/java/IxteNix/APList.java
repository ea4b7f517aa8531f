package IxteNix;

import static IxteNix.Main.messages;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

/**
 * Shows a terminal's access point list for editing. Modal: the constructor returns once the
 * dialog is closed; after Ok, GetData() gives the list as edited.
 */
public class APList extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{messages.getString("APList.SSID"), messages.getString("APList.Key")}, 0);

    public APList(Terminal t, java.awt.Frame parent, boolean modal, int x, int y) {
        super(parent, modal);
        initComponents();
        setTitle(Globals.Stringformat(messages.getString("VechicleMenu"), t.getRegistrationNumber()) + " - " + messages.getString("GetAPList"));
        for (APListData ap : t.AP) {
            model.addRow(new Object[]{ap.getSsid(), ap.getKey()});
        }
        UseOpenjCheckBox.setSelected(APListData.isUseopen());
        setLocation(x, y);
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The rows with a network name.
     */
    public ArrayList<APListData> GetData() {
        ArrayList<APListData> list = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            String ssid = String.valueOf(model.getValueAt(i, 0)).trim();
            if (!ssid.isEmpty()) {
                list.add(new APListData(ssid, String.valueOf(model.getValueAt(i, 1))));
            }
        }
        return list;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        APjScrollPane = new javax.swing.JScrollPane();
        APjTable = new javax.swing.JTable();
        UseOpenjCheckBox = new javax.swing.JCheckBox();
        AddjButton = new javax.swing.JButton();
        RemovejButton = new javax.swing.JButton();
        OKjButton = new javax.swing.JButton();
        CanceljButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        APjTable.setModel(model);
        APjScrollPane.setViewportView(APjTable);

        UseOpenjCheckBox.setText(messages.getString("APList.UseOpen"));

        AddjButton.setText(messages.getString("APList.Add"));
        AddjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                model.addRow(new Object[]{"", ""});
            }
        });

        RemovejButton.setText(messages.getString("APList.Remove"));
        RemovejButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (APjTable.getSelectedRow() >= 0) {
                    model.removeRow(APjTable.getSelectedRow());
                }
            }
        });

        OKjButton.setText(messages.getString("Ok"));
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (APjTable.isEditing()) {
                    APjTable.getCellEditor().stopCellEditing();
                }
                APListData.setUseopen(UseOpenjCheckBox.isSelected());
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
                    .addComponent(APjScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(UseOpenjCheckBox)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(AddjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(RemovejButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(OKjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(CanceljButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(APjScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(UseOpenjCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(AddjButton)
                    .addComponent(RemovejButton)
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
    private javax.swing.JScrollPane APjScrollPane;
    private javax.swing.JTable APjTable;
    private javax.swing.JButton AddjButton;
    private javax.swing.JButton CanceljButton;
    private javax.swing.JButton OKjButton;
    private javax.swing.JButton RemovejButton;
    private javax.swing.JCheckBox UseOpenjCheckBox;
    // End of variables declaration//GEN-END:variables
}
