/*
 * Performs one UDP request and reply with an old plug, with JniC packing the outgoing datagram and
 * unpacking the reply.
 */
package com.brilavel.smartknorns.commonutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import smartplug.JniC;

/**
 * 老插座(UDP)的一问一答：命令经JniC打包发到host:port，收一个回包解开返回。超时或出错时抛出异常，
 * 超时用调用者给socket设的
 */
public class OldConnectUtil {

	public static String socketConnect(String cmd, String host, DatagramSocket socket, int port) throws IOException {
		JniC jniC = new JniC();
		byte[] data = jniC.PackageSendData(cmd, cmd.length());
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		// Extra bytes of a reply longer than 1024 are discarded by the packet. Only
		// back.getLength() bytes go to AnalyzeRecvData.
		byte[] buf = new byte[1024];
		DatagramPacket back = new DatagramPacket(buf, buf.length);
		socket.receive(back);
		return jniC.AnalyzeRecvData(buf, back.getLength());
	}
}
