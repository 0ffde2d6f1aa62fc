/*
 * On construction, starts a background thread that reads the current SSID and builds
 * "phone%<ssid>%<pwd>". It passes that string through JniC.PackageSendData and sends the result by
 * UDP to port 27431 once a second, at the address from NetUtil.lanHost. The loop polls the static
 * WirelessConfigureNewFragment.isConfigFinish, so that flag must be false before construction or
 * nothing is sent. Any exception is logged and ends the thread, and the socket is closed in every
 * case.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.os.Handler;

import com.brilavel.smartknorns.fragment.WirelessConfigureNewFragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import smartplug.JniC;

/**
 * mini/k2pro/电力猫一键配置：手机留在当前wifi，每秒向局域网广播一次"phone%<ssid>%<wifi密码或none>"
 * (JniC打包，端口27431)，待配置的插座收到后连上这个wifi。直到WirelessConfigureNewFragment.isConfigFinish
 * 为true(配置成功、失败、取消或离开界面时调用者都会置true)才停。配置结果由BaseUdpBroadcastService
 * 从插座心跳回复中的config得出(广播isFinishedConfig、ConfigEvent)，不经handler
 */
public class MiniConfigUtil {

	public MiniConfigUtil(final Context context, Handler handler, final String pwd) {
		new Thread() {
			@Override
			public void run() {
				String ssid = new WifiAdmin(context).getSSID();
				String cmd = "phone%" + ssid + "%" + pwd;
				byte[] buf = new JniC().PackageSendData(cmd, cmd.length());
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					InetAddress addr = InetAddress.getByName(NetUtil.lanHost("255.255.255.255"));
					while (!WirelessConfigureNewFragment.isConfigFinish) {
						socket.send(new DatagramPacket(buf, buf.length, addr, 27431));
						// The one-second sleep sets the resend rate; an interrupt during the sleep
						// ends the loop through the catch.
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					LogUtil.logMsg(context, "一键配置发送失败 " + e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}.start();
	}
}
