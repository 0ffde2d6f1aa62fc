package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the plugs' linkage (场景联动) engine: the rules the plugs keep (Plug.linkages,
 * number -> "<set conditions>%%<action>", in the grammar of the app's LinkageUtil) and their firing.
 * The cloud's addlinkage / deletelinkage (over MINA or XMPP) keep a rule on the plug of its first
 * condition, "#set" conditions added, "#unset" ones dropped, a rule with none left deleted; a "#save"
 * of a number in use answers repeat_linkagenum. Replies end in linkage_ack, or are "fail".
 *
 * Once a second every rule is checked on the plugs' clock (Alarms.now()). A rule fires its action
 * when one of its triggers happens while all of its time windows (11, 12, 14, 15: v1-v2, on the
 * repeat days or once, as Alarms.next reads times) are open. Triggers, each on the plug of its
 * condition: a time point (16, 17) is reached; the humiture's temperature goes above v1 (0, 1) or
 * below it (2, 3), its humidity above (7) or below (8) v1 %, its light level (1-5) above (4) or below (5, 6) v1;
 * a motion (18-20); the door sensor v1 opens (24) or closes (25); the plug turns on (37) or off
 * (38). A reading fires when it crosses the value (or is past it when first seen), not while it
 * stays past it. The action's steps "<mac>%<pwd>%<payload>%<kind>" go to their plugs in order,
 * "delay<s>%delay<id>%delay" waits before the steps after it; each firing is logged. A low-power
 * rule (13, <W> in v1) fires once the plug has been on and below <W> for its action's delay (the
 * time the low power must last). The RF button (21-23) is not watched here. A firing of a rule whose
 * push flag is on (Backup.pushes, saveIsLinkageNeedPush) is logged as pushed to the phone.
 */
public class Linkages implements World.Part {

	private static final Pattern DELAY = Pattern.compile("delay(\\d+)%delay");

	private final Map<String, Object> was = new ConcurrentHashMap<String, Object>();
	/** Since when each low-power condition has held. */
	private final Map<String, Long> low = new ConcurrentHashMap<String, Long>();
	private final Cloud cloud;
	private final Plugs plugs;
	private final Backup backup;
	private ScheduledExecutorService clock;
	private long last;

	public Linkages(Cloud cloud, Plugs plugs, Backup backup) {
		this.cloud = cloud;
		this.plugs = plugs;
		this.backup = backup;
	}

	@Override
	public void start() {
		last = Alarms.now();
		cloud.commands.put("addlinkage", this::rule);
		cloud.commands.put("deletelinkage", this::rule);
		clock = World.every(1, "linkages-clock", this::check);
	}

	@Override
	public void stop() {
		clock.shutdownNow();
	}

	/** addlinkage / deletelinkage (see the class comment). */
	private String rule(String request) {
		String[] s = request.split("%%", -1);
		String[] first = s.length > 3 ? s[2].split("%")[0].split("#") : new String[0];
		Plug host = first.length > 6 ? plugs.find(first[0]) : null;
		if (host == null || !host.password.equals(first[1])) {
			return "fail";
		}
		String num = s[1].split("#")[0];
		synchronized (host.linkages) {
			String old = host.linkages.get(num);
			if (s[1].endsWith("#save") && old != null) {
				return "wan_server%" + host.mac + "%" + num + "%repeat_linkagenum%linkage_ack";
			}
			List<String> conds = new ArrayList<String>(old == null ? Collections.<String>emptyList() : Arrays.asList(old.split("%%")[0].split("%")));
			for (String cond : s[2].split("%")) {
				String[] c = cond.split("#");
				if (c.length < 7) {
					return "fail";
				}
				conds.removeIf(kept -> (kept.split("#")[0] + "#" + kept.split("#")[2]).equals(c[0] + "#" + c[2]));
				if (cond.endsWith("#set")) {
					conds.add(cond);
				}
			}
			String action = s.length > 4 ? s[3] : old == null ? "" : old.split("%%", -1)[1];
			if (conds.isEmpty()) {
				host.linkages.remove(num);
			} else {
				host.linkages.put(num, String.join("%", conds) + "%%" + action);
			}
			World.log("linkage " + num + " at " + host.name + ": " + host.linkages.getOrDefault(num, "deleted"));
		}
		return "wan_server%" + host.mac + "%" + num + "%linkage_ack";
	}

