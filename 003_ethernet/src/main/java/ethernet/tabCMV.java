/*
 * Reads or writes one CMV named by the name and instance fields, using a new command that is
 * scanned before each operation. Read puts the value into the value field. Write sends that
 * field's number. Each shows a failure text on any error and clears it on success.
 */
package ethernet;

import ValneTra.ETHCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One CMV by name and instance: Read shows its value, Write sets it.
 */
public class tabCMV extends JPanel implements Refreshable {
    /**
     * The fields start at name "RATE", instance 0 and an empty value.
     */
    private JTextField txtName = new JTextField("RATE");
    private JTextField txtInstance = new JTextField("0");
    private JTextField txtValue = new JTextField();
    private JButton btnRead = new JButton(Resources.getString("CMV.Read"));
    private JButton btnWrite = new JButton(Resources.getString("CMV.Write"));
    private JLabel lblResult = new JLabel();

    public tabCMV() {
        Refreshable.addRows(this);
        add(new JLabel(Resources.getString("CMV.Name")));
        add(txtName);
        add(new JLabel(Resources.getString("CMV.Instance")));
        add(txtInstance);
        add(new JLabel(Resources.getString("CMV.Value")));
        add(txtValue);
        add(btnRead);
        add(btnWrite);
        add(lblResult);
        // Read runs the same method that a refresh calls.
        btnRead.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                LoadValues();
            }
        });
        btnWrite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                write();
            }
        });
    }

    // reads the CMV named in the fields
    public void LoadValues() {
        // A new command is created and scanned on every call; no command object is kept between
        // clicks.
        ETHCommand command = CommandFactory.CreateCommand();
        boolean ok = false;
        try {
            // A non-number, or a number outside -32768..32767, throws NumberFormatException. The
            // empty catch then leaves ok false.
            short instance = Short.parseShort(txtInstance.getText().trim());
            // The && short-circuits, so the CMV is read only after Scan succeeds.
            ok = command.Scan() == ETHCommand.SUCCESS
                    && command.CMVReadOperation(txtName.getText(), instance) == ETHCommand.SUCCESS;
        } catch (NumberFormatException e) {
        }
        // The value field changes only on success, so a failed read leaves the previous value in
        // place.
        if (ok)
            txtValue.setText(String.valueOf(command.CMVData(command.getData())));
        // An empty text on success clears any earlier failure message.
        lblResult.setText(ok ? "" : Resources.getString("CMV.Failed"));
    }

    private void write() {
        ETHCommand command = CommandFactory.CreateCommand();
        boolean ok = false;
        try {
            short instance = Short.parseShort(txtInstance.getText().trim());
            // Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal. The int cast keeps
            // the low 32 bits, so "0x02000000" becomes 33554432 and "0xFFFFFFFF" becomes -1.
            int value = (int) Long.decode(txtValue.getText().trim()).longValue();
            ok = command.Scan() == ETHCommand.SUCCESS
                    && command.CMVWriteOperation(txtName.getText(), instance, value) == ETHCommand.SUCCESS;
        } catch (NumberFormatException e) {
        }
        // Nothing is read back after a write; only the outcome is shown.
        lblResult.setText(ok ? "" : Resources.getString("CMV.Failed"));
    }
}
