package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One UDP command to a plug (the Smart1 way, as WidgetService.SmartForWidget1Thread does it), on
 * its own thread. Up to five tries, 3 s each: tries 1-2 go through the relay server (RELAY, the
 * given port) unless direct; direct, or from try 3 on, the command goes over the LAN as lan_phone
 * to port 27431 of the plug: the phone's gateway when direct (the plug's own hotspot address when
 * on a mini plug's hotspot), else the given ip. No address falls back to the relay.
 * With a confirmBefore the first reply carries "confirm#<code>%" and confirmBefore + code +
 * confirmAfter is sent; its reply is the answer. The handler always gets one message: arg1 111
 * with the reply, or after the fifth failure arg1 112 with the command sent (for a brmode command
 * arg1 111 with the state it asked for).
 */
public class Smart1Thread extends Thread {

	public static final String RELAY = "relay.example";
	public static final int LAN_PORT = 27431;

	protected String cmd;
	private String confirmBeforeCmd, confirmAfterCmd, ip;
	protected Handler handler;
	private int port;
	protected boolean isDirect;
	protected Context context;

	public Smart1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port,
			boolean isDirect, Context context) {
		this(cmd, confirmBeforeCmd, confirmAfterCmd, handler, port, isDirect, context, null);
	}

	public Smart1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port,
			boolean isDirect, Context context, String ip) {
		this.cmd = cmd;
		this.confirmBeforeCmd = confirmBeforeCmd;
		this.confirmAfterCmd = confirmAfterCmd;
		this.handler = handler;
		this.port = port;
		this.isDirect = isDirect;
		this.context = context;
		this.ip = ip;
	}

	@Override
	public void run() {
		String backMsg = exchange(cmd, confirmBeforeCmd);
		Message msg = Message.obtain();
		if (backMsg != null) {
			msg.arg1 = 111;
			msg.obj = backMsg;
		} else if (cmd.contains("brmode")) {
			msg.arg1 = 111;
			msg.obj = cmd.contains("open") ? "open" : "close";
		} else {
			msg.arg1 = 112;
			msg.obj = cmd;
		}
		handler.sendMessage(msg);
	}

	/**
	 * The reply to command (after the confirm step when confirmBefore is not ""), or null when all
	 * five tries failed.
	 */
	protected String exchange(String command, String confirmBefore) {
		int toPort = port;
		for (int i = 1; i <= 5; i++) {
			try {
				String hostIp = "";
				if (isDirect || (i > 2 && ip != null && !"".equals(ip))) {
					hostIp = isDirect ? GetMobieIpUtil.getIP(context) : ip;
					if (isDirect && DataUtil.isMiniDirect(context)) {
						hostIp = NetUtil.lanHost("192.168.145.253");
					}
					command = command.replace("wan_phone", "lan_phone");
					confirmBefore = confirmBefore.replace("wan_phone", "lan_phone");
					toPort = LAN_PORT;
				}
				if (hostIp == null || "".equals(hostIp)) {
					hostIp = InetAddress.getByName(RELAY).getHostAddress();
				}
				String backMsg = send(command, hostIp, toPort);
				if (!"".equals(confirmBefore)) {
					String code = backMsg.split("confirm#")[1].split("%")[0];
					backMsg = send(confirmBefore + code + confirmAfterCmd, hostIp, toPort);
				}
				return backMsg;
			} catch (Exception e) {
				LogUtil.logMsg(context, "smart1 try " + i + " failed: " + e);
			}
		}
		return null;
	}

	/**
	 * One UDP question and answer, waiting 3 s for the answer (XMPPUtil's LAN sends use it too).
	 */
	static String send(String command, String host, int port) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(3000);
			return OldConnectUtil.socketConnect(command, host, socket, port);
		} finally {
			socket.close();
		}
	}
}
