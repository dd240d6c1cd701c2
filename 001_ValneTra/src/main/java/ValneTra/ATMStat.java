/*
 * Decodes a data pump status reply into link, bridge, VPI/VCI and cell counter fields, and formats
 * the link up time. The getters mean something only after makeATMParams succeeds, because each
 * field keeps its last decoded value, or zero before any decode. Multi-byte fields are read
 * big-endian. The 32-bit counters are widened to unsigned longs, so a set top bit does not turn
 * them negative.
 */
package ValneTra;

/**
 * The data pump status (GET_SW_STATE reply of 30 bytes): link up time, bridge lock, VPI/VCI and
 * the cell counters.
 */
public class ATMStat {
	private final String Day;
	private final String Days;
	private long LinkUpTime;
	private byte BridgeState;
	private int BridgeAutoState;
	private int VPI;
	private int VCI;
	private long CellsSent;
	private long CellsReceived;
	private long HECErrors;

	public ATMStat(String day, String days) {
		Day = day;
		Days = days;
	}

	/**
	 * Needs at least 24 bytes, because the last counter ends at offset 23; on null or a shorter
	 * array it returns false and leaves every field as it was.
	 */
	public boolean makeATMParams(byte[] data) {
		if (data == null || data.length < 24)
			return false;

		LinkUpTime = readInt(data, 2);
		BridgeState = data[6];
		BridgeAutoState = data[7];
		VPI = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
		VCI = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
		CellsSent = readInt(data, 12);
		CellsReceived = readInt(data, 16);
		HECErrors = readInt(data, 20);
		return true;
	}

	private static long readInt(byte[] data, int offset) {
		return Utils.unsignedInt(((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
	}

	// "1 Day 02:03:04", "3 Days 01:00:00", or "02:03:04" under a day
	public String getLinkUpTimeText() {
		// Example: 93784 s gives 1 day and 7384 s left over, which is 2 h, 3 min and 4 s, so
		// 02:03:04.
		long days = LinkUpTime / 86400;
		long rest = LinkUpTime % 86400;
		String time = two(rest / 3600) + ":" + two(rest % 3600 / 60) + ":" + two(rest % 60);
		if (days == 0)
			return time;
		return days + " " + ((days == 1) ? Day : Days) + " " + time;
	}

	private static String two(long n) {
		return (n < 10) ? "0" + n : String.valueOf(n);
	}

	public long getLinkUpTime() {
		return LinkUpTime;
	}

	public byte getBridgeState() {
		return BridgeState;
	}

	public int getBridgeAutoState() {
		return BridgeAutoState;
	}

	public int getVPI() {
		return VPI;
	}

	public int getVCI() {
		return VCI;
	}

	public long getCellsSent() {
		return CellsSent;
	}

	public long getCellsReceived() {
		return CellsReceived;
	}

	public long getHECErrors() {
		return HECErrors;
	}
}
