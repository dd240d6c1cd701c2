package ethernet;

import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The CMV list, read in test mode: entries of 8 bytes (name, instance big-endian, two zeros) up
 * to the first whose name is zero.
 */
public class tabCMVList extends JPanel implements Refreshable {
    private JTextArea txtList = new JTextArea();

    public tabCMVList() {
        Refreshable.addRows(this);
        txtList.setEditable(false);
        add(new JLabel(Resources.getString("CMVList.List")));
        add(new JScrollPane(txtList));
    }

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        if (command == null || command.TestMode(true, false) != ETHCommand.SUCCESS)
            return;
        if (command.TestReadCMVList() == ETHCommand.SUCCESS) {
            byte[] list = command.getData();
            String text = "";
            for (int at = 0; at + 8 <= list.length && list[at] != 0; at += 8)
                text += new String(list, at, 4) + "  " + (((list[at + 4] & 0xFF) << 8) | (list[at + 5] & 0xFF)) + "\n";
            txtList.setText(text);
        }
        command.TestMode(false, false);
    }
}
