package com.brilavel.smartknorns.commonutil;

import android.content.Context;

import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import smartplug.JniC;

/**
 * BroadDeviceService's LAN heartbeat on its shared socket: every 5 s while on Wi-Fi,
 * "lan_phone%mac%nopassword%<now>%heart" goes to port 27431 of the broadcast address; each plug of
 * the device table that answers (<origin>%<mac>%<pwd>%<status>%hack) is recorded online with the
 * address it answered from and the time. stopThread ends it within a second.
 */
public class BroadcastThread extends Thread {

	private DatagramSocket socket;
	private Context context;
	private volatile boolean isStop = false;

	public BroadcastThread(DatagramSocket socket, Context context) {
		this.socket = socket;
		this.context = context;
	}

	public void stopThread() {
		isStop = true;
	}

	@Override
	public void run() {
		JniC jniC = new JniC();
		while (!isStop) {
			try {
				if (NetUtil.isWifiConnected(context)) {
					String cmd = "lan_phone%mac%nopassword%" + DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss") + "%heart";
					byte[] data = jniC.PackageSendData(cmd, cmd.length());
					socket.send(new DatagramPacket(data, data.length,
							InetAddress.getByName(NetUtil.lanHost("255.255.255.255")), Smart1Thread.LAN_PORT));
				}
				socket.setSoTimeout(1000);
				long end = System.currentTimeMillis() + 5000;
				while (!isStop && System.currentTimeMillis() < end) {
					byte[] buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					}
					String[] data = jniC.AnalyzeRecvData(buf, packet.getLength()).split("%");
					DeviceModel model = data.length > 4 && "hack".equals(data[4]) ? DeviceDao.getDeviceByMac(context, data[1]) : null;
					if (model != null) {
						model.setIp(packet.getAddress().getHostAddress());
						model.setPort(Integer.toString(packet.getPort()));
						model.setIsOnline(1);
						model.setTime(DateUtil.getTimestamp());
						DeviceDao.updateDevice(context, model);
					}
				}
			} catch (Exception e) {
				LogUtil.logMsg(context, "heartbeat failed: " + e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
