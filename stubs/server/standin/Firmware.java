package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import smartplug.JniC;

/**
 * Stand-in for the vendor's plug firmware releases and the two ways a plug gets one:
 * - the releases: NEWEST, by device version, the newest firmware version, its note and its image
 *   URL (the URL the app's firmware screen sends for that type);
 * - the cloud's MINA command getDevicesVersion ("wan_phone%<mac#mac…>%get_power%power"), answered
 *   (Base64, as the app decodes it) "wan_server%<mac&version#…>%" then the newest version and note of
 *   the 2K, mini white, mini black and pro plugs (device versions 2 to 5);
 * - TCP 51387 at smartplug.lan.host, the firmware port of the plug on the hotspot 0K_SP3 (the 2K plug in
 *   set-up mode, Setup.plug): a packed "phone%changefirm%<length>", then the raw image; the plug
 *   (Plug.flash) gets what arrived until that length or a 2 s pause, and its packed answer goes back.
 */
public class Firmware implements World.Part {

	public static final int PORT = 51387;
	public static final Map<Integer, String[]> NEWEST = new HashMap<Integer, String[]>();

	static {
		NEWEST.put(2, new String[] {"SW_VER6.0.1", "nothing", "http://vendor.example/k2/k2.bin"});
		NEWEST.put(3, new String[] {"sv1.0.8", "定时更准", "http://www.vendor.example/k2/user2.bin"});
		NEWEST.put(4, new String[] {"sv1.0.8", "定时更准", "http://www.vendor.example/k2/minikpro/user2.bin"});
		NEWEST.put(5, new String[] {"SW_VER6.0.2", "电量统计", "http://www.vendor.example/k2/pro.bin"});
	}

	private final Cloud cloud;
	private final Plugs plugs;
	private final JniC jniC = new JniC();
	private ServerSocket server;

	public Firmware(Cloud cloud, Plugs plugs) {
		this.cloud = cloud;
		this.plugs = plugs;
	}

	private String versions(String request) {
		StringBuilder reply = new StringBuilder("wan_server%");
		for (String mac : request.split("%", -1)[1].split("#")) {
			Plug plug = plugs.find(mac);
			if (plug != null) {
				reply.append(plug.mac).append('&').append(plug.firmware).append('#');
			}
		}
		for (int version = 2; version <= 5; version++) {
			reply.append('%').append(NEWEST.get(version)[0]).append('%').append(NEWEST.get(version)[1]);
		}
		return Cloud.encode(reply.toString());
	}

	@Override
	public void start() throws Exception {
		cloud.commands.put("getDevicesVersion", this::versions);
		server = World.tcp(Plugs.lanHost(), PORT, "firmware port", this::serve);
		World.log("plug firmware port on " + Plugs.lanHost() + ":" + PORT + " (TCP)");
	}

	@Override
	public void stop() {
		World.close(server);
	}

	private void serve(Socket socket) throws Exception {
		try (socket) {
			socket.setSoTimeout(2000);
			InputStream in = socket.getInputStream();
			String[] f = Setup.request(in).split("%");
			if (f.length < 3 || !f[1].equals("changefirm")) {
				return;
			}
			int announced = Integer.parseInt(f[2]);
			String reply = plugs.setup.plug.flash(read(in, announced), announced);
			socket.getOutputStream().write(jniC.PackageSendData(reply, reply.length()));
		}
	}

	/** What arrives until the announced length, the end of the stream or a pause. */
	private static byte[] read(InputStream in, int announced) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while (data.size() < announced && (n = in.read(buf)) != -1) {
				data.write(buf, 0, n);
			}
		} catch (SocketTimeoutException e) {
			// a pause: the image came short
		}
		return data.toByteArray();
	}
}
