package standin;

import java.util.Arrays;

/**
 * Stand-in for the cloud's IR-code library ("IfraredServer", HTTP GET
 * /IfraredServer/vendor/nimei.do?brand=…&brand_type=… on port 9090 of smartplug.example and
 * iot-relay.example) and for the look-up the cloud does when a plug is told to send one of its
 * codes (operate#3031#emityun#…). Its own small table: a few air-conditioner brands and types, each
 * answering the comma-separated list of the 4-letter codes it has, as AirControlActivity reads
 * them: 'b' (on), mode (a auto, b cold, c hot, d dry, e fan), wind (a auto, b..d levels 1..3),
 * temperature ('a' + °C − 17); "aaaa" is off. Plus the named keys of the TV boxes it knows
 * (xiaomi_tv_, apple_tv_, gehua_tv_). Unknown brand/type: an empty answer.
 */
public class IrCodes {

	public static final int PORT = 9090;

	/** brand, brand_type, modes (1 cold, 2 hot, 3 dry, 4 fan, 5 auto), wind levels (4 auto), lowest and highest °C. */
	private static final Object[][] AIR = {
			{"gree", "YB0F2", "12345", "1234", 17, 30},
			{"midea", "R51", "12", "123", 17, 30},
			{"haier", "YR-W02", "1235", "1234", 18, 28},
	};

	private static final String[][] KEYS = {
			{"xiaomi_tv_", "power up down left right ok back home menu volup voldown"},
			{"apple_tv_", "menu up down left right ok play"},
			{"gehua_tv_", "power up down left right ok back volup voldown chup chdown"},
	};

	static void register(Http http) {
		http.on(PORT, "/IfraredServer/vendor/nimei.do", (query, body) -> codes(query.get("brand"), query.get("brand_type")));
	}

	/** The library's answer to a brand/type query. */
	private static String codes(String brand, String type) {
		for (Object[] air : AIR) {
			if (air[0].equals(brand) && air[1].equals(type)) {
				StringBuilder codes = new StringBuilder("aaaa");
				for (char mode : ((String) air[2]).toCharArray()) {
					for (char wind : ((String) air[3]).toCharArray()) {
						for (int t = (Integer) air[4]; t <= (Integer) air[5]; t++) {
							codes.append(",b").append(letter(mode == '5' ? 0 : mode - '0')).append(letter(wind == '4' ? 0 : wind - '0'))
									.append(letter(t - 17));
						}
					}
				}
				return codes.toString();
			}
		}
		return "";
	}

	private static char letter(int n) {
		return (char) ('a' + n);
	}

	/** Whether the cloud has the code an emityun names: "<brand>&<type>#<code>" or "<prefix><key>". */
	public static boolean knows(String key) {
		int hash = key.indexOf('#');
		if (hash > 0 && key.contains("&")) {
			String[] bt = key.substring(0, hash).split("&", 2);
			return Arrays.asList(codes(bt[0], bt[1]).split(",")).contains(key.substring(hash + 1));
		}
		for (String[] keys : KEYS) {
			if (key.startsWith(keys[0]) && Arrays.asList(keys[1].split(" ")).contains(key.substring(keys[0].length()))) {
				return true;
			}
		}
		return false;
	}
}
