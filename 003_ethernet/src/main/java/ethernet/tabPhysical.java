/*
 * Shows the line's physical readings from the command returned by Refreshable.connect. Most rows
 * go through Refreshable.text. Framing and the two latency paths have their own handling.
 */
package ethernet;

import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The line: type, SNR margin, attenuation, framing, latency paths, trellis, delays and power.
 */
public class tabPhysical extends JPanel implements Refreshable {
    private JLabel[] values = Refreshable.addRows(this, "Physical.LineType", "Physical.SNRLocal",
            "Physical.SNRFar", "Physical.AttenuationLocal", "Physical.AttenuationFar", "Physical.Framing",
            "Physical.LatencyLocal", "Physical.LatencyFar", "Physical.Trellis", "Physical.DelayDown",
            "Physical.DelayUp", "Physical.OutPower");

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        // Without a command, the rows keep their previous text.
        if (command == null)
            return;
        // Status byte 1 is read once and passed to both latency path lookups.
        byte state = command.getData()[1];
        values[0].setText(Refreshable.text(command.getLineType()));
        values[1].setText(Refreshable.text(command.getSNR(true)));
        values[2].setText(Refreshable.text(command.getSNR(false)));
        values[3].setText(Refreshable.text(command.getAttenuation(true)));
        values[4].setText(Refreshable.text(command.getAttenuation(false)));
        byte framing = command.getFramingMode();
        // A framing mode of -1 is shown as a dash, not as a number.
        values[5].setText((framing == -1) ? "-" : String.valueOf(framing));
        values[6].setText(latencyPath(command.getLatencyPath(true), state));
        values[7].setText(latencyPath(command.getLatencyPath(false), state));
        values[8].setText(Refreshable.text(command.getTrellisEncoding()));
        values[9].setText(Refreshable.text(command.getDSLDelayDown()));
        values[10].setText(Refreshable.text(command.getDSLDelayUp()));
        values[11].setText(Refreshable.text(command.getDSLOutPower()));
    }

    /**
     * Turns a latency path reading into a resource text. CMV_ERROR gives "-". Any other value goes
     * through computeLatencyPath with the state, and its result is appended to "Latency" to form
     * the key.
     */
    private static String latencyPath(long value, byte state) {
        if (value == ETHCommand.CMV_ERROR)
            return "-";
        return Resources.getString("Latency" + ETHCommand.computeLatencyPath(value, state));
    }
}
