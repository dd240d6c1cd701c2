/*
 * Drives a device over datagrams. Each operation loads request fields through SetFields, then
 * CommandResult sends the bytes from makePacket and parses one reply into this packet, and the
 * method checks the reply's command, argument, acknowledgement and length before returning SUCCESS
 * or FAIL. The sockets, the interface-found flag and the chosen interface are static, so every
 * instance shares them, and Utils.isJvm11() chooses between the HCPSocket path and the
 * HCPSocketMacNative path throughout. Scan finds an interface on which the device answers and
 * saves it so refreshSocket can reapply it to later sockets. CMV reads and writes clear both
 * mailboxes, send the request, then poll and fetch up to CMV_TRIAL times; the getters decode a
 * 32-bit value from the reply with CMVData.
 */
package ValneTra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ETHCommand extends HCPPacket {
	public static final String ApiVersionStr = "1.7.5"; // 3 digits of Version

	// Success, Fail
	public static final int FAIL = 0;
	/**
	 * Most int-returning operations report one of these two values, and callers compare against
	 * FAIL rather than testing for zero.
	 */
	public static final int SUCCESS = 1;


	// ----------------------- Commands -----------------------
	static final byte VERSION = 0x01;
	static final byte PARAMETER_GET = 0x02;
	static final byte BRIDGE_LOCK = 0x03;
	static final byte TEST_MODE = 0x04;
	static final byte CMV_OPERATION = 0x05;
	static final byte LINKUP_TIME = 0x06;
	static final byte GET_SW_STATE = 0x07; // query mode of operation
	static final byte GET_IDMA_STATE = 0x08; // query IDMA-reboot state
	static final byte IDMA_AUTORESTART = 0x09; // enable/disable IDMA-Reboot
	static final byte IDMA_DSP = 0x0A; // get DSP version & DSP firmware version
	// Flash Download
	static final byte FLASH_DW_INIT = (byte) 0xF0;
	/**
	 * FLASH_DW_INIT and these values exceed 0x7F, so they are cast and stored as negative bytes
	 * (0xF0 is -16); comparisons with getCommand() use the same byte values.
	 */
	static final byte FLASH_DW_DATA = (byte) 0xF1;
	static final byte FLASH_DW_DONE = (byte) 0xF2;
	static final byte FLASH_DW_RESET = (byte) 0xF3;
	static final byte PARAMETER_SET = (byte) 0xF4;

	// ----------------------- Modem Flags -----------------------
	static final byte NILL = 0x00;
	static final byte MF_IDMABOOT = 0x01;
	static final byte MF_AUTOCONFIG = 0x02;
	static final byte MF_DATAPUMPOAM = 0x04;
	static final byte MF_FLASHPROGRAM = 0x08;
	static final byte MF_STARTUPFAIL = 0x10;
	static final byte MF_DSLTRAINED = 0x20;
	static final byte MF_ACSUCCESS = 0x40;

	// ----------------------- Modem States -----------------------
	public static final byte MS_FLASHPROG = 0x03;
	public static final byte MS_IDMABOOT = 0x06;
	public static final byte MS_AUTOCONFIG = 0x07;
	public static final byte MS_DATAPUMP = 0x08;
	public static final byte MS_UPLOAD = 0x09;
	public static final byte MS_TESTMODE = 0x0A;

	// ----------------------- Argumnets -----------------------
	static final byte LOOPBACK = 0x00;
	static final byte ACK = 0x01;
	static final byte NACK = 0x02;

	// ----------------------- Bridge LOCK MODES -----------------------
	public static final byte PIPE_ON = 0x00;
	public static final byte PIPE_OFF = 0x01;
	public static final byte PIPE_AUTO = 0x02;

	// Return Values for PIPE_AUTO Polling
	public static final int PIPE_AUTO_DONE = 0x00;
	public static final int PIPE_AUTO_WAITING = 0x01;

	// ----------------------- Blocks Types -----------------------
	public static final byte BLOCK_FIRST = 0x00;
	public static final byte BLOCK_DATA = 0x01;
	public static final byte BLOCK_LAST = 0x02;

	// ----------------------- Arguments Of Parameters -----------------------
	static final byte ARG_SET_UPLOAD = 0x01; // upload Parameters from USB
	static final byte ARG_SET_DOWNLOAD = 0x02; // download Parameters to USB
	// ----------------------- Arguments of TEST_MEODE of Operation Modes
	// -----------------------
	static final byte ARG_TEST_ON = 0x00;
	static final byte ARG_TEST_OFF = 0x01;
	static final byte ARG_TEST_READ = 0x04;
	static final byte ARG_TEST_RESTART = 0x05;
	static final byte ARG_TEST_FLASHOP = 0x0A;

	/**
	 * Used as the argument of PARAMETER_GET; 0x05 repeats ARG_TEST_RESTART's value, but the two
	 * travel under different commands.
	 */
	static final byte ARG_GET_DYNAMIC = 0x05;
	static final byte ARG_GET_PERMANENT = 0x06;

	// ----------------------- CMV types -----------------------
	public static final byte CMV_WRITE = 0x01;
	public static final byte CMV_READ = 0x02;

	/**
	 * Number of poll-and-fetch rounds each CMV operation makes before it gives up.
	 */
	public static final int CMV_TRIAL = 25;
	/**
	 * 0xFF00000000 is above 0xFFFFFFFF, the largest value CMVData can decode, so a caller can tell
	 * a failed read from any real reading.
	 */
	public static final long CMV_ERROR = 0xFF00000000L; // bigger than the
	// biggest number

	// Latency Path Constants
	public static final byte LATENCYPATH_NONE = 0;
	public static final byte LATENCYPATH_FAST = 1;
	public static final byte LATENCYPATH_INTERLEAVED = 2;
	public static final byte LATENCYPATH_BOTH = 3;


	// ----------------------- Other constants ------------------------
	public static final int MAX_DATALENGTH = 1024;

	// Packet Receiving Interval
	public static final int INTERVAL = 3400; // Packet Receiving Interval

	/**
	 * Number of Restart attempts that restartOperation makes.
	 */
	public static final int TRIAL_LIMIT = 6; // maximum test trial

	/**
	 * Shared socket for the non-native path; refreshSocket replaces it and is run by the static
	 * initializer, by the constructor and by Scan.
	 */
	private static HCPSocket comSocket;
	/**
	 * Created once by refreshSocket on the native path and reused after that.
	 */
	private static HCPSocketMacNative macNativeSocket;
	/**
	 * Set once a request succeeds on a chosen interface, which lets Scan skip the interface
	 * search; refreshSocket does not clear it.
	 */
	private static boolean isInterfaceSet;
	//keeps the currents network interface
	private static Object netInterface;

	static {
		// The static block runs before any instance exists, so the shared socket is ready even
		// when CreateCommand is the first call.
		refreshSocket(); // creates a socket when the class is loaded
		isInterfaceSet = false;
	}


	public static ETHCommand CreateCommand() {
		return new ETHCommand();
	}

	/**
	 * State bytes not listed here map to an empty string, so callers get "" and not null.
	 */
	public static String ModemStateName(byte ModemState) {
		String ret = "";

		switch (ModemState) {
			case MS_FLASHPROG:
				ret = "Flash programmer";
				break;
			case MS_IDMABOOT:
				ret = "IDMA Boot";
				break;
			case MS_AUTOCONFIG:
				ret = "Auto Configuration";
				break;
			case MS_DATAPUMP:
				ret = "Data pump & OAM";
				break;
			case MS_UPLOAD:
				ret = "Uploaded Module";
				break;
			case MS_TESTMODE:
				ret = "Test Mode";
				break;
			default:
				ret = "";
				break;
		}

		return ret;
	}

	/**
	 * The interleaved flag comes from bits 8-15 and the fast flag from bits 24-31. In MS_FLASHPROG
	 * a flag of 0 marks the path active; in other states a flag of 1 does. Example: 0x01000100
	 * with MS_DATAPUMP gives both flags 1, so the result is LATENCYPATH_BOTH; the same value with
	 * MS_FLASHPROG gives LATENCYPATH_NONE.
	 */
	public static byte computeLatencyPath(long LatencyPath, byte ModemState) {
		byte Interleaved = (byte) ((LatencyPath & 0x0000FF00L) >> 8);
		// The cast keeps the low 8 bits, so 0xFF becomes -1, which counts as inactive in both
		// kinds of state.
		byte Fast = (byte) ((LatencyPath & 0xFF000000L) >> 24);

		boolean IsInterleaved;
		boolean IsFast;

		IsInterleaved = ((ModemState == MS_FLASHPROG) && (Interleaved == 0))
				|| ((ModemState != MS_FLASHPROG) && (Interleaved == 1));
		IsFast = ((ModemState == MS_FLASHPROG) && (Fast == 0))
				|| ((ModemState != MS_FLASHPROG) && (Fast == 1));

		if ((!IsFast) && (!IsInterleaved))
			return LATENCYPATH_NONE;
		if ((IsFast) && (!IsInterleaved))
			return LATENCYPATH_FAST;
		if ((!IsFast) && (IsInterleaved))
			return LATENCYPATH_INTERLEAVED;

		return LATENCYPATH_BOTH;
	}


	// send a broadcast message to get the destination ID of the USB
	public int Scan() {
		// The source is six 0x02 bytes and the destination six 0xFF bytes; later requests use
		// getHostID() and getDeviceID() instead.
		byte SomeIP[] = new byte[6];
		byte MyIP[] = new byte[6];

		for (int i = 0; i < 6; i++) {
			MyIP[i] = 2;
		}

		for (int i = 0; i < 6; i++) {
			SomeIP[i] = (byte) 255;
		}

		SetFields(MyIP, SomeIP, VERSION, NILL, ACK, NILL, NILL, NILL, new byte[0]);
		// Quick path: once an interface has worked, one request is tried on the current socket
		// before any search. The && stops CommandResult from running while isInterfaceSet is
		// false.
		if ((isInterfaceSet) && (CommandResult() == SUCCESS)) {
			Utils.println("=======================SCAN SUCCESSS with the current interface ");
			return SUCCESS;
		}

		/*
		*  macNativeSocket has only one interface to work with
		*
		*/
		refreshSocket();
		boolean b = true;
		// On the HCPSocket path the rebuilt socket tries candidate interfaces in turn:
		// setInterface walks NetworkInterface objects, and setMacInterface walks the local host's
		// addresses when Utils.isMac() is true. The outcome of that search is Scan's result.
		if (!Utils.isJvm11()) {
			b = !Utils.isMac() ? setInterface() : setMacInterface();
			return !b ? FAIL : SUCCESS;
		}
		// With the native socket no interface is searched for: the request goes out on its one
		// interface, and the flag is set so that the next Scan tries the quick path first.
		isInterfaceSet = true;
		return CommandResult();
	}


	/**
	 * Logging only. setInterface passes it a separate enumeration so that the one being searched
	 * is not used up. Entries are numbered from 1.
	 */
	private void printInterface(Enumeration inet) {
		int c = 0;
		Utils.println("===== LIST OF INTERFACES");
		while (inet.hasMoreElements()) {
			c++;
			NetworkInterface n = (NetworkInterface) inet.nextElement();
			Utils.println(c + ")Interface == " + n.toString());
		}
		Utils.println("===== END --- LIST OF INTERFACES");
	}


	/**
	 * Tries interfaces in enumeration order and stops at the first one where CommandResult
	 * succeeds after joining the multicast group. The working interface is saved in netInterface
	 * so later socket rebuilds restore it. An exception from listing the interfaces ends the
	 * search with false.
	 */
	private boolean setInterface() {
		boolean ok = false;
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			// Save the current interface
			NetworkInterface cur = comSocket.getNetworkInterface();
			printInterface(NetworkInterface.getNetworkInterfaces());
			Utils.println("=================Setting the interfaces");
			while (interfaces.hasMoreElements() && !ok) {
				NetworkInterface temp = (NetworkInterface) interfaces.nextElement();
				try {
					// The per-interface try block keeps one interface that cannot be set or joined
					// from ending the whole search; the error is logged and the next interface is
					// tried.
					comSocket.setNetworkInterface(temp);
					comSocket.joinMulticastGroup();
					if (CommandResult() == SUCCESS) {
						// keep the new interface
						Utils.println("^^^^INTERFACE SET TO Interface == " + temp.toString());
						isInterfaceSet = true;
						ok = true;
						// Stored as a NetworkInterface, the type that refreshSocket casts back to
						// when Utils.isMac() is false.
						netInterface = comSocket.getNetworkInterface();
					}
				} catch (Exception de) {
					Utils.println("Exception in setinterface ...." + de.getMessage());
				}
			}
		}
		catch (Exception e) {
			Utils.println("Scan exception: " + e.getMessage()); // may be not connected
		}
		Utils.println("=================End of Setting the interfaces");
		return ok;
	}

	/**
	 * Resolves every address of the local host name and logs them, marking the socket's current
	 * one. It then tries each address as the outgoing interface until a request succeeds. If none
	 * works and Utils.isJvm11() is true, it falls back to setMac9Interface.
	 */
	private boolean setMacInterface() {

		boolean ok = false;
		try {
			String cur = InetAddress.getLocalHost().getHostName();
			InetAddress[] addrs = InetAddress.getAllByName(cur);
			InetAddress old = comSocket.getInterface();
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i].equals(old)) {
					Utils.println("Current === " + i + ")Interface[" + i + "] == " + addrs[i].toString());
				} else {
					Utils.println(i + ")Interface[" + i + "] == " + addrs[i].toString());
				}
			}
			for (int i = 0; i < addrs.length & (!ok); i++) {
				try {
					comSocket.setInterface(addrs[i]);
					comSocket.joinMulticastGroup();
					if (CommandResult() == SUCCESS) {

						Utils.println("^^^^INTERFACE SET TO Interface == " + addrs[i].toString());
						isInterfaceSet = true;
						ok = true;
						// Saved as an InetAddress, the type refreshSocket casts to when
						// Utils.isMac() is true.
						netInterface = comSocket.getInterface();
					}
				} catch (Exception de) {
					Utils.println("Exception in setMacinterface ...." + de.getMessage());
				}
			}
		} catch (Exception e) {
			Utils.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ exception ==" + e.getMessage());
		}

		if ((!ok) && Utils.isJvm11()) return setMac9Interface();

		return ok;

	}

	/**
	 * Fallback that sets one fixed address as the interface and sends one request; on success it
	 * does the same bookkeeping as the other interface searches.
	 */
	private boolean setMac9Interface() {
		boolean ok = false;
		try {
			comSocket.setInterface(InetAddress.getByName("203.0.113.1"));
			comSocket.joinMulticastGroup();
			if (CommandResult() == SUCCESS) {
				Utils.println("set interface to 203.0.113.1 done");
				isInterfaceSet = true;
				ok = true;
				netInterface = comSocket.getInterface();
			}
			else Utils.println("set interface to 203.0.113.1 failed");
		} catch (Exception e) {
			Utils.println("Exception in setMac9interface .... " + e.getMessage());
		}
		return ok;
	}


	// query the mode of operation of the USB
	public int getModemStatus() {
		// A 30-byte zero payload is sent; the 30 also serves as the reply length required for
		// MS_DATAPUMP.
		int size = 30;
		byte payload[] = new byte[size];

		SetFields(getHostID(), getDeviceID(), VERSION, GET_SW_STATE, NILL, NILL,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == GET_SW_STATE)
				&& (getArgument1() == NILL)) {
			int size1;
			size1 = getLength();

			if (getAcknowledgement() == NACK)
				return FAIL;

			payload = getData();

			// payload[1] holds the state byte. MS_DATAPUMP needs a 30-byte reply, MS_IDMABOOT
			// accepts any length, and the other four states need exactly 2. Example: MS_TESTMODE
			// with length 2 gives SUCCESS; with length 30 it gives FAIL. The state itself is not
			// returned, so callers read it from getData()[1].
			if ((payload[1] == MS_FLASHPROG) || (payload[1] == MS_IDMABOOT)
					|| (payload[1] == MS_AUTOCONFIG)
					|| (payload[1] == MS_DATAPUMP) || (payload[1] == MS_UPLOAD)
					|| (payload[1] == MS_TESTMODE)) {
				if ((payload[1] == MS_DATAPUMP) && (size1 != size))
					return FAIL;
				if ((payload[1] != MS_IDMABOOT) && (payload[1] != MS_DATAPUMP)
						&& (size1 != 2)) // extra byte plus state
					return FAIL;

				return SUCCESS;
			}

			return FAIL;
		}

		return FAIL;
	}

	// test mode on or off
	public int TestMode(boolean state, boolean PipeLockAutoEnable) {
		// Order matters. When leaving test mode with PipeLockAutoEnable set, the pipe is switched
		// off before the request. When entering, the pipe is switched on only after an
		// acknowledged, empty reply, so a FAIL from that PipeLock comes after the test-mode
		// request was already acknowledged.
		byte argument;
		byte payload[] = new byte[0]; // empty just to fill the Length

		argument = (state) ? ARG_TEST_ON : ARG_TEST_OFF;

		if ((!state) && (PipeLockAutoEnable)) {
			if (PipeLock(PIPE_OFF, 0x0000) != SUCCESS) // let the Pipe Off, with no time
				return FAIL;
		}

		SetFields(getHostID(), getDeviceID(), VERSION, TEST_MODE, NILL, argument,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == TEST_MODE)) {
			if ((getAcknowledgement() == ACK) && (getLength() == 0)) {
				if ((state) && (PipeLockAutoEnable)) {
					if (PipeLock(PIPE_ON, 0x0000) != SUCCESS) // let the Pipe On, with no time
						return FAIL;
				}

				return SUCCESS;
			}
		}

		return FAIL;
	}

	// read (from the TEST-MODE) 125 permanent parameters
	public int TestReadPermanent() {
		// 125 bytes fit in one part because 125 is under 192; the bytes are left in getData().
		byte Prefix;
		int Address;
		int i;
		int size;

		Prefix = (byte) 0x00;
		Address = 0x8900;

		size = 125;

		i = TestRead(Prefix, Address, size);
		if (i == FAIL)
			return FAIL;

		return SUCCESS;
	}

	// read (from the TEST-MODE) 1KB of dynamic parameters
	public int TestReadDynamic() {
		// 1024 bytes are read in six parts: five of 192 and one of 64.
		byte Prefix;
		int Address;
		int i;
		int size;

		Prefix = (byte) 0x00;
		Address = 0x9000;

		size = 1024;

		i = TestRead(Prefix, Address, size);
		if (i == FAIL)
			return FAIL;

		return SUCCESS;
	}

	// read (from the TEST-MODE) the VPI-VCI list and the encapsulation
	public int TestReadVPIVCIList() {
		// 193 bytes take two parts, 192 and then 1; the 1-byte part still sends a 5-byte request.
		byte Prefix;
		int Address;
		int i;
		int size;

		Prefix = (byte) 0x00;
		Address = 0x9040;

		size = 193;

		i = TestRead(Prefix, Address, size);
		if (i == FAIL)
			return FAIL;

		return SUCCESS;
	}

	// read (from the TEST-MODE) the CMV Parameter List
	public int TestReadCMVList() {
		// 256 bytes take two parts, 192 and then 64.
		byte Prefix;
		int Address;
		int i;
		int size;

		Prefix = (byte) 0x00;
		Address = 0x9200;

		size = 256;

		i = TestRead(Prefix, Address, size);
		if (i == FAIL)
			return FAIL;

		return SUCCESS;
	}

	// read (from the TEST-MODE) the CMV Detected VPI-VCI and Encapsulation
	public int TestReadDetectedVPIVCIEncapType() {
		// The only read here with prefix 0xFF. Four bytes go in one part, and the request buffer
		// is padded to the 5-byte header.
		byte Prefix;
		int Address;
		int i;
		int size;

		Prefix = (byte) 0xFF;
		Address = 0x2758;

		size = 4; // 4 bytes will be read

		i = TestRead(Prefix, Address, size);
		if (i == FAIL)
			return FAIL;

		return SUCCESS;
	}

	// reads the requested region in parts of up to 192 bytes
	int TestRead(byte Prefix, int Address, int size) {
		// Splits size into parts of up to 192 bytes, each sent as a TEST_MODE ARG_TEST_READ
		// request, and copies each reply into DynamicBuffer at offset i*192. If any part fails, is
		// not acknowledged or returns a different length, the method returns FAIL and the parts
		// read so far are dropped. On success the assembled buffer replaces the packet's data and
		// length.
		int TempLen;
		int i, j, partsCount;
		byte data[];
		byte payload[]; // the payload as follows: prefix, addrH, addrL,
		// lengthH,lengthL
		byte DynamicBuffer[] = new byte[size];

		partsCount = size / 192; // number of full 192-byte parts; the
		// remainder is read in one more part

		for (i = 0; i <= partsCount; i++) {
			// size shrinks after each part, so this chooses 192 while at least 192 bytes remain
			// and the remainder otherwise. For 1024 that is five parts of 192, then 1024-960=64.
			TempLen = size / 192;

			if (TempLen != 0)
				TempLen = 192;
			else
				TempLen = size % 192;

			// The request must hold the 5-byte header, so shorter reads get a 5-byte buffer. A
			// 4-byte read sends 5 bytes but asks for 4 in bytes 3-4.
			data = new byte[(TempLen >= 5) ? TempLen
					: 5];

			payload = data;
			payload[0] = Prefix;
			// Only the low 16 bits of address and length are sent, high byte first; address 0x9000
			// gives 0x90, 0x00.
			payload[1] = (byte) ((Address & 0xFF00) >> 8);
			payload[2] = (byte) (Address & 0x00FF);
			payload[3] = (byte) ((TempLen & 0xFF00) >> 8);
			payload[4] = (byte) (TempLen & 0x00FF);

			SetFields(getHostID(), getDeviceID(), VERSION, TEST_MODE, NILL,
					ARG_TEST_READ, NILL, NILL, payload);

			if ((CommandResult() != FAIL) && (getCommand() == TEST_MODE)
					&& (getArgument1() == NILL)) {
				if (getAcknowledgement() != ACK)
					return FAIL;

				if (getLength() != TempLen)
					return FAIL;

				data = getData();
				if (data.length != TempLen)
					return FAIL;

				for (j = 0; j < TempLen; j++) {
					DynamicBuffer[i * 192 + j] = data[j];
				}
			} else {
				return FAIL;
			}

			size -= TempLen;
			// Address advances by the part length, so the 1024-byte read asks for 0x9000, 0x90C0,
			// 0x9180 and so on.
			Address += TempLen;
		}

		// fill the public members
		setData(DynamicBuffer);
		setLength((short) DynamicBuffer.length);

		return SUCCESS;
	}

	// restart modem operation
	private int Restart() {
		// Enters test mode first without pipe-lock handling, then sends ARG_TEST_RESTART; success
		// needs an acknowledged, empty reply.
		byte payload[] = new byte[0]; // empty just to fill the Length

		if (TestMode(true, false) == FAIL) // test mode is always enabled for
										// restart operations
			return FAIL;

		SetFields(getHostID(), getDeviceID(), VERSION, TEST_MODE, NILL,
				ARG_TEST_RESTART, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == TEST_MODE)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() == ACK) && (getLength() == 0)) {
				return SUCCESS;
			}
		}

		return FAIL;
	}

	// enable disable the auto pipe plug/unplug
	public int PipeLock(byte state, int maxTime) {
		// PIPE_ON and PIPE_OFF send an empty payload. PIPE_AUTO sends maxTime as two bytes, high
		// first, after masking it to 16 bits: 0x12345 becomes 0x2345, giving {0x23, 0x45}. Any
		// other state returns FAIL without sending. The state byte goes in the argument slot of
		// BRIDGE_LOCK.
		byte payload[] = new byte[0];
		int size;

		switch (state) {
			case PIPE_OFF:
			case PIPE_ON:
				size = 0;
				break;

			case PIPE_AUTO:
				size = 2;
				payload = new byte[size];

				// set the payload
				maxTime = maxTime & 0x0000FFFF;
				payload[0] = (byte) ((maxTime & 0xFF00) >> 8);
				payload[1] = (byte) (maxTime & 0x00FF);

				break;

			default:
				return FAIL; // wrong form of  the argument
		}

		SetFields(getHostID(), getDeviceID(), VERSION, BRIDGE_LOCK, NILL, state,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == BRIDGE_LOCK)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Sends a fixed four-byte payload with argument 0x02 under the caller's command byte
	 * (CMV_OPERATION or IDMA_DSP). Only an acknowledgement is required; the reply length is
	 * logged, not checked.
	 */
	private int ClearTXmailbox(byte CommandByte) {
		byte payload[] = {0x7F, (byte) 0xD6, 0x00, 0x00};

		SetFields(getHostID(), getDeviceID(), VERSION, CommandByte, NILL, (byte) 0x02,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == CommandByte)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
			else
				Utils.println("clearTXmailBox = " + getLength());
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Same exchange as ClearTXmailbox with a different fixed payload; argument 0x02 is shared with
	 * SendCMV, while PollRXmailbox and CMVResult use 0x01.
	 */
	private int ClearRXmailbox(byte CommandByte) {
		byte payload[] = {0x7F, (byte) 0xDF, 0x00, 0x00};
		SetFields(getHostID(), getDeviceID(), VERSION, CommandByte, NILL, (byte) 0x02,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == CommandByte)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
			else
				Utils.println("clearRXmailBox = " + getLength());
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// send CMV read / write
	private int SendCMVRead(String CMVName, short CMVInstance, byte CommandID) {
		return SendCMV(CMVName, CMVInstance, false, 0, CommandID);
	}

	private int SendCMVWrite(String CMVName, short CMVInstance, int Value,
							 byte CommandID) {
		return SendCMV(CMVName, CMVInstance, true, Value, CommandID);
	}

	/**
	 * Fills a fixed 20-byte template with the four-character name at bytes 8-11 and the instance
	 * at bytes 12-13, high byte first. A name that is not exactly four characters returns FAIL
	 * before anything is sent. Only an acknowledgement of the request is checked here; the result
	 * arrives through the mailbox later.
	 */
	private int SendCMV(String CMVName, short CMVInstance, boolean CMVMode,
						int Data, byte CommandID) {
		// CMVName - tsg1,tpsd,pcse,tvbx etc.(4 charactes)
		// CMVInstance - Lu
		// CMVMode - true for write, false for read
		// Data - for write

		byte payload[] = {0x7F, (byte) 0xCE, 0x53, 0x5C, 0x10, 0x10,
				0x76, 0x54, 0x52, 0x41, 0x54, 0x45, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x01};

		if (CMVName.length() != 4)
			return FAIL;

		if (CMVMode) {
			// A write raises byte 4 by one, from 0x10 to 0x11, which is all that separates its
			// template from a read's apart from the data bytes.
			payload[4]++;
			// Data goes big-endian into bytes 14-17; 0x12345678 gives 0x12, 0x34, 0x56, 0x78.
			payload[14] = (byte) ((Data & 0xFF000000) >> 24);
			payload[15] = (byte) ((Data & 0x00FF0000) >> 16);
			payload[16] = (byte) ((Data & 0x0000FF00) >> 8);
			payload[17] = (byte) (Data & 0x000000FF);
		}

		// fill a name
		for (int i = 0; i < 4; i++)
			payload[i + 8] = (byte) CMVName.charAt(i);

		payload[12] = (byte) ((CMVInstance & 0xFF00) >> 8);
		payload[13] = (byte) (CMVInstance & 0x00FF);

		SetFields(getHostID(), getDeviceID(), VERSION, CommandID, NILL, (byte) 0x02,
				NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == CommandID)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
			else {
				Utils.print("CMV Sent :");
				for (int i = 2; i < 18; i++)
					Utils.print(Utils.HexString(payload[i]) + "  ");
				Utils.println("SendCMV = " + getLength());
			}
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Uses argument 0x01 under the caller's command byte. Besides an acknowledgement, byte 3 of
	 * the reply data must be 0x01 before the caller goes on to fetch the result.
	 */
	private int PollRXmailbox(byte CommandByte) {
		byte payload[] = {0x7F, (byte) 0xDF, 0x00, 0x00};

		SetFields(getHostID(), getDeviceID(), VERSION, CommandByte, NILL,
				(byte) 0x01, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == CommandByte)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
			else
				Utils.println("PollRXmailBox = " + getLength());

			// now make sure that the lenght signal means a received CMV
			byte[] temp = getData();
			if (temp[3] != 0x01)
				return FAIL;

		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Asks for the mailbox contents with the name at bytes 4-7 and the instance at bytes 9-10. The
	 * reply must be an acknowledged 20-byte payload whose bytes 2-3, name at bytes 8-11 and bytes
	 * 18-19 match fixed values, so a reply for another CMV is rejected. On success the reply stays
	 * in getData() for CMVData.
	 */
	private int CMVResult(String CMVName, short CMVInstance, byte CommandID) {
		byte[] temp;
		byte payload[] = {0x7F, (byte) 0xD7, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00};

		if (CMVName.length() != 4)
			return FAIL;

		// set the CMV name
		for (int i = 0; i < 4; i++)
			payload[i + 4] = (byte) CMVName.charAt(i);

		// set the CMV instance
		payload[9] = (byte) ((CMVInstance & 0xFF00) >> 8);
		payload[10] = (byte) (CMVInstance & 0x00FF);

		SetFields(getHostID(), getDeviceID(), VERSION, CommandID, NILL,
				(byte) 0x01, NILL, NILL, payload);

		if ((CommandResult() == FAIL) || (getCommand() != CommandID)
				|| (getArgument1() != NILL)) {
			return FAIL;
		} else {
			if ((getAcknowledgement() != ACK) || (getLength() != 20))
				return FAIL;

			// now lets analyze the CMV response
			temp = getData();

			if ((temp[2] != 0x53) || (temp[3] != 0x5C)) {
				return FAIL;
			}

			for (int i = 0; i < 4; i++) {
				if (temp[i + 8] != (byte) CMVName.charAt(i))
					return FAIL;
			}

			if ((temp[18] != 0x00) || (temp[19] != 0x01)) {
				return FAIL;
			}

			Utils.print("CMV RX :");
			for (int i = 2; i < 18; i++)
				Utils.print(Utils.HexString(temp[i]) + "  ");
			Utils.println();
		}

		return SUCCESS;
	}

	// returns specially the CMV Raw Value, without the status, and the header
	// of the CMV within the DATA tag
	public long CMVData(byte data[]) {
		DataInputStream inStream;

		ByteArrayInputStream byteStream;

		// init data stream
		byteStream = new ByteArrayInputStream(data);
		inStream = new DataInputStream(byteStream);

		long value = CMV_ERROR;
		byte header[] = new byte[14];

		try {
			// Skips the 14 header bytes and reads bytes 14-17 as a big-endian int made unsigned by
			// Utils.unsignedInt; bytes 0x00, 0x00, 0x01, 0x2C there give 300. With fewer than 18
			// bytes, readInt throws and value stays CMV_ERROR.
			inStream.read(header, 0, 14); // the first 14 bytes are just the
			// header
			value = Utils.unsignedInt(inStream.readInt());
		} catch (IOException ei) {
		}

		return value;
	}

	// ------------ Abstract functions ------------
	// public get functions
	public int CMVReadOperation(String CMVName, short CMVInstance) {
		// Both mailboxes are cleared and the read request is sent. Then up to CMV_TRIAL rounds
		// run, each doing PollRXmailbox and then CMVResult, until one round succeeds. The && skips
		// CMVResult in any round whose poll fails, and the rounds follow each other with no
		// explicit delay.
		int s;

		// drop mailbox
		if (ClearTXmailbox(CMV_OPERATION) == FAIL)
			return FAIL;

		if (ClearRXmailbox(CMV_OPERATION) == FAIL)
			return FAIL;

		if (SendCMVRead(CMVName, CMVInstance, CMV_OPERATION) == FAIL)
			return FAIL;

		s = FAIL;

		// start polling till I got CMVResult
		for (int i = 0; (i < CMV_TRIAL) && (s == FAIL); i++) {
			s = ((PollRXmailbox(CMV_OPERATION) == SUCCESS) && (CMVResult(CMVName,
					CMVInstance, CMV_OPERATION) == SUCCESS)) ? SUCCESS : FAIL;
		}

		if (s == FAIL)
			return FAIL;

		Utils.println("CMVReadOperation success");
		return SUCCESS;
	}

	public int CMVWriteOperation(String CMVName, short CMVInstance, int Data) {
		// Same sequence as CMVReadOperation, but with a write request carrying Data; the echoed
		// reply is checked, not decoded.
		int s;

		// drop mailbox
		if (ClearTXmailbox(CMV_OPERATION) == FAIL)
			return FAIL;

		if (ClearRXmailbox(CMV_OPERATION) == FAIL)
			return FAIL;

		if (SendCMVWrite(CMVName, CMVInstance, Data, CMV_OPERATION) == FAIL)
			return FAIL;

		s = FAIL;

		// start polling till I got CMVResult
		for (int i = 0; (i < CMV_TRIAL) && (s == FAIL); i++) {
			s = ((PollRXmailbox(CMV_OPERATION) == SUCCESS) && (CMVResult(CMVName,
					CMVInstance, CMV_OPERATION) == SUCCESS)) ? SUCCESS : FAIL;
		}

		if (s == FAIL)
			return FAIL;

		Utils.println("CMVWriteOperation success");
		return SUCCESS;
	}

	// writes the test signal CMV
	public int TestSignalWriteOperation(int Data) {
		// Runs the CMV write sequence under IDMA_DSP instead of CMV_OPERATION, with name "TEST"
		// and instance 0.
		int s;

		if (ClearTXmailbox(IDMA_DSP) == FAIL)
			return FAIL;

		if (ClearRXmailbox(IDMA_DSP) == FAIL)
			return FAIL;

		if (SendCMVWrite("TEST", (short) 0x0000, Data, IDMA_DSP) == FAIL)
			return FAIL;

		s = FAIL;

		// start polling till I got CMVResult
		for (int i = 0; (i < CMV_TRIAL) && (s == FAIL); i++) {
			s = ((PollRXmailbox(IDMA_DSP) == SUCCESS) && (CMVResult("TEST",
					(short) 0x0000, IDMA_DSP) == SUCCESS)) ? SUCCESS : FAIL;
		}

		if (s == FAIL)
			return FAIL;

		Utils.println("TestSignalWriteOperation success");
		return SUCCESS;
	}

	/**
	 * The read counterpart under IDMA_DSP; its reply is decoded by getTestSignalData.
	 */
	private int TestSignalReadOperation() {
		int s;

		if (ClearTXmailbox(IDMA_DSP) == FAIL)
			return FAIL;

		if (ClearRXmailbox(IDMA_DSP) == FAIL)
			return FAIL;

		if (SendCMVRead("TEST", (short) 0x0000, IDMA_DSP) == FAIL)
			return FAIL;

		s = FAIL;

		// start polling till I got CMVResult
		for (int i = 0; (i < CMV_TRIAL) && (s == FAIL); i++) {
			s = ((PollRXmailbox(IDMA_DSP) == SUCCESS) && (CMVResult("TEST",
					(short) 0x0000, IDMA_DSP) == SUCCESS)) ? SUCCESS : FAIL;
		}

		if (s == FAIL)
			return FAIL;

		Utils.println("TestSignalReadOperation success");
		return SUCCESS;
	}

	// Returns the current test signal, Error CMV_ERROR
	public long getTestSignalData() {
		// CMV_ERROR comes back either when the read sequence fails or when CMVData cannot decode
		// the reply.
		if (TestSignalReadOperation() == FAIL)
			return CMV_ERROR;

		return CMVData(getData());
	}

	/**
	 * Shared by the public getters: runs CMVReadOperation, then decodes the reply's 32-bit value.
	 */
	private long getCMVReadData(String CMVName, short CMVInstance) {
		if (CMVReadOperation(CMVName, CMVInstance) == FAIL)
			return CMV_ERROR;

		return CMVData(getData());
	}

	// Get public dynamic parameters
	// Returns the Upstream, DownStream Rates
	public long getDSLRates() {
		// The raw 32-bit value comes back undecoded; splitting it into rates is left to the
		// caller.
		return getCMVReadData("RATE", (short) 0x0000);
	}

	// Returns the line type
	public long getLineType() {
		return getCMVReadData("STAT", (short) 0x0000);
	}

	// Returns the Signal Noise Ratio on the Local or Far End
	public long getSNR(boolean LocalOrFarEnd) {
		// true selects instance 0x001D, false selects 0x001B.
		return getCMVReadData("DIAG", LocalOrFarEnd ? (short) 0x001D
				: (short) 0x001B);
	}

	// Returns the signal attenuation on the Local or Far End
	public long getAttenuation(boolean LocalOrFarEnd) {
		// true selects instance 0x002F, false selects 0x0017.
		return getCMVReadData("DIAG", LocalOrFarEnd ? (short) 0x002F
				: (short) 0x0017);
	}

	// Returns the current framing Mode
	public byte getFramingMode() {
		// Keeps bits 24-25, so 0x02000000 gives 2. Since valid results are 0-3, -1 marks a failed
		// read.
		long temp = getCMVReadData("OPTN", (short) 0x0002);

		if (temp == CMV_ERROR)
			return -1;

		return (byte) ((temp & 0x03000000) >> 24);
	}

	/**
	 * true selects instance 1, false selects 0; computeLatencyPath can turn the result into a
	 * LATENCYPATH constant.
	 */
	public long getLatencyPath(boolean LocalOrFarEnd) {
		return getCMVReadData("CODE",
				LocalOrFarEnd ? (short) 0x0001 : (short) 0x0000);
	}

	public long getTrellisEncoding() {
		return getCMVReadData("OPTN", (short) 0x0000);
	}

	// Returns the delay on the downstream
	public long getDSLDelayDown() {
		return getCMVReadData("INTL", (short) 0x0000);
	}

	// with the consideration of that Modem supports just 1 PVC then this will
	// return,
	// if the PVC works or not, if is OFF or ON
	public long getDSLCellDelin() {
		// Sends the same request as getFlags (DIAG, instance 2).
		return getCMVReadData("DIAG", (short) 0x0002);
	}

	public long getDSLOutPower() {
		return getCMVReadData("PSDM", (short) 0x0001);
	}

	public long getRS() {
		return getCMVReadData("DIAG", (short) 0x0035);
	}

	public long getFlags() {
		return getCMVReadData("DIAG", (short) 0x0002);
	}

	// Returns the delay on the upstream
	public long getDSLDelayUp() {
		return getCMVReadData("INTL", (short) 0x0001);
	}

	// Returns CRC on Local or far end
	public long getCRC(boolean LocalOrFarEnd) {
		// true selects instance 0x0020, false selects 0x0021.
		return getCMVReadData("DIAG", LocalOrFarEnd ? (short) 0x0020
				: (short) 0x0021);
	}

	// Returns the Number of received Dropped Cells on Local and Far End
	public long getRXDroppedCells(boolean LocalOrFarEnd) {
		// true selects instance 0x000F, false selects 0x0010.
		return getCMVReadData("DIAG", LocalOrFarEnd ? (short) 0x000F
				: (short) 0x0010);
	}

	// get dynamic parameters
	private int getDynamicParameters() {
		// Sends a 42-byte zero payload and needs an acknowledged reply of the same length; the
		// reply data is left in the packet.
		byte payload[];
		int size;

		size = 42;
		payload = new byte[size];

		SetFields(getHostID(), getDeviceID(), VERSION, PARAMETER_GET, NILL,
				ARG_GET_DYNAMIC, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == PARAMETER_GET)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != size))
				return FAIL;

			Utils.println();
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// get permanent parameters
	private int getPermanentParameters() {
		// Same exchange as getDynamicParameters with ARG_GET_PERMANENT and 125 bytes.
		byte payload[];
		int size;

		size = 125;
		payload = new byte[size];

		SetFields(getHostID(), getDeviceID(), VERSION, PARAMETER_GET, NILL,
				ARG_GET_PERMANENT, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == PARAMETER_GET)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != size))
				return FAIL;

		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// set permanent 1KB
	public int setParameterDownLoad(byte[] Data) {

		// Data must be exactly MAX_DATALENGTH (1024) bytes; any other size returns FAIL without
		// sending. Only the acknowledgement is checked.
		if (Data.length != MAX_DATALENGTH)
			return FAIL;

		SetFields(getHostID(), getDeviceID(), VERSION, PARAMETER_SET, NILL,
				ARG_SET_DOWNLOAD, NILL, NILL, Data);

		if ((CommandResult() != FAIL) && (getCommand() == PARAMETER_SET)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// get permanent 1KB
	public int setParameterUpLoad() {
		// Needs test mode. When getVersion() is at least 2, it runs TestFlashOp, waits 5 s, then
		// repeats Scan and then TestMode every second until each succeeds. Those loops have no
		// retry limit, so the call goes on only once the device answers again. A 1024-byte
		// ARG_SET_UPLOAD request must then bring back an acknowledged reply of that length, left
		// in getData().
		if (TestMode(true, false) == FAIL)
			return FAIL;

		if (getVersion() >= 0x02) {
			if (TestFlashOp() == FAIL)
				return FAIL;

			Utils.delay(5000);

			while (Scan() != SUCCESS) {
				Utils.delay(1000);
			}

			while (TestMode(true, false) == FAIL) {
				Utils.delay(1000);
			}
		}

		byte payload[];
		int size;

		size = MAX_DATALENGTH;

		payload = new byte[size];

		SetFields(getHostID(), getDeviceID(), VERSION, PARAMETER_SET, NILL,
				ARG_SET_UPLOAD, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == PARAMETER_SET)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != size))
				return FAIL;
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// restart the modem
	public boolean restartOperation() {
		// Scan runs first and its result is ignored. Up to TRIAL_LIMIT Restart attempts are made.
		// After the first success the loop ends, and the call waits 5 s and then rescans every
		// second, with no limit, until the device answers. Returns false if all six attempts fail.
		int i;
		boolean ok = false;

		Scan();

		for (i = 0; (i < TRIAL_LIMIT) && (!ok); i++) {
			if (Restart() == SUCCESS) {
				// Delay of 5 sec, then wait until the modem answers again
				ok = true;
				Utils.delay(5 * 1000);
				while (Scan() != SUCCESS) {
					Utils.delay(1000);
				}
			}

		}

		return ok;
	}

	// flash download region
	// Flash Download Init
	public int flashDownloadInit() {
		// Empty payload; success needs an acknowledged reply with exactly 2 data bytes.
		String payload = "";

		SetFields(getHostID(), getDeviceID(), VERSION, FLASH_DW_INIT, NILL,
				NILL, NILL, NILL, payload.getBytes());

		if ((CommandResult() != FAIL) && (getCommand() == FLASH_DW_INIT)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != 2))
			{
				return FAIL;
			}
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// Flash Download Data
	public int flashDownloadData(byte[] Data, byte BlockSeq, byte BlockType) {
		// BLOCK_FIRST must be 6 bytes, BLOCK_DATA 1024, and BLOCK_LAST may be any length; an
		// unknown type returns FAIL without sending. The mapped byte (FLASH_DW_DATA, FLASH_DW_INIT
		// or FLASH_DW_DONE, in that order) and BlockSeq go in the two slots after NILL of a
		// FLASH_DW_DATA request.
		int Command;

		switch (BlockType) {
			case BLOCK_FIRST:
				if (Data.length != 6)
					return FAIL;

				Command = FLASH_DW_DATA;
				break;

			case BLOCK_DATA:
				if (Data.length != MAX_DATALENGTH)
					return FAIL;

				Command = FLASH_DW_INIT;
				break;

			case BLOCK_LAST:
				Command = FLASH_DW_DONE;
				break;

			default:
				return FAIL;
		}

		SetFields(getHostID(), getDeviceID(), VERSION, FLASH_DW_DATA, NILL,
				(byte) Command, BlockSeq, NILL, Data);

		if ((CommandResult() != FAIL) && (getCommand() == FLASH_DW_DATA)
				&& (getArgument1() == NILL)) {
			if (getAcknowledgement() != ACK)
				return FAIL;
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Empty payload; success needs an acknowledged, empty reply.
	 */
	public int flashDownloadDone() {
		String payload = "";

		SetFields(getHostID(), getDeviceID(), VERSION, FLASH_DW_DONE, NILL,
				NILL, NILL, NILL, payload.getBytes());

		if ((CommandResult() != FAIL) && (getCommand() == FLASH_DW_DONE)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != 0)) {
				return FAIL;
			}
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	/**
	 * Same checks as flashDownloadDone, under FLASH_DW_RESET.
	 */
	public int flashDownloadReset() {
		String payload = "";

		SetFields(getHostID(), getDeviceID(), VERSION, FLASH_DW_RESET, NILL,
				NILL, NILL, NILL, payload.getBytes());

		if ((CommandResult() != FAIL) && (getCommand() == FLASH_DW_RESET)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() != ACK) || (getLength() != 0)) {
				return FAIL;
			}
		} else {
			return FAIL;
		}

		return SUCCESS;
	}

	// ------ Functions below, this is the base management interface for access
	// device, =========Some private functions ==================

	private int CommandResult() {
		// Builds the request bytes from the current fields, checks that the socket for the active
		// path exists, sends, then waits for one reply and parses it into this packet. FAIL covers
		// a missing socket, a send error, a receive timeout or error, or a reply that parsePacket
		// rejects; callers check the parsed fields themselves.
		byte[] buff;

		buff = makePacket();

		if (!Utils.isJvm11()) {
			if (comSocket == null) {
				Utils.println("comSocket == null");
				return FAIL;
			}
		} else {
			if (macNativeSocket == null) {
				Utils.println("macNativeSocket == null");
				return FAIL;
			}
		}

		//sendCommand
		if (!SendCommand(buff)) {
			Utils.println("SendCommand(buff) Failed");
			return FAIL;
		}

		//recieveresponse
		if (!RecieveResponse()) {
			Utils.println("RecieveResponse() Failed");
			return FAIL;
		}
		return SUCCESS;
	}

	// should return true/false
	private boolean SendCommand(byte data[]) {
		// A null buffer counts as a send failure. Otherwise the bytes are wrapped in a new
		// HCPPacket and sent on the socket chosen by Utils.isJvm11(); socket and I/O errors are
		// logged and reported as false.
		if (data == null) {
			return false;
		}
		try {
			HCPPacket p = new HCPPacket(data);
			if (!Utils.isJvm11()) {
				comSocket.send(p);
			} else {
				macNativeSocket.send(p);
			}
			return true;
		}
		catch (SocketException se) {
			Utils.println(se.getMessage());
			return false;
		}
		catch (IOException e) {
			Utils.println("send error + " + e.getMessage());
			return false;
		}
	}


	private boolean RecieveResponse() {
		// Receives into a new 1044-byte buffer, so a longer datagram cannot arrive whole.
		// InterruptedIOException, which a socket timeout raises, and other I/O errors both give
		// false.
		int size = 1044;

		byte datagrambuffer[] = new byte[size];
		HCPPacket packet = new HCPPacket(datagrambuffer);

		boolean ok = false;
		try {
			if (!Utils.isJvm11()) {
				comSocket.recieve(packet);
			} else {
				macNativeSocket.recieve(packet);
			}
			ok = ParseRecieved(packet);
		} catch (InterruptedIOException ioe) {
			return false;
		} catch (IOException ie) {
			return false;
		}
		return ok;
	}


	/**
	 * Only the received length is copied, so unused bytes left over in the larger buffer never
	 * reach parsePacket. A zero-length datagram is rejected.
	 */
	private boolean ParseRecieved(HCPPacket packet) {

		if (packet.mPacket.getLength() == 0) return false;

		byte[] buff = new byte[packet.mPacket.getLength()];
		byte[] orig = packet.mPacket.getData();
		for (int i = 0; i < buff.length; i++) {
			buff[i] = orig[i];
		}
		return parsePacket(buff);
	}

	/**
	 * Rebuilds the shared HCPSocket and reapplies the saved interface; it does nothing on the
	 * native path or before a socket exists.
	 */
	public void clear() {
		if (Utils.isJvm11()) return;
		if (comSocket == null) return;
		refreshSocket();
	}

	/**
	 * On the HCPSocket path, the old socket leaves its multicast group and is closed before a new
	 * one replaces it. A saved interface is then reapplied, cast to NetworkInterface or
	 * InetAddress according to Utils.isMac(), matching how setInterface and setMacInterface stored
	 * it. On the native path a socket is created only if none exists. An IOException is logged,
	 * not thrown.
	 */
	private static void refreshSocket() {
		try {
			if (!Utils.isJvm11()) {
				if (comSocket != null) {
					Utils.println("Leaving the multicast group ...");
					comSocket.leaveMulticastGroup();
					comSocket.close();
				}

				comSocket = new HCPSocket();
				// restore the network parameters
				if (netInterface != null) {
					if (!Utils.isMac())
						comSocket.setNetworkInterface((NetworkInterface) netInterface);
					else {
						Utils.println("Setinterface in refreshSocket");
						comSocket.setInterface((InetAddress) netInterface);
					}
				}
			} else {
				if (macNativeSocket == null) macNativeSocket = new HCPSocketMacNative();
			}
		} catch (IOException ie) {
			Utils.println("Exception in refreshSocket : " + ie.getMessage());
		}
	}

	public byte[] getData() {
		// Callers read this after CommandResult, TestRead and the CMV operations to get the last
		// reply's data or the assembled read buffer.
		return super.getData();
	}

	public ETHCommand() {
		super();
		// Every construction calls refreshSocket, so on the HCPSocket path a new instance closes
		// and replaces the socket that the other instances share.
		refreshSocket();
	}

	public static String getApiVersion() {
		return ApiVersionStr;
	}

	/**
	 * Sends TEST_MODE with ARG_TEST_FLASHOP and needs an acknowledged, empty reply;
	 * setParameterUpLoad follows it with a 5 s wait and repeated Scan calls.
	 */
	public int TestFlashOp() {
		byte payload[] = new byte[0]; // empty just to fill the Length

		SetFields(getHostID(), getDeviceID(), VERSION, TEST_MODE, NILL,
				ARG_TEST_FLASHOP, NILL, NILL, payload);

		if ((CommandResult() != FAIL) && (getCommand() == TEST_MODE)
				&& (getArgument1() == NILL)) {
			if ((getAcknowledgement() == ACK) && (getLength() == 0)) {
				return SUCCESS;
			}
		}

		return FAIL;
	}
}
