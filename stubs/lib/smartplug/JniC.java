package smartplug;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the plug vendor's native packet codec library (JNI), which wraps each command text
 * sent to a plug over UDP or TCP and unwraps each reply. Used by the app and by the plug
 * stand-ins alike. A packet is: the start byte 0x7E, the payload length in two bytes (big-endian),
 * the payload (the command text in UTF-8) and one check byte (the sum of the payload bytes).
 */
public class JniC {

	public static final int START = 0x7E;

	/** Packs the first len characters of cmd. */
	public byte[] PackageSendData(String cmd, int len) {
		byte[] payload = cmd.substring(0, Math.min(len, cmd.length())).getBytes(StandardCharsets.UTF_8);
		byte[] packet = new byte[payload.length + 4];
		packet[0] = (byte) START;
		packet[1] = (byte) (payload.length >> 8);
		packet[2] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 3, payload.length);
		packet[packet.length - 1] = sum(payload, 0, payload.length);
		return packet;
	}

	/** The text of the packet in the first len bytes of buf; "" when they hold no whole, intact packet. */
	public String AnalyzeRecvData(byte[] buf, int len) {
		if (len < 4 || (buf[0] & 0xFF) != START) {
			return "";
		}
		int size = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
		if (size + 4 > len || sum(buf, 3, size) != buf[size + 3]) {
			return "";
		}
		return new String(buf, 3, size, StandardCharsets.UTF_8);
	}

	private static byte sum(byte[] data, int from, int count) {
		int sum = 0;
		for (int i = from; i < from + count; i++) {
			sum += data[i] & 0xFF;
		}
		return (byte) sum;
	}
}
