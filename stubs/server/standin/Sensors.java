package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the sensor plug-ins of the plugs and for the cloud's sensor services. A plug carries
 * its plug-ins in its ports (Plug.usb, Plug.uart): tp_module (temperature, humidity, light), rt_module
 * (motion), yg_module (gas); a door sensor is an RF remote learned on an rf_module ("3035#dsens#<id>"
 * in Plug.learned). Their state is the plug's Board: the humiture's readings drift with the time of
 * day and are kept hourly, the motion, door and gas sensors keep their events (newest first). A clock
 * ticks every TICK seconds (system property standin.tick; not while paused): the readings move and now
 * and then an event happens; the world starts with a day of such ticks behind it. Tests pause it and
 * call motion(), door() and gas() themselves. The world gains "study 2K" (tp_module, rt_module) and
 * "kitchen 2K" (yg_module), and a door sensor (DOOR) learned on the living room plug.
 *
 * The plug answers its plug-ins' UART commands (Board.uart): check#3032#status ->
 * check#3032#status#temp#<°C>#hum#<%>#lum#<0..4>; operate#3034#remind#<s>#, operate#3034#quit turn
 * the gas alarm's buzzer on and off. The cloud answers over MINA (requests "wan_phone%<mac>%<pwd>%..."):
 * - queryTemperature get_tp_data%temper -> %<hourly readings "yyyy-MM-dd-HH&temp&hum&lum"#...>%tp_ack
 * - queryRt get_rt_data%rt_requst -> %<motions per hour, last 24 h, "yyyy-MM-dd-HH&<n>"#...>%rt_ack
 * - queryRtNew get_rt_data#<offset>%rt_new_requst, queryMc ("<mac>#<sensor id>") get_mc_data#<offset>%mc_requst,
 *   queryYg get_yg_data#<offset>%yg_requst -> a page of PAGE events from offset, "#"-joined, %rt_new_ack /
 *   %mc_ack / %yg_ack: motion "yyyy-MM-dd HH:mm:ss", door "<time>&on|off", gas "<time>&<level>" (0 clear)
 * - getBaiduPushStatus, updateBaiduPushStatus <check|open|close>[%mc|%yg]%push_request -> the same with
 *   the push state in field 3 and push_ack; getPushTimer <body|door|yg>#check%check_push_timer_req ->
 *   <kind>#<on>#<off>#<repeat>%check_push_timer_resp ("all#all#0": all day); savePushTimer
 *   <kind>#<on>#<off>#<repeat>#<set|unset>%push_timer_req -> ...%push_timer_resp. Kept per plug and kind.
 * - voipYunTongXun wan_phone%<userid>%mc%<check|open|close|open#<years>>%voip_req: the user's phone-call
 *   alert service (door opened -> a call to the users bound to the plug). open#<years> costs 20 points a
 *   year from the user's points (Accounts.User.points) and gives 60 calls a year, else "fail"; open/close
 *   sets the switch (only while paid); check gives <open|close>#<switch>#<telephone>#<calls made>#<calls
 *   left>#<begin>#<end> (yyyy-MM-dd-HH-mm-ss, "none" when not paid). Replies wan_server%<userid>%mc%<...>%voip_resp.
 */
public class Sensors implements World.Part {

	/** Events in one history page, as the app's AutoListView pages. */
	public static final int PAGE = 10;
	public static final long TICK = Long.getLong("standin.tick", 30);
	/** The door sensor the living room plug has learned. */
	public static final String DOOR = "5a3c";
	static final String TIME = "yyyy-MM-dd HH:mm:ss";
	private static final int KEEP = 200;
	private static final long HOUR_MS = 3600000L;
	private static final Map<String, String> MODULE = Map.of("body", "rt_module", "mc", "rf_module", "door", "rf_module",
			"yg", "yg_module");

	/** One plug's sensor plug-ins: readings, events (newest first, at most KEEP) and alert settings. */
	public static class Board {
		/** The humiture: °C, %, light level 0 (dark) to 4 (bright). */
		public volatile double temp = 22, hum = 55;
		public volatile int lum;
		/** The humiture's hourly readings, newest first (the last 24): "yyyy-MM-dd-HH&<temp>&<hum>&<lum>". */
		public final List<String> hours = new CopyOnWriteArrayList<String>();
		public final List<String> motions = new CopyOnWriteArrayList<String>();
		/** Door events by sensor id. */
		public final Map<String, List<String>> doors = new ConcurrentHashMap<String, List<String>>();
		public final List<String> gas = new CopyOnWriteArrayList<String>();
		public volatile int gasLevel;
		/** The gas alarm's buzzer: on with gas or a test (remind) until quit. */
		public volatile boolean buzzer;
		/** Push on/off by kind (body, mc, yg); push time window by kind (body, door, yg). */
		public final Map<String, String> push = new ConcurrentHashMap<String, String>();
		public final Map<String, String> pushTimer = new ConcurrentHashMap<String, String>();

