/*
 * Builds a modal or modeless admin dialog with ten tabs and a row of Restart, Refresh and Cancel
 * buttons. Both selecting a tab and each tick of an auto-refresh Swing timer go through
 * reloadCurrentValues. That method reads the modem State through a new ETHCommand, then asks the
 * selected Refreshable tab to load its values. Tabs at indexes 3, 4, 7, 8 and 9 pause the timer
 * while shown, and the timerSuspended flag makes leaving them restart it. The Cancel button and
 * the window's close box both stop the timer, take a last state reading and dispose the dialog.
 */
package ethernet;

import ValneTra.ETHCommand;
import ValneTra.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;


public class AdminDialog extends JDialog {
    private JPanel pnlContent = new JPanel();
    private JPanel pnlButtons = new JPanel();
    private JButton btnRestart = new JButton();
    private JButton btnCancel = new JButton();
    private JButton btnRefresh = new JButton();
    private JTabbedPane tbAdmin = new JTabbedPane();
    private tabStatus tabstatus = new tabStatus();
    private tabATM tabatm = new tabATM();
    private tabPipeLock tabpipe = new tabPipeLock(true, null);
    private tabConfiguration tabconfig = new tabConfiguration();
    private tabPhysical tabphysical = new tabPhysical();
    private tabDSLErrors tabdslerrors = new tabDSLErrors();
    private tabCMV tabcmv = new tabCMV();
    private tabVPIVCI tabvpivci = new tabVPIVCI();
    private tabCMVList tabcmvlist = new tabCMVList();
    private tabAbout tababout = new tabAbout(true);
    /**
     * Built at the end of jbInit and null before that; reloadCurrentValues allows for the null.
     */
    private Timer refreshTimer = null;
    /**
     * True only while a running timer was stopped by entering a suspending tab. This is why
     * leaving that tab restarts it, while a timer the user had stopped stays stopped.
     */
    private boolean timerSuspended = false;
    /**
     * Holds the last modem state byte read by UpdateStateMachine, or 0 after a failed read. It is
     * compared with ETHCommand.MS_IDMABOOT when a tab reloads.
     */
    private int State;

