package standin;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in world: the cloud server, the XMPP endpoint, the UDP relay, the plugs and their
 * sensors, and the HTTP side, as one small program keeping real state in memory. Run it by itself
 * with `mvn -q test-compile exec:java@stubs`; tests start it in their own JVM with World.start() and read its
 * state directly. Every state change is printed to the console.
 */
public class World {

	/** One server or device of the world. */
	public interface Part {
		void start() throws Exception;

		void stop();
	}

	private static World running;

	public final Cloud cloud = new Cloud();
	public final Accounts accounts = new Accounts(cloud);
	public final Plugs plugs = new Plugs(cloud, accounts);
	public final Relay relay = new Relay(plugs);
	public final Firmware firmware = new Firmware(cloud, plugs);
	public final Updates updates = new Updates();
	public final Binds binds = new Binds(cloud, accounts, plugs);
	public final Xmpp xmpp = new Xmpp(cloud, accounts, plugs, binds);
	public final Sensors sensors = new Sensors(cloud, accounts, plugs, binds);
	public final Setup setup = new Setup(plugs);
	public final Http http = new Http();
	public final Backup backup = new Backup(cloud);
	public final Alarms alarms = new Alarms(plugs);
	public final Ikair ikair = new Ikair();
	public final Points points = new Points(accounts);
	public final Linkages linkages = new Linkages(cloud, plugs, backup);
	private final List<Part> parts = new ArrayList<Part>();

	private World() {
		plugs.binds = binds;
		parts.add(cloud);
		parts.add(plugs);
		parts.add(relay);
		parts.add(xmpp);
		parts.add(firmware);
		parts.add(setup);
		parts.add(http);
		parts.add(alarms);
		parts.add(sensors);
		parts.add(linkages);
		IrCodes.register(http);
		updates.register(http);
		points.register(http);
		ikair.register(http);
		new KInter(accounts, plugs, binds).register(http);
	}

	/** Starts the world once; later calls give the running one. A part that fails to start stops those before it. */
	public static synchronized World start() throws Exception {
		if (running == null) {
			World world = new World();
			for (int i = 0; i < world.parts.size(); i++) {
				try {
					world.parts.get(i).start();
				} catch (Exception e) {
					for (Part part : world.parts.subList(0, i)) {
						part.stop();
					}
					throw e;
				}
			}
			running = world;
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			for (Part part : running.parts) {
				part.stop();
			}
			running = null;
		}
	}

	public static void log(String msg) {
		System.out.println("[world] " + msg);
	}

	/** What a TCP server does with a connection. */
	interface Connection {
		void take(Socket socket) throws Exception;
	}

	/** A TCP server at host:port whose own thread hands each connection on until the server is closed. */
	static ServerSocket tcp(String host, int port, String name, Connection connection) throws Exception {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		daemon(name, () -> {
			while (!server.isClosed()) {
				try {
					connection.take(server.accept());
				} catch (Exception e) {
					if (!server.isClosed()) {
						log(name + ": " + e);
					}
				}
			}
		});
		return server;
	}

	/** A clock running the job every so many seconds, the first time after one period. */
	static ScheduledExecutorService every(long seconds, String name, Runnable job) {
		ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		});
		clock.scheduleAtFixedRate(job, seconds, seconds, TimeUnit.SECONDS);
		return clock;
	}

	static void daemon(String name, Runnable job) {
		Thread thread = new Thread(job, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes a server's socket when the world stops. */
	static void close(Closeable socket) {
		try {
			socket.close();
		} catch (Exception e) {
			log("closing " + socket + ": " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		log("running; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
