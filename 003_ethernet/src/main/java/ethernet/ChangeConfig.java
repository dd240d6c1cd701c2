/*
 * Brings the modem's device operating mode in line with a setting read from a SetupCfg file, or
 * from Resources when that file is absent. getInstance keeps one shared instance, bound to the
 * first frmADIEthernet passed in. Each DoJob call runs watchLoop until StopIt is set. watchLoop
 * reads the modem status and its dynamic parameters under test mode, may offer a firmware upgrade
 * once, and writes the new mode value and restarts the modem where the mode differs. After a match
 * or a completed change, the mode is recorded in a CurrentConfig file, and CheckIfMustExit may
 * close the application on Windows.
 */
package ethernet;

import ValneTra.DynamicParameters;
import ValneTra.ETHCommand;
import ValneTra.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JOptionPane;



public class ChangeConfig {
    public boolean StopIt = false;
    private ETHCommand command;
    private static ChangeConfig cc;
    private static boolean oneRun = false;
    private String CurrentConfigFileName = "CurrentConfig";
    private String SetupCfgFileName = "SetupCfg";
    /**
     * Set before the upgrade prompt, so the firmware question is asked at most once per instance,
     * whatever the answer.
     */
    private boolean AskForFlashModem = false;
    /**
     * Milliseconds between AdminDialog refresh ticks; it is used as that dialog's
     * javax.swing.Timer delay.
     */
    public static final int INTERVAL = 3400;
    public static final int TRIAL_LIMIT = 2;
    private frmADIEthernet frm;
    private boolean firstTest;

    /**
     * Only the form from the first call is kept; later arguments are ignored once the instance
     * exists.
     */
    public static ChangeConfig getInstance(frmADIEthernet frm) {
        if (cc == null) {
            cc = new ChangeConfig(frm);
        }
        return cc;
    }


    private ChangeConfig(frmADIEthernet frm) {
        command = CommandFactory.CreateCommand();
        this.frm = frm;
    }

