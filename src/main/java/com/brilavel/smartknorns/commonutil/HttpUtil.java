/*
 * Wraps HttpURLConnection for GET and POST calls. The public methods build the URL or body and
 * pass it to request, which turns any exception into a logged empty string. read does the actual
 * exchange and throws on error. Because of this, a caller of the public methods cannot tell a
 * failure from an empty response body.
 */
package com.brilavel.smartknorns.commonutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http请求：返回整个响应内容，出错时返回""(调用处直接对结果contains/解析)
 */
public class HttpUtil {

	/**
	 * POST原始内容(如json)
	 */
	public static String sendPost(String url, byte[] body) {
		return request(url, "POST", body, null);
	}

	/**
	 * POST表单，form形如"userid=1&orderid=2"
	 */
	public static String post(String url, String form) {
		return request(url, "POST", form.getBytes(), "application/x-www-form-urlencoded");
	}

	/**
	 * GET，params形如"a=1&b=2"，可为""
	 */
	public static String doGet(String url, String params) {
		// Null or empty params leave the URL unchanged; otherwise "?" joins them, so url "u" with
		// "x=1" becomes "u?x=1".
		return request(params == null || "".equals(params) ? url : url + "?" + params, "GET", null, null);
	}

	private static String request(String url, String method, byte[] body, String contentType) {
		try {
			return read(url, method, body, contentType);
		} catch (Exception e) {
			LogUtil.logMsg(null, "HttpUtil " + method + " " + url + ": " + e);
			return "";
		}
	}

	/**
	 * 整个响应内容，出错时抛出(NetUtil.getContent也用它)
	 */
	static String read(String url, String method, byte[] body, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting waits up to 5 seconds and reading up to 10; a timeout throws, and request
			// turns that into "".
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method);
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			// Output is enabled only when there is a body, so GET requests send none.
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// For an HTTP error status getInputStream throws, so only successful responses are
			// read.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				data.write(buf, 0, len);
			}
			// The bytes are collected first and decoded once as UTF-8, so a multi-byte character
			// split across two 1024-byte reads still decodes correctly.
			return data.toString("UTF-8");
		} finally {
			// disconnect runs on both success and failure.
			conn.disconnect();
		}
	}
}
