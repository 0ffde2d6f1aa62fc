package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * Everything the detail screens show about a plug, asked over UDP the Smart1 way (see Smart1Thread)
 * in one go: the timers (cmd, a check#…%timer query; its tack reply also gives the delay and the
 * plug's clock, see Smart2GetInfoUtil), the Wi-Fi switch (brCmd, a check%brmode query; field 3 of
 * the reply) and the versions (allCmd + "check#version%request"; field 3 of the version_ack is
 * <soft>#<hard>). The handler gets arg1 113 with the DeviceInfoModel, or arg1 112 with cmd when the
 * timer query got no answer; a brmode or version query with no answer leaves its fields as they are.
 */
public class Smart1GetInfoThread extends Smart1Thread {

	private String allCmd, brCmd;
	private DeviceModel model;

	public Smart1GetInfoThread(String cmd, Handler handler, int port, String allCmd, String brCmd, boolean isDirect,
			Context context, DeviceModel model) {
		this(cmd, handler, port, allCmd, brCmd, isDirect, context, null, model);
	}

	public Smart1GetInfoThread(String cmd, Handler handler, int port, String allCmd, String brCmd, boolean isDirect,
			Context context, String ip, DeviceModel model) {
		super(cmd, "", "", handler, port, isDirect, context, ip);
		this.allCmd = allCmd;
		this.brCmd = brCmd;
		this.model = model;
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		String timerMsg = exchange(cmd, "");
		if (timerMsg == null) {
			msg.arg1 = 112;
			msg.obj = cmd;
			handler.sendMessage(msg);
			return;
		}
		String[] cmds = cmd.split("%");
		DeviceInfoModel dif = Smart2GetInfoUtil.getSmart2Info(context, timerMsg, cmds[1], cmds[2], allCmd, isDirect, model);
		String brMsg = exchange(brCmd, "");
		if (brMsg != null && brMsg.split("%").length > 3) {
			dif.setBrState(brMsg.split("%")[3]);
		}
		String versionMsg = exchange(allCmd + "check#version%request", "");
		if (versionMsg != null && versionMsg.endsWith("version_ack")) {
			String[] versions = versionMsg.split("%")[3].split("#");
			dif.setSoftV(versions[0]);
			dif.setHardV(versions.length > 1 ? versions[1] : "");
		}
		msg.arg1 = 113;
		msg.obj = dif;
		handler.sendMessage(msg);
	}
}