		/** A plug-in's answer to a UART command on port 3032 or 3034, or null. */
		String uart(Plug plug, String[] p, String payload) {
			if (p[1].equals("3032") && plug.usb.equals("tp_module") && payload.equals("check#3032#status")) {
				return payload + "#temp#" + String.format(Locale.US, "%.1f#hum#%.1f#lum#", temp, hum) + lum;
			}
			if (p[1].equals("3034") && plug.uart.equals("yg_module") && (p[2].equals("remind") || p[2].equals("quit"))) {
				buzzer = p[2].equals("remind");
				World.log("gas sensor of " + plug.name + ": buzzer " + (buzzer ? "on" : "off"));
				return payload;
			}
			World.log(plug.name + ": no plug-in for " + payload);
			return null;
		}
	}

	/** A user's phone-call alert service. */
	static class Voip {
		long begin, end;
		boolean on;
		int calls, left;
	}

	/** While true the clock does not tick by itself. */
	public volatile boolean paused;
	private final Cloud cloud;
	private final Accounts accounts;
	private final Plugs plugs;
	private final Binds binds;
	private final Map<String, Voip> voips = new ConcurrentHashMap<String, Voip>();
	private final Random random = new Random();
	private boolean quiet;
	private ScheduledExecutorService clock;

	public Sensors(Cloud cloud, Accounts accounts, Plugs plugs, Binds binds) {
		this.cloud = cloud;
		this.accounts = accounts;
		this.plugs = plugs;
		this.binds = binds;
		Plug study = new Plug("28:d9:8a:00:00:21", "nopassword", "study 2K", 2);
		study.usb = "tp_module";
		study.uart = "rt_module";
		Plug kitchen = new Plug("28:d9:8a:00:00:22", "nopassword", "kitchen 2K", 2);
		kitchen.uart = "yg_module";
		plugs.list.add(study);
		plugs.list.add(kitchen);
		plugs.find("28:d9:8a:00:00:02").learned.add("3035#dsens#" + DOOR);
		quiet = true;
		long now = System.currentTimeMillis();
		for (long t = now - 24 * HOUR_MS; t < now; t += 600000) {
			tick(t);
		}
		quiet = false;
	}

	@Override
	public void start() {
		cloud.commands.put("queryTemperature", r -> answer(r, "tp_module", "tp_ack", b -> String.join("#", b.hours)));
		cloud.commands.put("queryRt", r -> answer(r, "rt_module", "rt_ack", this::hourly));
		cloud.commands.put("queryRtNew", r -> answer(r, "rt_module", "rt_new_ack", b -> page(b.motions, r)));
		cloud.commands.put("queryYg", r -> answer(r, "yg_module", "yg_ack", b -> page(b.gas, r)));
		cloud.commands.put("queryMc", r -> answer(r, "rf_module", "mc_ack",
				b -> page(b.doors.getOrDefault(r.split("%")[1].split("#")[1], Collections.<String>emptyList()), r)));
		cloud.commands.put("getBaiduPushStatus", this::push);
		cloud.commands.put("updateBaiduPushStatus", this::push);
		cloud.commands.put("getPushTimer", this::pushTimer);
		cloud.commands.put("savePushTimer", this::pushTimer);
		cloud.commands.put("voipYunTongXun", this::voip);
		clock = World.every(TICK, "sensors-clock", () -> {
			if (!paused) {
				tick(System.currentTimeMillis());
			}
		});
		World.log("sensors: clock every " + TICK + " s; door sensor " + DOOR + " on the living room plug");
	}

	@Override
	public void stop() {
		clock.shutdownNow();
	}

	/** One tick of the clock at time t: every plug's sensors move on. */
	private void tick(long t) {
		for (Plug plug : plugs.list) {
			step(plug, t);
		}
	}

