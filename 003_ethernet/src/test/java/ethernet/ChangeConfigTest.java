/*
 * Checks that a setup file asking for bridged mode makes the program switch a modem started with
 * "--mode 1". The program writes CurrentConfig, and the modem's dynamic parameters then report
 * mode 0.
 */
package ethernet;

import static org.junit.Assert.assertEquals;

import ValneTra.DynamicParameters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class ChangeConfigTest extends ProgramTest {
    @After
    public void removeFiles() {
        // Both files are deleted after the test so later tests in the working directory do not
        // find them.
        new File("SetupCfg").delete();
        new File("CurrentConfig").delete();
    }

    @Test
    public void routedModemIsSwitchedToTheBridgedSetup() throws Exception {
        Files.write(Paths.get("SetupCfg"), "SetupDeviceOperatingMode = Bridged\n".getBytes());
        startModem("--mode", "1");
        startProgram();
        waitUntil("CurrentConfig", 120, () -> new File("CurrentConfig").exists());
        // The whole file must match exactly, with no trailing newline.
        assertEquals("DeviceOperatingMode = Bridged", new String(Files.readAllBytes(Paths.get("CurrentConfig"))));
        waitUntil("bridged modem", 30, () -> {
            DynamicParameters dynamic = readDynamic();
            // Mode 0 is the index of the bridged key in tabConfiguration's MODES.
            return dynamic != null && dynamic.getDeviceOperatingModeValue() == 0;
        });
    }
}
