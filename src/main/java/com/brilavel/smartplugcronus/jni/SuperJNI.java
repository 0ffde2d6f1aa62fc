/*
 * Loads native library SmartPlugCronus on class initialization; its three methods are implemented
 * natively.
 */
package com.brilavel.smartplugcronus.jni;

public class SuperJNI {
	static {
		System.loadLibrary("SmartPlugCronus");
	}

	public native String codeMethod(String str);
	public native int add(int a,int b);
	public native int[] EncodeConfigField(String id,String pwd, int state);
}
