/*
 * Enters test mode, reads the dynamic parameters, leaves test mode, then shows firmware version,
 * operating mode and software mode. If test mode or the read fails, the labels keep their earlier
 * text.
 */
package ethernet;

import ValneTra.DynamicParameters;
import ValneTra.ETHCommand;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The dynamic parameters, read in test mode: firmware version, operating mode, software mode.
 */
public class tabConfiguration extends JPanel implements Refreshable {
    /**
     * Indexed by the operating mode value: 0, 1 and 2 map to these three resource keys.
     */
    private static final String[] MODES = {"DeviceOperatingModeBridged", "DeviceOperatingModeRoutedDHCP",
            "DeviceOperatingModeRouted"};
    private JLabel[] values = Refreshable.addRows(this, "Config.Firmware", "Config.OperatingMode", "Config.SWMode");

    public void LoadValues() {
        ETHCommand command = Refreshable.connect();
        if (command == null || command.TestMode(true, false) != ETHCommand.SUCCESS)
            return;
        DynamicParameters dynamic = new DynamicParameters();
        boolean ok = command.TestReadDynamic() == ETHCommand.SUCCESS && dynamic.makeDynamicParams(command.getData());
        // Test mode is left before ok is checked, so the modem leaves test mode after a failed
        // read as well as a good one.
        command.TestMode(false, false);
        if (!ok)
            return;
        int mode = dynamic.getDeviceOperatingModeValue();
        values[0].setText(dynamic.getVendorVersion());
        // A mode past the table is shown as a bare number; for example 3 shows "3".
        values[1].setText((mode < MODES.length) ? Resources.getString(MODES[mode]) : String.valueOf(mode));
        values[2].setText(String.valueOf(dynamic.getSWMode()));
    }
}
