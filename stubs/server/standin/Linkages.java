package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the plugs' linkage (场景联动) engine and the cloud's addlinkage / deletelinkage services,
 * in the grammar of the app's LinkageUtil: "wan_phone%%<num>#<save|update>%%<cond>[%<cond>…]%%<action>%%linkage"
 * adds or changes rule <num>, "wan_phone%%<num>#<phone mac>%%<cond>…%%linkage" changes it without an
 * action; each condition "<mac>#<pwd>#<trig>#<v1>#<v2>#<repeat>#<set|unset>" is added ("set") or
 * dropped ("unset"), a rule left without conditions is deleted. A rule is kept on the plug of its first
 * condition (rules: plug mac -> number -> "<set conditions>%%<action>"); a "#save" of a number that plug
 * already keeps answers repeat_linkagenum, a wrong password "fail", else the reply ends in linkage_ack.
 *
 * Firing: once a second (the engine's own clock, the phone's wall time) every rule is checked. A rule
 * fires its action when one of its triggers happens while all of its time windows (11, 12, 14, 15:
 * v1-v2, on the repeat days, or once) are open: a time point (16, 17) is reached; the temperature of
 * the condition's plug (temperature(plug)) crosses v1 upwards (0, 1) or downwards (2, 3); the plug
 * turns on (37) or off (38). The action's steps "<mac>%<pwd>%<payload>%<kind>" go to their plugs,
 * "delay<s>%delay<id>%delay" waits; each firing is logged. Other triggers are not watched here.
 * saveIsLinkageNeedPush sets whether a rule's firing is pushed to the phone (pushes).
 */
public class Linkages implements World.Part {

	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

	/** The rules each plug keeps: plug mac -> linkage number -> "<set conditions>%%<action>". */
	public final Map<String, Map<String, String>> rules = new ConcurrentHashMap<String, Map<String, String>>();
	/** Whether a rule's firing is pushed to the phone (saveIsLinkageNeedPush), by linkage number: y or n. */
	public final Map<String, String> pushes = new ConcurrentHashMap<String, String>();
	/** The plugs' temperature readings (°C) by mac, as a test sets them. */
	public final Map<String, Double> temps = new ConcurrentHashMap<String, Double>();
	private final Map<String, Boolean> was = new ConcurrentHashMap<String, Boolean>();
	private final Cloud cloud;
	private final Plugs plugs;
	private ScheduledExecutorService clock;
	private long last = System.currentTimeMillis();

	public Linkages(Cloud cloud, Plugs plugs) {
		this.cloud = cloud;
		this.plugs = plugs;
	}

