package com.brilavel.smartknorns.commonutil;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The text encoding of MINA request payloads and XMPP bodies, shared with the cloud server:
 * UTF-8, then Base64 on one line. decode turns back only what is such an encoding and returns
 * anything else, such as a plain %-separated reply, unchanged.
 */
public class EncryptUtil {

	public static String minaEncode(String plain) {
		return encode(plain);
	}

	public static String encode(String plain) {
		return Base64Util.encode(plain);
	}

	public static String decode(String text) {
		if (text == null || text.length() == 0
				|| !text.matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
			return text;
		}
		try {
			return Charset.forName("UTF-8").newDecoder()
					.decode(ByteBuffer.wrap(Base64.decode(text, Base64.NO_WRAP))).toString();
		} catch (Exception e) {
			return text;
		}
	}
}
