/*
 * Fills the data pump status rows with link up time, bridge and auto-bridge state, VPI/VCI and
 * cell counters. The values come from the command returned by Refreshable.connect and are parsed
 * by ATMStat. Any failure shows "-" in every row.
 */
package ethernet;

import ValneTra.ATMStat;
import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The data pump status: link up time, bridge, VPI/VCI and the cell counters.
 */
public class tabATM extends JPanel implements Refreshable {
    private JLabel[] values = Refreshable.addRows(this, "LinkUpTime", "Bridge", "ATM.BridgeAuto", "ATM.VPI",
            "ATM.VCI", "ATM.CellsSent", "ATM.CellsReceived", "ATM.HECErrors");

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        ATMStat atm = new ATMStat(Resources.getString("Day"), Resources.getString("Days"));
        // The null check comes first so getData is never called on a missing command. Rows become
        // dashes if the parse fails or if status byte 1 is not MS_DATAPUMP.
        if (command == null || !atm.makeATMParams(command.getData()) || command.getData()[1] != ETHCommand.MS_DATAPUMP) {
            for (int i = 0; i < values.length; i++)
                values[i].setText("-");
            return;
        }
        values[0].setText(atm.getLinkUpTimeText());
        // The resource key is built from the state number, so state 1 looks up "Bridge1".
        values[1].setText(Resources.getString("Bridge" + atm.getBridgeState()));
        values[2].setText(Resources.getString("BridgeAuto" + atm.getBridgeAutoState()));
        values[3].setText(String.valueOf(atm.getVPI()));
        values[4].setText(String.valueOf(atm.getVCI()));
        values[5].setText(String.valueOf(atm.getCellsSent()));
        values[6].setText(String.valueOf(atm.getCellsReceived()));
        values[7].setText(String.valueOf(atm.getHECErrors()));
    }
}
