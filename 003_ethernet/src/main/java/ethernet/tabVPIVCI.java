/*
 * In test mode, reads the detected VPI/VCI with its encapsulation and the VPI/VCI list, then
 * leaves test mode. Both use entry to format their 4-byte records. A failed read leaves that
 * part's earlier text.
 */
package ethernet;

import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read in test mode: the detected VPI/VCI with its encapsulation, and the VPI/VCI list.
 */
public class tabVPIVCI extends JPanel implements Refreshable {
    /**
     * The field initialiser runs before the constructor body, so the detected row comes before the
     * list.
     */
    private JLabel lblDetected = Refreshable.addRows(this, "VPIVCI.Detected")[0];
    private JTextArea txtList = new JTextArea();

    public tabVPIVCI() {
        txtList.setEditable(false);
        add(new JLabel(Resources.getString("VPIVCI.List")));
        add(new JScrollPane(txtList));
    }

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        // If test mode cannot be entered, nothing is read and nothing changes.
        if (command == null || command.TestMode(true, false) != ETHCommand.SUCCESS)
            return;
        if (command.TestReadDetectedVPIVCIEncapType() == ETHCommand.SUCCESS)
            lblDetected.setText(entry(command.getData(), 0));
        if (command.TestReadVPIVCIList() == ETHCommand.SUCCESS) {
            // the count, then entries of 4 bytes
            byte[] list = command.getData();
            String text = "";
            // The count is byte 0 read unsigned and capped at 48. Record i starts at 1 + 4i, so
            // record 2 is at 9.
            for (int i = 0; i < (list[0] & 0xFF) && i < 48; i++)
                text += entry(list, 1 + 4 * i) + "\n";
            txtList.setText(text);
        }
        // Test mode is left even when either read failed.
        command.TestMode(false, false);
    }

    // VPI (1 byte), VCI (2 bytes, big-endian), encapsulation (1 byte)
    private static String entry(byte[] data, int at) {
        // For example, bytes 8, 0, 35, 1 give "8/35  " followed by the encapsulation text and 1.
        return (data[at] & 0xFF) + "/" + (((data[at + 1] & 0xFF) << 8) | (data[at + 2] & 0xFF)) + "  "
                + Resources.getString("VPIVCI.Encapsulation") + " " + (data[at + 3] & 0xFF);
    }
}
