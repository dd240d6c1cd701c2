/*
 * Checks that a failed-upgrade warning is shown once. It is not repeated while the modem stays in
 * test mode, and appears again after newUpgrade.
 */
package ethernet;

import static org.junit.Assert.assertNull;

import ValneTra.ETHCommand;

import java.io.File;

import org.junit.Test;

public class ChangeTestTest extends ProgramTest {
    private static final String WARNING = "The last firmware upgrade of the modem failed";

    @Test
    public void failedUpgradeWarnsOnceUntilTheNextUpgrade() throws Exception {
        startModem("--boot-end", "test", "--sw-mode", "0");
        final frmADIEthernet frm = startProgram();
        waitForDialogAndPress(WARNING, "OK");
        // ChangeConfig leaves test mode once, then stops: put the modem back in test mode
        waitUntil("CurrentConfig", 30, () -> new File("CurrentConfig").exists());
        ETHCommand command = ETHCommand.CreateCommand();
        command.Scan();
        // Test mode is entered again by hand so the program sees the same condition on later
        // passes.
        command.TestMode(true, false);

        // Three state machine intervals give the program several passes in which it could warn
        // again.
        Thread.sleep(3 * StateMachine.INTERVAL);
        assertNull(dialogShowing(WARNING));
        frm.getSm().newUpgrade();
        waitForDialogAndPress(WARNING, "OK");
    }
}
