package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.event.XmppReloginEvent;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

/**
 * The app's XMPP client (Smack 3) and the one place that knows whether the phone reaches the cloud
 * (isNetConnect: logged in to the XMPP server; NetUtil.isNetConnect() reads it). It connects to
 * HOST:PORT and logs in with the stored account (SharedPreferences "userinfo": username, userpwd)
 * when first asked for, and again on XmppReloginEvent or XmppConnectionEvent("XmppReloginEvent")
 * while not logged in.
 *
 * Where sendEncodeMessage sends (decided when the send runs, off the caller's thread; nothing is
 * thrown to the caller):
 * - not connected to the cloud and a DeviceModel with an ip given: over the LAN, as lan_phone with the
 *   device's MAC in field 1, to UDP 27431 at the device's stored ip (one try, 3 s);
 * - else a non-empty plugName (a service of the cloud): over MINA, plugName + ":" +
 *   EncryptUtil.minaEncode(body) with MinaUtil.sendMsg, the reply (or time-out) going only to the
 *   minaHandler, as the screens that send these read them in receiveMsg;
 * - else a chat message to the JID, body EncryptUtil.encode(body).
 * JIDs: the callers' many server names are one server; the domain becomes DOMAIN, keeping a
 * service sub-domain ("x@getDeviceStatus.iot-service.example" -> "x@getDeviceStatus.xmpp.example").
 *
 * Replies: every chat message that comes in, and every LAN reply, is handed over once, decoded, on
 * the main thread as EventBus XmppConnectionEvent (activities, the home fragments, the services)
 * and once as broadcast "norvoro.basebroadcast" with extra "msgBody" (the BaseFragment fragments,
 * which listen only to that). The handler given to sendEncodeMessage is not fed: the screens that
 * pass one also read the event and would take each reply twice. phoneMac is carried by the body.
 */
public class XMPPUtil {

	public static final String HOST = "xmpp.example";
	public static final int PORT = 5222;
	public static final String DOMAIN = "xmpp.example";
	public static final String RESOURCE = "phone";

	public static XMPPConnection connection;
	public static volatile boolean isNetConnect = false;

	private static XMPPUtil instance;
	private Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private XMPPUtil(Context context) {
		this.context = context;
	}

	public static synchronized XMPPUtil getInstance(Context context) {
		if (instance == null) {
			instance = new XMPPUtil(context.getApplicationContext());
			EventBus.getDefault().registerSticky(instance, "XmppReloginEvent", XmppReloginEvent.class);
			EventBus.getDefault().register(instance, "XmppConnectionEvent", XmppConnectionEvent.class);
			instance.relogin();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public static XMPPConnection getConnection() {
		return connection;
	}

	public void XmppReloginEvent(XmppReloginEvent event) {
		relogin();
	}

	public void XmppConnectionEvent(XmppConnectionEvent event) {
		if ("XmppReloginEvent".equals(event.msg)) {
			relogin();
		}
	}

	public void sendEncodeMessage(final String to, final String body, Context ctx, Handler handler, String phoneMac,
			final DeviceModel model, final String plugName, final MinaHandler minaHandler) {
		run(new Send() {
			@Override
			public void run() throws Exception {
				if (!isNetConnect && model != null && !TextUtils.isEmpty(model.getIp())) {
					sendLan(body, model);
				} else if (plugName != null && !"".equals(plugName)) {
					MinaUtil.sendMsg(minaHandler == null ? new MinaHandler() : minaHandler,
							plugName + ":" + EncryptUtil.minaEncode(body));
				} else {
					sendChat(to, EncryptUtil.encode(body));
				}
			}
		});
	}

	/**
	 * A chat message whose body the caller has encoded already.
	 */
	public void sendMessage(final String to, final String body) {
		run(new Send() {
			@Override
			public void run() throws Exception {
				sendChat(to, body);
			}
		});
	}

	private interface Send {
		void run() throws Exception;
	}

	private void run(final Send send) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					send.run();
				} catch (Exception e) {
					LogUtil.logMsg(context, "xmpp send failed: " + e);
				}
			}
		});
	}

	private void relogin() {
		run(new Send() {
			@Override
			public void run() throws Exception {
				login();
			}
		});
	}

	private void login() throws Exception {
		if (connection != null && connection.isAuthenticated()) {
			return;
		}
		String username = LocalInfoUtil.getValueFromSP(context, "userinfo", "username");
		String userpwd = LocalInfoUtil.getValueFromSP(context, "userinfo", "userpwd");
		if ("".equals(username)) {
			return;
		}
		if (connection != null) {
			XMPPConnection old = connection;
			connection = null;
			isNetConnect = false;
			old.disconnect();
		}
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		final XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				String body = ((Message) packet).getBody();
				if (body != null) {
					deliver(EncryptUtil.decode(body));
				}
			}
		}, new PacketTypeFilter(Message.class));
		conn.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
				closed(conn);
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				closed(conn);
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
		try {
			conn.login(username, userpwd, RESOURCE);
		} catch (Exception e) {
			conn.disconnect();
			throw e;
		}
		connection = conn;
		isNetConnect = true;
		LogUtil.logMsg(context, "xmpp logged in as " + conn.getUser());
	}

	private void closed(XMPPConnection conn) {
		if (conn == connection) {
			isNetConnect = false;
		}
	}

	private void sendChat(String to, String encodedBody) {
		if (connection == null || !connection.isAuthenticated()) {
			LogUtil.logMsg(context, "xmpp not logged in, not sent to " + to);
			return;
		}
		Message message = new Message(toJid(to), Message.Type.chat);
		message.setBody(encodedBody);
		connection.sendPacket(message);
	}

	private void sendLan(final String body, final DeviceModel model) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] fields = body.split("%", -1);
				fields[0] = fields[0].replace("wan_phone", "lan_phone");
				if (fields.length > 1) {
					fields[1] = model.getMac();
				}
				try {
					deliver(Smart1Thread.send(TextUtils.join("%", fields), model.getIp(), Smart1Thread.LAN_PORT));
				} catch (Exception e) {
					LogUtil.logMsg(context, "lan send to " + model.getMac() + " failed: " + e);
				}
			}
		}, "xmpp-lan").start();
	}

	private void deliver(final String body) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new XmppConnectionEvent(body));
				Intent intent = new Intent("norvoro.basebroadcast");
				intent.putExtra("msgBody", body);
				context.sendBroadcast(intent);
			}
		});
	}

	static String toJid(String to) {
		int at = to.indexOf('@');
		String domain = at < 0 ? "" : to.substring(at + 1);
		String[] labels = domain.split("\\.");
		String service = labels.length > 2 ? labels[0] + "." : "";
		return (at < 0 ? to : to.substring(0, at)) + "@" + service + DOMAIN;
	}
}
