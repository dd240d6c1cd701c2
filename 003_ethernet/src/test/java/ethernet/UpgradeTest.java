/*
 * Offers a firmware image newer than the modem's version and accepts the upgrade prompt. It then
 * waits for CurrentConfig and for the modem to report the new version.
 */
package ethernet;

import ValneTra.DynamicParameters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class UpgradeTest extends ProgramTest {
    @After
    public void removeFiles() {
        new File("firmware.bin").delete();
        new File("CurrentConfig").delete();
    }

    @Test
    public void olderFirmwareIsUpgradedWhenTheUserAgrees() throws Exception {
        // The image starts with its version text, with zeros up to 2500 bytes. Bytes 16 onward are
        // then filled with 0xA5, leaving bytes 5–15 at zero.
        byte[] image = Arrays.copyOf("1.0.5".getBytes(), 2500);
        Arrays.fill(image, 16, image.length, (byte) 0xA5);
        Files.write(Paths.get("firmware.bin"), image);
        // The modem reports 1.0.4, older than the image, so the program asks to upgrade.
        startModem("--firmware", "1.0.4");
        startProgram();
        waitForDialogAndPress("The firmware of the modem is out of date", "Yes");
        // the pass after the upgrade finds the mode as set up and writes CurrentConfig
        waitUntil("CurrentConfig", 120, () -> new File("CurrentConfig").exists());
        waitUntil("upgraded modem", 30, () -> {
            DynamicParameters dynamic = readDynamic();
            // The upgrade has taken effect once the dynamic parameters report the image's version.
            return dynamic != null && dynamic.getVendorVersion().equals("1.0.5");
        });
    }
}
