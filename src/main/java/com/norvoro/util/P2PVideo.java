/*
 * Loads the native PjsipKonkeVedio library once, when the class initializes, and exposes its
 * transport setup, connection and picture-fetching functions as native methods.
 */
package com.norvoro.util;

public class P2PVideo {

	
	static
	{
		try
		{
			System.loadLibrary("PjsipKonkeVedio");
			System.out.println("===========================");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public native void destroyTrans();
	
	public native String createTrans();
	
	public native boolean init();

	public native boolean connect(String did);

	public native int getPicture(byte[] picBuffer, int pictype);

	
}
