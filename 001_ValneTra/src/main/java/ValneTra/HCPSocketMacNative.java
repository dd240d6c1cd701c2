package ValneTra;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The one-interface HCP socket: sends to the modem at hcp.address / hcp.port and waits
 * ETHCommand.INTERVAL for a reply.
 */
public class HCPSocketMacNative {
	final DatagramSocket socket;
	final InetAddress address;
	final int port;

	public HCPSocketMacNative() throws IOException {
		this(new DatagramSocket());
	}

	HCPSocketMacNative(DatagramSocket socket) throws IOException {
		this.socket = socket;
		address = InetAddress.getByName(System.getProperty("hcp.address", "127.0.0.1"));
		port = Integer.getInteger("hcp.port", 3456).intValue();
		socket.setSoTimeout(ETHCommand.INTERVAL);
	}

	public void send(HCPPacket packet) throws IOException {
		// Each send overwrites the packet's destination, so callers never set it themselves.
		packet.mPacket.setAddress(address);
		packet.mPacket.setPort(port);
		socket.send(packet.mPacket);
	}

	public void recieve(HCPPacket packet) throws IOException {
		socket.receive(packet.mPacket);
	}

	public void close() {
		socket.close();
	}
}
