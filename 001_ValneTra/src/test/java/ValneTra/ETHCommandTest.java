/*
 * Runs ETHCommand against a ModemStandIn started for each test on the hcp.port the build sets. The
 * tests check status decoding, test mode, the dynamic block, pipe lock, CMV access, parameter
 * upload and download, and firmware flashing. Most tests begin with start, whose Scan must succeed
 * before any other command. stopModem frees the port after each test so the next one can bind it.
 * The last two tests need no modem and call data-only or static methods directly.
 */
package ValneTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import modem.ModemStandIn;

import org.junit.After;
import org.junit.Test;

public class ETHCommandTest {
    private ModemStandIn modem;

    /**
     * Options go straight to ModemStandIn. The modem field is set before any assertion, so
     * stopModem can still stop it when Scan fails.
     */
    private ETHCommand start(String... options) throws Exception {
        modem = new ModemStandIn(options); // on the hcp.port that the pom sets
        modem.start();
        ETHCommand command = ETHCommand.CreateCommand();
        assertEquals(ETHCommand.SUCCESS, command.Scan());
        return command;
    }

    @After
    public void stopModem() throws Exception {
        if (modem != null)
            modem.stop();
    }

    /**
     * Requests the status, asserts that the request itself succeeded, and returns byte 1 of the
     * reply, which the tests compare with the MS_ state constants.
     */
    private static byte state(ETHCommand command) {
        assertEquals(ETHCommand.SUCCESS, command.getModemStatus());
        return command.getData()[1];
    }

    @Test
    public void readsTheDataPumpStatus() throws Exception {
        ETHCommand command = start();
        assertEquals(ETHCommand.MS_DATAPUMP, state(command));
        ATMStat atm = new ATMStat("Day", "Days");
        assertTrue(atm.makeATMParams(command.getData()));
        assertEquals(35, atm.getVCI());
        assertEquals(ETHCommand.PIPE_OFF, atm.getBridgeState());

        // A zeroed 30-byte reply sets only LinkUpTime, from bytes 2..5: 0x00016E58 is 93784 s.
        // Raising byte 3 to 0x04 gives 0x00046E58, which is 290392 s, or 3 days and 31192 s, hence
        // 08:39:52.
        byte[] status = new byte[30];
        status[3] = 0x01;
        status[4] = 0x6E;
        status[5] = 0x58; // 93784 s
        atm.makeATMParams(status);
        assertEquals("1 Day 02:03:04", atm.getLinkUpTimeText());
        status[3] = 0x04;
        atm.makeATMParams(status);
        assertEquals("3 Days 08:39:52", atm.getLinkUpTimeText());
    }

    @Test
    public void testModeWithPipeAutoTurnsThePipeOnThenOff() throws Exception {
        ETHCommand command = start();
        assertEquals(ETHCommand.SUCCESS, command.TestMode(true, true));
        assertEquals(ETHCommand.MS_TESTMODE, state(command));
        // The second argument decides what leaving test mode does to the pipe. After
        // TestMode(false, false), byte 6 still reads PIPE_ON. After TestMode(false, true), it
        // reads PIPE_OFF and the state is back to MS_DATAPUMP.
        assertEquals(ETHCommand.SUCCESS, command.TestMode(false, false));
        state(command);
        assertEquals(ETHCommand.PIPE_ON, command.getData()[6]);
        assertEquals(ETHCommand.SUCCESS, command.TestMode(true, true));
        assertEquals(ETHCommand.SUCCESS, command.TestMode(false, true));
        assertEquals(ETHCommand.MS_DATAPUMP, state(command));
        assertEquals(ETHCommand.PIPE_OFF, command.getData()[6]);
    }

    @Test
    public void readsTheDynamicBlockInParts() throws Exception {
        ETHCommand command = start("--firmware", "2.7.1", "--sw-mode", "255", "--mode", "1");
        assertEquals(ETHCommand.FAIL, command.TestReadDynamic()); // a NACK outside test mode
        command.TestMode(true, false);
        assertEquals(ETHCommand.SUCCESS, command.TestReadDynamic());
        // The reply holds the whole 1024-byte block, although DynamicParameters uses only its
        // first 41 bytes.
        assertEquals(1024, command.getData().length);
        DynamicParameters dynamic = new DynamicParameters(command.getData());
        assertEquals("2.7.1", dynamic.getVendorVersion());
        assertEquals(255, dynamic.getSWMode());
        assertEquals(1, dynamic.getDeviceOperatingModeValue());
        // Forty bytes is one short of the 41 the block parser needs, so it returns false and keeps
        // its fields.
        assertFalse(dynamic.makeDynamicParams(new byte[40]));

        assertEquals(ETHCommand.SUCCESS, command.TestReadDetectedVPIVCIEncapType());
        assertArrayEquals(new byte[] {8, 0, 35, 1}, command.getData());
    }

