package com.brilavel.smartknorns.commonutil;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 (one line, no wrap) of a string's UTF-8 bytes, for the MINA requests whose replies the
 * caller decodes itself.
 */
public class Base64Util {

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
