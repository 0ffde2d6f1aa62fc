package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one smart plug's firmware: its MAC, password, name, device version (the app's plug
 * generation: 1 the old 1K plug, 2 the 2K plug, 3/4 mini, 5 pro, 6 PLC, 7 strip) and state.
 * execute() runs one command text and returns the reply text, or null for no answer, whatever
 * carried it (the LAN socket, the relay, XMPP, the cloud's services): the transports only carry
 * text. Commands are "<origin>%<id>%<pwd>%<payload>%<kind>"; a reply is
 * "<lan_device|wan_device>%<mac>%<pwd>%<state or data>%<ack>". Later issues add their commands here.
 *
 * IR/RF (kind "uart", ack "uack"; port 3031 needs the IR module on the UART port, 3035 the RF module
 * on the USB port): operate#<port>#learn#<dname>#<code> puts the plug in learn mode for that key
 * (it "hears" the remote at once); check#<port>#learn#<dname>#<code> answers …#ok when the plug
 * learned that code (the code a number), …#fail otherwise (a door sensor, dname dsens, answers
 * …#<sensor id>#ok); operate#<port>#emit#<dname>#<code> sends a learned code and
 * operate#3031#emityun#<key> one the cloud's library has (IrCodes), else the cloud answers
 * wan_server…#none; each code sent is added to sent ("<port>#emit#<dname>#<code>",
 * "3031#emityun#<key>") and logged. delete#<dname>, delete#dsens#<id>, deletekey#<dname>#<code>
 * forget codes; quit leaves learn mode.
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
	/** The modules in the USB and UART ports ("usb"/"uart" when empty), as the heartbeat status reports them. */
	public volatile String usb = "usb";
	public volatile String uart = "uart";
	/** IR/RF codes learned, "<port>#<dname>#<code>" (door sensors "3035#dsens#<sensor id>"). */
	public final Set<String> learned = ConcurrentHashMap.newKeySet();
	/** IR/RF codes sent, in order. */
	public final List<String> sent = new CopyOnWriteArrayList<String>();
	private String learning;
	/** Timer entries "alarm#<id>#...", as the app's TimerUtil reads them. */
	public final List<String> timers = new CopyOnWriteArrayList<String>();
	/** The last firmware image flashed over the AP's TCP port (Firmware.PORT), as received. */
	public volatile byte[] image;
	/** The version of the image being flashed after a firmware command, and how far (percent) it got. */
	private String upgrade;
	private int progress;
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
		return state + STATUS[version].replace("#usb", "#" + usb).replace("#uart", "#" + uart);
	}

	/** The modules plugged in, as the cloud's friend list names them. */
	public List<String> modules() {
		List<String> modules = new ArrayList<String>();
		for (String port : new String[] {usb, uart}) {
			if (port.endsWith("_module")) {
				modules.add(port);
			}
		}
		return modules;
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
		String ack = kind.equals("relay") || kind.equals("request") ? "rack"
				: kind.equals("timer") ? "tack" : kind.equals("brmode") ? "back" : kind.equals("uart") ? "uack"
				: kind.equals("firmware") ? "fack" : null;
		if (ack == null) {
			World.log(name + ": unknown command " + cmd);
			return null;
		}
		// the first-generation (1K) plug takes any password: the app's scene, widget and status
		// check send it "nopassowrd"
		if (!password.equals(f[2]) && version != 1) {
			return head + "retry%" + ack;
		}
		if (kind.equals("uart")) {
			String done = uart(payload);
			return done == null ? null : (done.endsWith("#none") ? "wan_server%" + mac + "%" + f[2] + "%" : head) + done + "%uack";
		}
		if (kind.equals("timer") && payload.startsWith("check#")) {
			StringBuilder list = new StringBuilder("check#" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date()));
			for (String timer : timers) {
				list.append('|').append(timer);
			}
			return head + list + "%tack";
		}
		if (kind.equals("firmware")) {
			return head + firmware(payload) + "%fack";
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

	/**
	 * "<image URL>%firmware" starts an update from the cloud: the plug fetches the image, which is
	 * Firmware.NEWEST's for its own device version or none (then nothing is flashed and the progress
	 * stays 0), and the reply echoes the URL. Each "check%firmware" then answers "check#<percent>",
	 * the flashing going on by half a check, and "check#ok" once the new version runs.
	 */
	private String firmware(String payload) {
		if (!payload.equals("check")) {
			String[] release = Firmware.NEWEST.get(version);
			upgrade = release != null && release[2].equals(payload) ? release[0] : null;
			progress = 0;
			return payload;
		}
		if (upgrade == null) {
			return "check#0";
		}
		progress += 50;
		if (progress < 100) {
			return "check#" + progress;
		}
		firmware = upgrade;
		upgrade = null;
		World.log("plug " + name + " (" + mac + ") updated to firmware " + firmware);
		return "check#ok";
	}

	/**
	 * A firmware image sent over the AP's TCP port after "phone%changefirm%<announced length>":
	 * flashed (the plug then runs Firmware.NEWEST's version for its device version) only when it
	 * came whole. The reply says ok or fail.
	 */
	public synchronized String flash(byte[] data, int announced) {
		String[] release = Firmware.NEWEST.get(version);
		boolean ok = release != null && data.length == announced;
		World.log("plug " + name + " got a " + data.length + " byte image, " + announced + " announced"
				+ (ok ? "; now firmware " + release[0] : "; not flashed"));
		if (ok) {
			image = data;
			firmware = release[0];
		}
		return "lan_device%" + mac + "%" + password + "%" + (ok ? "ok" : "fail") + "%changefirm";
	}

	/** One IR/RF command; the reply's payload, or null for none. */
	private String uart(String payload) {
		String[] p = payload.split("#");
		String port = p.length > 2 ? p[1] : "";
		if (!(port.equals("3031") && uart.equals("ir_module") || port.equals("3035") && usb.equals("rf_module"))) {
			World.log(name + ": no module for " + payload);
			return null;
		}
		String verb = p[0] + "#" + p[2];
		String key = p.length > 4 ? port + "#" + p[3] + "#" + p[4] : "";
		if (verb.equals("operate#learn") && p.length > 4) {
			learning = key;
			World.log("plug " + name + " learning " + key);
			return payload;
		}
		if (verb.equals("check#learn") && p.length > 4) {
			if (key.equals(learning) && p[4].matches("-?\\d+")) {
				learning = null;
				if (p[3].equals("dsens")) {
					String sensor = Integer.toHexString(Integer.parseInt(p[4]));
					learned.add(port + "#dsens#" + sensor);
					return payload + "#" + sensor + "#ok";
				}
				learned.add(key);
				World.log("plug " + name + " learned " + key);
			}
			return payload + (learned.contains(key) ? "#ok" : "#fail");
		}
		if (verb.equals("operate#emit") && p.length > 4) {
			return payload + (send(learned.contains(key), port + "#emit#" + p[3] + "#" + p[4]) ? "#ok" : "#fail");
		}
		if (verb.equals("operate#emityun") && p.length > 3) {
			String code = payload.substring(payload.indexOf("#emityun#") + 9);
			return payload + (send(IrCodes.knows(code), "3031#emityun#" + code) ? "#ok" : "#none");
		}
		if (verb.equals("operate#delete") && p.length > 3) {
			String prefix = port + "#" + p[3] + "#" + (p.length > 4 ? p[4] : "");
			learned.removeIf(code -> code.startsWith(prefix));
			return payload;
		}
		if (verb.equals("operate#deletekey") && p.length > 4) {
			learned.remove(key);
			return payload;
		}
		if (verb.equals("operate#quit")) {
			learning = null;
			return payload;
		}
		World.log(name + ": unknown command " + payload);
		return null;
	}

	private boolean send(boolean known, String code) {
		if (known) {
			sent.add(code);
			World.log("plug " + name + " sent " + code);
		}
		return known;
	}
}