    @Test
    public void pipeLockShowsInTheStatus() throws Exception {
        ETHCommand command = start();
        assertEquals(ETHCommand.SUCCESS, command.PipeLock(ETHCommand.PIPE_AUTO, 60));
        state(command);
        // These are the same offsets that ATMStat reads as bridge state (6) and bridge auto state
        // (7).
        assertEquals(ETHCommand.PIPE_AUTO, command.getData()[6]);
        assertEquals(ETHCommand.PIPE_AUTO_WAITING, command.getData()[7]);
        assertEquals(ETHCommand.FAIL, command.PipeLock((byte) 7, 0));
    }

    @Test
    public void cmvWrittenIsReadBack() throws Exception {
        ETHCommand command = start();
        // 0x00800014 is the rates value the modem starts with. Writing 0x02000000 to OPTN index 2
        // reads back as framing mode 2. The eight-character name LONGNAME makes CMVReadOperation
        // fail.
        assertEquals(0x00800014L, command.getDSLRates());
        assertEquals(ETHCommand.SUCCESS, command.CMVWriteOperation("OPTN", (short) 2, 0x02000000));
        assertEquals(2, command.getFramingMode());
        assertEquals(ETHCommand.SUCCESS, command.TestSignalWriteOperation(0xCAFE));
        assertEquals(0xCAFEL, command.getTestSignalData());
        assertEquals(ETHCommand.FAIL, command.CMVReadOperation("LONGNAME", (short) 0));
    }

    @Test
    public void parameterDownloadChangesTheModeAfterRestart() throws Exception {
        ETHCommand command = start("--mode", "1");
        // Upload places the parameter block in getData, with the device mode at byte 40, the same
        // offset DynamicParameters reads. The edited block is written back and a 10-byte block is
        // refused. The new mode is then read after restartOperation and a fresh test-mode read.
        assertEquals(ETHCommand.SUCCESS, command.setParameterUpLoad());
        byte[] block = command.getData();
        assertEquals(1, block[40]);
        block[40] = 0;
        assertEquals(ETHCommand.SUCCESS, command.setParameterDownLoad(block));
        assertEquals(ETHCommand.FAIL, command.setParameterDownLoad(new byte[10]));
        assertTrue(command.restartOperation());
        command.TestMode(true, false);
        command.TestReadDynamic();
        assertEquals(0, new DynamicParameters(command.getData()).getDeviceOperatingModeValue());
    }

    @Test
    public void uploadRefusedWithAWholeBlockFails() throws Exception {
        // a modem that acknowledges each request by echoing it, but refuses the upload
        final DatagramSocket fake = new DatagramSocket(Integer.getInteger("hcp.port"), InetAddress.getLoopbackAddress());
        // This thread binds hcp.port itself. Closing the socket in the finally block makes receive
        // throw, which ends the loop, so join returns.
        Thread echo = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    fake.receive(request);
                    // Every request is echoed back with byte 14, the acknowledgement, set to 2 for
                    // command byte 0xF4 and to 1 otherwise, and with byte 15 cleared.
                    buffer[14] = buffer[13] == (byte) 0xF4 ? (byte) 2 : 1;
                    buffer[15] = 0;
                    fake.send(new DatagramPacket(buffer, request.getLength(), request.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        });
        echo.start();
        try {
            ETHCommand command = ETHCommand.CreateCommand();
            assertEquals(ETHCommand.SUCCESS, command.Scan());
            // Scan passes on the plain echo, but the upload receives acknowledgement 2 and must
            // return FAIL.
            assertEquals(ETHCommand.FAIL, command.setParameterUpLoad());
        } finally {
            fake.close();
            echo.join();
        }
    }

