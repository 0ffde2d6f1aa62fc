package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * "<lan_device|wan_device>%<mac>%<pwd>%<state or data>%<ack>".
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
 *
 * Timers and the delay (kind "timer", ack "tack"; the table is timers, and Alarms keeps the clock
 * and switches the plug when an entry falls due): "alarm#<id>#…#set…" stores the entry in place of
 * the one with that id, "alarm#<id>#…#unset…" drops that id, the reply echoing the entry; the 1K
 * plug (version 1) first answers "confirm#<code>%timer" and acts on the "confirm#<code>" that
 * follows. "check#…" lists the table after the plug's clock.
 *
 * Sensor plug-ins (Sensors): the UART ports 3032 (tp_module, in the USB port) and 3034 (yg_module, in
 * the UART port) are answered by the plug's Sensors.Board; the load draws power (W) while the
 * relay is open, read by the plug's meter (check%power, below).
 *
 * Plug screens (screens()): the night light (kind light, ack lack), the Wi-Fi switch (brmode, back),
 * the USB power switch (usb, uack; 2K and pro) and the blue switch (blue, blueack; mini) answer
 * open, close and check with their state. A strip (version 7) has three relays and two USB ports
 * (relays, usbs): open<n>|close<n> switches one, a plain open|close all the relays (its state is open
 * while any is; the reply is that state), check and the numbered commands answer the list
 * "open1,close2,…" (rack, uack). Electricity (power, energy, power_clean) is the Meter's. Every
 * plug but a PLC or strip drives a window opener (window not null, closed at the start), since the
 * app opens its window screen (DeviceMainActivity) for them. It answers check#status%window with
 * check#<open|close|running>#<force>, operate#open|close (the motor runs RUN_MS) and
 * operate#set#<low|mid|high> (…#failed while running), ack window_ack.
 * tmad%firmware_version_request answers the newest firmware for its version (Firmware.NEWEST),
 * firmware_ack. tick() runs the meter, the window motor and a firmware update by the world's clock
 * (Alarms.now()).
 */
public class Plug {

	/** A PLC's commands by kind, and their acks. */
	private static final Map<String, String> PLC = Map.of("wifi", "wack", "device", "dack", "version", "vack", "sk", "skack", "ssid", "ssidack");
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
	/** Wi-Fi switch (brmode; a PLC's Wi-Fi hotspot) "open" or "close". */
	public volatile String brmode = "open";
	/** A PLC's Wi-Fi hotspot: its name and password ("" when open), and the MACs attached to it. */
	public volatile String ssid = "PLC_0006";
	public volatile String wifiPwd = "plc12345";
	public final List<String> attached = new CopyOnWriteArrayList<String>();
	/** Firmware as the app reads it: "SW_VER…" on 2K plugs, "sv…" on the minis (versions 3, 4). */
	public String firmware;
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
	/** Whether a camera module (vd_module) is plugged in; its stream "close", "open" (offer taken) or "connect". */
	public volatile boolean camera;
	public volatile String video = "close";
	/** The camera's frame rate, 1 slow to 3 fast. */
	public volatile int videoRate = 2;
	/** The last firmware image flashed over the AP's TCP port (Firmware.PORT), as received. */
	public volatile byte[] image;
	/** The version of the image flashed after a firmware command, and when the flashing ends (FLASH_MS on). */
	private String upgrade;
	private long upgradeAt;
	private static final long FLASH_MS = 4000;
	private String pending;
	private String code;
	/** The power (W) the load draws while the relay is open. */
	public volatile double power = 35;
	/** Linkage rules kept on this plug (Linkages, addlinkage): number -> "<set conditions>%%<action>". */
	public final Map<String, String> linkages = new ConcurrentHashMap<String, String>();
	/** Its sensor plug-ins' readings, events and alert settings. */
	public final Sensors.Board sensors = new Sensors.Board();
	/** Night light, USB power switch and blue switch: "open" or "close". */
	public volatile String light = "close";
	public volatile String usbSwitch = "open";
	public volatile String blue = "close";
	/** A strip's three relays and two USB ports. */
	public final boolean[] relays = new boolean[3];
	public final boolean[] usbs = new boolean[2];
	/** The load's energy meter. */
	public final Meter meter = new Meter();
	/** A window opener's motor ("open", "close", "running"; null: none, a PLC or strip) and its force (low, mid, high). */
	public volatile String window;
	public volatile String force = "mid";
	private static final long RUN_MS = 5000;
	private static final Map<String, String> ACKS = Map.of("light", "lack", "usb", "uack", "blue", "blueack", "brmode", "back", "power", "pack",
			"energy", "energy_ack", "power_clean", "power_clean_ack", "window", "window_ack", "firmware_version_request", "firmware_ack");
	private String windowTo;
	private long windowAt;

