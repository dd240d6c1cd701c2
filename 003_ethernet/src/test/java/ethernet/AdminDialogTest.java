/*
 * Drives the administration dialog against a running modem. It checks a physical-line tab's
 * readings, checks that the refresh timer runs only on some tabs, and writes a CMV that the modem
 * then reports back. It restarts the modem, closes the dialog and checks the state it ends in.
 */
package ethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ValneTra.ETHCommand;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

public class AdminDialogTest extends ProgramTest {
    private AdminDialog dialog;
    private JTabbedPane tabs;

    private void select(final int index) throws Exception {
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(index));
    }

    /**
     * Reads the dialog's private refreshTimer through reflection to see whether it is running.
     */
    private boolean timerRunning() throws Exception {
        Field timer = AdminDialog.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        return ((Timer) timer.get(dialog)).isRunning();
    }

    @Test
    public void tabsShowAndChangeTheModemThenCloseSetsTheState() throws Exception {
        startModem();
        final frmADIEthernet frm = startProgram();
        // The downstream rate appearing on the main window marks the modem as operational.
        waitUntil("operational", 60, () -> shows(frm, "4096 kbit/s"));
        click(frm, "Administration...");
        waitUntil("admin dialog", 30, () -> frm.admindlg != null && frm.admindlg.isVisible());
        dialog = frm.admindlg;
        tabs = find(dialog, JTabbedPane.class, null);

        select(5);
        assertTrue(shows(tabs.getComponentAt(5), "31")); // the local SNR margin
        assertTrue(shows(tabs.getComponentAt(5), "interleaved"));

        // The button is found while it still reads "Start refresh", because clicking changes its
        // label to "Stop refresh".
        JButton refresh = find(dialog, JButton.class, "Start refresh");
        click(dialog, "Start refresh");
        assertTrue(timerRunning());
        select(3);
        // On tab 3 the timer stops and the refresh button is disabled; returning to tab 1 starts
        // the timer again.
        assertFalse(timerRunning());
        assertFalse(refresh.isEnabled());
        select(1);
        assertTrue(timerRunning());
        assertTrue(shows(tabs.getComponentAt(1), "Data pump & OAM"));
        click(dialog, "Stop refresh");

        select(7);
        JTextField name = find(tabs.getComponentAt(7), JTextField.class, null);
        // Indices 3 and 5 follow the order tabCMV adds its components: label, name, label,
        // instance, label, value.
        JTextField instance = (JTextField) name.getParent().getComponent(3);
        JTextField value = (JTextField) name.getParent().getComponent(5);
        // Fields are set on the event thread, since Swing components belong to it.
        SwingUtilities.invokeAndWait(() -> {
            name.setText("OPTN");
            instance.setText("2");
            value.setText("0x02000000");
        });
        click(dialog, "Write");
        // A separate command reads the modem directly, so the check does not depend on the
        // dialog's display.
        ETHCommand command = ETHCommand.CreateCommand();
        command.Scan();
        assertEquals(2, command.getFramingMode());

        click(dialog, "Restart");
        waitForDialogAndPress("The modem has restarted.", "OK");

        click(dialog, "Close");
        // Waits until the dialog is hidden and the main window no longer marks it open.
        waitUntil("closed dialog", 30, () -> !dialog.isVisible() && !frm.AdminOpen);
        assertEquals(ETHCommand.MS_DATAPUMP, dialog.getState());
    }
}