    public AdminDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        Init();
    }

    public AdminDialog(Dialog dialog, String title, boolean modal) {
        super(dialog, title, modal);
        Init();
    }

    /**
     * If jbInit throws, the trace is printed and pack is skipped, but the dialog is still centered
     * on its parent and made non-resizable.
     */
    private void Init() {
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.CenterWindow(getParent(), this);
        setResizable(false);
    }


    private void jbInit() throws Exception {
        // Rebinds pnlContent to the dialog's own content pane, so the tabs and buttons added below
        // appear in the dialog.
        this.pnlContent = (JPanel) getContentPane();
        // This listener is registered before any tab is added, so a selection change during setup
        // can reach reloadCurrentValues while refreshTimer is still null.
        this.tbAdmin.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() == tbAdmin) {
                    reloadCurrentValues();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
                              public void windowClosing(WindowEvent e) {
                                  performClose();
                              }
                          }
        );

        // The order of these calls fixes the indexes that reloadCurrentValues switches on:
        // tababout 0, tabstatus 1, tabatm 2, tabpipe 3, tabconfig 4, tabphysical 5, tabdslerrors
        // 6, tabcmv 7, tabvpivci 8, tabcmvlist 9.
        this.tbAdmin.addTab(Resources.getString("tababout"), this.tababout);
        this.tbAdmin.addTab(Resources.getString("tabstatus"), this.tabstatus);
        this.tbAdmin.addTab(Resources.getString("tabatm"), this.tabatm);
        this.tbAdmin.addTab(Resources.getString("tabpipe"), this.tabpipe);
        this.tbAdmin.addTab(Resources.getString("tabconfig"), this.tabconfig);
        this.tbAdmin.addTab(Resources.getString("tabphysical"), this.tabphysical);
        this.tbAdmin.addTab(Resources.getString("tabdslerrors"), this.tabdslerrors);
        this.tbAdmin.addTab(Resources.getString("tabcmv"), this.tabcmv);
        this.tbAdmin.addTab(Resources.getString("tabvpivci"), this.tabvpivci);
        this.tbAdmin.addTab(Resources.getString("tabcmvlist"), this.tabcmvlist);


        this.pnlContent.setLayout(new BorderLayout());
        this.pnlContent.add(tbAdmin, BorderLayout.CENTER);

        this.addButtonPanel();
        this.pnlContent.add(pnlButtons, BorderLayout.SOUTH);

        // Created stopped, with ChangeConfig.INTERVAL as its period. Only the refresh button starts
        // it, and leaving a suspending tab restarts it.
        refreshTimer = new Timer(ChangeConfig.INTERVAL, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reloadCurrentValues();
            }
        });
    }

    private void setTexts() {
        btnRestart.setText(Resources.getString("Admin.Restart"));
        btnCancel.setText(Resources.getString("Admin.Cancel"));
        // The refresh button starts with the start label, which matches the timer being created
        // stopped.
        btnRefresh.setText(Resources.getString("Admin.StartRefresh"));
    }

    private void addButtonPanel() {
        this.setTexts();
        btnRestart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                performRestart();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                performClose();
            }
        });
        // Toggles the timer and swaps the label with it. The button is disabled on suspending
        // tabs, so a toggle only happens on the other tabs.
        btnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (refreshTimer.isRunning()) {
                    refreshTimer.stop();
                    btnRefresh.setText(Resources.getString("Admin.StartRefresh"));
                } else {
                    refreshTimer.start();
                    btnRefresh.setText(Resources.getString("Admin.StopRefresh"));
                }
            }
        });

        // Lays the buttons out in one row: Restart at column 0 anchored west, Refresh centered at
        // column 1, Cancel at column 2 anchored east. The shared constraints give every button a
        // 10-pixel top inset and 5-pixel insets on the other sides.
        pnlButtons.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 5, 5, 5);
        pnlButtons.add(btnRestart, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        pnlButtons.add(btnRefresh, gbc);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        pnlButtons.add(btnCancel, gbc);
    }

    /**
     * Sets State to byte 1 of the modem data, but only when the scan and the modem status query
     * succeed; otherwise State is 0. Pass stopTimer = true to halt auto-refresh first, as on
     * close.
     */
    final void UpdateStateMachine(boolean stopTimer) {
        if (stopTimer == true) {
            refreshTimer.stop();
        }
        ETHCommand currentCommand = CommandFactory.CreateCommand();
        if (currentCommand.Scan() == ETHCommand.SUCCESS) {
            if (currentCommand.getModemStatus() == ETHCommand.SUCCESS) {
                byte[] newdata = currentCommand.getData();
                // The byte is widened to int with its sign, so a byte of 0x80 or more arrives as a
                // negative State.
                this.setState(newdata[1]);
            } else {
                this.setState(0);
            }
        } else {
            this.setState(0);
        }
    }

    private void setState(int State) {
        this.State = State;
    }

    int getState() {
        return this.State;
    }

    private void performRestart() {
        // operate forwards to restartOperation on this new command; setData and postOperate are
        // empty here.
        ETHCommand RsCommand = CommandFactory.CreateCommand();
        operation restart = new operation() {
            public void setData(Object data) {
            }

            public boolean operate() {
                return RsCommand.restartOperation();
            }

            public void postOperate() {
            }

            public String getSuccessString() {
                return Resources.getString("Admin.RestartDone");
            }

            public String getFailString() {
                return Resources.getString("Admin.RestartFailed");
            }
        };
        // The wait dialog is parented to the admin dialog's owner, not to the admin dialog itself;
        // its last argument is false on a Mac.
        new messageDialog(this.getParent(), Resources.getString("Admin.Restart"), Resources.getString("RestartWait"), restart, !Utils.isMac());
    }

    private void reloadCurrentValues() {
        Component newComponent = tbAdmin.getSelectedComponent();

        // Tabs that are not Refreshable are ignored, so the timer, the button and State are left
        // as they were.
        if (newComponent instanceof Refreshable) {
            // Example: with the timer running, picking tab 4 (tabconfig) stops it, sets
            // timerSuspended and disables Refresh. Picking tab 1 next restarts the timer, clears
            // the flag and enables Refresh, whose label still reads stop.
            switch (tbAdmin.getSelectedIndex()) {
                // these tabs suspend the auto-refresh timer while shown
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    // If the timer was already stopped, the flag stays false, so leaving this tab
                    // does not start it.
                    if (!timerSuspended) {
                        if (refreshTimer.isRunning()) {
                            refreshTimer.stop();
                            timerSuspended = true;
                        }
                    }
                    btnRefresh.setEnabled(false);
                    this.UpdateStateMachine(false);
                    ((Refreshable) newComponent).LoadValues();
                    break;
                default:
                    if (timerSuspended) {
                        refreshTimer.start();
                        timerSuspended = false;
                    }
                    btnRefresh.setEnabled(true);
                    this.UpdateStateMachine(false);
                    // The reload is skipped only while the timer is running and the modem is in
                    // IDMA boot. In every other case the tab reloads its values.
                    if (refreshTimer == null || !refreshTimer.isRunning() || State != ETHCommand.MS_IDMABOOT) {
                        ((Refreshable) newComponent).LoadValues();
                    }
                    break;
            }
        }
    }

    /**
     * Goes through UpdateStateMachine(true), which stops auto-refresh before the dialog is
     * disposed.
     */
    private void performClose() {
        this.UpdateStateMachine(true);
        dispose();
    }

}
