package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import smartplug.JniC;

/**
 * Stand-in for the plugs on the phone's LAN, and for the cloud's services that answer from them.
 * One UDP socket on port 27431 (at smartplug.lan.host, 127.0.0.1 by default) answers for every plug:
 * a heartbeat (…%heart) gets one reply from each plug, a one-key set-up broadcast (phone%…) goes to
 * the plug waiting to be set up (Setup), any other command goes to the plug whose MAC is in
 * field 1. The cloud's MINA services (Cloud.commands) getDeviceStatus, timetask, getDeviceInfo,
 * queryElectricity, powerClean and getDeviceVersion pass the command on to the plug in field 1
 * (forward); getAuthState (noauth when Binds.mayUse says the user in field 2 may not use the plug),
 * getFriendsStatusNew and getUserIp are answered from the plugs' state. The world starts with four
 * plugs: the 2K one with an RF module (USB port), an IR module (UART port) and a camera module, a
 * PLC (powerline adapter, version 6) whose Wi-Fi the 2K plug and a laptop are on, and a strip
 * (version 7); tests add, remove or change them through list.
 */
public class Plugs implements World.Part {

	public static final int LAN_PORT = 27431;

	public final List<Plug> list = new CopyOnWriteArrayList<Plug>();
	/** The plug waiting to be set up, which also hears the one-key set-up broadcast ("phone%..."). */
	volatile Setup setup;
	/** Who may use which plug (set by World). */
	volatile Binds binds;
	private final Cloud cloud;
	private final Accounts accounts;
	private DatagramSocket socket;

	public Plugs(Cloud cloud, Accounts accounts) {
		this.cloud = cloud;
		this.accounts = accounts;
		Plug livingRoom = new Plug("28:d9:8a:00:00:02", "nopassword", "living room 2K", 2);
		livingRoom.usb = "rf_module";
		livingRoom.uart = "ir_module";
		livingRoom.camera = true;
		list.add(livingRoom);
		list.add(new Plug("00:15:61:00:00:01", "nopassword", "bedroom 1K", 1));
		Plug plc = new Plug("28:d9:8a:00:00:06", "nopassword", "powerline adapter", 6);
		plc.attached.add(livingRoom.mac);
		plc.attached.add("02:1a:2b:3c:4d:5e");
		list.add(plc);
		list.add(new Plug("28:d9:8a:00:00:07", "nopassword", "hall strip", 7));
	}

	public static String lanHost() {
		return System.getProperty("smartplug.lan.host", "127.0.0.1");
	}

	public Plug find(String mac) {
		for (Plug plug : list) {
			if (plug.mac.equalsIgnoreCase(mac)) {
				return plug;
			}
		}
		return null;
	}

	/** The cloud passing a phone's command on to the plug named in its field 1. */
	public String forward(String request) {
		String[] f = request.split("%", -1);
		Plug plug = f.length > 1 ? find(f[1]) : null;
		return plug == null ? null : plug.execute(request);
	}

	private String authState(String request) {
		String[] f = request.split("%", -1);
		if (!request.endsWith("relay_auth_req")) {
			return forward(request);
		}
		Plug plug = find(f[1]);
		String state = plug != null && !binds.mayUse(f[2], plug.mac) ? "noauth" : plug == null || !plug.online ? "offline" : plug.state;
		return "wan_server%" + f[1] + "%" + state + "%relay_auth_rsp";
	}

	/** The state of each plug on the phone's friend list (Accounts.friends). */
	private String friendsStatus(String request) {
		String phoneMac = request.split("%", -1)[1];
		StringBuilder friends = new StringBuilder();
		for (String mac : accounts.friends.getOrDefault(phoneMac, new ArrayList<String>())) {
			Plug plug = find(mac);
			if (plug == null) {
				continue;
			}
			friends.append(plug.mac).append('&').append(plug.online ? plug.state : "offline").append("&no");
			for (String module : plug.modules()) {
				friends.append('&').append(module);
			}
			friends.append('#');
		}
		return "wan_server%" + phoneMac + "%nopassword%" + friends + "%friend_ack";
	}

	private String userIp(String request) {
		String mac = request.split("%", -1)[3];
		Plug plug = find(mac);
		return "wan_server%" + mac + "%" + (plug == null || !plug.online ? "offline" : lanHost()) + "%getUserIp_ack";
	}

	@Override
	public void start() throws Exception {
		for (String service : new String[] {"getDeviceStatus", "timetask", "getDeviceInfo", "queryElectricity", "powerClean",
				"getDeviceVersion"}) {
			cloud.commands.put(service, this::forward);
		}
		cloud.commands.put("getAuthState", this::authState);
		cloud.commands.put("getFriendsStatusNew", this::friendsStatus);
		cloud.commands.put("getUserIp", this::userIp);
		socket = udp(lanHost(), LAN_PORT, "plugs-lan", this::lan);
		for (Plug plug : list) {
			World.log("plug " + plug.name + " (" + plug.mac + ", version " + plug.version + ") " + plug.state);
		}
		World.log("plugs answering on " + lanHost() + ":" + LAN_PORT + " (UDP)");
	}

	@Override
	public void stop() {
		socket.close();
	}

	/** The replies to a command on the LAN port. */
	private List<String> lan(String cmd) {
		String[] f = cmd.split("%", -1);
		List<String> replies = new ArrayList<String>();
		if (f[0].equals("phone") && setup != null) {
			setup.setUp(cmd);
			return replies;
		}
		boolean heart = f.length > 4 && f[4].equals("heart");
		for (Plug plug : list) {
			if (heart || (f.length > 1 && plug.mac.equalsIgnoreCase(f[1]))) {
				replies.add(plug.execute(cmd));
			}
		}
		return replies;
	}

	/**
	 * A UDP socket at host:port (the LAN port, the relay's) whose own thread unpacks each command
	 * and sends the sender each of its replies (none for null), packed, until the socket is closed.
	 */
	static DatagramSocket udp(String host, int port, String name, Function<String, List<String>> answer) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(host, port));
		JniC jniC = new JniC();
		World.daemon(name, () -> {
			while (!socket.isClosed()) {
				try {
					byte[] buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					for (String reply : answer.apply(jniC.AnalyzeRecvData(buf, packet.getLength()))) {
						if (reply != null) {
							byte[] data = jniC.PackageSendData(reply, reply.length());
							socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
						}
					}
				} catch (Exception e) {
					if (!socket.isClosed()) {
						World.log(name + ": " + e);
					}
				}
			}
		});
		return socket;
	}
}
