package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the plugs' timer firmware: the clock the plugs keep and what they do when a timer in
 * their table (Plug.timers, entries "alarm#<id>#<y|n>#<on>#<y|n>#<off>#<y|n>#<repeat>#set[#relay|#light]"
 * as the app sends them) falls due.
 *
 * The clock, now(), is the real time moved on by advance(ms), which tests use instead of waiting.
 * A thread looks every second: each enabled on (off) part of an enabled entry that fell due since
 * the last look switches the plug's relay open (close), or its night light for a #light entry,
 * through the plug's own command, and is logged; then the plug's tick() runs (meter, window motor).
 * A part's time is "yyyy-MM-dd-HH:mm:ss", once when the repeat is "0", else that clock time on each
 * listed day (1 Sunday … 7 Saturday, the date not counting). Id 1023 is the delay: a 1K or 2K
 * plug's delay has its one enabled part as a time; the mini plug's has minutes after the set time,
 * the repeat being "<cycles>,<set time>" (0 once, 9999 without end; a cycle lasts as long as its
 * later step). A delay is dropped once it has run out. 1024 is the night light's timer, 1025 charge
 * protection's (it stays listed; the app reads it as over once its time is past).
 */
public class Alarms implements World.Part {

	private static volatile long offset;
	private final Plugs plugs;
	private long last;
	private ScheduledExecutorService clock;

	public Alarms(Plugs plugs) {
		this.plugs = plugs;
	}

	/** The plugs' clock. */
	public static long now() {
		return System.currentTimeMillis() + offset;
	}

	/** Moves the plugs' clock on and lets what fell due meanwhile happen. */
	public synchronized void advance(long ms) {
		offset += ms;
		World.log("clock moved on " + ms / 1000 + " s");
		tick();
	}

	private synchronized void tick() {
		long now = now();
		for (Plug plug : plugs.list) {
			for (String timer : plug.timers) {
				run(plug, timer, last, now);
			}
			plug.tick();
		}
		last = now;
	}

	private static void run(Plug plug, String timer, long from, long to) {
		String[] p = timer.split("#");
		if (p.length < 8 || !"y".equals(p[2])) {
			return;
		}
		long on = next(p, 3, from);
		long off = next(p, 5, from);
		if (on <= to && on <= off) {
			fire(plug, timer, "open");
		}
		if (off <= to) {
			fire(plug, timer, "close");
		}
		if (on <= to && on > off) {
			fire(plug, timer, "open");
		}
		if ("1023".equals(p[1]) && next(p, 3, to) == Long.MAX_VALUE && next(p, 5, to) == Long.MAX_VALUE) {
			plug.timers.remove(timer);
			World.log("plug " + plug.name + " delay ran out");
		}
	}

	private static void fire(Plug plug, String timer, String state) {
		String module = timer.endsWith("#light") ? "light" : "relay";
		World.log("plug " + plug.name + " timer " + timer.split("#")[1] + " due: " + state + " " + module);
		plug.execute("lan_phone%" + plug.mac + "%" + plug.password + "%" + state + "%" + module);
	}

	/** When part i (3 on, 5 off) next falls due after the given time; Long.MAX_VALUE for never. */
	private static long next(String[] p, int i, long after) {
		if (!"y".equals(p[i + 1])) {
			return Long.MAX_VALUE;
		}
		if (!"1023".equals(p[1]) || !p[7].contains(",")) {
			return next(p[i], p[7], after);
		}
		try {
			String[] repeat = p[7].split(",");
			long set = parse(repeat[1]);
			long step = Long.parseLong(p[i]) * 60000;
			long cycle = 60000;
			for (int j = 3; j <= 5; j += 2) {
				if ("y".equals(p[j + 1])) {
					cycle = Math.max(cycle, Long.parseLong(p[j]) * 60000);
				}
			}
			long cycles = "0".equals(repeat[0]) ? 1 : "9999".equals(repeat[0]) ? Long.MAX_VALUE : Long.parseLong(repeat[0]);
			long k = after < set + step ? 0 : (after - set - step) / cycle + 1;
			return k < cycles ? set + k * cycle + step : Long.MAX_VALUE;
		} catch (ParseException | NumberFormatException e) {
			return Long.MAX_VALUE; // not a time: this part never falls due
		}
	}

	/**
	 * When the time t ("yyyy-MM-dd-HH:mm:ss") next comes after the given time: t itself when the
	 * repeat is "0", else its clock time on the next of the repeat days (1 Sunday … 7 Saturday);
	 * Long.MAX_VALUE for never. Timers and linkage times (Linkages) alike.
	 */
	static long next(String t, String repeat, long after) {
		try {
			long at = parse(t);
			if ("0".equals(repeat)) {
				return at > after ? at : Long.MAX_VALUE;
			}
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(at);
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(after);
			day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			day.set(Calendar.SECOND, time.get(Calendar.SECOND));
			day.set(Calendar.MILLISECOND, 0);
			for (int d = 0; d <= 7; d++, day.add(Calendar.DATE, 1)) {
				if (day.getTimeInMillis() > after && repeat.contains(String.valueOf(day.get(Calendar.DAY_OF_WEEK)))) {
					return day.getTimeInMillis();
				}
			}
		} catch (ParseException e) {
			// not a time: it never comes
		}
		return Long.MAX_VALUE;
	}

	private static long parse(String time) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(time).getTime();
	}

	/** A time as text in the pattern given: the one formatter of the world's dates. */
	static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	@Override
	public void start() {
		offset = 0;
		last = now();
		clock = World.every(1, "plugs-clock", this::tick);
	}

	@Override
	public void stop() {
		clock.shutdownNow();
	}
}
