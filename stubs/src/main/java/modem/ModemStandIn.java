package modem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN FOR THE MODEM. This machine has no modem, so this small program plays one: it listens
 * for HCP packets on UDP 127.0.0.1 and answers them as the modem would, keeping its state (boot
 * sequence, test mode, memory, parameter block, CMV table, bridge lock, flash image). It reads and
 * writes the packet bytes itself.
 *
 * Options: --port N (the hcp.port setting, else 3456), --phase SECONDS per boot phase (0), --boot-end idma|autoconfig|datapump|test
 * (datapump), --hcp-version N (1), --firmware TEXT (1.0.5), --sw-mode N (2), --mode N (0 bridged,
 * 1 routed DHCP, 2 routed).
 */
public class ModemStandIn implements Runnable {
    // commands, arguments and states as the modem speaks them
    static final byte SCAN = 0x00, BRIDGE_LOCK = 0x03, TEST_MODE = 0x04, CMV_OPERATION = 0x05,
            GET_SW_STATE = 0x07, IDMA_DSP = 0x0A, FLASH_DW_INIT = (byte) 0xF0,
            FLASH_DW_DATA = (byte) 0xF1, FLASH_DW_DONE = (byte) 0xF2, FLASH_DW_RESET = (byte) 0xF3,
            PARAMETER_SET = (byte) 0xF4;
    static final byte ACK = 1, NACK = 2;
    static final byte TEST_ON = 0, TEST_OFF = 1, TEST_READ = 4, TEST_RESTART = 5, TEST_FLASHOP = 0x0A;
    static final byte MS_FLASHPROG = 3, MS_IDMABOOT = 6, MS_AUTOCONFIG = 7, MS_DATAPUMP = 8, MS_TESTMODE = 10;
    static final byte PIPE_OFF = 1, PIPE_AUTO = 2;
    static final int VPI = 8, VCI = 35, ENCAPSULATION = 1;
    static final byte[] DEVICE_ID = {0x00, 0x60, 0x4C, 0x12, 0x34, 0x56};

    private final int port;
    private final long phaseMs;
    private final byte bootEnd;
    private final byte hcpVersion;
    private String firmware;
    private int swMode;
    private final byte[] permanent = new byte[1024];
    private final byte[] dynamic = new byte[1024];
    private final Map<String, Long> cmvs = new HashMap<String, Long>();

    private long bootAt;
    private boolean booted, testMode, flashProg;
    private byte pipeLock = PIPE_OFF;
    private long pipeAutoUntil;
    private boolean rxReady;
    private byte[] cmvResult;
    private int imageLength = -1, imageSum, lastBlock;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean imageVerified;
    private boolean rebootAfterReply;

    private DatagramSocket socket;
    private Thread thread;

    public ModemStandIn(String... options) {
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i + 1 < options.length; i += 2)
            o.put(options[i], options[i + 1]);
        port = Integer.parseInt(option(o, "--port", System.getProperty("hcp.port", "3456")));
        phaseMs = (long) (Double.parseDouble(option(o, "--phase", "0")) * 1000);
        String end = option(o, "--boot-end", "datapump");
        bootEnd = end.equals("idma") ? MS_IDMABOOT : end.equals("autoconfig") ? MS_AUTOCONFIG
                : end.equals("test") ? MS_TESTMODE : MS_DATAPUMP;
        hcpVersion = Byte.parseByte(option(o, "--hcp-version", "1"));
        firmware = option(o, "--firmware", "1.0.5");
        swMode = Integer.parseInt(option(o, "--sw-mode", "2"));
        permanent[40] = dynamic[40] = Byte.parseByte(option(o, "--mode", "0"));