    /**
     * Returns silently when the scan or the modem status query fails, so the next call simply
     * retries.
     */
    public void watchLoop() {
        byte[] newdata = null;
        boolean PipeLockAutoEnable = false;
        if (command.Scan() != ETHCommand.SUCCESS)
            return;
        if (command.getModemStatus() != ETHCommand.SUCCESS)
            return;
        {
            newdata = command.getData();
            // A modem in the data pump state also has its pipe turned on while in test mode, and
            // off again when leaving it.
            switch (newdata[1]) {
                case ETHCommand.MS_DATAPUMP:
                    PipeLockAutoEnable = true;
                    break;
                default:
            }
            // A failed entry returns without calling TestMode(false). Every path after a
            // successful entry leaves test mode again before the firmware and mode work below.
            if (command.TestMode(true, PipeLockAutoEnable) == ETHCommand.FAIL) {
                return;
            }
            if (command.TestReadDynamic() == ETHCommand.FAIL) {
                command.TestMode(false, PipeLockAutoEnable);
                return;
            }
            byte[] DynamicData = command.getData();
            DynamicParameters DynamicPar = new DynamicParameters();
            if (DynamicPar.makeDynamicParams(DynamicData)) {
                int val = 0;
                command.TestMode(false, PipeLockAutoEnable);
                String deviceoperationmode = getString("SetupDeviceOperatingMode");
                boolean change = false;
                if (!AskForFlashModem) {
                    String firmware = DynamicPar.getVendorVersion();
                    String instfirm = Resources.getString("InstalledFirmware");
                    // This is plain string order. An installed firmware string that sorts after
                    // the modem's version, say "3.1" against "3.0", triggers the prompt; an equal
                    // or lower string does not.
                    if (instfirm.compareTo(firmware) > 0) {
                        AskForFlashModem = true;
                        // Accepting the upgrade ends this pass before any mode change, while
                        // declining falls through to the mode check.
                        if (this.UpgradeFlashModem()) {
                            return;
                        }
                    }
                }
                // For the bridged setting the target value is 0. Modem values 1 or 2 are changed
                // to it, and 0 already matches and finishes the job. Any other value does neither,
                // so the next DoJob repeats the check.
                if ((deviceoperationmode.compareTo(Resources.getString("DeviceOperatingModeBridged"))) == 0) {
                    if (((DynamicPar.getDeviceOperatingModeValue()) == 1) || ((DynamicPar.getDeviceOperatingModeValue()) == 2)) {
                        change = true;
                        val = 0;
                    } else if ((DynamicPar.getDeviceOperatingModeValue()) == 0) {
                        StopIt = true;
                        CreateCurrentConfigFile(deviceoperationmode);
                        this.CheckIfMustExit();
                    }
                } else if ((deviceoperationmode.compareTo(Resources.getString("DeviceOperatingModeRoutedDHCP"))) == 0) {
                    if ((DynamicPar.getDeviceOperatingModeValue()) == 0) {
                        val = 1;
                        change = true;
                    } else if (((DynamicPar.getDeviceOperatingModeValue()) == 1) || ((DynamicPar.getDeviceOperatingModeValue()) == 2)) {
                        StopIt = true;
                        CreateCurrentConfigFile(deviceoperationmode);
                        this.CheckIfMustExit();
                    }
                }
                if (change) {
                    if (command.setParameterUpLoad() == ETHCommand.SUCCESS) {
                        byte buf[] = command.getData();
                        // Only offset 40 of the uploaded parameter block is altered; the rest is
                        // sent back as it was read.
                        buf[40] = (byte) (val);
                        // The form state is blocked only while the admin dialog is closed. Under
                        // the same condition it is reset and released afterwards, whether or not
                        // the download and restart succeeded.
                        if (!frm.AdminOpen) {
                            frm.blockState();
                        }
                        if (command.setParameterDownLoad(buf) == ETHCommand.SUCCESS) {
                            if (command.restartOperation() == true) {
                                StopIt = true;
                                CreateCurrentConfigFile(deviceoperationmode);
                                String warning = getString("SetupRebootWarning");
                                // A key missing from SetupCfg returns the asterisk marker, and
                                // then no message is shown.
                                if (warning.indexOf("*****") == -1) {
                                    if (frm.AdminOpen) {
                                        Utils.MessageBox(frm.admindlg, warning, Resources.getString("MainTitle"), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        Utils.MessageBox(frm, warning, Resources.getString("MainTitle"), JOptionPane.INFORMATION_MESSAGE);
                                    }
                                }
                                this.CheckIfMustExit();
                            }
                        }
                        if (!frm.AdminOpen) {
                            frm.sm.reset();
                            frm.unblockState(0);
                        }
                    }
                }

            } else {
                command.TestMode(false, PipeLockAutoEnable);
            }
        }
    }

    /**
     * Once StopIt is true, further calls do nothing. It is set by watchLoop, by the file writer,
     * or by any caller, since the field is public.
     */
    public void DoJob() {
        if (StopIt) {

            return;
        }
        if (!StopIt) {
            watchLoop();
        }

    }


    /**
     * Overwrites CurrentConfig in the working directory with "DeviceOperatingMode = " followed by
     * the mode, with no newline, using the platform charset. I/O errors are swallowed.
     */
    private void CreateCurrentConfigFile(String mode) {
        try {
            FileOutputStream fos = new FileOutputStream(CurrentConfigFileName);
            byte[] buffer = "DeviceOperatingMode = ".getBytes();
            try {
                fos.write(buffer);
                fos.write(mode.getBytes());
                fos.close();
                StopIt = true;
            } catch (IOException ioE) {

            }
        } catch (FileNotFoundException fnfE) {
        }

    }


    /**
     * The result of delete is ignored.
     */
    public void IfCurrentConfigFileExistsDeleteIt() {
        File f = new File(CurrentConfigFileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Does nothing off Windows, or when SetupCfg has no SetupCloseAfterConfig value. On "yes" in
     * any letter case, it deletes the file named by WindowsStartFolder when that key is given and
     * the file exists. It then closes the form unless the form was launched from the Windows start
     * menu. Any other value does nothing.
     */
    private void CheckIfMustExit() {
        if (!Utils.isWindows()) {
            return;
        }
        String s = getString("SetupCloseAfterConfig");
        if (s.indexOf("****") != -1) {
            return;
        }
        if (s.compareToIgnoreCase("yes") == 0) {
            s = getString("WindowsStartFolder");
            if (s.indexOf("****") == -1) {
                File f = new File(s);
                if (f.exists()) {
                    f.delete();
                }
            }
            if (!(frm.IsLaunchedFromWindowsStartMenu())) {
                frm.CloseOperation(false);
            }
        }
    }

    /**
     * With SetupCfg present, the first line containing the key anywhere decides the value:
     * everything after its first '=', trimmed. For example, "SetupCloseAfterConfig = yes" gives
     * "yes". A matching line without '=', a missing key or a read error gives the asterisk
     * marker. Without SetupCfg the value comes from Resources.
     */
    private String getString(String key) {
        String result = "**************";
        File testfile = new File(SetupCfgFileName);
        if (testfile.exists()) {
            String line = null;
            BufferedReader br = null;
            try {
                // A file that exists but cannot be opened yields the marker, not a Resources
                // lookup.
                br = new BufferedReader(new FileReader(SetupCfgFileName));
            } catch (IOException ioe) {
                return result;
            }
            while (true) {
                try {
                    line = br.readLine();
                } catch (IOException ioe) {
                    break;
                }
                if (line == null) {
                    break;
                }
                // This is a plain substring test, so a line whose other text merely contains the
                // key also matches.
                if (line.indexOf(key) == -1) {
                    continue;
                }
                if (line.indexOf("=") != -1) {
                    result = line.substring(line.indexOf("=") + 1).trim();
                    break;
                }
                // A matching line without '=' stops the search here, so later lines with the key
                // are never read.
                break;
            }
            try {
                br.close();
            } catch (IOException ioe) {
            }
            return result;
        }
        // Reached only when SetupCfg is absent; while the file exists, Resources is never
        // consulted, even for missing keys.
        result = Resources.getString(key);
        return result;
    }

    /**
     * Returns true only when the user picks Yes. The form state is blocked during the prompt
     * and flash, then restored to its previous value.
     */
    private boolean UpgradeFlashModem() {
        boolean res = false;
        int istate = frm.blockState();
        String message = Resources.getString("UpgradeModemMsg");
        String title = Resources.getString("SWUpgrade");
        int yn = Utils.WarningBox(frm, message, title, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
        if (yn == JOptionPane.YES_OPTION) {
            res = true;
            flashDialog m_fdialog = new flashDialog(frm, false);
            // Code 1 calls newUpgrade on the form's sm when one exists, and code 2 resets it.
            // Other codes leave it alone, though the method still returns true.
            switch (m_fdialog.getSuccess()) {
                case 1:
                    if (frm.getSm() != null)
                        frm.getSm().newUpgrade();
                    break;
                case 2:
                    frm.getSm().reset();
                    break;
                default:
                    break;
            }
        }
        frm.unblockState(istate);
        return res;
    }


}
