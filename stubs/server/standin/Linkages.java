package standin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the plugs' linkage (场景联动) engine: it fires the rules the plugs keep (Plug.linkages,
 * number -> "<set conditions>%%<action>", in the grammar of the app's LinkageUtil; Sensors answers
 * addlinkage / deletelinkage and keeps them).
 *
 * Once a second every rule is checked on the plugs' clock (Alarms.now()). A rule fires its action
 * when one of its triggers happens while all of its time windows (11, 12, 14, 15: v1-v2, on the
 * repeat days or once) are open. Triggers, each on the plug of its condition: a time point (16, 17)
 * is reached; the humiture's temperature (temperature(plug)) goes above v1 (0, 1) or below it (2,
 * 3), its humidity above (7) or below (8) v1 %, its light level (1-5) above (4) or below (5, 6) v1;
 * a motion (18-20); the door sensor v1 opens (24) or closes (25); the plug turns on (37) or off
 * (38). A reading fires when it crosses the value (or is past it when first seen), not while it
 * stays past it. The action's steps "<mac>%<pwd>%<payload>%<kind>" go to their plugs in order,
 * "delay<s>%delay<id>%delay" waits; each firing is logged. The RF button (21-23) and low power (13,
 * Sensors) are not watched here. A firing of a rule whose push flag is on (Backup.pushes,
 * saveIsLinkageNeedPush) is logged as pushed to the phone.
 */
public class Linkages implements World.Part {

	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

	private final Map<String, Object> was = new ConcurrentHashMap<String, Object>();
	private final Plugs plugs;
	private final Backup backup;
	private ScheduledExecutorService clock;
	private long last;

	public Linkages(Plugs plugs, Backup backup) {
		this.plugs = plugs;
		this.backup = backup;
	}

	@Override
	public void start() {
		last = Alarms.now();
		clock = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "linkages-clock");
			thread.setDaemon(true);
			return thread;
		});
		clock.scheduleAtFixedRate(this::check, 1, 1, TimeUnit.SECONDS);
	}

	@Override
	public void stop() {
		clock.shutdownNow();
	}

	/** The temperature (°C) the plug's humiture reads. */
	public double temperature(Plug plug) {
		return plug.sensors.temp;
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
				open &= inWindow(c, now);
			} else if (trig == 16 || trig == 17) {
				Calendar at = at(c[3], c[5], now);
				fired = at != null && at.getTimeInMillis() > last && at.getTimeInMillis() <= now ? "time " + c[3] : fired;
			} else if (plug != null && (trig <= 8 || trig >= 18 && trig <= 20 || trig == 24 || trig == 25 || trig == 37 || trig == 38)) {
				Object state = state(plug, trig, c[3]);
				Object before = was.put(host.mac + "#" + num + "#" + cond, state);
				before = before == null && trig <= 8 ? Boolean.FALSE : before;
				if (before != null && !before.equals(state) && !Boolean.FALSE.equals(state)) {
					fired = plug.name + ": " + (trig < 9 ? (trig < 4 ? temperature(plug) + " °C" : trig < 7 ? "light " + plug.sensors.lum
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
		double reading = trig < 4 ? temperature(plug) : trig < 7 ? b.lum + 1 : b.hum;
		return trig < 2 || trig == 4 || trig == 7 ? reading > v : reading < v;
	}

	/** Runs an action's steps in order. */
	private void act(String action) {
		String[] a = action.split("%");
		for (int i = 0; i + 2 < a.length; i += 3) {
			if (a[i].startsWith("delay")) {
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

	/** Whether now lies in the window c[3]..c[4] (on its repeat days c[5], or once). */
	private static boolean inWindow(String[] c, long now) {
		Calendar on = at(c[3], c[5], now);
		Calendar off = at(c[4], c[5], now);
		if (on == null || off == null) {
			return false;
		}
		if (off.before(on)) {
			return now >= on.getTimeInMillis() || now < off.getTimeInMillis();
		}
		return now >= on.getTimeInMillis() && now < off.getTimeInMillis();
	}

	/** The time t itself (repeat "0"), or its time of day on now's date if now's weekday (1 Sunday) is a repeat day. */
	private static Calendar at(String t, String repeat, long now) {
		Calendar at = Calendar.getInstance();
		try {
			synchronized (TIME) {
				at.setTime(TIME.parse(t));
			}
		} catch (Exception e) {
			return null;
		}
		if (repeat.equals("0")) {
			return at;
		}
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		if (!("," + repeat + ",").contains("," + today.get(Calendar.DAY_OF_WEEK) + ",")) {
			return null;
		}
		today.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
		today.set(Calendar.SECOND, at.get(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}
}
