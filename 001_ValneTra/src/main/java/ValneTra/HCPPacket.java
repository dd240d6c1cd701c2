package ValneTra;

import java.net.DatagramPacket;

/**
 * An HCP packet: a 20-byte header (host ID, device ID, version, command, acknowledgement, three
 * arguments, data length big-endian) followed by the data.
 */
public class HCPPacket {
	public static final int HEADER_LENGTH = 20;

	DatagramPacket mPacket;

	private byte[] HostID = new byte[6];
	private byte[] DeviceID = new byte[6];
	private byte Version;
	private byte Command;
	private byte Acknowledgement;
	private byte Argument1;
	private byte Argument2;
	private byte Argument3;
	private short Length;
	private byte[] Data = new byte[0];

	public HCPPacket() {
	}

	// wraps a buffer to send from or to receive into
	public HCPPacket(byte[] buffer) {
		mPacket = new DatagramPacket(buffer, buffer.length);
	}

	public void SetFields(byte[] hostID, byte[] deviceID, byte version, byte command,
			byte acknowledgement, byte argument1, byte argument2, byte argument3, byte[] data) {
		HostID = hostID;
		DeviceID = deviceID;
		Version = version;
		Command = command;
		Acknowledgement = acknowledgement;
		Argument1 = argument1;
		Argument2 = argument2;
		Argument3 = argument3;
		setData(data);
		setLength((short) data.length);
	}

	// builds the bytes to send from the fields
	public byte[] makePacket() {
		byte[] buff = new byte[HEADER_LENGTH + Data.length];
		System.arraycopy(HostID, 0, buff, 0, 6);
		System.arraycopy(DeviceID, 0, buff, 6, 6);
		buff[12] = Version;
		buff[13] = Command;
		buff[14] = Acknowledgement;
		buff[15] = Argument1;
		buff[16] = Argument2;
		buff[17] = Argument3;
		buff[18] = (byte) ((Data.length & 0xFF00) >> 8);
		buff[19] = (byte) (Data.length & 0x00FF);
		System.arraycopy(Data, 0, buff, HEADER_LENGTH, Data.length);
		return buff;
	}

	// fills the fields from a received packet; false when it is too short or its length is wrong
	public boolean parsePacket(byte[] buff) {
		if (buff.length < HEADER_LENGTH)
			return false;
		int len = ((buff[18] & 0xFF) << 8) | (buff[19] & 0xFF);
		if (len != buff.length - HEADER_LENGTH)
			return false;

		byte[] data = new byte[len];
		System.arraycopy(buff, HEADER_LENGTH, data, 0, len);
		byte[] host = new byte[6];
		byte[] device = new byte[6];
		System.arraycopy(buff, 0, host, 0, 6);
		System.arraycopy(buff, 6, device, 0, 6);
		SetFields(host, device, buff[12], buff[13], buff[14], buff[15], buff[16], buff[17], data);
		return true;
	}

	public byte[] getHostID() {
		return HostID;
	}

	public byte[] getDeviceID() {
		return DeviceID;
	}

	public byte getVersion() {
		return Version;
	}

	public byte getCommand() {
		return Command;
	}

	public byte getAcknowledgement() {
		return Acknowledgement;
	}

	public byte getArgument1() {
		return Argument1;
	}

	public short getLength() {
		return Length;
	}

	public byte[] getData() {
		return Data;
	}

	public void setData(byte[] data) {
		Data = data;
	}

	public void setLength(short length) {
		Length = length;
	}
}
