package ethernet;

import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The product and its versions; the admin view adds the library and firmware versions.
 */
public class tabAbout extends JPanel {
    public tabAbout(boolean admin) {
        JLabel[] values = Refreshable.addRows(this, "About.Product", "About.GuiVersion");
        values[0].setText(Resources.getString("MainTitle"));
        values[1].setText(CommandFactory.getGuiVersion());
        if (admin) {
            Refreshable.addRow(this, "About.ApiVersion").setText(ETHCommand.getApiVersion());
            Refreshable.addRow(this, "About.Firmware").setText(Resources.getString("InstalledFirmware"));
        }
    }
}
