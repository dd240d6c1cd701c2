/*
 * Shows the modem's state in a window whose status, image, icon and line panel are set through
 * updatePanels, updateOperational and setDSLRatesText. main builds and shows the window, deletes
 * any leftover current config file, then starts the state machine. The admin button suspends the
 * state machine while its modal dialog is open and restarts it in the state the dialog reports.
 * Closing the window asks for confirmation before the program exits.
 */
package ethernet;

import ValneTra.ATMStat;
import ValneTra.Utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The main window: the modem's status with its image, the line panel (link up time, bridge, DSL
 * rates) and the button that opens the admin dialog. Start it with -startmenu when it is launched
 * from the Windows start menu.
 */
public class frmADIEthernet extends JFrame {
    ChangeConfig changeconfig;
    StateMachine sm;
    boolean AdminOpen = false;
    AdminDialog admindlg;
    private boolean launchedFromStartMenu;

    private JLabel lblImage = new JLabel();
    private JLabel lblStatus = new JLabel();
    private JPanel pnlLine = new JPanel();
    // link up time, bridge, downstream and upstream rates
    private JLabel[] lineValues = Refreshable.addRows(pnlLine, "LinkUpTime", "Bridge", "DownRate", "UpRate");
    private JButton btnAdmin = new JButton(Resources.getString("Admin"));

    public frmADIEthernet(boolean launchedFromStartMenu) {
        super(Resources.getString("MainTitle"));
        this.launchedFromStartMenu = launchedFromStartMenu;

        JPanel pnlStatus = new JPanel(new BorderLayout(10, 0));
        pnlStatus.add(lblImage, BorderLayout.WEST);
        pnlStatus.add(lblStatus, BorderLayout.CENTER);
        JPanel pnlButtons = new JPanel();
        pnlButtons.add(btnAdmin);

        JPanel pnlContent = (JPanel) getContentPane();
        pnlContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlContent.setLayout(new BorderLayout(0, 10));
        pnlContent.add(pnlStatus, BorderLayout.NORTH);
        pnlContent.add(pnlLine, BorderLayout.CENTER);
        pnlContent.add(pnlButtons, BorderLayout.SOUTH);

        btnAdmin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                openAdminDialog();
            }
        });
        // With DO_NOTHING_ON_CLOSE the frame stays open when the user answers no, and only
        // CloseOperation ends the program.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                CloseOperation(true);
            }
        });
        // The disconnected look is set with showLine true so that pack sizes the window for the
        // line panel, which is then hidden.
        updatePanels(Resources.getString("ModemDisconnected"), "DC.gif", "DC_16.gif",
                Resources.getString("ProductType") + Resources.getString("ToolTipDisconnected"), false, true);
        pack(); // with room for the line panel
        pnlLine.setVisible(false);
        Utils.CenterWindow(null, this);
    }

    public static void main(String[] args) {
        // This runs before the window is built, because its field initializers already read texts
        // through Resources.
        CommandFactory.setResource();
        frmADIEthernet frm = new frmADIEthernet(Arrays.asList(args).contains("-startmenu"));
        frm.setVisible(true);
        // The config cleanup and the state machine start only after the window is visible. sm is
        // null until this point, so blockState, unblockState and the admin button need it set
        // first.
        frm.changeconfig = ChangeConfig.getInstance(frm);
        frm.changeconfig.IfCurrentConfigFileExistsDeleteIt();
        frm.sm = StateMachine.getInstance(frm);
        frm.sm.start();
    }

    public StateMachine getSm() {
        return sm;
    }

    // modemAnswers enables the admin button, showLine shows the line panel
    public void updatePanels(String text, String image, String smallImage, String toolTip,
            boolean modemAnswers, boolean showLine) {
        lblStatus.setText(text);
        // The leading slash looks the name up at the root of the classpath, so each image name
        // must be a resource there.
        lblImage.setIcon(new ImageIcon(getClass().getResource("/" + image)));
        lblImage.setToolTipText(toolTip);
        setIconImage(new ImageIcon(getClass().getResource("/" + smallImage)).getImage());
        btnAdmin.setEnabled(modemAnswers);
        pnlLine.setVisible(showLine);
    }

    /**
     * firstTime switches the panels to the operational look once; every call refreshes the two
     * line values from a fresh ATMStat. A status that makeATMParams rejects leaves the fields at
     * zero, so the labels show 00:00:00 and the Bridge0 text.
     */
    public void updateOperational(byte[] status, boolean firstTime) {
        if (firstTime) {
            updatePanels(Resources.getString("ModemOperational"), "OPERATIONAL.gif", "OPERATIONAL_16.gif",
                    Resources.getString("ProductType") + Resources.getString("ToolTipOperational"), true, true);
        }
        ATMStat atmstat = new ATMStat(Resources.getString("Day"), Resources.getString("Days"));
        atmstat.makeATMParams(status);
        lineValues[0].setText(atmstat.getLinkUpTimeText());
        // The bridge state byte picks the bundle key: state 2 reads Bridge2, and a negative byte
        // gives a key such as Bridge-1.
        lineValues[1].setText(Resources.getString("Bridge" + atmstat.getBridgeState()));
    }

    public void setDSLRatesText(int up, int down) {
        // The arguments come up first and down second, but down is written first, to match the row
        // order.
        lineValues[2].setText(down + " " + Resources.getString("KbitPerSecond"));
        lineValues[3].setText(up + " " + Resources.getString("KbitPerSecond"));
    }

    public int blockState() {
        // Pair each call with unblockState, which sets the state back before restarting the
        // machine.
        sm.SuspendState();
        return sm.getCurrentState();
    }

    public void unblockState(int state) {
        sm.setState(state);
        sm.RestartState();
    }

    public boolean IsLaunchedFromWindowsStartMenu() {
        return launchedFromStartMenu;
    }

    // ends the program, after asking the user when ask is set
    public void CloseOperation(boolean ask) {
        if (ask && Utils.WarningBox(this, Resources.getString("QuitConfirm"), Resources.getString("MainTitle"),
                JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        System.exit(0);
    }

    // the state machine waits while the dialog is open, then takes the state the dialog read
    private void openAdminDialog() {
        // AdminOpen is true only while the dialog is open. setVisible blocks because the dialog is
        // modal, and FindState gets the dialog's state narrowed to a byte before the machine
        // restarts.
        AdminOpen = true;
        sm.SuspendState();
        admindlg = new AdminDialog(this, Resources.getString("Admin.Title"), true);
        admindlg.setVisible(true);
        sm.FindState((byte) admindlg.getState());
        AdminOpen = false;
        sm.RestartState();
    }
}