	/** One step at time t: the humiture's readings move (kept hourly); motion, a door or gas now and then. */
	private void step(Plug plug, long t) {
		Board b = plug.sensors;
		List<String> modules = plug.modules();
		if (modules.contains("tp_module")) {
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(t);
			double hour = time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60.0;
			double day = Math.sin((hour - 9) * Math.PI / 12);
			b.temp += (22 + 4 * day - b.temp) * 0.2 + random.nextGaussian() * 0.2;
			b.hum += (60 - 12 * day - b.hum) * 0.2 + random.nextGaussian() * 0.5;
			b.lum = (int) Math.max(0, Math.round(4 - Math.abs(hour - 13) / 1.5));
			String key = Alarms.format("yyyy-MM-dd-HH", t);
			if (b.hours.isEmpty() || !b.hours.get(0).startsWith(key)) {
				b.hours.add(0, key + String.format(Locale.US, "&%.1f&%.0f&", b.temp, b.hum) + b.lum);
				trim(b.hours, 24);
			}
		}
		if (modules.contains("rt_module") && random.nextDouble() < 0.2) {
			motion(plug, t);
		}
		if (modules.contains("rf_module")) {
			for (String code : plug.learned) {
				if (code.startsWith("3035#dsens#") && random.nextDouble() < 0.1) {
					String id = code.substring(11);
					List<String> events = b.doors.get(id);
					door(plug, id, events == null || events.isEmpty() || events.get(0).endsWith("off"), t);
				}
			}
		}
		if (modules.contains("yg_module") && random.nextDouble() < (b.gasLevel > 0 ? 0.5 : 0.01)) {
			gas(plug, b.gasLevel > 0 ? 0 : 1 + random.nextInt(3), t);
		}
	}

	public void motion(Plug plug) {
		motion(plug, System.currentTimeMillis());
	}

	public void door(Plug plug, String id, boolean open) {
		door(plug, id, open, System.currentTimeMillis());
	}

	/** The gas sensor reads a level: 0 clear, 1 to 3 gas (the buzzer sounds). */
	public void gas(Plug plug, int level) {
		gas(plug, level, System.currentTimeMillis());
	}

	private void motion(Plug plug, long t) {
		event(plug, plug.sensors.motions, Alarms.format(TIME, t), "body", "motion");
	}

	private void door(Plug plug, String id, boolean open, long t) {
		List<String> events = plug.sensors.doors.computeIfAbsent(id, k -> new CopyOnWriteArrayList<String>());
		event(plug, events, Alarms.format(TIME, t) + (open ? "&on" : "&off"), "mc", "door " + id + (open ? " opened" : " closed"));
		if (open && !quiet) {
			call(plug, "door " + id + " opened");
		}
	}

	private void gas(Plug plug, int level, long t) {
		plug.sensors.gasLevel = level;
		plug.sensors.buzzer = level > 0;
		event(plug, plug.sensors.gas, Alarms.format(TIME, t) + "&" + level, "yg", "gas level " + level);
	}

	private void event(Plug plug, List<String> events, String entry, String kind, String what) {
		events.add(0, entry);
		trim(events, KEEP);
		if (!quiet) {
			World.log(plug.name + ": " + what + ("open".equals(plug.sensors.push.get(kind)) ? " (pushed to the phone)" : ""));
		}
	}

	/** The phone-call alert to the users bound to the plug whose service is paid, on and has calls left. */
	private void call(Plug plug, String what) {
		Set<String> users = new HashSet<String>(binds.subs.getOrDefault(plug.mac, Collections.<String>emptySet()));
		if (binds.owners.containsKey(plug.mac)) {
			users.add(binds.owners.get(plug.mac));
		}
		for (String userid : users) {
			Voip v = voips.get(userid);
			Accounts.User user = accounts.user(userid);
			if (v != null && user != null) {
				synchronized (v) {
					if (v.on && v.end > System.currentTimeMillis() && v.left > 0) {
						v.calls++;
						v.left--;
						World.log("phone-call alert to " + user.telephone + ": " + plug.name + " " + what);
					}
				}
			}
		}
	}

	private interface Data {
		String of(Board board);
	}

	/** A query about the plug in field 1 (mac, or mac#sensor id), which must have the module: reply with its data. */
	private String answer(String request, String module, String ack, Data data) {
		String[] f = request.split("%", -1);
		Plug plug = plug(f, module);
		return plug == null ? null : "wan_server%" + f[1] + "%" + f[2] + "%" + data.of(plug.sensors) + "%" + ack;
	}