    /**
     * Runs the whole flash sequence. The image must be at least 1024 bytes for copyOfRange, and
     * under 65536 because the first block carries the length in bytes 2..3 and the 16-bit sum in
     * bytes 4..5. It returns what flashDownloadDone answers, so the caller can check a wrong sum.
     */
    private static int flash(ETHCommand command, byte[] image, int sum) {
        command.TestMode(true, false);
        assertEquals(ETHCommand.SUCCESS, command.TestFlashOp());
        assertEquals(ETHCommand.MS_FLASHPROG, state(command));
        assertEquals(ETHCommand.SUCCESS, command.flashDownloadInit());
        byte[] first = {0, 0, (byte) (image.length >> 8), (byte) image.length, (byte) (sum >> 8), (byte) sum};
        assertEquals(ETHCommand.SUCCESS, command.flashDownloadData(first, (byte) 0, ETHCommand.BLOCK_FIRST));
        assertEquals(ETHCommand.SUCCESS, command.flashDownloadData(Arrays.copyOf(image, 1024), (byte) 1,
                ETHCommand.BLOCK_DATA));
        assertEquals(ETHCommand.SUCCESS, command.flashDownloadData(Arrays.copyOfRange(image, 1024, image.length),
                (byte) 2, ETHCommand.BLOCK_LAST));
        return command.flashDownloadDone();
    }

    @Test
    public void flashDownloadInstallsTheNewFirmware() throws Exception {
        ETHCommand command = start();
        // 1500 bytes: the version text, then zero padding and a 7 at the end, so the sum is the
        // text's bytes plus 7.
        byte[] image = Arrays.copyOf("9.9.9".getBytes(), 1500);
        image[1499] = 7;
        int sum = 0;
        for (byte b : image)
            sum += b & 0xFF;
        // A 5-byte first block sent outside flash mode is refused. Then a sum one too high makes
        // flashDownloadDone fail, and the correct sum passes.
        assertEquals(ETHCommand.FAIL, command.flashDownloadData(new byte[5], (byte) 0, ETHCommand.BLOCK_FIRST));
        assertEquals(ETHCommand.FAIL, flash(command, image, sum + 1));
        assertEquals(ETHCommand.SUCCESS, flash(command, image, sum));
        assertEquals(ETHCommand.SUCCESS, command.flashDownloadReset());
        // After the reset the modem is scanned again before test mode, and the dynamic block then
        // reports the text stored at the start of the image.
        assertEquals(ETHCommand.SUCCESS, command.Scan());
        command.TestMode(true, false);
        command.TestReadDynamic();
        assertEquals("9.9.9", new DynamicParameters(command.getData()).getVendorVersion());
    }

    @Test
    public void scanFailsWithNoModem() throws Exception {
        // Starting and then stopping the modem leaves nothing answering on the port, so both Scan
        // and the status of a fresh command give FAIL. modem is cleared so stopModem does not stop
        // it twice.
        start().Scan();
        modem.stop();
        modem = null;
        ETHCommand command = ETHCommand.CreateCommand();
        assertEquals(ETHCommand.FAIL, command.Scan());
        assertEquals(ETHCommand.FAIL, command.getModemStatus());
    }

    @Test
    public void cmvDataNeedsEighteenBytes() {
        ETHCommand command = new ETHCommand();
        byte[] data = new byte[18];
        data[14] = (byte) 0xF0;
        data[17] = 1;
        // CMVData reads bytes 14..17 big-endian. 0xF0 at byte 14 and 1 at byte 17 give 0xF0000001,
        // kept positive as a long. With only 17 bytes the result is CMV_ERROR.
        assertEquals(0xF0000001L, command.CMVData(data));
        assertEquals(ETHCommand.CMV_ERROR, command.CMVData(new byte[17]));
    }

    @Test
    public void latencyPathFlagsDependOnTheState() {
        // The same value gives both paths in the data pump state but none in flash programming.
        // 0x01000000 alone gives the fast path, and 0xFF000000 gives interleaved even in flash
        // programming.
        assertEquals(ETHCommand.LATENCYPATH_BOTH, ETHCommand.computeLatencyPath(0x01000100L, ETHCommand.MS_DATAPUMP));
        assertEquals(ETHCommand.LATENCYPATH_NONE, ETHCommand.computeLatencyPath(0x01000100L, ETHCommand.MS_FLASHPROG));
        assertEquals(ETHCommand.LATENCYPATH_FAST, ETHCommand.computeLatencyPath(0x01000000L, ETHCommand.MS_TESTMODE));
        assertEquals(ETHCommand.LATENCYPATH_INTERLEAVED, ETHCommand.computeLatencyPath(0xFF000000L, ETHCommand.MS_FLASHPROG));
    }
}
