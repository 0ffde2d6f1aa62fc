package standin;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a plug's energy meter: what the load draws (Plug.power while the relay is on) summed
 * by the world's clock (Alarms.now(), which tests may move on) into hourly records (Wh); Alarms runs
 * it every second and each command runs it first. It answers, as the plug does for the cloud's
 * queryElectricity and powerClean:
 * - check%power: check#power#<W now>%pack;
 * - get_energy%energy: <yyyy-MM>&<Wh>#… %energy_ack, this month first, then each earlier month with
 *   records, newest first;
 * - get_power_day%power: <yyyy-MM-dd-HH>&<Wh>#…%<max W>%<min W>%power_ack, today's hours, the
 *   current one first (an hour's Wh is its mean power in W once the hour is over), and the highest
 *   and lowest power read today;
 * - dl_modlue#power#0#energy#0%power_clean: today's records cleared, the payload %power_clean_ack.
 */
public class Meter {

	private final TreeMap<String, Double> hours = new TreeMap<String, Double>();
	/** The last run (0: none yet), the power read then and today's highest and lowest. */
	private long last;
	private double watts, max, min;
	private String day = "";

	/** Adds what the load drew since the last run, hour by hour, then reads the power now. */
	synchronized void run(double now) {
		long time = Alarms.now();
		if (last == 0) {
			last = time; // the world starts: the meter with it, the plug switched off
			day = Alarms.format("yyyy-MM-dd", time);
		}
		while (last < time) {
			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(last);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			next.add(Calendar.HOUR_OF_DAY, 1);
			long end = Math.min(time, next.getTimeInMillis());
			hours.merge(Alarms.format("yyyy-MM-dd-HH", last), watts * (end - last) / 3600000.0, Double::sum);
			last = end;
		}
		hours.putIfAbsent(Alarms.format("yyyy-MM-dd-HH", time), 0.0);
		watts = now;
		String today = Alarms.format("yyyy-MM-dd", time);
		if (!today.equals(day)) {
			day = today;
			max = now;
			min = now;
		}
		max = Math.max(max, now);
		min = Math.min(min, now);
	}

	/** The reply payload and ack to an electricity command, or null when it is none. */
	synchronized String answer(String payload, String kind) {
		if (kind.equals("power") && payload.equals("check")) {
			return "check#power#" + number(watts) + "%pack";
		}
		if (kind.equals("energy") && payload.equals("get_energy")) {
			Map<String, Double> months = new TreeMap<String, Double>(Collections.reverseOrder());
			months.put(day.substring(0, 7), 0.0);
			for (Map.Entry<String, Double> hour : hours.entrySet()) {
				months.merge(hour.getKey().substring(0, 7), hour.getValue(), Double::sum);
			}
			return list(months) + "%energy_ack";
		}
		if (kind.equals("power") && payload.equals("get_power_day")) {
			return list(hours.descendingMap().headMap(day + "-00", true)) + "%" + number(max) + "%" + number(min) + "%power_ack";
		}
		if (kind.equals("power_clean") && payload.equals("dl_modlue#power#0#energy#0")) {
			hours.subMap(day + "-00", true, day + "-99", true).clear();
			hours.put(Alarms.format("yyyy-MM-dd-HH", last), 0.0);
			max = watts;
			min = watts;
			World.log("meter: today's records cleared");
			return payload + "%power_clean_ack";
		}
		return null;
	}

	private static String list(Map<String, Double> records) {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Double> record : records.entrySet()) {
			list.append(list.length() == 0 ? "" : "#").append(record.getKey()).append('&').append(number(record.getValue()));
		}
		return list.toString();
	}

	private static String number(double value) {
		return String.format(Locale.US, "%.1f", value);
	}
}