	/** The plug of field 1 with the password of field 2 and the module in a port, or null. */
	private Plug plug(String[] f, String module) {
		Plug plug = f.length > 3 ? plugs.find(f[1].split("#")[0]) : null;
		return plug != null && plug.password.equals(f[2]) && plug.modules().contains(module) ? plug : null;
	}

	/** The page of events from the offset after "#" in field 3. */
	private static String page(List<String> events, String request) {
		int from = Integer.parseInt(request.split("%")[3].split("#")[1]);
		List<String> all = new ArrayList<String>(events);
		return String.join("#", all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
	}

	/** Motions per hour for the last 24 hours, newest first. */
	private String hourly(Board b) {
		long now = System.currentTimeMillis();
		List<String> hours = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			String key = Alarms.format(TIME, now - i * HOUR_MS).substring(0, 13);
			hours.add(Alarms.format("yyyy-MM-dd-HH", now - i * HOUR_MS) + "&" + b.motions.stream().filter(e -> e.startsWith(key)).count());
		}
		return String.join("#", hours);
	}

	private String push(String request) {
		String[] f = request.split("%", -1);
		String kind = f.length > 5 ? f[4] : "body";
		Plug plug = plug(f, MODULE.get(kind));
		if (plug == null || f.length < 5) {
			return null;
		}
		if (f[3].equals("open") || f[3].equals("close")) {
			plug.sensors.push.put(kind, f[3]);
			World.log("push of " + kind + " at " + plug.name + ": " + f[3]);
		}
		f[0] = "wan_server";
		f[3] = plug.sensors.push.getOrDefault(kind, "close");
		f[f.length - 1] = "push_ack";
		return String.join("%", f);
	}

	private String pushTimer(String request) {
		String[] f = request.split("%", -1);
		String[] w = f.length > 3 ? f[3].split("#") : new String[] {""};
		Plug plug = MODULE.containsKey(w[0]) ? plug(f, MODULE.get(w[0])) : null;
		if (plug == null) {
			return null;
		}
		if (w.length > 4) {
			plug.sensors.pushTimer.put(w[0], w[4].equals("set") ? w[1] + "#" + w[2] + "#" + w[3] : "all#all#0");
			World.log("push time of " + w[0] + " at " + plug.name + ": " + plug.sensors.pushTimer.get(w[0]));
		}
		return "wan_server%" + f[1] + "%" + f[2] + "%" + w[0] + "#" + plug.sensors.pushTimer.getOrDefault(w[0], "all#all#0")
				+ (w.length > 4 ? "%push_timer_resp" : "%check_push_timer_resp");
	}

	private String voip(String request) {
		String[] f = request.split("%", -1);
		Accounts.User user = f.length > 4 ? accounts.user(f[1]) : null;
		if (user == null) {
			return null;
		}
		Voip v = voips.computeIfAbsent(user.userid, k -> new Voip());
		String data;
		synchronized (v) {
			long now = System.currentTimeMillis();
			boolean paid = v.end > now;
			if (f[3].startsWith("open#")) {
				int years = Integer.parseInt(f[3].substring(5));
				synchronized (accounts) {
					int points = Integer.parseInt(user.points);
					data = years >= 1 && points >= 20 * years ? "success" : "fail";
					if (data.equals("success")) {
						user.points = "" + (points - 20 * years);
						Calendar end = Calendar.getInstance();
						end.setTimeInMillis(paid ? v.end : now);
						end.add(Calendar.YEAR, years);
						v.begin = paid ? v.begin : now;
						v.end = end.getTimeInMillis();
						v.left += 60 * years;
					}
				}
				World.log("phone-call alerts for user " + user.userid + ", " + years + " year(s): " + data + ", " + user.points + " points left");
			} else if (f[3].equals("open") || f[3].equals("close")) {
				v.on = paid && f[3].equals("open");
				data = v.on ? "open" : "close";
			} else {
				String period = paid ? Alarms.format("yyyy-MM-dd-HH-mm-ss", v.begin) + "#" + Alarms.format("yyyy-MM-dd-HH-mm-ss", v.end) : "none#none";
				data = (paid ? "open#" : "close#") + (v.on && paid ? "open#" : "close#") + user.telephone + "#" + v.calls + "#" + v.left + "#" + period;
			}
		}
		return "wan_server%" + f[1] + "%mc%" + data + "%voip_resp";
	}

	private static void trim(List<String> list, int size) {
		while (list.size() > size) {
			list.remove(list.size() - 1);
		}
	}
}
