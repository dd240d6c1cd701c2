/*
 * Shows the line's error counters, local and far end, from the command that Refreshable.connect
 * returns. Each reading is formatted through Refreshable.text.
 */
package ethernet;

import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The line's error counters: CRC and dropped cells on both ends, RS corrections and the flags.
 */
public class tabDSLErrors extends JPanel implements Refreshable {
    private JLabel[] values = Refreshable.addRows(this, "Errors.CRCLocal", "Errors.CRCFar",
            "Errors.DroppedLocal", "Errors.DroppedFar", "Errors.RS", "Errors.Flags");

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        // Without a command, the rows keep whatever they showed before.
        if (command == null)
            return;
        // true fills the local row and false the far row, in the order the labels were added.
        values[0].setText(Refreshable.text(command.getCRC(true)));
        values[1].setText(Refreshable.text(command.getCRC(false)));
        values[2].setText(Refreshable.text(command.getRXDroppedCells(true)));
        values[3].setText(Refreshable.text(command.getRXDroppedCells(false)));
        values[4].setText(Refreshable.text(command.getRS()));
        values[5].setText(Refreshable.text(command.getFlags()));
    }
}