	public Plug(String mac, String password, String name, int version) {
		this.mac = mac;
		this.password = password;
		this.name = name;
		this.version = version;
		this.firmware = version == 3 || version == 4 ? "sv1.0.6-0" : "SW_VER6.0.1-0";
		this.window = version == 6 || version == 7 ? null : "close";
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
		if (camera) {
			modules.add("vd_module");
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
		if (kind.equals("video") && camera) {
			return head + video(f[2], payload) + "%vack";
		}
		String plcAck = version == 6 ? PLC.get(kind) : null;
		if (plcAck != null) {
			return head + (password.equals(f[2]) ? plc(kind, payload) : "retry") + "%" + plcAck;
		}
		String screen = screens(f[2], payload, kind, head);
		if (screen != null) {
			return screen;
		}
		String ack = kind.equals("relay") || kind.equals("request") ? "rack"
				: kind.equals("timer") ? "tack" : kind.equals("uart") ? "uack"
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
			StringBuilder list = new StringBuilder("check#" + Alarms.format("yyyy-MM-dd-HH:mm:ss", Alarms.now()));
			for (String timer : timers) {
				list.append('|').append(timer);
			}
			return head + list + "%tack";
		}
		if (kind.equals("firmware")) {
			return head + firmware(payload) + "%fack";
		}
		if (payload.equals("check#version")) {
			return head + firmware + "#" + hardware + "%version_ack";
		}
		// a switch by request, and a 1K plug's timer, wait for the code this reply gives: "confirm#<code>%<kind>"
		if (kind.equals("request") && payload.matches("open|close") || version == 1 && kind.equals("timer") && payload.startsWith("alarm#")) {
			pending = payload;
			code = String.valueOf(1000 + new Random().nextInt(9000));
			return head + "confirm#" + code + "%" + kind;
		}
		if (payload.startsWith("confirm#")) {
			if (pending == null || !payload.equals("confirm#" + code)) {
				return head + "retry%" + ack;
			}
			payload = pending;
			pending = null;
		}
		if (kind.equals("timer") && payload.startsWith("alarm#")) {
			return head + alarm(payload) + "%tack";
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
	 * A PLC's answer: check%wifi and <open|close>%wifi give the hotspot's state, all%device the
	 * attached MACs ('#'-separated, "none" with the hotspot off or nobody on it), check%version
	 * "<firmware>#<hardware>", check%sk and <ssid>#<pwd|none>%sk "<pwd>#<ssid>", check%ssid
	 * "<ssid>#<pwd>".
	 */
	private String plc(String kind, String payload) {
		if (kind.equals("wifi") && !payload.equals("check")) {
			brmode = payload;
			World.log("PLC " + name + ": Wi-Fi " + brmode);
		} else if (kind.equals("sk") && !payload.equals("check")) {
			String[] sk = payload.split("#", 2);
			ssid = sk[0];
			wifiPwd = sk.length < 2 || sk[1].equals("none") ? "" : sk[1];
			World.log("PLC " + name + ": Wi-Fi now " + ssid + (wifiPwd.isEmpty() ? ", open" : ", with a password") + "; restarting");
		}
		switch (kind) {
		case "wifi":
			return brmode;
		case "device":
			return brmode.equals("open") && !attached.isEmpty() ? String.join("#", attached) : "none";
		case "version":
			return firmware + "#" + hardware;
		case "sk":
			return wifiPwd + "#" + ssid;
		default:
			return ssid + "#" + wifiPwd;
		}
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

	/**
	 * "<image URL>%firmware" starts an update from the cloud: the plug fetches the image, which is
	 * Firmware.NEWEST's for its own device version or none (then nothing is flashed and the progress
	 * stays 0), and the reply echoes the URL; tick() runs the new version FLASH_MS later by the
	 * world's clock. "check%firmware" only reports it: "check#<percent>" while flashing, "check#ok"
	 * once the new version runs.
	 */
	private String firmware(String payload) {
		if (!payload.equals("check")) {
			String[] release = Firmware.NEWEST.get(version);
			upgrade = release != null && release[2].equals(payload) ? release[0] : null;
			upgradeAt = Alarms.now() + FLASH_MS;
			return payload;
		}
		tick();
		return upgrade == null ? "check#0" : upgrade.equals(firmware) ? "check#ok"
				: "check#" + (100 - (upgradeAt - Alarms.now()) * 100 / FLASH_MS);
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

	/** Alarms runs it every second: the meter, the window motor and a firmware update, by the world's clock. */
	public synchronized void tick() {
		if ("running".equals(window) && Alarms.now() >= windowAt) {
			window = windowTo;
			World.log("window of " + name + " " + window);
		}
		if (upgrade != null && !upgrade.equals(firmware) && Alarms.now() >= upgradeAt) {
			firmware = upgrade;
			World.log("plug " + name + " (" + mac + ") updated to firmware " + firmware);
		}
		meter.run(online && state.equals("open") ? power : 0);
	}

	/** A plug screen's command (see the class comment) and its reply, or null when it is none of them. */
	private String screens(String pwd, String payload, String kind, String head) {
		tick();
		boolean strip = version == 7 && (kind.equals("relay") || kind.equals("usb"));
		String ack = strip && kind.equals("relay") ? "rack" : ACKS.get(kind);
		if (ack == null || kind.equals("window") && window == null) {
			return null;
		}
		if (!password.equals(pwd)) {
			return head + "retry%" + ack;
		}
		String done = strip ? strip(payload, kind) : kind.equals("window") ? window(payload)
				: kind.equals("firmware_version_request") ? newest() + "%" + ack
				: kind.matches("light|usb|blue|brmode") ? toggle(payload, kind, ack)
				: meter.answer(payload, kind);
		if (done == null) {
			World.log(name + ": unknown command " + payload + "%" + kind);
			return null;
		}
		return head + done;
	}

	/** Switches a strip's relay n (1-3; 0 all of them); the strip is on while any relay is. */
	private void relay(String to, int n) {
		for (int i = 0; i < relays.length; i++) {
			relays[i] = n == 0 || n == i + 1 ? to.equals("open") : relays[i];
		}
		state = relays[0] || relays[1] || relays[2] ? "open" : "close";
	}

	private String toggle(String payload, String kind, String ack) {
		if (!payload.matches("open|close|check")) {
			return null;
		}
		if (!payload.equals("check")) {
			if (kind.equals("light")) {
				light = payload;
			} else if (kind.equals("usb")) {
				usbSwitch = payload;
			} else if (kind.equals("blue")) {
				blue = payload;
			} else {
				brmode = payload;
			}
			World.log("plug " + name + " (" + mac + ") " + kind + " " + payload);
		}
		return (kind.equals("light") ? light : kind.equals("usb") ? usbSwitch : kind.equals("blue") ? blue : brmode) + "%" + ack;
	}

	private String strip(String payload, String kind) {
		boolean relay = kind.equals("relay");
		boolean[] ports = relay ? relays : usbs;
		if (payload.matches("(open|close)[1-" + ports.length + "]?") && (relay || !payload.matches("open|close"))) {
			String to = payload.replaceAll("\\d", "");
			int n = payload.length() > to.length() ? payload.charAt(to.length()) - '0' : 0;
			if (relay) {
				relay(to, n);
			} else {
				usbs[n - 1] = to.equals("open");
			}
			World.log("strip " + name + " (" + mac + ") " + kind + (n == 0 ? "s" : " " + n) + " " + to);
			if (n == 0) {
				return state + "%rack";
			}
		} else if (!payload.equals("check")) {
			return null;
		}
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < ports.length; i++) {
			list.append(i == 0 ? "" : ",").append(ports[i] ? "open" : "close").append(i + 1);
		}
		return list + (relay ? "%rack" : "%uack");
	}

	private String window(String payload) {
		if (payload.equals("check#status")) {
			return "check#" + window + "#" + force + "%window_ack";
		}
		if (payload.matches("operate#(open|close)")) {
			windowTo = payload.substring(8);
			window = "running";
			windowAt = Alarms.now() + RUN_MS;
			World.log("window of " + name + " running to " + windowTo);
		} else if (payload.matches("operate#set#(low|mid|high)")) {
			if (window.equals("running")) {
				return "operate#set#failed%window_ack";
			}
			force = payload.substring(12);
			World.log("window of " + name + " force " + force);
		} else {
			return null;
		}
		return payload + "%window_ack";
	}

	private String newest() {
		String[] release = Firmware.NEWEST.get(version);
		return release == null ? firmware.split("-")[0] : release[0];
	}

	/** A timer set (in place of the one with its id) or unset (that id dropped); the reply's payload. */
	private String alarm(String payload) {
		String id = "alarm#" + payload.split("#")[1] + "#";
		boolean unset = payload.contains("#unset");
		int i = 0;
		while (i < timers.size() && !timers.get(i).startsWith(id)) {
			i++;
		}
		if (i < timers.size()) {
			timers.remove(i);
		}
		if (!unset) {
			timers.add(i, payload);
		}
		World.log("plug " + name + " timer " + (unset ? "unset: " : "set: ") + payload);
		return payload;
	}

	/** One IR/RF command; the reply's payload, or null for none. */
	private String uart(String payload) {
		String[] p = payload.split("#");
		String port = p.length > 2 ? p[1] : "";
		if (port.equals("3032") || port.equals("3034")) {
			return sensors.uart(this, p, payload);
		}
		if (!(port.equals("3031") && uart.equals("ir_module") || port.equals("3035") && usb.equals("rf_module"))) {
			World.log(name + ": no module for " + payload);
			return null;
		}
		String doorTest = doorTest(p, payload);
		if (doorTest != null) {
			return doorTest;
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

	/**
	 * The door-sensor learn test (the app's TestActivity): operate#3035#learn#dsens#on|dsens#off|dring
	 * puts the plug in learn mode for the door sensor's open or close signal or its bell (it hears
	 * the sensor at once); check#3035#learn#… answers …#ok once that signal is learned, …#fail
	 * otherwise. Null for any other command.
	 */
	private String doorTest(String[] p, String payload) {
		String signal = payload.replaceFirst("^(operate|check)#3035#learn#", "");
		if (signal.equals(payload) || !signal.matches("dsens#on|dsens#off|dring")) {
			return null;
		}
		String key = "3035#" + signal;
		if (p[0].equals("operate")) {
			learning = key;
			World.log("plug " + name + " learning " + key);
			return payload;
		}
		if (key.equals(learning)) {
			learning = null;
			learned.add(key);
			World.log("plug " + name + " learned " + key);
		}
		return payload + (learned.contains(key) ? "#ok" : "#fail");
	}

	private boolean send(boolean known, String code) {
		if (known) {
			sent.add(code);
			World.log("plug " + name + " sent " + code);
		}
		return known;
	}
}
