/*
 * Each TCP connection gets its own session thread, which reads stanzas with an XML pull parser and
 * opens a new stream after SASL success. It then answers iq, message and presence stanzas, using
 * the session and roster maps that all sessions share.
 */
package standin;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud's XMPP server, port 5222, domain xmpp.example: as much XMPP as Smack 3
 * needs. No TLS; SASL PLAIN checked against the cloud's user table (Accounts); resource
 * binding and session; roster get/set kept per user; presence subscriptions answered "subscribed";
 * chat messages routed: to "<plug mac>@…" the plug executes the body if the sender may use it
 * (Binds.mayUse; else it is dropped), to "…@<service>.…" the cloud service of that name
 * (Cloud.commands) answers it, to a logged-in user it is passed on. Bodies are EncryptUtil's
 * encoding (Base64 of UTF-8) both ways.
 */
public class Xmpp implements World.Part {

	public static final int PORT = 5222;
	public static final String DOMAIN = "xmpp.example";

	private final Cloud cloud;
	private final Accounts accounts;
	private final Plugs plugs;
	private final Binds binds;
	/**
	 * Keyed by bare JID, so a user has one session: a later bind replaces an earlier one, where an
	 * XMPP server keeps one session per resource.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, Map<String, String>> rosters = new ConcurrentHashMap<String, Map<String, String>>();
	private ServerSocket server;
	private int ids;

	public Xmpp(Cloud cloud, Accounts accounts, Plugs plugs, Binds binds) {
		this.cloud = cloud;
		this.accounts = accounts;
		this.plugs = plugs;
		this.binds = binds;
	}

	@Override
	public void start() throws Exception {
		server = World.tcp("127.0.0.1", PORT, "xmpp", socket -> new Session(socket).start());
		World.log("xmpp on " + PORT + ", domain " + DOMAIN);
	}

	@Override
	public void stop() {
		World.close(server);
		for (Session session : sessions.values()) {
			session.close();
		}
	}

	/** Text escaped for XML (stanzas here, HTML pages in Points). */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static String bare(String jid) {
		return jid == null ? "" : jid.split("/")[0];
	}

	/** A chat body's text: EncryptUtil's encoding, or plain text as it is. */
	private static String text(String body) {
		try {
			return Cloud.decode(body);
		} catch (IllegalArgumentException e) {
			return body;
		}
	}

	/** One stanza: name, attributes, text and children. */
	static class El {
		String name;
		Map<String, String> attrs = new HashMap<String, String>();
		String text = "";
		List<El> kids = new ArrayList<El>();

		El child(String name) {
			for (El kid : kids) {
				if (kid.name.equals(name)) {
					return kid;
				}
			}
			return null;
		}
	}

	private class Session extends Thread {
		private final Socket socket;
		private Writer out;
		private String user;
		private String full;

		Session(Socket socket) {
			super("xmpp-session");
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XmlPullParser parser = open(in);
				for (El e = read(parser); e != null; e = read(parser)) {
					if (e.name.equals("auth")) {
						if (auth(e)) {
							write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
							parser = open(in);
						} else {
							write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
						}
					} else if (user != null && e.name.equals("iq")) {
						iq(e);
					} else if (full != null && e.name.equals("message")) {
						message(e);
					} else if (full != null && e.name.equals("presence") && "subscribe".equals(e.attrs.get("type"))) {
						write("<presence type='subscribed' from='" + esc(String.valueOf(e.attrs.get("to"))) + "'/>");
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					World.log("xmpp session " + full + ": " + e);
				}
			} finally {
				close();
			}
		}

		void close() {
			if (user != null) {
				sessions.remove(user, this);
			}
			try {
				socket.close();
			} catch (Exception e) {
				World.log("xmpp: " + e);
			}
		}

		synchronized void write(String xml) throws Exception {
			out.write(xml);
			out.flush();
		}

