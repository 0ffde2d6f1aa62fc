package standin;

import java.net.DatagramSocket;
import java.util.Collections;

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
		socket = Plugs.udp("127.0.0.1", PORT, "relay", cmd -> {
			World.log("relay: " + cmd);
			return Collections.singletonList(plugs.forward(cmd));
		});
		World.log("relay on " + PORT + " (UDP)");
	}

	@Override
	public void stop() {
		socket.close();
	}
}
