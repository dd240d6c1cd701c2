/*
 * Puts a running modem into test mode and waits until the program has brought it back to the data
 * pump state.
 */
package ethernet;

import ValneTra.ETHCommand;

import java.io.File;

import org.junit.Test;

public class TestModeRestartTest extends ProgramTest {
    @Test
    public void modemFoundInTestModeIsRestarted() throws Exception {
        startModem();
        startProgram();
        waitUntil("CurrentConfig", 30, () -> new File("CurrentConfig").exists());
        final ETHCommand command = ETHCommand.CreateCommand();
        command.Scan();
        command.TestMode(true, false); // it keeps the data pump's flags
        // Waits until a status read succeeds and status byte 1 is MS_DATAPUMP.
        waitUntil("restarted modem", 30, () -> command.getModemStatus() == ETHCommand.SUCCESS
                && command.getData()[1] == ETHCommand.MS_DATAPUMP);
    }
}
