/*
 * Follows a modem from boot to operational, then stops it and waits for the program to show it
 * disconnected.
 */
package ethernet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StateMachineTest extends ProgramTest {
    @Test
    public void followsTheBootToOperationalThenFallsBackToDisconnected() throws Exception {
        startModem("--phase", "8");
        final frmADIEthernet frm = startProgram();
        // A one-element array lets the lambda record a result that outlives each call.
        final boolean[] configuring = {false};
        waitUntil("operational with rates", 120, () -> {
            // The |= keeps "configuring" set once any poll has seen it.
            configuring[0] |= shows(frm, "Modem configuring the line");
            return shows(frm, "Modem operational") && shows(frm, "4096 kbit/s") && shows(frm, "640 kbit/s");
        });
        assertTrue(configuring[0]);

        modem.stop();
        // Clearing the field keeps stopModem from stopping it a second time.
        modem = null;
        waitUntil("disconnected", 120, () -> shows(frm, "Modem disconnected"));
    }
}
