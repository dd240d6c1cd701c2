package ethernet;

import ValneTra.ETHCommand;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A tab of the admin dialog that shows the modem's values and reloads them in LoadValues.
 */
public interface Refreshable {
    void LoadValues();

    // adds a caption from the bundle and an empty value label to a two-column panel
    static JLabel addRow(JPanel panel, String key) {
        panel.add(new JLabel(Resources.getString(key)));
        JLabel value = new JLabel();
        panel.add(value);
        return value;
    }

    // lays the panel out in two columns with a row for each key; returns the value labels
    static JLabel[] addRows(JPanel panel, String... keys) {
        panel.setLayout(new GridLayout(0, 2, 10, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel[] values = new JLabel[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = addRow(panel, keys[i]);
        return values;
    }

    // a command to a modem that answered the scan and the status request, or null
    static ETHCommand connect() {
        ETHCommand command = CommandFactory.CreateCommand();
        if (command.Scan() != ETHCommand.SUCCESS || command.getModemStatus() != ETHCommand.SUCCESS)
            return null;
        return command;
    }

    static String text(long cmvValue) {
        return (cmvValue == ETHCommand.CMV_ERROR) ? "-" : String.valueOf(cmvValue);
    }
}
