/*
 * Shows the current bridge lock from status byte 6 and lets the user choose On, Off and, when
 * withAuto is set, Auto with a time. Apply sends the choice with PipeLock on a new command and
 * reports failure in a message box. On success it passes the lock to the state machine when one
 * was given. It then reloads the display either way.
 */
package ethernet;

import ValneTra.ETHCommand;
import ValneTra.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The bridge lock: shown from the data pump status and set with PipeLock. withAuto offers the
 * automatic lock with its time; a state machine, when given, is told the lock that was set.
 */
public class tabPipeLock extends JPanel implements Refreshable {
    /**
     * May be null; apply checks before using it.
     */
    private StateMachine sm;
    /**
     * The current lock is shown in the single row that addRows creates.
     */
    private JLabel lblCurrent = Refreshable.addRows(this, "Bridge")[0];
    // indexed by the lock: PIPE_ON, PIPE_OFF, PIPE_AUTO
    private JRadioButton[] rbStates = new JRadioButton[3];
    /**
     * The automatic lock time defaults to 60 and is only shown when withAuto is set.
     */
    private JTextField txtTime = new JTextField("60");
    private JButton btnApply = new JButton(Resources.getString("Pipe.Apply"));

    public tabPipeLock(boolean withAuto, StateMachine sm) {
        this.sm = sm;
        ButtonGroup group = new ButtonGroup();
        // Without auto, only two buttons are created and rbStates[2] stays null. The null checks
        // in LoadValues and apply rely on that.
        for (int i = 0; i < (withAuto ? 3 : 2); i++) {
            // Button texts use the same "Bridge"+n keys as the current-lock label, so button i
            // matches lock value i.
            rbStates[i] = new JRadioButton(Resources.getString("Bridge" + i));
            group.add(rbStates[i]);
            add(rbStates[i]);
        }
        if (withAuto) {
            txtTime.setToolTipText(Resources.getString("Pipe.AutoTime"));
            add(txtTime);
        }
        add(new JLabel());
        add(btnApply);
        btnApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                apply();
            }
        });
    }

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        // A missing command becomes an empty array, so the length check below covers both cases.
        byte[] status = (command == null) ? new byte[0] : command.getData();
        // Status shorter than 30 bytes is treated as unreadable and shows "-".
        if (status.length < 30) {
            lblCurrent.setText("-");
            return;
        }
        lblCurrent.setText(Resources.getString("Bridge" + status[6]));
        // Selects the matching button only when byte 6 is 0..2 and that button exists. An Auto
        // state without an Auto button leaves the selection alone.
        if (status[6] >= 0 && status[6] < 3 && rbStates[status[6]] != null)
            rbStates[status[6]].setSelected(true);
    }

    private void apply() {
        byte state = 0;
        // Scans for the selected button; its index is the lock value sent to the modem.
        while (state < 3 && (rbStates[state] == null || !rbStates[state].isSelected()))
            state++;
        // With no button selected, nothing is sent.
        if (state == 3)
            return;
        // An empty or non-numeric time is sent as 0.
        int time = 0;
        try {
            time = Integer.parseInt(txtTime.getText().trim());
        } catch (NumberFormatException e) {
        }
        ETHCommand command = CommandFactory.CreateCommand();
        if (command.Scan() == ETHCommand.SUCCESS && command.PipeLock(state, time) == ETHCommand.SUCCESS) {
            // The state machine is told only when the modem accepted the lock.
            if (sm != null)
                sm.setBridgeState(state);
        } else {
            Utils.MessageBox(this, Resources.getString("Pipe.Failed"), Resources.getString("MainTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
        // Reloads after success or failure so the label shows what the modem now reports.
        LoadValues();
    }
}