	/** Checks every rule, firing those whose trigger happened since the last check. */
	private synchronized void check() {
		long now = Alarms.now();
		for (Plug host : plugs.list) {
			for (Map.Entry<String, String> rule : host.linkages.entrySet()) {
				try {
					fire(host, rule.getKey(), rule.getValue().split("%%", -1), now);
				} catch (RuntimeException e) {
					World.log("linkage " + rule.getKey() + " of " + host.name + ": " + e);
				}
			}
		}
		last = now;
	}

	/** Fires rule num of the host if one of its triggers happened since the last check while its windows are open. */
	private void fire(Plug host, String num, String[] r, long now) {
		boolean open = true;
		String fired = null;
		for (String cond : r[0].split("%")) {
			String[] c = cond.split("#");
			int trig = Integer.parseInt(c[2]);
			Plug plug = plugs.find(c[0]);
			if (trig == 11 || trig == 12 || trig == 14 || trig == 15) {
				open &= Alarms.next(c[4], c[5], now) < Alarms.next(c[3], c[5], now); // it ends before it next begins
			} else if (trig == 16 || trig == 17) {
				fired = Alarms.next(c[3], c[5], last) <= now ? "time " + c[3] : fired;
			} else if (trig == 13 && plug != null) {
				fired = lowPower(plug, host.mac + "#" + num + "#" + cond, Double.parseDouble(c[3]), r[1], now)
						? plug.name + ": " + plug.power + " W below " + c[3] + " W" : fired;
			} else if (plug != null && (trig <= 8 || trig >= 18 && trig <= 20 || trig == 24 || trig == 25 || trig == 37 || trig == 38)) {
				Object state = state(plug, trig, c[3]);
				Object before = was.put(host.mac + "#" + num + "#" + cond, state);
				before = before == null && trig <= 8 ? Boolean.FALSE : before;
				if (before != null && !before.equals(state) && !Boolean.FALSE.equals(state)) {
					fired = plug.name + ": " + (trig < 9 ? (trig < 4 ? plug.sensors.temp + " °C" : trig < 7 ? "light " + plug.sensors.lum
							: plug.sensors.hum + " %") : trig < 21 ? "motion" : trig < 26 ? "door " + c[3] : "turned " + plug.state);
				}
			}
		}
		if (fired != null && open) {
			World.log("linkage " + num + " of " + host.name + " fires on " + fired
					+ ("y".equals(backup.pushes.get(num)) ? " (pushed to the phone)" : ""));
			new Thread(() -> act(r[1]), "linkage").start();
		}
	}

	/**
	 * What a trigger watches: for a reading or the plug's state whether the condition holds (fires
	 * when it turns true), for an event the newest one (fires when it changes).
	 */
	private Object state(Plug plug, int trig, String v1) {
		Sensors.Board b = plug.sensors;
		if (trig >= 18 && trig <= 20) {
			return b.motions.isEmpty() ? "" : b.motions.get(0);
		}
		if (trig == 24 || trig == 25) {
			List<String> events = b.doors.get(v1);
			return events == null || events.isEmpty() ? "" : events.get(0).endsWith(trig == 24 ? "&on" : "&off") ? events.get(0) : Boolean.FALSE;
		}
		if (trig == 37 || trig == 38) {
			return plug.state.equals(trig == 37 ? "open" : "close");
		}
		double v = Double.parseDouble(v1);
		double reading = trig < 4 ? b.temp : trig < 7 ? b.lum + 1 : b.hum;
		return trig < 2 || trig == 4 || trig == 7 ? reading > v : reading < v;
	}

	/** Whether the plug has been on and below the value for the action's delay; then the wait starts anew. */
	private boolean lowPower(Plug plug, String key, double watts, String action, long now) {
		if (!plug.state.equals("open") || plug.power >= watts) {
			low.remove(key);
			return false;
		}
		long since = low.computeIfAbsent(key, k -> now);
		Matcher delay = DELAY.matcher(action);
		if (now - since < (delay.find() ? Long.parseLong(delay.group(1)) * 1000 : 0)) {
			return false;
		}
		low.remove(key);
		return true;
	}

	/** Runs an action's steps in order (a delay with no step after it waits for nothing). */
	private void act(String action) {
		String[] a = action.split("%");
		for (int i = 0; i + 2 < a.length; i += 3) {
			if (a[i].startsWith("delay")) {
				if (i + 3 >= a.length) {
					return;
				}
				try {
					Thread.sleep(Long.parseLong(a[i].substring(5)) * 1000);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			Plug target = i + 3 < a.length ? plugs.find(a[i]) : null;
			if (target != null) {
				target.execute("wan_server%" + a[i] + "%" + a[i + 1] + "%" + a[i + 2] + "%" + a[i + 3]);
			}
			i++;
		}
	}
}
