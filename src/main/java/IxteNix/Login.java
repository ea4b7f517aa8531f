/*
 * Shows a login dialog that is filled in from Settings, centred on the screen and made visible by
 * its own constructor. The OK and Cancel buttons, Enter and Escape in either field, and closing
 * the window all end in doClose. doClose checks the input on OK, records the return status and
 * hides the dialog. For a modal dialog the constructor returns only after the dialog is hidden, so
 * the caller can then read getReturnStatus, getUsername and getPassword. For a non-modal dialog
 * doClose calls Main.login itself.
 */
package IxteNix;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class Login extends JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL, so the status stays cancel unless doClose accepts an OK.
     */
    private int returnStatus = RET_CANCEL;

    private JPasswordField Password;

    private JTextField Username;

    private JButton cancelButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JButton okButton;

    /**
     * setVisible(true) comes last because a modal dialog blocks there until doClose hides it; the
     * fields must already hold the saved credentials by then.
     */
    public Login(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        // getSize returns the real size only because initComponents has already called pack;
        // before packing it would be zero and the dialog would land with its corner at the screen
        // centre.
        Dimension frameSize = getSize();
        int frameheight = frameSize.height;
        int framewidth = frameSize.width;
        // Centres the dialog, which replaces the platform placement asked for in initComponents;
        // for example a 1920x1080 screen and a 300x200 dialog give a location of (810, 440).
        setLocation((screenWidth - framewidth) / 2, (screenHeight - frameheight) / 2);
        Username.setText(Settings.getUsername());
        Password.setText(Settings.getPassword());
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public String getUsername() {
        return Username.getText();
    }

    /**
     * The password field hands out a char array, which is turned into a String here.
     */
    public String getPassword() {
        return new String(Password.getPassword());
    }

    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        Username = new javax.swing.JTextField();
        Password = new javax.swing.JPasswordField();
        jLabel3 = new javax.swing.JLabel();

        setTitle(Main.GetName() + Main.messages.getString("LoginTitle"));
        setLocationByPlatform(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        okButton.setText(Main.messages.getString("Ok"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        cancelButton.setText(Main.messages.getString("Cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jLabel1.setText(Main.messages.getString("Username"));
        jLabel2.setText(Main.messages.getString("Password"));
        // Both fields send key presses to TestEnterPressed, so Enter submits and Escape cancels
        // whichever field has focus.
        Username.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                TestEnterPressed(evt);
            }
        });
        Password.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                TestEnterPressed(evt);
            }
        });


        // Small grey centred label under the fields that shows the program version.
        jLabel3.setFont(new java.awt.Font("Verdana", 0, 8));
        jLabel3.setForeground(new java.awt.Color(153, 153, 153));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("v" + Main.GetVersionStr());
        jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel3.setVerticalTextPosition(SwingConstants.BOTTOM);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jLabel2)
                                .addComponent(jLabel1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(Username)
                                .addComponent(Password)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cancelButton)))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Gives OK and Cancel the same width; OK asks for 67 pixels, and linking sets both buttons
        // to the larger of the two preferred widths.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        // The vertical layout runs two sequences side by side: the label and field rows with the
        // version label below, and the button row pushed down by a fixed 75-pixel gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(Username, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(Password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(45, 45, 45)
                                .addComponent(jLabel3))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(75, 75, 75)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(okButton))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sets the final dialog size that the constructor uses to centre the window.
        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Enter acts like OK and Escape like Cancel; every other key is ignored.
     */
    private void TestEnterPressed(KeyEvent evt) {
        int keyCode = evt.getKeyCode();
        switch (keyCode) {
            case KeyEvent.VK_ENTER:
                doClose(RET_OK);
                break;
            case KeyEvent.VK_ESCAPE:
                doClose(RET_CANCEL);
                break;
        }

    }

    /**
     * Only an OK is checked: an empty username or password, a username over 80 characters or a
     * password over 60 characters shows an error and returns early. The dialog then stays open and
     * returnStatus keeps its old value. A cancel always closes.
     */
    private void doClose(int retStatus) {
        if (retStatus == RET_OK
                && (Username.getText().length() == 0 || Password.getPassword().length == 0 || Username.getText().length() > 80 || Password.getPassword().length > 60)) {
            Globals.showMessageDialog(this, Main.messages.getString("InvalidUsernamePassword"), Main.messages.getString("LoginError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        returnStatus = retStatus;
        // A non-modal dialog has no caller blocked on setVisible, so the login step is started
        // here instead.
        if (!isModal()) {
            Main.login();
        }
        setVisible(false);
    }

}