        String[] names = {"RATE", "STAT", "DIAG", "DIAG", "DIAG", "DIAG", "DIAG", "DIAG", "DIAG", "DIAG",
                "DIAG", "DIAG", "DIAG", "OPTN", "OPTN", "CODE", "CODE", "INTL", "INTL", "PSDM", "TEST"};
        int[] instances = {0, 0, 0x1D, 0x1B, 0x2F, 0x17, 0x02, 0x35, 0x20, 0x21, 0x0F, 0x10, 0x00, 0, 2, 0, 1,
                0, 1, 1, 0};
        long[] values = {(4096 / 32) << 16 | 640 / 32, 2, 31, 24, 22, 13, 0, 5, 3, 1, 2, 0, 0, 1, 0x03000000L,
                0x00000100L, 0x01000000L, 16, 4, 12, 0};
        for (int i = 0; i < names.length; i++) {
            cmvs.put(names[i] + instances[i], values[i]);
            // the CMV list at 0x9200: name, instance, two zeros
            byte[] entry = Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 8);
            entry[4] = (byte) (instances[i] >> 8);
            entry[5] = (byte) instances[i];
            if (i < 32)
                System.arraycopy(entry, 0, dynamic, 0x200 + 8 * i, 8);
        }
        // the VPI/VCI list at 0x9040: one entry
        dynamic[0x40] = 1;
        System.arraycopy(vpiVci(), 0, dynamic, 0x41, 4);
    }

    private static String option(Map<String, String> o, String name, String def) {
        return o.containsKey(name) ? o.get(name) : def;
    }

    public static void main(String[] args) throws IOException {
        ModemStandIn modem = new ModemStandIn(args);
        modem.start();
        System.out.println("Modem stand-in listening on 127.0.0.1:" + modem.port);
    }

    public void start() throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        reboot();
        thread = new Thread(this, "modem stand-in");
        thread.start();
    }

    public void stop() throws InterruptedException {
        socket.close();
        thread.join();
    }

    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                byte[] reply = answer(Arrays.copyOf(buffer, request.getLength()));
                if (reply != null)
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                if (rebootAfterReply)
                    reboot();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void reboot() {
        bootAt = System.currentTimeMillis();
        booted = testMode = flashProg = rebootAfterReply = false;
        dynamic[40] = permanent[40];
    }

    // the state outside test mode, 0 while silent
    private byte baseState() {
        if (flashProg)
            return MS_FLASHPROG;
        long t = System.currentTimeMillis() - bootAt;
        if (t < phaseMs)
            return 0;
        if (t < 2 * phaseMs)
            return MS_IDMABOOT;
        if (t < 3 * phaseMs)
            return MS_AUTOCONFIG;
        if (!booted) {
            booted = true;
            testMode = bootEnd == MS_TESTMODE;
        }
        return bootEnd == MS_TESTMODE ? MS_DATAPUMP : bootEnd;
    }

    private static byte flags(byte state) {
        switch (state) {
            case MS_IDMABOOT: return 0x01;
            case MS_AUTOCONFIG: return 0x02;
            case MS_DATAPUMP: return 0x04 | 0x20 | 0x40;
            default: return 0x08;
        }
    }

    /** The reply to one request, or null when the modem is silent or the packet is not HCP. */
    byte[] answer(byte[] req) {
        if (req.length < 20 || ((req[18] & 0xFF) << 8 | (req[19] & 0xFF)) != req.length - 20)
            return null;
        byte base = baseState();
        if (base == 0)
            return null;
        byte command = req[13], arg1 = req[15];
        byte[] data = Arrays.copyOfRange(req, 20, req.length);
        byte[] out = null; // reply data, null for a NACK
        switch (command) {
            case SCAN:
                out = new byte[0];
                break;
            case GET_SW_STATE:
                out = status(base);
                break;
            case TEST_MODE:
                out = testMode(arg1, data);
                break;
            case BRIDGE_LOCK:
                if (arg1 >= 0 && arg1 <= PIPE_AUTO) {
                    pipeLock = arg1;
                    pipeAutoUntil = arg1 == PIPE_AUTO && data.length == 2
                            ? System.currentTimeMillis() + 1000L * ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) : 0;
                    out = new byte[0];
                }
                break;
            case PARAMETER_SET:
                if (testMode && arg1 == 1)
                    out = permanent.clone();
                else if (testMode && arg1 == 2 && data.length == permanent.length) {
                    System.arraycopy(data, 0, permanent, 0, data.length);
                    out = new byte[0];
                }
                break;
            case CMV_OPERATION:
            case IDMA_DSP:
                out = mailbox(arg1, data);
                break;
            case FLASH_DW_INIT:
            case FLASH_DW_DATA:
            case FLASH_DW_DONE:
            case FLASH_DW_RESET:
                if (flashProg)
                    out = flash(command, arg1, data);
                break;
            default:
        }
        byte[] reply = new byte[20 + (out == null ? 0 : out.length)];
        System.arraycopy(req, 0, reply, 0, 6);
        System.arraycopy(DEVICE_ID, 0, reply, 6, 6);
        reply[12] = hcpVersion;
        reply[13] = command;
        reply[14] = out == null ? NACK : ACK;
        if (out != null) {
            reply[18] = (byte) (out.length >> 8);
            reply[19] = (byte) out.length;
            System.arraycopy(out, 0, reply, 20, out.length);
        }
        return reply;
    }

    private byte[] status(byte base) {
        if (testMode || base != MS_DATAPUMP)
            return new byte[] {flags(base), testMode ? MS_TESTMODE : base};
        long up = (System.currentTimeMillis() - bootAt - 3 * phaseMs) / 1000;
        byte[] s = new byte[30];
        s[0] = flags(base);
        s[1] = base;
        putInt(s, 2, up);
        s[6] = pipeLock;
        s[7] = (byte) (pipeLock == PIPE_AUTO && System.currentTimeMillis() < pipeAutoUntil ? 1 : 0);
        s[9] = VPI;
        s[10] = VCI >> 8;
        s[11] = VCI;
        putInt(s, 12, up * 40);
        putInt(s, 16, up * 100);
        putInt(s, 20, 0);
        return s;
    }

    private static byte[] vpiVci() {
        return new byte[] {VPI, (byte) (VCI >> 8), (byte) VCI, ENCAPSULATION};
    }

    private static void putInt(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (24 - 8 * i));
    }

    private byte[] testMode(byte arg, byte[] data) {
        switch (arg) {
            case TEST_ON:
                testMode = true;
                return new byte[0];
            case TEST_OFF:
                testMode = false;
                return new byte[0];
            case TEST_READ:
                return testMode && data.length >= 5 ? read(data[0], (data[1] & 0xFF) << 8 | (data[2] & 0xFF),
                        (data[3] & 0xFF) << 8 | (data[4] & 0xFF)) : null;
            case TEST_RESTART:
                rebootAfterReply = testMode;
                return testMode ? new byte[0] : null;
            case TEST_FLASHOP:
                if (!testMode)
                    return null;
                testMode = false;
                flashProg = true;
                return new byte[0];
            default:
                return null;
        }
    }

    private byte[] read(byte prefix, int address, int length) {
        if (prefix == (byte) 0xFF && address == 0x2758 && length == 4)
            return vpiVci();
        if (prefix != 0)
            return null;
        if (address >= 0x8900 && address + length <= 0x8900 + permanent.length)
            return Arrays.copyOfRange(permanent, address - 0x8900, address - 0x8900 + length);
        if (address >= 0x9000 && address + length <= 0x9000 + dynamic.length) {
            dynamic[0] = flags(baseState());
            dynamic[1] = (byte) swMode;
            Arrays.fill(dynamic, 2, 18, (byte) 0);
            byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(version, 0, dynamic, 2, Math.min(16, version.length));
            return Arrays.copyOfRange(dynamic, address - 0x9000, address - 0x9000 + length);
        }
        return null;
    }

    // the DSP mailbox: argument 2 writes at the address in data[0..1], argument 1 reads there
    private byte[] mailbox(byte arg, byte[] data) {
        if (data.length < 4)
            return null;
        int address = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        if (arg == 2 && address == 0x7FD6)
            return new byte[0];
        if (arg == 2 && address == 0x7FDF) {
            rxReady = false;
            return new byte[0];
        }
        if (arg == 2 && address == 0x7FCE && data.length == 20) {
            String key = new String(data, 8, 4, StandardCharsets.US_ASCII) + ((data[12] & 0xFF) << 8 | (data[13] & 0xFF));
            if (data[4] == 0x11)
                cmvs.put(key, ((data[14] & 0xFFL) << 24) | ((data[15] & 0xFF) << 16) | ((data[16] & 0xFF) << 8)
                        | (data[17] & 0xFF));
            cmvResult = data.clone();
            cmvResult[0] = 0x7F;
            cmvResult[1] = (byte) 0xD7;
            Long value = cmvs.get(key);
            putInt(cmvResult, 14, value == null ? 0 : value);
            rxReady = true;
            return new byte[0];
        }
        if (arg == 1 && address == 0x7FDF)
            return new byte[] {0x7F, (byte) 0xDF, 0, (byte) (rxReady ? 1 : 0)};
        if (arg == 1 && address == 0x7FD7 && rxReady)
            return cmvResult;
        return null;
    }

    private byte[] flash(byte command, byte block, byte[] data) {
        switch (command) {
            case FLASH_DW_INIT:
                image.reset();
                imageLength = -1;
                imageVerified = false;
                lastBlock = -1;
                return new byte[] {0x04, 0x00}; // the data block size
            case FLASH_DW_DATA:
                // argument 1 names the block: FLASH_DW_DATA the first (length, sum), FLASH_DW_INIT a
                // data block, FLASH_DW_DONE the last
                if (block == FLASH_DW_DATA && lastBlock == -1 && data.length == 6) {
                    imageLength = (int) (((data[0] & 0xFFL) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8)
                            | (data[3] & 0xFF));
                    imageSum = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
                } else if ((lastBlock == FLASH_DW_DATA || lastBlock == FLASH_DW_INIT)
                        && (block == FLASH_DW_INIT && data.length == 1024 || block == FLASH_DW_DONE)) {
                    image.write(data, 0, data.length);
                } else
                    return null;
                lastBlock = block;
                return new byte[0];
            case FLASH_DW_DONE:
                byte[] bytes = image.toByteArray();
                int sum = 0;
                for (byte b : bytes)
                    sum += b & 0xFF;
                imageVerified = lastBlock == FLASH_DW_DONE && bytes.length == imageLength && (sum & 0xFFFF) == imageSum;
                return imageVerified ? new byte[0] : null;
            default: // FLASH_DW_RESET: the reboot follows the reply
                rebootAfterReply = true;
                if (imageVerified) {
                    byte[] version = Arrays.copyOf(image.toByteArray(), 16);
                    int end = 0;
                    while (end < 16 && version[end] != 0)
                        end++;
                    firmware = new String(version, 0, end, StandardCharsets.US_ASCII);
                    swMode = 2;
                } else
                    swMode = 0;
                return new byte[0];
        }
    }
}
