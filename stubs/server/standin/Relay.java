package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import smartplug.JniC;

/**
 * Stand-in for the UDP relay server (port 45398; relay.example, server.example and
 * wis.relayserver.example in the app): it takes a packed wan_phone command from the phone, passes it
 * to the plug whose MAC is in field 1 and sends the plug's reply back to the phone.
 */
public class Relay implements World.Part {

	public static final int PORT = 45398;

	private final Plugs plugs;
	private DatagramSocket socket;

	public Relay(Plugs plugs) {
		this.plugs = plugs;
	}

	@Override
	public void start() throws Exception {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread thread = new Thread(this::serve, "relay");
		thread.setDaemon(true);
		thread.start();
		World.log("relay on " + PORT + " (UDP)");
	}

	@Override
	public void stop() {
		socket.close();
	}

	private void serve() {
		JniC jniC = new JniC();
		while (!socket.isClosed()) {
			try {
				byte[] buf = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String cmd = jniC.AnalyzeRecvData(buf, packet.getLength());
				World.log("relay: " + cmd);
				plugs.reply(socket, plugs.forward(cmd), packet.getAddress(), packet.getPort());
			} catch (Exception e) {
				if (!socket.isClosed()) {
					World.log("relay: " + e);
				}
			}
		}
	}
}