		/** Reads the client's stream header and answers with ours and the features of this stage. */
		private XmlPullParser open(Reader in) throws Exception {
			XmlPullParser parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in);
			while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("stream")) {
				// the XML declaration and white space
			}
			write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " id='s" + (++ids) + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
					+ (user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
							: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
					+ "</stream:features>");
			return parser;
		}

		/** The next stanza, or null when the stream ends. */
		private El read(XmlPullParser parser) throws Exception {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					return element(parser);
				}
				if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
					return null;
				}
			}
		}

		private El element(XmlPullParser parser) throws Exception {
			El e = new El();
			e.name = parser.getName();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				e.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			e.attrs.put("xmlns", parser.getNamespace());
			for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					e.kids.add(element(parser));
				} else if (event == XmlPullParser.TEXT) {
					e.text += parser.getText();
				}
			}
			return e;
		}

		/** SASL PLAIN: [authzid] NUL authcid NUL password. */
		private boolean auth(El e) {
			String[] parts = Cloud.decode(e.text).split("\0", -1);
			boolean ok = "PLAIN".equals(e.attrs.get("mechanism")) && parts.length == 3 && accounts.checkPassword(parts[1], parts[2]);
			World.log("xmpp login " + (parts.length == 3 ? parts[1] : "?") + (ok ? "" : " refused"));
			if (ok) {
				user = parts[1] + "@" + DOMAIN;
			}
			return ok;
		}

		private void iq(El e) throws Exception {
			String id = esc(String.valueOf(e.attrs.get("id")));
			El bind = e.child("bind");
			El query = e.child("query");
			if (bind != null) {
				El resource = bind.child("resource");
				// Without a requested resource it uses "phone", where an XMPP server generates a
				// resource of its own.
				full = user + "/" + (resource == null ? "phone" : resource.text);
				sessions.put(user, this);
				write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(full) + "</jid></bind></iq>");
			} else if (e.child("session") != null) {
				write("<iq type='result' id='" + id + "'/>");
			} else if (query != null && "jabber:iq:roster".equals(query.attrs.get("xmlns"))) {
				Map<String, String> roster = rosters.computeIfAbsent(user, k -> new LinkedHashMap<String, String>());
				StringBuilder items = new StringBuilder();
				if ("set".equals(e.attrs.get("type"))) {
					for (El item : query.kids) {
						String jid = item.attrs.get("jid");
						boolean remove = "remove".equals(item.attrs.get("subscription"));
						if (remove) {
							roster.remove(jid);
						} else {
							roster.put(jid, item.attrs.get("name") == null ? "" : item.attrs.get("name"));
						}
						World.log("xmpp roster of " + user + (remove ? " - " : " + ") + jid);
						// The roster push goes only to this session, and each item carries
						// subscription "none" or "remove" rather than any tracked subscription
						// state.
						items.append("<item jid='").append(esc(jid)).append("' name='").append(esc(remove ? "" : roster.get(jid)))
								.append("' subscription='").append(remove ? "remove" : "none").append("'/>");
					}
					write("<iq type='result' id='" + id + "'/>");
					write("<iq type='set' id='push" + (++ids) + "' to='" + esc(full) + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
				} else {
					// Every item is reported with subscription "both" whatever was set, since no
					// subscription state is kept here.
					for (Map.Entry<String, String> item : roster.entrySet()) {
						items.append("<item jid='").append(esc(item.getKey())).append("' name='").append(esc(item.getValue()))
								.append("' subscription='both'/>");
					}
					write("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
				}
			} else if ("get".equals(e.attrs.get("type")) || "set".equals(e.attrs.get("type"))) {
				write("<iq type='error' id='" + id + "'><error type='cancel'>"
						+ "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}

		private void message(El e) throws Exception {
			El body = e.child("body");
			String to = bare(e.attrs.get("to"));
			if (body == null || !to.contains("@")) {
				return;
			}
			String node = to.substring(0, to.indexOf('@'));
			String domain = to.substring(to.indexOf('@') + 1);
			String text = text(body.text);
			Plug plug = plugs.find(node);
			Cloud.Command service = cloud.commands.get(domain.split("\\.")[0]);
			Session other = sessions.get(to);
			World.log("xmpp " + user + " -> " + to + ": " + text);
			// A message whose recipient is no plug, service or logged-in user is dropped without a
			// reply, unlike an XMPP server, which answers with an error or stores it.
			String reply = null;
			if (plug != null) {
				if (binds.mayUse(user.substring(0, user.lastIndexOf('@')), plug.mac)) {
					reply = plug.execute(text);
				} else {
					World.log("xmpp " + user + " may not use plug " + plug.mac);
				}
			} else if (service != null) {
				reply = service.answer(text);
			} else if (other != null) {
				other.write("<message type='chat' from='" + esc(full) + "' to='" + esc(other.full) + "'><body>" + esc(body.text) + "</body></message>");
			}
			if (reply != null) {
				World.log("xmpp " + to + " -> " + user + ": " + reply);
				write("<message type='chat' from='" + esc(to) + "' to='" + esc(full) + "'><body>"
						+ Cloud.encode(reply) + "</body></message>");
			}
		}
	}
}
