package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one smart plug's firmware: its MAC, password, name, device version (the app's plug
 * generation: 1 the old 1K plug, 2 the 2K plug, 3/4 mini, 5 pro, 6 PLC, 7 strip) and state.
 * execute() runs one command text and returns the reply text, or null for no answer, whatever
 * carried it (the LAN socket, the relay, XMPP, the cloud's services): the transports only carry
 * text. Commands are "<origin>%<id>%<pwd>%<payload>%<kind>"; a reply is
 * "<lan_device|wan_device>%<mac>%<pwd>%<state or data>%<ack>". Later issues add their commands here.
 */
public class Plug {

	/** What the heartbeat status adds to the relay state, by version (see BaseUdpBroadcastService). */
	private static final String[] STATUS = {"", "", "#usb#none#uart", "#hv1", "#hv2", "#usb#pro#uart", "#plc", "#hv#k-strip"};

	public final String mac;
	/** Device password; set-up (Setup) can set it. */
	public volatile String password;
	public final String name;
	public final int version;
	/** Relay "open" or "close". */
	public volatile String state = "close";
	/** Just set up on a Wi-Fi and not yet bound: its heartbeat status says "#config" until the cloud's mainBind (Binds). */
	public volatile boolean config;
	/** Whether the plug is plugged in and answers at all. */
	public volatile boolean online = true;
	/** Wi-Fi switch (brmode) "open" or "close". */
	public volatile String brmode = "open";
	public String firmware = "1.0.6-0";
	public String hardware = "2.0";
	/** Timer entries "alarm#<id>#...", as the app's TimerUtil reads them. */
	public final List<String> timers = new CopyOnWriteArrayList<String>();
	/** Whether a camera module (vd_module) is plugged in; its stream "close", "open" (offer taken) or "connect". */
	public volatile boolean camera;
	public volatile String video = "close";
	/** The camera's frame rate, 1 slow to 3 fast. */
	public volatile int videoRate = 2;
	private String pending;
	private String code;

	public Plug(String mac, String password, String name, int version) {
		this.mac = mac;
		this.password = password;
		this.name = name;
		this.version = version;
	}

	/** The status field of a heartbeat reply. */
	public String status() {
		return state + STATUS[version];
	}

	public synchronized String execute(String cmd) {
		String[] f = cmd.split("%", -1);
		if (!online || f.length < 5) {
			return null;
		}
		String payload = f[3];
		String kind = f[4];
		if (kind.equals("heart")) {
			return "lan_device%" + mac + "%" + password + "%" + status() + (config ? "#config" : "") + "%hack";
		}
		String head = (f[0].startsWith("lan") ? "lan_device%" : "wan_device%") + mac + "%" + f[2] + "%";
		if (kind.equals("video") && camera) {
			return head + video(f[2], payload) + "%vack";
		}
		String ack = kind.equals("relay") || kind.equals("request") ? "rack"
				: kind.equals("timer") ? "tack" : kind.equals("brmode") ? "back" : null;
		if (ack == null) {
			World.log(name + ": unknown command " + cmd);
			return null;
		}
		if (!password.equals(f[2])) {
			return head + "retry%" + ack;
		}
		if (kind.equals("timer") && payload.startsWith("check#")) {
			StringBuilder list = new StringBuilder("check#" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date()));
			for (String timer : timers) {
				list.append('|').append(timer);
			}
			return head + list + "%tack";
		}
		if (kind.equals("brmode") && payload.equals("check")) {
			return head + brmode + "%back";
		}
		if (payload.equals("check#version")) {
			return head + firmware + "#" + hardware + "%version_ack";
		}
		if (kind.equals("request") && (payload.equals("open") || payload.equals("close"))) {
			pending = payload;
			code = String.valueOf(1000 + new Random().nextInt(9000));
			return head + "confirm#" + code + "%request";
		}
		if (payload.startsWith("confirm#")) {
			if (pending == null || !payload.equals("confirm#" + code)) {
				return head + "retry%" + ack;
			}
			payload = pending;
			pending = null;
		}
		if ((payload.equals("open") || payload.equals("close")) && ack.equals("rack")) {
			state = payload;
			World.log("plug " + name + " (" + mac + ") switched " + state);
		} else if (!payload.equals("check")) {
			World.log(name + ": unknown command " + cmd);
			return null;
		}
		return head + state + "%rack";
	}

	/** The camera module's answer to a video command: the phone's offer, connect, frame rate, close. */
	private String video(String pwd, String payload) {
		if (!password.equals(pwd) || (payload.equals("connect") && !video.equals("open"))) {
			return "retry";
		}
		if (payload.startsWith("open#")) {
			payload = "open#v=0\no=camera " + System.currentTimeMillis() % 100000 + " 1 IN IP4 " + Plugs.lanHost()
					+ "\ns=vd_module\nt=0 0\nm=video 5004 RTP/AVP 96\na=sendonly\n";
			video = "open";
		} else if (payload.equals("connect") || payload.equals("close")) {
			video = payload;
		} else if (payload.startsWith("send#")) {
			videoRate = Integer.parseInt(payload.substring(5));
		} else {
			return "retry";
		}
		World.log("camera of " + name + ": " + video + ", rate " + videoRate);
		return payload;
	}
}