	@Override
	public void start() {
		cloud.commands.put("addlinkage", this::change);
		cloud.commands.put("deletelinkage", this::change);
		cloud.commands.put("saveIsLinkageNeedPush", this::push);
		clock = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "linkages-clock");
			thread.setDaemon(true);
			return thread;
		});
		clock.scheduleAtFixedRate(() -> check(System.currentTimeMillis()), 1, 1, TimeUnit.SECONDS);
	}

	@Override
	public void stop() {
		clock.shutdownNow();
	}

	/** The temperature the plug's humiture sensor reads. */
	public double temperature(Plug plug) {
		return temps.getOrDefault(plug.mac, 22.0);
	}

	private String change(String request) {
		String[] s = request.split("%%", -1);
		String[] first = s.length > 3 ? s[2].split("%")[0].split("#") : new String[0];
		Plug host = first.length > 6 ? plugs.find(first[0]) : null;
		if (host == null || !host.password.equals(first[1])) {
			return "fail";
		}
		String num = s[1].split("#")[0];
		Map<String, String> kept = rules.computeIfAbsent(host.mac, k -> new ConcurrentHashMap<String, String>());
		synchronized (kept) {
			String old = kept.get(num);
			if (s[1].endsWith("#save") && old != null) {
				return "wan_server%" + host.mac + "%" + num + "%repeat_linkagenum%linkage_ack";
			}
			List<String> conds = new ArrayList<String>(old == null ? new ArrayList<String>() : Arrays.asList(old.split("%%", -1)[0].split("%")));
			for (String cond : s[2].split("%")) {
				String[] c = cond.split("#");
				if (c.length < 7) {
					return "fail";
				}
				conds.removeIf(k -> k.startsWith(c[0] + "#") && k.split("#")[2].equals(c[2]));
				if (c[6].equals("set")) {
					conds.add(cond);
				}
			}
			String action = s.length > 4 ? s[3] : old == null ? "" : old.split("%%", -1)[1];
			if (conds.isEmpty()) {
				kept.remove(num);
			} else {
				kept.put(num, String.join("%", conds) + "%%" + action);
			}
			World.log("linkage " + num + " at " + host.name + ": " + kept.getOrDefault(num, "deleted"));
		}
		return "wan_server%" + host.mac + "%" + num + "%linkage_ack";
	}

	/**
	 * saveIsLinkageNeedPush (Base64 both ways): wan%<num>%<y|n>%<scene name>%<phone mac>%linkage_needPush
	 * -> wan_server%<num>%<y|n>%linkage_push_ack, or fail for a number no plug keeps.
	 */
	private String push(String request) {
		String[] f = request.split("%", -1);
		boolean known = false;
		for (Map<String, String> kept : rules.values()) {
			known |= f.length > 5 && kept.containsKey(f[1]);
		}
		if (known) {
			pushes.put(f[1], f[2]);
			World.log("linkage " + f[1] + " (" + f[3] + ") pushed: " + f[2]);
		}
		String reply = known ? "wan_server%" + f[1] + "%" + f[2] + "%linkage_push_ack" : "fail";
		return Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8));
	}

	/** Checks every rule at time now (ms), firing those whose trigger happened since the last check. */
	public synchronized void check(long now) {
		for (Map.Entry<String, Map<String, String>> host : rules.entrySet()) {
			for (Map.Entry<String, String> rule : host.getValue().entrySet()) {
				String[] r = rule.getValue().split("%%", -1);
				boolean open = true;
				String fired = null;
				for (String cond : r[0].split("%")) {
					String[] c = cond.split("#");
					int trig = Integer.parseInt(c[2]);
					if (trig == 11 || trig == 12 || trig == 14 || trig == 15) {
						open &= inWindow(c, now);
					} else if ((trig == 16 || trig == 17) && reached(c, now)) {
						fired = "time " + c[3];
					} else if (trig < 4 || trig == 37 || trig == 38) {
						Plug plug = plugs.find(c[0]);
						if (plug == null) {
							continue;
						}
						boolean holds = trig < 2 ? temperature(plug) > Double.parseDouble(c[3])
								: trig < 4 ? temperature(plug) < Double.parseDouble(c[3]) : plug.state.equals(trig == 37 ? "open" : "close");
						Boolean before = was.put(host.getKey() + "#" + rule.getKey() + "#" + cond, holds);
						if (holds && before != null && !before) {
							fired = trig < 4 ? plug.name + " " + temperature(plug) + " °C" : plug.name + " turned " + plug.state;
						}
					}
				}
				if (fired != null && open) {
					World.log("linkage " + rule.getKey() + " fires: " + fired + ("y".equals(pushes.get(rule.getKey())) ? " (pushed to the phone)" : ""));
					String action = r[1];
					new Thread(() -> act(action), "linkage").start();
				}
			}
		}
		last = now;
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

	/** Whether the time point c[3] ("yyyy-MM-dd-HH:mm:ss"; its time of day on the repeat days c[5]) lies in (last, now]. */
	private boolean reached(String[] c, long now) {
		Calendar at = at(c[3], c[5], now);
		return at != null && at.getTimeInMillis() > last && at.getTimeInMillis() <= now;
	}

	/** Whether now lies in the window c[3]..c[4] (on its repeat days c[5], or once). */
	private boolean inWindow(String[] c, long now) {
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
