/*
 * Hashes the UTF-8 bytes of a string with MD5 into 32 lowercase hex characters, and returns "" if
 * hashing fails.
 */
package com.brilavel.smartknorns.commonutil;

import java.security.MessageDigest;

/**
 * MD5工具：密码在客户端以32位小写十六进制MD5发送和保存
 */
public class MD5Util {

	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns each byte into 0-255, so a byte of -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
