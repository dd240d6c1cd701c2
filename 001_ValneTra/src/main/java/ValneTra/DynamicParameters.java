package ValneTra;

/**
 * The dynamic parameter block read in test mode at 0x9000: [0] flags, [1] software mode, [2..17]
 * vendor (firmware) version, [40] device operating mode.
 */
public class DynamicParameters {
	private static final int MIN_LENGTH = 41;

	private int SWMode;
	private String VendorVersion = "";
	private int DeviceOperatingMode;

	public DynamicParameters() {
	}

	public DynamicParameters(byte[] data) {
		makeDynamicParams(data);
	}

	public boolean makeDynamicParams(byte[] data) {
		if (data == null || data.length < MIN_LENGTH)
			return false;

		SWMode = data[1] & 0xFF;
		int end = 2;
		while (end < 18 && data[end] != 0)
			end++;
		VendorVersion = new String(data, 2, end - 2);
		DeviceOperatingMode = data[40] & 0xFF;
		return true;
	}

	public int getSWMode() {
		return SWMode;
	}

	public String getVendorVersion() {
		return VendorVersion;
	}

	public int getDeviceOperatingModeValue() {
		return DeviceOperatingMode;
	}
}
