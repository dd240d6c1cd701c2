/*
 * Shows modem state, flags, device ID and the down/up rates from the command returned by
 * Refreshable.connect. Without a command only the state row changes, to the disconnected text. The
 * other rows keep their old values.
 */
package ethernet;

import ValneTra.ETHCommand;
import ValneTra.Utils;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class tabStatus extends JPanel implements Refreshable {
    private JLabel[] values = Refreshable.addRows(this, "Status.State", "Status.Flags", "Status.DeviceID",
            "DownRate", "UpRate");

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        if (command == null) {
            values[0].setText(Resources.getString("ModemDisconnected"));
            return;
        }
        byte[] status = command.getData();
        values[0].setText(ETHCommand.ModemStateName(status[1]));
        // Flags are status byte 0 in hex.
        values[1].setText("0x" + Utils.HexString(status[0]));
        String id = "";
        // The device ID bytes are written in hex and joined with ":".
        for (int i = 0; i < command.getDeviceID().length; i++)
            id += ((i == 0) ? "" : ":") + Utils.HexString(command.getDeviceID()[i]);
        values[2].setText(id);
        long rates = command.getDSLRates();
        boolean ok = rates != ETHCommand.CMV_ERROR;
        // Down rate is rates >> 16 times 32, and up rate is the low 8 bits times 32. rates = (128
        // << 16) | 20 gives 4096 and 640, and bits 8–15 are ignored by both.
        values[3].setText(ok ? ((rates >> 16) * 32) + " " + Resources.getString("KbitPerSecond") : "-");
        values[4].setText(ok ? ((rates & 0xFF) * 32) + " " + Resources.getString("KbitPerSecond") : "-");
    }
}
