package ValneTra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The HCP socket of the JVMs that can choose a network interface. It joins hcp.address as a group
 * only when that is a multicast address.
 */
public class HCPSocket extends HCPSocketMacNative {
	private final MulticastSocket multicast;

	public HCPSocket() throws IOException {
		this(new MulticastSocket());
	}

	private HCPSocket(MulticastSocket multicast) throws IOException {
		super(multicast);
		this.multicast = multicast;
	}

	public void joinMulticastGroup() throws IOException {
		if (address.isMulticastAddress())
			multicast.joinGroup(address);
	}

	public void leaveMulticastGroup() throws IOException {
		if (address.isMulticastAddress())
			multicast.leaveGroup(address);
	}

	public NetworkInterface getNetworkInterface() throws SocketException {
		return multicast.getNetworkInterface();
	}

	public void setNetworkInterface(NetworkInterface netIf) throws SocketException {
		multicast.setNetworkInterface(netIf);
	}

	public InetAddress getInterface() throws SocketException {
		return multicast.getInterface();
	}

	public void setInterface(InetAddress inf) throws SocketException {
		multicast.setInterface(inf);
	}
}
