package standin;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import smartplug.JniC;

/**
 * Stand-in for a new plug not yet set up (a 2K plug, 28:d9:8a:00:00:03), in set-up mode: on its own
 * hotspot 0K_SP3 it takes the phone's set-up exchange on TCP 37092 (at smartplug.lan.host,
 * 127.0.0.1 by default): one packed request "phone%<ssid>%<wifi password|none>%<device password>%name%GMT+HHMM",
 * answered with "lan_device%<mac>%<device password>%<ssid>%config" (the app reads the MAC in
 * field 1). The one-key set-up of mini plugs, "phone%<ssid>%<wifi password|none>" broadcast to the
 * LAN port (Plugs passes it here), does the same without an answer. The plug then leaves set-up
 * mode, joins that Wi-Fi, i.e. the world's LAN (Plugs.list), and answers discovery, saying "config"
 * until the cloud's mainBind. Once set up it takes no further set-up.
 */
public class Setup implements World.Part {

	public static final int PORT = 37092;

	public final Plug plug = new Plug("28:d9:8a:00:00:03", "nopassword", "new plug", 2);
	/** The Wi-Fi the phone gave it. */
	public volatile String ssid, wifiPassword;
	private final Plugs plugs;
	private final JniC jniC = new JniC();
	private ServerSocket server;

	public Setup(Plugs plugs) {
		this.plugs = plugs;
		plugs.setup = this;
	}

	/** Takes a set-up request: the answer, or null when it is none or the plug is set up already. */
	public synchronized String setUp(String request) {
		String[] f = request.split("%", -1);
		if (f.length < 3 || !f[0].equals("phone") || ssid != null) {
			return null;
		}
		ssid = f[1];
		wifiPassword = f[2];
		if (f.length > 3) {
			plug.password = f[3];
		}
		plug.config = true;
		plugs.list.add(plug);
		World.log("plug " + plug.mac + " set up on Wi-Fi " + ssid + ", now on the LAN");
		return "lan_device%" + plug.mac + "%" + plug.password + "%" + ssid + "%config";
	}

	@Override
	public void start() throws Exception {
		server = World.tcp(Plugs.lanHost(), PORT, "setup", this::serve);
		World.log("new plug " + plug.mac + " waiting to be set up on " + Plugs.lanHost() + ":" + PORT + " (TCP)");
	}

	@Override
	public void stop() {
		World.close(server);
	}

	private void serve(Socket socket) throws Exception {
		try (socket) {
			socket.setSoTimeout(5000);
			String answer = setUp(request(socket.getInputStream()));
			if (answer != null) {
				socket.getOutputStream().write(jniC.PackageSendData(answer, answer.length()));
			}
		}
	}

	/** The text of the one packed request a phone sends to the plug's TCP ports (set-up, firmware), read whole. */
	static String request(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[3];
		data.readFully(head);
		int size = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
		byte[] packet = Arrays.copyOf(head, size + 4);
		data.readFully(packet, 3, size + 1);
		return new JniC().AnalyzeRecvData(packet, packet.length);
	}
}
